package se.lanteno.dynapp.binder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Pattern;

/**
 * One link rule of the link handler: {@code "pattern"} is a regular expression a whole link must
 * match; the rest of the rule is the action JSON run for a matching link.
 */
public class PatternMatcher {

    private final JSONObject json;
    private final Pattern pattern;

    /**
     * @throws JSONException when the rule has no pattern
     * @throws java.util.regex.PatternSyntaxException when the pattern is not a regular expression
     */
    public PatternMatcher(JSONObject json) throws JSONException {
        this.json = json;
        this.pattern = Pattern.compile(json.getString("pattern"));
    }

    /** True when the whole link matches the pattern. */
    public boolean matches(String url) {
        return url != null && pattern.matcher(url).matches();
    }

    public JSONObject getJson() {
        return json;
    }
}
