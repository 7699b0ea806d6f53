package se.lanteno.dynapp;

/**
 * The kind of badge a menu item or cell shows ({@code "badge": {"type": ...}}): the unread count
 * of a key, a mark on an unread item, or none.
 */
public enum BadgeType {
    NONE, UNREAD_COUNT, ITEM;

    /** "unreadcount"/"unread_count"/"unread-count" or "item" in any case; anything else is NONE. */
    public static BadgeType fromString(String type) {
        if (type == null) {
            return NONE;
        }
        String name = type.trim().toLowerCase().replace("-", "").replace("_", "");
        if ("unreadcount".equals(name)) {
            return UNREAD_COUNT;
        } else if ("item".equals(name)) {
            return ITEM;
        }
        return NONE;
    }
}
