/*
 * Binds MenuEntry rows to inflated cells for MenuListFragment. The constructor fixes the layout,
 * theme keys, layout style and a pixel cell height. getView inflates only when it gets no recycled
 * view, keeps a ViewHolder in the view's tag, and hands new views to bindStyles, so theme keys are
 * read once per cell. Rows whose entry has an empty action count as disabled and hide the
 * disclosure indicator.
 */
package se.lanteno.dynapp.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.BadgeUtils;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;

/**
 * Adapter for MenuEntry cells. Styling is applied once per inflated view. Content, visibility and
 * badges are set on every getView because views are recycled.
 */
public class MenuItemAdapter extends BaseAdapter {
    private static final String TAG = MenuItemAdapter.class.getSimpleName();
    private List<MenuEntry> items;
    private LayoutInflater inflater;
    /**
     * Turns icon names into URIs for the icon ImageView.
     */
    private DynappDataStore iconLoader;
    private ThemeResources theme;
    private Context context;
    /**
     * The "tile" default is overwritten by the constructor, even with null.
     */
    private String layoutStyle = "tile";
    /**
     * Background key passed to applyStateBackground.
     */
    private String titleStyleKey;
    private String titleColorKey;
    private String subtitleColorKey;
    private int layoutRes;
    private String titleAppearanceKey;
    private String subtitleAppearanceKey;
    /**
     * In pixels; 0 keeps the height from the cell layout.
     */
    private final int cellHeight;

    public MenuItemAdapter(Context context, DynappDataStore iconLoader, List<MenuEntry> items, int layoutRes, String titleStyleKey, String titleColorKey, String subtitleColorKey, String layoutStyle, String titleAppearanceKey, String subtitleAppearanceKey, int cellHeight) {
        this.context = context;
        this.items = items;
        this.layoutRes = layoutRes;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.iconLoader = iconLoader;
        this.theme = ThemeManager.getTheme(context);
        this.titleStyleKey = titleStyleKey;
        this.titleColorKey = titleColorKey;
        this.subtitleColorKey = subtitleColorKey;
        this.layoutStyle = layoutStyle;
        this.titleAppearanceKey = titleAppearanceKey;
        this.subtitleAppearanceKey = subtitleAppearanceKey;
        // The rowheight value arrives in dp and is converted once here; 0 stays 0.
        this.cellHeight = cellHeight != 0 ? ViewUtils.dpToPx(context, cellHeight) : 0;
    }

    @Override
    public boolean isEnabled(int position) {
        MenuEntry menuItem = (MenuEntry) getItem(position);
        // TextUtils.isEmpty covers both null and "", so an entry without an action key is
        // disabled.
        return !TextUtils.isEmpty(menuItem.getAction());
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when the adapter is rebuilt with other
        // entries.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuEntry item = (MenuEntry) getItem(position);
        if (convertView == null) {
            convertView = inflater.inflate(layoutRes, parent, false);
            // The tag must be set before bindStyles, which reads the holder from it.
            convertView.setTag(new ViewHolder(convertView));
            bindStyles(convertView);
        }
        // Inflating with a parent gives the view layout params, so they can be changed here;
        // recycled views get the same height again.
        if (cellHeight > 0) {
            ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            layoutParams.height = cellHeight;
            convertView.setLayoutParams(layoutParams);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();

        if (item.getIcon() != null && item.getIcon().length() > 0) {
            holder.icon.setVisibility(View.VISIBLE);
            // A name whose URI lookup fails hides the icon instead of showing a stale one.
            try {
                holder.icon.setImageURI(iconLoader.getUri(item.getIcon()));
            } catch (IOException ex) {
                Log.e(TAG, "Unable to set icon " + item.getIcon(), ex);
                holder.icon.setVisibility(View.GONE);
            }
        }
        else {
            holder.icon.setVisibility(View.GONE);
        }

        // Text is set before the visibility check, so a null title clears the old text of a
        // recycled cell.
        holder.title.setText(item.getTitle());
        if (item.getTitle() != null && item.getTitle().length() > 0 ) {
            holder.title.setVisibility(View.VISIBLE);
        }
        else {
            holder.title.setVisibility(View.GONE);
        }

        holder.subtitle.setText(item.getSubtitle());
        if (item.getSubtitle() != null && item.getSubtitle().length() > 0) {
            holder.subtitle.setVisibility(View.VISIBLE);
        }
        else {
            holder.subtitle.setVisibility(View.GONE);
        }

        // Cell layouts without a disclosure indicator skip this.
        if (holder.disclosureIndicator != null) {
            holder.disclosureIndicator.setVisibility(isEnabled(position) ? View.VISIBLE : View.GONE);
        }

        //badge
        BadgeUtils.populateBadge(convertView, item.getBadgeType(), item.getBadgeValue(), item.getBadgeOverride());

        return convertView;
    }

    /**
     * Runs only for new views, so a theme change shows only once a new adapter inflates fresh
     * cells.
     */
    protected void bindStyles(View convertView) {
        ViewHolder holder = (ViewHolder) convertView.getTag();
        BadgeUtils.setupMenuBadge(convertView, theme);
        holder.title.setTextColor(theme.getColorOrDefault(this.titleColorKey));
        holder.subtitle.setTextColor(theme.getColorOrDefault(this.subtitleColorKey));
        theme.applyFont(holder.title, titleAppearanceKey);
        theme.applyFont(holder.subtitle, subtitleAppearanceKey);

        // Any style other than these two gets no background from here.
        if ("tile".equals(this.layoutStyle)) {
            //background
            theme.applyStateBackground(context, convertView, titleStyleKey);
        }
        else if ("stretch_y_tile_x".equals(this.layoutStyle)) {
            // Example: with rowheight 0 the background height comes from the menu_item_height
            // dimension in pixels.
            int height = cellHeight != 0 ? cellHeight
                    : context.getResources().getDimensionPixelSize(AppResources.DimenIds.menu_item_height);
            theme.applyStateBackground(context, convertView, titleStyleKey, height);
        }

        if (holder.disclosureIndicator != null) {
            try {
                // If loading fails the indicator keeps whatever drawable the layout gave it.
                Drawable disclosureIndicator = theme.loadImageDrawable(context, "disclosureIndicator");
                holder.disclosureIndicator.setImageDrawable(disclosureIndicator);
            } catch (IOException ex) {
                Log.e(TAG, "Failed to load disclosure indicator", ex);
            }
        }
    }

    /**
     * Lookups are done once per inflated cell; icon, title and subtitle are used without null
     * checks, so every cell layout needs those ids.
     */
    private class ViewHolder {
        protected ImageView icon;
        protected TextView title;
        protected TextView subtitle;
        protected ImageView disclosureIndicator;
        protected View badge;
        protected ImageView badgeImage;
        protected TextView badgeText;

        ViewHolder(View container) {
            icon = (ImageView) container.findViewById(AppResources.IdRes.icon);
            title = (TextView) container.findViewById(AppResources.IdRes.title);
            subtitle = (TextView) container.findViewById(AppResources.IdRes.subtitle);
            disclosureIndicator = (ImageView) container.findViewById(AppResources.IdRes.disclosureIndicator);
            badge = container.findViewById(AppResources.IdRes.badge);
            badgeImage = (ImageView) container.findViewById(AppResources.IdRes.badgeImage);
            badgeText = (TextView) container.findViewById(AppResources.IdRes.badgeText);
        }
    }
}
