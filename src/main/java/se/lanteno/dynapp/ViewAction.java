package se.lanteno.dynapp;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.binder.BindingResolver;

/**
 * One binding of a screen: the view (by tag) it fills, the source of its value, and the action
 * fields that a click on the view performs. Each value is a binding source; plain text is read as
 * BindingResolver.parseSource reads it ("$key" is a lookup, anything else a literal).
 */
public class ViewAction {

    private final String viewName;
    private final JSONObject source;
    private final JSONObject action;
    private final JSONObject parameter;
    private JSONObject config;
    private JSONObject content;
    private String confirm;
    private JSONObject target;
    private JSONObject statistics;
    private JSONObject affinity;
    private JSONObject title = new JSONObject();
    private JSONObject text = new JSONObject();
    private String requireValues;
    private String valueName;

    /**
     * Reads a binding {view, source, action, parameter, config, content, confirm, target,
     * statistics, affinity, title, text, requirevalues, valuename}.
     *
     * @throws JSONException if it has no "view"
     */
    public ViewAction(JSONObject json) throws JSONException {
        viewName = json.getString("view");
        JSONObject src = toSource(json.opt("source"));
        source = src != null ? src : new JSONObject();
        action = toSource(json.opt("action"));
        parameter = toSource(json.opt("parameter"));
        config = toSource(json.opt("config"));
        content = toSource(json.opt("content"));
        confirm = json.isNull("confirm") ? null : json.get("confirm").toString();
        target = toSource(json.opt("target"));
        statistics = toSource(json.opt("statistics"));
        affinity = toSource(json.opt("affinity"));
        if (toSource(json.opt("title")) != null) {
            title = toSource(json.opt("title"));
        }
        if (toSource(json.opt("text")) != null) {
            text = toSource(json.opt("text"));
        }
        requireValues = json.optString("requirevalues", null);
        valueName = json.optString("valuename", null);
    }

    public ViewAction(String viewName, JSONObject source, JSONObject action, JSONObject parameter) {
        this.viewName = viewName;
        this.source = source != null ? source : new JSONObject();
        this.action = action;
        this.parameter = parameter;
    }

    private static JSONObject toSource(Object value) {
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        return value != null && value != JSONObject.NULL ? BindingResolver.parseSource(value.toString()) : null;
    }

    public String getViewName() {
        return viewName;
    }

    public JSONObject getSource() {
        return source;
    }

    public JSONObject getAction() {
        return action;
    }

    public JSONObject getParameter() {
        return parameter;
    }

    public JSONObject getConfig() {
        return config;
    }

    public JSONObject getContent() {
        return content;
    }

    /**
     * The confirm text, or the confirm object {title, message, ok, cancel, groupid} as JSON text.
     */
    public String getConfirm() {
        return confirm;
    }

    public JSONObject getTarget() {
        return target;
    }

    public JSONObject getStatistics() {
        return statistics;
    }

    public JSONObject getAffinity() {
        return affinity;
    }

    /**
     * Never null; empty when the binding has no title.
     */
    public JSONObject getTitle() {
        return title;
    }

    /**
     * Never null; empty when the binding has no text. Its "html" flag marks the title as HTML.
     */
    public JSONObject getText() {
        return text;
    }

    /**
     * The keys that must have values for the view to show, joined by "||" or "&&"; null if none.
     */
    public String getRequireValues() {
        return requireValues;
    }

    /**
     * True when the binding sets a named attribute of the view (colour, hint, ...) rather than its
     * value.
     */
    public boolean hasNamedValue() {
        return valueName != null && valueName.length() > 0;
    }

    public String getValueName() {
        return valueName;
    }
}
