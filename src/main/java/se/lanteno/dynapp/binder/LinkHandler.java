/*
 * Turns URL links in text views into clickable spans and routes their clicks to native actions
 * chosen by URL pattern rules. The rules come from a link handler config referenced by root.json
 * in the data store. They are loaded when the shared instance is created and reloaded on each
 * theme update from the group change registry. handleLink walks the rules in order, and the first
 * match supplies the action JSON.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.ThemeUpdateListener;
import se.lanteno.dynapp.content.JsonContent;
import se.lanteno.dynapp.sync.GroupChangeRegistry;

/**
 * Handles link to native behavior (based on rules specified in the linkhandler config)
 */
public class LinkHandler implements ThemeUpdateListener {

    private static final String TAG = LinkHandler.class.getSimpleName();
    /**
     * Shared instance, created lazily by getInstance; it keeps only the application context.
     */
    private static LinkHandler instance = null;
    final private String sessionId = UUID.randomUUID().toString();
    final private Context appContext;
    /**
     * Null when no config could be loaded, in which case every link is logged as unhandled.
     */
    private List<PatternMatcher> rules;

    /**
     * Only the first call's context is used; later calls return the existing instance whatever
     * context they pass.
     */
    public static LinkHandler getInstance(Context context) {
        if (instance == null) {
            instance = new LinkHandler(context);
        }
        return instance;
    }

    private LinkHandler(Context context) {
        appContext = context.getApplicationContext();
        // Registers under this instance's random session id, which is also the session used to
        // open the data store in loadConfig.
        GroupChangeRegistry.register(appContext, this, sessionId);

        reloadConfig();
    }

    /**
     * A read failure clears the rules silently, while a malformed config clears them and logs the
     * error.
     */
    private void reloadConfig() {
        try {
            loadConfig();
        } catch (IOException e) {
            rules = null;
        } catch (JSONException e) {
            rules = null;
            Log.e(TAG, "Invalid configuration", e);
        }
    }

    private void loadConfig() throws IOException, JSONException {
        DynappDataStore store = new DynappDataStore(appContext, sessionId);
        JSONObject root = new JSONObject(store.readVerifiedString("root.json"));
        // Without a linkhandler entry the current rules are kept, which on the first load means
        // null.
        if (root.has("linkhandler")) {
            String rulesRef = root.getString("linkhandler");
            JSONObject linkHandlerConfig = new JSONObject(store.readVerifiedString(rulesRef));
            rules = parseRules(linkHandlerConfig);
        }
    }

    private List<PatternMatcher> parseRules(JSONObject linkHandlerConfig) throws JSONException {
        JSONArray rulesJson = linkHandlerConfig.getJSONArray("rules");
        List<PatternMatcher> rules = new ArrayList<>();
        for (int i = 0; i < rulesJson.length(); i++) {
            JSONObject json = rulesJson.getJSONObject(i);
            // A rule with bad JSON or an invalid pattern is logged and dropped, and the rest keep
            // their order.
            try {
                PatternMatcher pm = new PatternMatcher(json);
                rules.add(pm);
            } catch (JSONException | PatternSyntaxException e) {
                Log.e(TAG, "Invalid configuration", e);
            }
        }
        return rules;
    }

    /**
     * Set up link handling for a text view with linkified text.
     */
    public void linkifyText(TextView textView) {
        CharSequence text = textView.getText();
        if (text instanceof Spanned) {
            Spanned spanned = ((Spanned) text);
            URLSpan[] spans = spanned.getSpans(0, spanned.length(), URLSpan.class);
            SpannableStringBuilder builder = new SpannableStringBuilder(text);

            // Each URLSpan is replaced by a LinkSpan over the same range, taken from the original
            // text, whose offsets the builder copy shares.
            for (URLSpan span : spans) {
                builder.removeSpan(span);
                builder.setSpan(
                        new LinkSpan(span.getURL(), this),
                        spanned.getSpanStart(span),
                        spanned.getSpanEnd(span),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textView.setText(builder);
        }
    }

    public void handleLink(Context context, String url) {
        JSONObject actionJson = findMatchingRule(url);
        if (actionJson == null) {
            Log.e(TAG, "Could not handle link: " + url);
        } else {
            // The URL reaches the rule's action as content with a single url key; a JSON error is
            // logged and the link is dropped.
            JSONObject sourceJson = new JSONObject();
            try {
                sourceJson.put("url", url);
                Action.Builder actionBuilder = new Action.Builder()
                        .applyJson(context, actionJson, new JsonContent(sourceJson));
                actionBuilder.buildAndPerform(context);
            } catch (JSONException e) {
                Log.e(TAG, "Could not handle link: " + url, e);
            }
        }
    }

    @Override
    public void onThemeUpdated(String themeId) {
        reloadConfig();
    }

    private JSONObject findMatchingRule(String url) {
        if (rules != null) {
            for (PatternMatcher rule : rules) {
                if (rule.matches(url)) {
                    return rule.getJson();
                }
            }
        }
        return null;
    }

    private static class LinkSpan extends ClickableSpan {
        private final String url;
        private final LinkHandler handler;
        LinkSpan(String url, LinkHandler handler) {
            this.handler = handler;
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            handler.handleLink(widget.getContext(), url);
        }
    }
}
