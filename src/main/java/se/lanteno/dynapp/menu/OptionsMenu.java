/*
 * Builds an Android options menu from JSON configuration and routes item clicks back to the
 * matching entry. The constructor reads the "menu" value, which is either an inline array or a
 * reference resolved through the data store, and parses it into MenuEntry objects. It then adds
 * one MenuItem per entry to menuItems, in the same order. handleItemClick relies on that parallel
 * order: an item's index in menuItems selects its entry.
 */
package se.lanteno.dynapp.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.ScreenType;

public class OptionsMenu {
    
    private static final String TAG = OptionsMenu.class.getSimpleName();
    
    private Context context;
    
    private List<MenuEntry> menuEntries;
    
    private List<MenuItem> menuItems;

    public OptionsMenu (Context context, JSONObject config, Menu menu, DynappDataStore dataStore) {
        this.context = context;
        if (config != null) {
            JSONArray menuArray = loadMenuArray(config, dataStore);
            if (menuArray != null) {
                menuEntries = MenuEntry.parseList(context, menuArray);
                // With more than one entry, every item goes into the overflow menu
                // (SHOW_AS_ACTION_NEVER). A single entry is shown in the action bar when there is
                // room.
                boolean icons = (menuEntries.size() > 1);
                populateMenu (menu, dataStore, icons);
            } else {
                Log.e (TAG, "Could not resolve options menu from configuration" + config);
            }
         }
    }

    /**
     * When "menu" is not an array, its string value is treated as a reference, read through
     * readVerifiedString and parsed as an array. Any failure in this fallback returns null, which
     * the constructor logs.
     */
    private JSONArray loadMenuArray(JSONObject config, DynappDataStore dataStore) {
        JSONArray result = null; 
        try {
            result = config.getJSONArray("menu");
        } catch (JSONException e) {
            try {
                String ref = config.optString("menu");
                result = new JSONArray (dataStore.readVerifiedString(ref));
            } catch (Exception e2) {
                return result;
            }
        }
        return result;
    }

    private void populateMenu(Menu menu, DynappDataStore dataStore, boolean icons) {
        menuItems = new ArrayList<MenuItem>();
        for (MenuEntry menuItem : menuEntries) {
            MenuItem item = menu.add(menuItem.getTitle());
            // A missing or unreadable icon is only logged at debug level, and the item is still
            // added without an icon. The icon stream is closed even if decoding fails.
            if (!TextUtils.isEmpty(menuItem.getIcon())) {
                try {
                    InputStream bmStream = dataStore.openStream(menuItem.getIcon());
                    try {
                        Bitmap bm = BitmapFactory.decodeStream(bmStream);
                        item.setIcon(new BitmapDrawable(context.getResources(), bm));
                    } finally {
                        bmStream.close();
                    }
                } catch (IOException e) {
                    Log.d (TAG, "Could not load image: " + menuItem.getIcon(), e);
                }
            }
            item.setShowAsAction(icons ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menuItems.add(item);
        }
    }

    /**
     * Returns false when no menu was built. Otherwise it returns what canExecute reports for the
     * entry at the same index as the clicked item.
     */
    public boolean handleItemClick(MenuItem item, ScreenType type) {
        boolean handled = false;
        if (menuItems != null) {
            int index = menuItems.indexOf(item);
            MenuEntry entry = menuEntries.get(index);
            handled = entry.canExecute(context, type);
        }
        return handled;
    }
}
