/*
 * Groups content items by the section key a SectionResolver gives each one, keeping groups in the
 * order their keys first appear. It flattens them into rows, each key followed by its items. Items
 * are wrapped with a running index that counts items only, never headers. Example: items A, B, C
 * with keys x, y, x flatten to x, A#0, C#1, y, B#2.
 */
package se.lanteno.dynapp.view;

import java.util.ArrayList;
import java.util.List;

import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;

class ItemGroups {

    private final List<ItemGroup> groups = new ArrayList<>();

    ItemGroups(SectionResolver sectionResolver, ContentArray items) {
        // A null content array leaves no groups, so flatten returns an empty list.
        if (null == items) return;
        for (int i = 0; i < items.size(); i++) {
            ContentNode item = items.getItem(i);
            addItem(sectionResolver.resolve(item), item);
        }
    }

    /**
     * @return List with group title and group members as adjoining physical rows
     */
    List<Object> flatten(){
        List<Object> rows = new ArrayList<>();
        int rowIndex = 0;
        for (ItemGroup group : groups) {
            rows.add(group.getKey()); // Key at row position
            for (ContentNode item : group.getItems()) {
                rows.add(new IndexedContentWrapper(item, rowIndex)); // Item at row position
                rowIndex++;
            }
        }
        return rows;
    }

    public void addItem(String key, ContentNode item) {
        findOrCreateGroup(key).addItem(item);
    }

    /**
     * Linear search by key equality; a new key appends a group at the end, which preserves
     * first-appearance order.
     */
    private ItemGroup findOrCreateGroup(String key) {
        ItemGroup group;
        for (ItemGroup itemGroup : groups) {
            if (itemGroup.key.equals(key)) return itemGroup;
        }
        group = new ItemGroup(key);
        groups.add(group);
        return group;
    }

    private class ItemGroup {

        private final String key;
        private final List<ContentNode> items;

        /**
         * @param key Section key
         */
        ItemGroup(String key) {
            this.key = key;
            items = new ArrayList<>();
        }

        /**
         * Add item to group.
         *
         * @param item Item to add
         */
        public void addItem(ContentNode item) {
            items.add(item);
        }

        public List<ContentNode> getItems() {
            return items;
        }

        public String getKey() {
            return key;
        }
    }
}
