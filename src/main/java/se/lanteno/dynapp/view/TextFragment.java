/*
 * Shows the screen's content as plain text in a scrollable layout, shares it through a send
 * intent, and offers a standalone-only menu item that cycles the text size. resolveContentUrl
 * reads alignment and font keys from the configuration and the text from the content, then
 * refreshes the share intent. It runs in onCreate, again in onCreateView and on theme updates.
 * updateTitle applies the theme's background, color and font and records the pixel size that size
 * cycling scales from. loadConfig pushes the text and gravity into the view.
 */
package se.lanteno.dynapp.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.helpers.ViewUtils;

public class TextFragment extends ShareableFragment {

    public static class TextFragmentFactory implements ScreenProvider {

        @Override
        public Fragment createFragment(Action action) {
            return newInstance(action);
        }

        public TextFragment newInstance(Action action) {
            return (TextFragment) attachAction(new TextFragment(), action);
        }

        @Override
        public ScreenType getScreenType() {
            return ScreenType.DETAIL;
        }
    }
    
    private TextView textView;
    /**
     * Holds the configured "textAlignment": 1 centers the text, 2 right-aligns it, and any other
     * value aligns it left.
     */
    private int alignment = Gravity.NO_GRAVITY;
    private String text;
    private String textFont;
    private String fontName;
    private float baseTextSize;
    /**
     * Starts at 1, which loadContentProvider treats as the unscaled size.
     */
    private int textSizeStep = 1;
    private View scrollView;

    
    /**
     * Needs textView, so it only runs after onCreateView has found it.
     */
    private void loadConfig() {
        textView.setText(text);

        switch (alignment) {
            case 1:
                textView.setGravity(Gravity.CENTER);
                break;
            case 2:
                textView.setGravity(Gravity.RIGHT);
                break;
            default:
                textView.setGravity(Gravity.LEFT);
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (isStandalone()) {
            inflater.inflate(AppResources.MenuIds.text, menu);
            ViewUtils.tintMenuItem(getBindingHelper(), menu.findItem(AppResources.IdRes.textSize));
        }
    }
    
    /**
     * Builds a text/plain ACTION_SEND intent carrying the current text. The subject is added only
     * when the activity is a DynappActivity with a non-empty action id.
     */
    @Override
    protected void isDirty() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        if (getActivity() instanceof DynappActivity) {
            String actionId = ((DynappActivity) getActivity()).getActionId();
            if (actionId != null && actionId.length() > 0) {
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, actionId);
            }
        }
        setShareIntent(sendIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        // The size item is handled only in standalone mode, matching where the menu is inflated.
        // Everything else goes to the superclass.
        if (isStandalone() && AppResources.IdRes.textSize == item.getItemId()) {
            loadContentProvider();
            isHandled = true;
        } else {
            isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    // Cycles the text size through small, normal and large
    private void loadContentProvider() {
        // Steps 1, 2, 0, 1, and so on. With a 40px base, successive taps give 60px, then 30px,
        // then 40px again.
        textSizeStep = (textSizeStep + 1) % 3;
        switch (textSizeStep) {
            case 0:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (baseTextSize * 0.75));
                break;
            case 2:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (baseTextSize * 1.50));
                break;
            default:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = super.onCreateView(inflater, container, savedInstanceState);

        View textViewLayout = inflater.inflate(AppResources.LayoutIds.text,
                (ViewGroup) contentView.findViewById(AppResources.IdRes.content), true);
        scrollView = textViewLayout.findViewById(AppResources.IdRes.scrollView);
        textView = (TextView) textViewLayout.findViewById(AppResources.IdRes.text);
        applyInset(textView);
        // Order matters: config and text are read first, then the theme styles the view and
        // records baseTextSize, and only then are text and gravity set.
        resolveContentUrl();
        updateTitle();
        loadConfig();
        if (isStandalone()) {
            setHasOptionsMenu(true);
        }

        return configureContainer(contentView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resolveContentUrl();

    }

    private void resolveContentUrl() {
        JSONObject config = getConfig();
        if (config != null) {
            // The NO_GRAVITY default falls to the left-aligned branch in loadConfig.
            alignment = config.optInt("textAlignment", Gravity.NO_GRAVITY);
            
            // Both fields come from "font": textFont names the font passed to applyFont, and
            // fontName is used as the color key.
            textFont = config.optString("font", "textView");
            fontName = config.optString("font", "textView");
        }

        Object content = getContent();
        // Null content keeps the previously loaded text.
        if (content != null) {
            this.text = content.toString();
        }
        
        isDirty();

    }

    private void updateTitle() {
        ThemeResources theme = ThemeManager.getTheme(getActivity());

        theme.applyBackground(getActivity(), scrollView, "textViewBackground");
        if (theme.hasColor("textView")) {
            textView.setTextColor(theme.getColorOrDefault("textView"));
        }
        
        // Empty or null keys, as when there is no config, fall back to "textView".
        fontName = TextUtils.isEmpty(fontName) ? "textView" : fontName;
        textFont = TextUtils.isEmpty(textFont) ? "textView" : textFont;
        
        theme.applyFont(textView, textFont);
        textView.setTextColor(theme.getColorOrDefault(fontName));

        // Read after the theme font is applied, in pixels, because loadContentProvider scales from
        // it.
        baseTextSize = textView.getTextSize();

    }
    
    @Override
    public void onThemeUpdated(String theme) {
        super.onThemeUpdated(theme);

        resolveContentUrl();
        loadConfig();

        updateTitle();
    }
    
    @Override
    protected void afterInsetChanged() {
        applyInset(textView);
    }

}
