package se.lanteno.dynapp;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the badge of a menu item or cell in the views {@code badge} (container), {@code badgeText}
 * and {@code badgeImage} of its layout, from the read state ({@link ReadStateManager}).
 */
public class BadgeUtils {

    /**
     * UNREAD_COUNT shows the unread count of the key {@code value} (the override text instead,
     * when given) while it is above zero; ITEM shows the mark (or the override text) while the
     * item {@code value} is unread; NONE hides the badge.
     */
    public static void populateBadge(View view, BadgeType type, String value, String override) {
        View badge = view.findViewById(AppResources.IdRes.badge);
        TextView badgeText = (TextView) view.findViewById(AppResources.IdRes.badgeText);
        ImageView badgeImage = (ImageView) view.findViewById(AppResources.IdRes.badgeImage);
        String text = null;
        boolean show = false;
        if (type == BadgeType.UNREAD_COUNT && !TextUtils.isEmpty(value)) {
            int count = ReadStateManager.getInstance(view.getContext()).getUnreadCount(value);
            show = count > 0;
            text = TextUtils.isEmpty(override) ? String.valueOf(count) : override;
        } else if (type == BadgeType.ITEM && !TextUtils.isEmpty(value)) {
            show = !ReadStateManager.getInstance(view.getContext()).isRead(value);
            text = TextUtils.isEmpty(override) ? null : override;
        }
        if (badgeText != null) {
            badgeText.setText(text);
            badgeText.setVisibility(show && text != null ? View.VISIBLE : View.GONE);
        }
        if (badgeImage != null) {
            badgeImage.setVisibility(show && text == null ? View.VISIBLE : View.GONE);
        }
        if (badge != null) {
            badge.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /** Colours the badge from the theme ({@code badgeBackground}, {@code badgeText}). */
    public static void setupMenuBadge(View view, ThemeResources theme) {
        int background = theme.getColor("badgeBackground", Color.RED);
        TextView badgeText = (TextView) view.findViewById(AppResources.IdRes.badgeText);
        if (badgeText != null) {
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(badgeText.getResources().getDisplayMetrics().density * 10);
            shape.setColor(background);
            badgeText.setBackground(shape);
            badgeText.setTextColor(theme.getColor("badgeText", Color.WHITE));
        }
        ImageView badgeImage = (ImageView) view.findViewById(AppResources.IdRes.badgeImage);
        if (badgeImage != null) {
            badgeImage.setColorFilter(background);
        }
    }
}
