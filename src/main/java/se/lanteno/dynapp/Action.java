/*
 * Describes one user action as a set of nullable strings (name, parameter, title, configuration,
 * content, selection, confirm, target, statistics), plus a screen affinity, extras, an optional
 * parent action and a fallback affinity. The nested Builder fills these fields from plain values,
 * from JSON, or from a template whose strings are resolved with BindingResolver against a
 * ContentNode. perform asks the handler from ActionDispatcherFactory whether it supports the name,
 * then either shows a confirm dialog or passes the action to that handler. The content and
 * selection getters try to parse the strings as JSON first, and otherwise load through a content
 * provider. writeToParcel and the Parcel constructor must read and write the fields in the same
 * order.
 */
package se.lanteno.dynapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.ChainedContent;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentProviderFactory;
import se.lanteno.dynapp.content.JsonContent;
import se.lanteno.dynapp.content.JsonContentArray;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.helpers.FormatUtils;
import se.lanteno.dynapp.helpers.JsonUtils;
import timber.log.Timber;

public class Action implements Parcelable {
    private static final String TAG = Action.class.getSimpleName();

    private String actionName;
    private String parameter;
    private String title;
    private String configuration;
    /**
     * Either inline JSON (an object or an array) or a URI that readContentData hands to
     * ContentProviderFactory; the load methods try the JSON reading first.
     */
    private String content;
    private String selection;
    /**
     * After Builder.setConfirm this is a JSON object with a message and optional title, groupid,
     * ok and cancel keys; a raw string also passes through the other setters.
     */
    private String confirm;
    private String target;
    private String statistics;
    /**
     * build sets this to null for actions whose name lacks the "view-" prefix; for view actions it
     * is filled in when unset.
     */
    private ScreenType affinity;
    private Bundle extra;
    /**
     * Walked by resolveAffinity and computeAffinity, and written as a nested parcelable; copy and
     * build share this reference rather than duplicating it.
     */
    private Action parentAction;
    /**
     * Used when neither this action nor any parent has one of the DETAIL, FULLSCREEN or MASTER
     * affinities.
     */
    private ScreenType fallbackAffinity;

    @Override
    public String toString() {
        return "action: (" + actionName +
               ") parameter: (" + parameter +
               ") title: (" + title +
               ") configuration: (" + configuration +
               ") content: (" + content +
               ") selection: (" + selection +
               ") affinity: (" + affinity +
               ") confirm: (" + confirm +
               ") target: (" + target +
               ") statistics: (" + statistics +
               ") extra: (" + extra + ")";
    }

    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator<Action>() {
        public Action createFromParcel(Parcel in) {
            return new Action(in);
        }

        public Action[] newArray(int size) {
            return new Action[size];
        }
    };

    /**
     * Reads values in exactly the order writeToParcel writes them, so a field added to one must go
     * in the same position in the other. An affinity that is null, or that names no ScreenType,
     * comes back as UNKNOWN, so a non-view action that was written with a null affinity is read
     * back with UNKNOWN.
     */
    public Action(Parcel in) {
        actionName = readString(in);
        parameter = readString(in);
        title = readString(in);
        configuration = readString(in);
        content = readString(in);
        selection = readString(in);
        confirm = readString(in);
        target = readString(in);
        statistics = readString(in);
        String affinityString = readString(in);
        if (affinityString != null) {
            try {
                affinity = ScreenType.valueOf(affinityString);
            } catch (IllegalArgumentException e) {
                affinity = ScreenType.UNKNOWN;
                Log.e(TAG, "Could not parse affinity", e);
            }
        }
        else {
            affinity = ScreenType.UNKNOWN;
        }
        extra = in.readBundle();

        // A 1/0 flag written before the optional nested parcelable tells the reader whether that
        // parcelable follows.
        boolean hasParent = in.readInt() == 1;
        if(hasParent) {
            parentAction = in.readParcelable(Action.class.getClassLoader());
        }
        String fallbackString = readString(in);
        // A null fallback round-trips as null; any other value must be a ScreenType name, because
        // writeToParcel stores enum names.
        fallbackAffinity = fallbackString != null ? ScreenType.valueOf(fallbackString) : null;
    }

    /**
     * Pairs with the writeValue calls in writeToParcel, which encode nulls, so a missing string
     * comes back as null and not as an empty string.
     */
    public String readString(Parcel in) {
        return (String) in.readValue(null);
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(actionName);
        dest.writeValue(parameter);
        dest.writeValue(title);
        dest.writeValue(configuration);
        dest.writeValue(content);
        dest.writeValue(selection);
        dest.writeValue(confirm);
        dest.writeValue(target);
        dest.writeValue(statistics);
        // The enum is stored by name; the constructor turns it back with valueOf.
        dest.writeValue(affinity != null ? affinity.toString() : null);
        dest.writeBundle(extra);

        boolean hasParent = parentAction != null;
        dest.writeInt(hasParent ? 1 : 0);
        if (hasParent) {
            dest.writeParcelable(parentAction, flags);
        }
        dest.writeValue(fallbackAffinity != null ? fallbackAffinity.toString() : null);
    }

    public Action() {
    }

    /**
     * Duplicates the extras Bundle so that later builder edits to its mappings do not reach an
     * action that was already built; the parent action is shared.
     */
    private Action copy() {
        Action a = new Action();
        a.actionName = actionName;
        a.parameter = parameter;
        a.title = title;
        a.configuration = configuration;
        a.content = content;
        a.confirm = confirm;
        a.target = target;
        a.statistics = statistics;
        a.selection = selection;
        a.affinity = affinity;
        a.extra = extra != null ? new Bundle(extra) : null;
        a.parentAction = parentAction;
        a.fallbackAffinity = fallbackAffinity;
        return a;
    }

    /**
     * Returns null when there is no parameter and throws when the parameter is not a JSON object.
     */
    public JSONObject parameterJson() throws JSONException {
        return parameter != null ? new JSONObject(parameter) : null;
    }


    /**
     * Adds the encoded byte length of every string field and, recursively, of the parent chain;
     * extras and affinities are not counted. isLarge and isSmall compare this sum against fixed
     * thresholds.
     */
    public long byteSize() {
        long size = 0;

        size += utf8Length(actionName);
        size += utf8Length(parameter);
        size += utf8Length(title);
        size += utf8Length(configuration);
        size += utf8Length(content);
        size += utf8Length(confirm);
        size += utf8Length(target);
        size += utf8Length(statistics);
        size += utf8Length(selection);
        size += parentAction != null ? parentAction.byteSize() : 0;

        return size;
    }

    /**
     * Counts bytes in the platform default charset, not characters, so multi-byte text weighs more
     * than its length.
     */
    private int utf8Length(String s) {
        int len = s != null ? s.getBytes().length : 0;
        return len;
    }

    /**
     * True above 51200 bytes and logged with a readable size; for example a 60000-byte action is
     * large. A size between 10240 and 51200 bytes is neither large nor small.
     */
    public boolean isLarge() {
        boolean isLarge = false;
        long size = byteSize();
        if (size > 1024 * 50) {
            isLarge = true;
            Log.d(TAG, "Large action: " + FormatUtils.formatBytes(size));
        }
        return isLarge;
    }

    public boolean isSmall() {
        return byteSize() < 1024 * 10;
    }



    /**
     * Puts the selection ahead of the loaded content; either node may be null, and ChainedContent
     * receives them as they are.
     */
    public ContentNode buildContent(Context context) {
        ContentNode fromFile = loadContent(context);
        ContentNode selection = getSelectionContent();

        return new ChainedContent(selection, fromFile);
    }

    public String getActionName() {
        return actionName;
    }

    /**
     * Returns false when no handler supports the name. When a confirm is needed, the result only
     * says whether the dialog could be shown: the real dispatch happens later, in the dialog's OK
     * listener. Otherwise the result is the handler's canHandle answer.
     */
    public boolean perform(Context context) {
        boolean originalActionHandled = false;

        if (isSupported(context)) {
            if (needsConfirm(context)) {
                originalActionHandled = showConfirm(context);
            }
            else {
                originalActionHandled = ActionDispatcherFactory.getActionHandler(context).canHandle(context, this);
            }
        }

        return originalActionHandled;
    }

    public String getParameter() {
        return parameter;
    }

    /**
     * An IOException from the provider is logged and becomes null, and so does any loaded object
     * that is not a ContentNode.
     */
    private ContentNode readContent(Context context) {
        Object content = null;
        try {
            content = readContentData(context);
        }
        catch (IOException e) {
            Log.w(TAG, "Failed to read content: " + this.content);
        }
        return content instanceof ContentNode
               ? (ContentNode) content
               : null;
    }

    public JSONArray getParameterArray() throws JSONException {
        return new JSONArray(parameter);
    }

    /**
     * Uses the content string as the URI both for picking a provider and for loading; when content
     * is null or empty, no provider is asked at all.
     */
    private Object readContentData(Context context) throws IOException {
        Object content = null;
        if (!TextUtils.isEmpty(this.content)) {
            content = ContentProviderFactory.createProviderForUri(context, this.content).load(this.content);
        }
        return content;
    }


    /**
     * Never returns null, so callers can show the title without a null check.
     */
    public String getTitle() {
        return title != null ? title : "";
    }

    /**
     * Like readContent, but it only accepts a ContentArray and drops IO failures without logging
     * them.
     */
    private ContentArray readContentList(Context context) {
        Object content = null;
        try {
            content = readContentData(context);
        } catch (IOException e) {
        }
        return content instanceof ContentArray
               ? (ContentArray) content
               : null;
    }

    public String getContent() {
        return content;
    }

    /**
     * Inline JSON array content comes first; only when the content does not parse as a JSON array
     * is it loaded through the provider.
     */
    public ContentArray loadContentList(Context context) {
        ContentArray arr = getContentList();
        return arr != null ? arr : readContentList(context);
    }

    /**
     * Returns null both when there is no content and when the content is not a JSON object, such
     * as a URI or a JSON array.
     */
    public JSONObject getContentJson() {
        JSONObject json = null;
        if (this.content != null) {
            try {
                json = new JSONObject(this.content);
            } catch (JSONException ignored) {
                Timber.d("Content is not JSON: " + this.content);
            }
        }
        return json;
    }

    private ContentNode parseContent() {
        if (this.content != null) {
            try {
                return new JsonContent(new JSONObject(this.content));
            } catch (JSONException ignored) {
            }
        }
        return null;
    }

    /**
     * Inline JSON wins: content {"a":1} becomes a JsonContent right away, while a URI string fails
     * to parse and is loaded through readContent.
     */
    public ContentNode loadContent(Context context) {
        ContentNode content = parseContent();
        return content != null ? content : readContent(context);
    }

    public String getSelection() {
        return selection;
    }

    public JSONObject getSelectionJson() {
        if (this.selection != null) {
            try {
                return new JSONObject(this.selection);
            } catch (JSONException e) {
                Log.e(TAG, "Could not read selection as json", e);
            }
        }
        return null;
    }

    /**
     * Wraps the selection JSON as a node; it returns null when the selection is missing or is not
     * a JSON object.
     */
    public ContentNode getSelectionContent() {
        ContentNode content = null;
        if (this.selection != null) {
            try {
                content = new JsonContent(new JSONObject(this.selection));
            } catch (JSONException e) {
                Log.e(TAG, "Could not read selection as Content", e);
            }
        }
        return content;
    }

    /**
     * Parse failures are dropped without logging, since non-array content such as a URI is
     * expected here.
     */
    public ContentArray getContentList() {
        ContentArray content = null;
        if (this.content != null) {
            try {
                content = new JsonContentArray(new JSONArray(this.content));
            } catch (JSONException e) {
            }
        }
        return content;
    }

    public ScreenType getAffinity() {
        return affinity;
    }

    /**
     * Ignores this action's own affinity and starts with the parent. With no parent, the result is
     * this action's fallbackAffinity. With a parent whose affinity is DETAIL, the result is
     * DETAIL.
     */
    public ScreenType resolveAffinity() {
        return (parentAction != null) ? parentAction.computeAffinity() : fallbackAffinity;
    }

    /**
     * Keeps its own affinity only for the three concrete screen types; any other value, including
     * null or UNKNOWN, defers to its own parent, or else to its own fallbackAffinity.
     */
    private ScreenType computeAffinity() {
        ScreenType resolvedAffinity;
        if (affinity == ScreenType.DETAIL || affinity == ScreenType.FULLSCREEN || affinity == ScreenType.MASTER) {
            resolvedAffinity = affinity;
        }
        else {
            resolvedAffinity = parentAction != null ? parentAction.computeAffinity() : fallbackAffinity;
        }
        return resolvedAffinity;
    }

    public String getTarget() {
        return target;
    }

    public String getStatistics() {
        return statistics;
    }


    public Bundle getExtra() {
        return extra;
    }


    public boolean isView() {
        return actionName != null && actionName.startsWith("view-");
    }

    /**
     * Looks up a handler on each call and asks only whether the action name is known; the
     * parameter and the content are not checked.
     */
    public boolean isSupported(Context context) {
        boolean actionHandled = ActionDispatcherFactory.getActionHandler(context).canHandleKey(context, actionName);

        return actionHandled;
    }

    /**
     * Needs a JSON confirm with a "message" key; if that key is missing, getString throws, no
     * dialog appears and false is returned. A non-empty groupid adds a "don't show again"
     * checkbox. When it is ticked and OK is pressed, the group is stored so needsConfirm skips it
     * next time. OK passes this action to the handler, and cancel only dismisses the dialog.
     */
    private boolean showConfirm(final Context context ) {
        AlertDialog.Builder builder;
        boolean confirmHandled = true;

        try {
            final JSONObject confirmConfig = new JSONObject(this.confirm);
            builder = new AlertDialog.Builder(context);
            final CheckBox checkBox;
            // A temporary is used because the anonymous listener can only capture a variable that
            // is assigned once, and the checkbox is assigned on two branches.
            CheckBox checkBox1;
            final String groupId = confirmConfig.optString("groupid", null);
            if (!TextUtils.isEmpty(groupId)) {
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                View checkBoxContainer = layoutInflater.inflate(DynappResources.LayoutIds.checkbox_text, null);
                checkBox1 = (CheckBox) checkBoxContainer.findViewById(DynappResources.IdRes.checkbox);
                checkBox1.setText(LocalizationManager.getInstance().getString2(DynappResources.StringIds.confirm_dont_show_again));
                builder.setView(checkBoxContainer);
            }
            else {
                checkBox1 = null;
            }
            checkBox = checkBox1;

            // Title, OK and cancel labels fall back to localized defaults when their keys are
            // absent.
            builder.setTitle(confirmConfig.optString("title", LocalizationManager.getInstance().getString2(DynappResources.StringIds.confirm_title)))
                    .setMessage(confirmConfig.getString("message"))

                    .setPositiveButton(confirmConfig.optString("ok", LocalizationManager.getInstance().getString2(DynappResources.StringIds.button_ok)), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (checkBox != null && checkBox.isChecked()) {
                                ConfirmedGroupStore.confirmGroup(context, groupId);
                            }
                            ActionDispatcherFactory.getActionHandler(context).canHandle(context, Action.this);
                    }
                })
                .setNegativeButton(confirmConfig.optString("cancel", LocalizationManager.getInstance().getString2(DynappResources.StringIds.button_cancel)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();
        } catch (JSONException e) {
            Log.e(TAG, "Invalid confirm configuration", e);
            confirmHandled = false;
        }

        return confirmHandled;
    }

    /**
     * No confirm is needed when the string is empty, when it is not valid JSON, or when its
     * groupid has already been confirmed, so invalid confirm text never blocks the action.
     */
    private boolean needsConfirm(Context context) {
        boolean show = !TextUtils.isEmpty(this.confirm);
        if (show) {
            try {
                JSONObject confirmConfig = new JSONObject(this.confirm);
                String groupId = confirmConfig.optString("groupid", null);
                if (!TextUtils.isEmpty(groupId) && ConfirmedGroupStore.isGroupConfirmed(context, groupId)) {
                    show = false;
                }
            } catch (JSONException ignore) {
                show = false;
            }
        }
        return show;
    }

    public String getConfigurationText() {
        return configuration;
    }

    /**
     * configuration takes precedence over parameter, and the parameter is consulted only when
     * configuration is empty. Each string is first treated as the name of a stored "config-" file,
     * then parsed as inline JSON. A parse failure is logged for configuration but not for
     * parameter. The result is null when neither yields an object.
     */
    public JSONObject getConfiguration(DynappDataStore dataStore) {
        JSONObject config = null;

        if (!TextUtils.isEmpty(this.configuration)) {
            config = loadConfig(dataStore, this.configuration);
            if (config == null) {
                try {
                    config = new JSONObject(this.configuration);
                } catch (JSONException e) {
                    Log.e(TAG, "Could not parse configuration: " + this.configuration, e);
                }
            }
        }
        else if (!TextUtils.isEmpty(this.parameter)) {
            config = loadConfig(dataStore, this.parameter);
            if (config == null) {
                try {
                    config = new JSONObject(this.parameter);
                } catch (JSONException ignore) {
                }
            }
        }
        return config;
    }

    /**
     * Only names that start with "config-" and exist locally are read; any read or parse failure
     * returns null, and the caller then tries to parse the name itself as JSON.
     */
    private JSONObject loadConfig(DynappDataStore dataStore, String fn) {
        JSONObject config = null;

        if (fn != null && fn.startsWith("config-") && dataStore.existsLocally(fn)) {
            try {
                String string = dataStore.readVerifiedString(fn);
                config = new JSONObject(string);
            }
            catch (IOException e) {
                Log.e(TAG, "Failed to read config: " + fn, e);
            }
            catch (JSONException e) {
                Log.e(TAG, "Failed to parse config: " + fn, e);
            }
        }

        return config;
    }

    /**
     * Holds one mutable Action that every setter edits in place and returns the builder for
     * chaining.
     */
    public static class Builder {
        private static final String TAG = Action.Builder.class.getName();

        private Action action = new Action();

        /**
         * View actions without an affinity take one from UIBuilderFactory, or DEFAULT when there
         * is no context. Non-view actions lose any affinity. The finally block swaps in a copy
         * after the return value is fixed, so the caller owns the returned instance and the
         * builder can keep building variants without changing it.
         */
        public Action build(Context context) {
            if (action.isView()) {
                if (action.affinity == null) {
                    action.affinity = context != null
                                      ? UIBuilderFactory.getActionHandler(context).getAction(action.actionName)
                                      : ScreenType.DEFAULT;
                }

            }
            else {
                action.affinity = null;
            }

            try {
                return action;
            }
            finally {
                action = action.copy();
            }
        }

        public boolean buildAndPerform(Context context) {
            return build(context).perform(context);
        }

        /**
         * Copies every field except parentAction and fallbackAffinity, which keep the builder's
         * current values; the extras Bundle is duplicated.
         */
        public Builder copyFrom(Action action) {
            this.action.actionName = action.actionName;
            this.action.parameter = action.parameter;
            this.action.title = action.title;
            this.action.configuration = action.configuration;
            this.action.content = action.content;
            this.action.confirm = action.confirm;
            this.action.target = action.target;
            this.action.statistics = action.statistics;
            this.action.selection = action.selection;
            this.action.affinity = action.affinity;
            this.action.extra = action.extra != null ? new Bundle(action.extra) : null;
            return this;
        }

        /**
         * Equivalent to the four-argument form with overwriteContent set to true.
         */
        @Deprecated
        public Builder applyJson(Context context, JSONObject json, ContentNode content) {
            return applyJson(context, json, content, true);
        }
        /**
         * Apply properties from the json object to the builder.
         *
         * @param context The context used when resolving bindings.
         * @param json The json object.
         * @param content The content used when resolving bindings.
         * @param overwriteContent If true, sets the selection from the content parameter.
         * @return The builder, so one can chain stuff.
         */
        public Builder applyJson(Context context, JSONObject json, ContentNode content, boolean overwriteContent) {
            // Only keys present in the JSON are applied, so absent keys leave earlier builder
            // values alone; the "config" key maps to configuration. Each value is resolved against
            // content before it is stored.
            if (json != null) {
                if (json.has("action")) {
                    setAction(context, json.optString("action"), content);
                }

                if (json.has("parameter")) {
                    setParameter(context, json.optString("parameter"), content);
                }

                if (json.has("content")) {
                    setContent(context, json.optString("content"), content);
                }

                if (json.has("title")) {
                    setTitle(context, json.optString("title"), content);
                }

                if (json.has("config")) {
                    setConfiguration(context, json.optString("config"), content);
                }

                if (json.has("confirm")) {
                    setConfirm(context, json.optString("confirm"), content);
                }

                if (json.has("target")) {
                    setTarget(context, json.optString("target"), content);
                }

                if (json.has("statistics")) {
                    setStatistics(context, json.optString("statistics"), content);
                }

                if (json.has("affinity")) {
                    setAffinity(context, json.optString("affinity"), content);
                }
                // The selection becomes the content node itself, replacing any earlier selection.
                if(overwriteContent) {
                    setSelection(content);
                }

            }
            return this;
        }


        public Builder setTarget(String target) {
            this.action.target = target;
            return this;
        }

        public Builder setTarget(Context context, String target, ContentNode content) {
            this.action.target = BindingResolver.resolveString(context, target, content);
            return this;
        }

        public Builder setStatistics(String statistics) {
            this.action.statistics = statistics;
            return this;
        }
        public Builder setStatistics(Context context, String statistics, ContentNode content) {
            this.action.statistics = BindingResolver.resolveString(context, statistics, content);
            return this;
        }

        public Builder setConfirm(Context context, String confirm) {
            return setConfirm(context, confirm, null);
        }

        /**
         * Rebuilds the confirm as normalized JSON. Each part is resolved against content, and
         * empty results become null; putting null into a JSONObject removes the key, so
         * showConfirm falls back to its defaults. A confirm that is not JSON is localized and used
         * as the message. When the message ends up empty, nothing is stored and any earlier
         * confirm stays in place.
         */
        public Builder setConfirm(Context context, String confirm, ContentNode content) {
            if (!TextUtils.isEmpty(confirm)) {
                String message = null;
                JSONObject jsonObject = new JSONObject();
                try {
                    JSONObject confirmJson = new JSONObject(confirm);

                    jsonObject.put("title", resolveTemplate(context, confirmJson.optString("title"), content));
                    jsonObject.put("groupid", resolveTemplate(context, confirmJson.optString("groupid"), content));
                    jsonObject.put("ok", resolveTemplate(context, confirmJson.optString("ok"), content));
                    jsonObject.put("cancel", resolveTemplate(context, confirmJson.optString("cancel"), content));
                    message = resolveTemplate(context, confirmJson.optString("message"), content);

                } catch (JSONException e) {
                    message = BindingResolver.localize(confirm);
                }
                if (!TextUtils.isEmpty(message)) {

                    try {
                        jsonObject.put("message", message);
                    } catch (JSONException e) {
                        Log.e(TAG, "Could not set confirm message", e);
                        return this;
                    }
                    this.action.confirm = jsonObject.toString();
                }
            }

            return this;
        }

        /**
         * Turns an empty resolution into null, so a missing key is omitted from the confirm JSON
         * rather than stored as an empty string.
         */
        private String resolveTemplate(Context context, String string, ContentNode contentNode) {
            String resolvedValue = BindingResolver.resolveString(context, string, contentNode);

            return TextUtils.isEmpty(resolvedValue) ? null : resolvedValue;
        }


        public Builder setParentAction(Action parentAction) {
            this.action.parentAction = parentAction;
            return this;
        }

        public Builder setFallbackAffinity(ScreenType fallbackAffinity) {
            this.action.fallbackAffinity = fallbackAffinity;
            return this;
        }

        public Builder setAction(String actionName) {
            this.action.actionName = actionName;
            return this;
        }

        public Builder setAction(Context context, String actionName, ContentNode content) {
            this.action.actionName = BindingResolver.resolveString(context, actionName, content);
            return this;
        }

        public Builder setParameter(String parameter) {
            this.action.parameter = parameter;
            return this;
        }

        public Builder setTitle(String title) {
            this.action.title = title;
            return this;
        }

        public Builder setTitle(Context context, String title, ContentNode content) {
            this.action.title = BindingResolver.resolveString(context, title, content);
            return this;
        }

        public Builder setParameter(Context context, String parameter, ContentNode content) {
            this.action.parameter = BindingResolver.resolveString(context, parameter, content);
            return this;
        }

        public Builder setConfiguration(String configurationText) {
            this.action.configuration = configurationText;
            return this;
        }
        public Builder setConfiguration(Context context, String configurationText, ContentNode content) {
            this.action.configuration = BindingResolver.resolveString(context, configurationText, content);
            return this;
        }

        public Builder setContent(String content) {
           this.action.content = content;
            return this;
        }

        public Builder setContent(Context context, String content, ContentNode dataContext) {
            this.action.content = BindingResolver.resolveString(context, content, dataContext);
            return this;
        }

        /**
         * Serializes the node as JSON text. If the node cannot serialize, the failure is logged
         * and the previous content is kept.
         */
        public Builder setContent(ContentNode content) {
            if(content != null) {
                try {
                    this.action.content = content.toJson().toString();
                }
                catch (JSONException e) {
                    Log.e(TAG, "Could not convert content to json");
                }
                catch (UnsupportedOperationException e) {
                    Log.e(TAG, "Could not convert selection to json");
                }
            }
            return this;
        }
        public Builder setContent(ContentArray contents) {
            if(contents != null) {
                this.action.content = contents.toJson().toString();
            }
            return this;
        }

        public Builder setSelection(String selection) {
            this.action.selection = selection;
            return this;
        }

        /**
         * As with setContent(ContentNode), a node that cannot produce JSON leaves the previous
         * selection unchanged.
         */
        public Builder setSelection(ContentNode selection) {
            if(selection != null) {
                try {
                    this.action.selection = selection.toJson().toString();
                }
                catch (JSONException e) {
                    Log.e(TAG, "Could not convert selection to json");
                } catch (UnsupportedOperationException e) {
                    Log.e(TAG, "Could not convert selection to json");
                }
            }
            return this;
        }

        public Builder setAffinity(ScreenType affinity) {
            this.action.affinity = affinity;
            return this;
        }

        /**
         * Matching is case-insensitive because the value is upper-cased with Locale.US, which
         * avoids locale-specific casing rules. Unknown names are logged and leave the previous
         * affinity unchanged, and empty input is ignored.
         */
        public Builder setAffinity(String affinity) {
            if (!TextUtils.isEmpty(affinity)) {
                try {
                    this.action.affinity = ScreenType.valueOf(affinity.toUpperCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Invalid view affinity", e);
                }
            }
            return this;
        }

        public Builder setAffinity(Context context, String affinity, ContentNode content) {
            return setAffinity(BindingResolver.resolveString(context, affinity, content));
        }

        public Builder setExtra(Bundle extra) {
            action.extra = extra;
            return this;
        }

        /**
         * The title comes from the title template, otherwise from the text template, and markup is
         * stripped when the text template sets "html". Every other field is overwritten with its
         * resolved template. When content resolves to null, the data node itself is serialized as
         * the content. The final setConfirm call reprocesses the raw confirm template and replaces
         * the value resolved just above whenever it produces a message.
         */
        public Builder applyTemplate(Context context, final ViewAction action, final ContentNode data) {
            if (!JsonUtils.isEmpty(action.getTitle())) {
                this.action.title = BindingResolver.resolveString(context, action.getTitle(), data);
            } else if (!JsonUtils.isEmpty(action.getText())) {
                this.action.title = BindingResolver.resolveString(context, action.getText(), data);
            }
            if (!TextUtils.isEmpty(this.action.title) && action.getText().optBoolean("html", false)) {
                this.action.title = Html.fromHtml(this.action.title).toString();
            }
            this.action.actionName = BindingResolver.resolveString(context, action.getAction(), data);
            this.action.parameter = BindingResolver.resolveString(context, action.getParameter(), data);
            this.action.configuration = BindingResolver.resolveString(context, action.getConfig(), data);
            this.action.content = BindingResolver.resolveString(context, action.getContent(), data);
            this.action.confirm = BindingResolver.resolveString(context, action.getConfirm(), data);
            this.action.target = BindingResolver.resolveString(context, action.getTarget(), data);
            this.action.statistics = BindingResolver.resolveString(context, action.getStatistics(), data);
            String affinityString = BindingResolver.resolveString(context, action.getAffinity(), data);
            if (!TextUtils.isEmpty(affinityString)) {
                try {
                    this.action.affinity = ScreenType.valueOf(affinityString.toUpperCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Invalid view affinity", e);
                }
            }
            if(this.action.content == null) {
                setContent(data);
            }
            return setConfirm(context, action.getConfirm(), data);
        }
    }
}
