/*
 * Shows how many items the fragment's content holds, inside a themed, clickable wrapper.
 * onCreateView inflates the count layout into the base fragment's content area and wires a click
 * handler that builds and performs the configured "action". It then styles the views and fills in
 * the count and bindings. A theme change repeats the styling and the count pass. A nested factory
 * reports the fragment as a DETAIL screen and attaches the launching Action to each new instance.
 */
package se.lanteno.dynapp.view;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ThemeViewStyler;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.content.ContentArray;

public class CountFragment extends DynappBaseFragment {

    private static final String logTag = CountFragment.class.getSimpleName();

    private LinearLayout countWrapper;
    private TextView countView;

    /**
     * Last computed item count; zero when the fragment has no items content.
     */
    private int count;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with attachToRoot true, so the returned view is the content container itself
        // and the lookups below search inside it.
        View v = inflater.inflate(
                AppResources.LayoutIds.count,
                (ViewGroup)root.findViewById(AppResources.IdRes.content),
                true);

        countWrapper = (LinearLayout) v.findViewById(AppResources.IdRes.countWrapper);

        countWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The config is read at click time, so a missing config makes the click do
                // nothing; a missing "action" entry reaches the builder as null.
                JSONObject cfg = getConfig();
                if (cfg == null) return;
                JSONObject actionCfg = cfg.optJSONObject("action");

                new Action.Builder()
                        .applyJson(getActivity(), actionCfg, getContentList())
                        .buildAndPerform(getActivity());
            }
        });

        countView = (TextView)v.findViewById(AppResources.IdRes.count);

        // Must run after countWrapper and countView are looked up, since both methods write to
        // them.
        isDirty();
        getStateJson();

        return configureContainer(root);
    }

    private void isDirty() {
        ThemeResources theme = getBindingHelper();
        ThemeViewStyler styler = new ThemeViewStyler(getActivity(), theme, countWrapper);
        styler.setTextViewStyle(AppResources.IdRes.count, "countItems");
        styler.setTextViewStyle(AppResources.IdRes.label, "countLabel");

        // The background drawable is chosen by the base fragment's background key and replaces any
        // background already on the wrapper.
        Drawable d = theme.getBackgroundDrawable(getActivity(), getBackgroundKey());
        ViewUtils.setBackgroundCompat(countWrapper, d);
    }

    private void getStateJson() {
        try {
            ContentArray items = getItemsContent();
            if (items != null) {
                count = items.size();
            } else {
                count = 0;
            }
            // For example, five items give the text "5", and a null items content shows "0".
            countView.setText("" + count);

            JSONObject configuration = getConfig();
            if (configuration != null) {
                // getJSONArray throws when "bindings" is missing, which skips the bindings but
                // leaves the count already shown.
                ViewBinder b = new ViewBinder(configuration.getJSONArray("bindings"));
                b.setState(getDisplayMode());
                b.applyBindings(getActivity(), countWrapper, getContentList());
            } else {
                // Without configuration there is no action to perform on click.
                countWrapper.setOnClickListener(null);
            }

        } catch (JSONException e) {
            Log.e(logTag, "Could not load bindings", e);
        }
    }

    @Override
    public void onThemeUpdated(String newTheme) {
        super.onThemeUpdated(newTheme);
        // Styling is re-applied first, then the count and bindings are re-run.
        isDirty();
        getStateJson();
    }

    /**
     * Builds count screens and reports them as DETAIL screens.
     */
    public static class CountFragmentFactory implements ScreenProvider {
        @Override
        public ScreenType getScreenType() { return ScreenType.DETAIL; }

        /** Create an instance of CountFragment, passing and applying an Action to it. */
        @Override
        public Fragment createFragment(Action myAction) {
            return createCountFragment(myAction);
        }

        public CountFragment createCountFragment(Action myAction) {
            // The result of attachAction is cast back to CountFragment for callers that need the
            // concrete type.
            return (CountFragment) DynappBaseFragment
                    .attachAction(new CountFragment(), myAction);
        }
    }
}
