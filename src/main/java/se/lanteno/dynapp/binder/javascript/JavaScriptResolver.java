/*
 * Resolves a value by calling a named function in a JavaScript file, passing it a JSON object
 * built from the source's "argument" entries. One ScriptEngine is kept per script file, and its
 * source is loaded once through a lazily created content provider. A theme update drops every
 * engine and the provider, so the next resolve loads the script again. getSources reports the
 * script, the function and the keys the arguments depend on.
 */
package se.lanteno.dynapp.binder.javascript;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ThemeUpdateListener;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.binder.KeyPathResolver;
import se.lanteno.dynapp.binder.ValueSource;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.DefaultContentProvider;
import se.lanteno.dynapp.helpers.JsonUtils;

public class JavaScriptResolver implements ThemeUpdateListener, ValueSource {

    /**
     * Engines keyed by the resolved script file name; the map is replaced, not cleared, on theme
     * updates.
     */
    private HashMap<String, ScriptEngine> engines;
    /**
     * Null until the first engine has to be created, and null again after a theme update.
     */
    private DefaultContentProvider contentProvider;

    public JavaScriptResolver() {
        this.engines = new HashMap<>();
    }

    @Override
    public String getType() {
        return "javascript";
    }

    @Override
    public Object resolve(Context context, BindingResolver resolver, JSONObject valueSource, ContentNode contentNode, String skin) {
        final String scriptFile;
        final String function;
        // Both "script" and "function" must exist; getString throws for an absent entry, and the
        // whole value then resolves to null.
        try {
            scriptFile = BindingResolver.resolveString(context, valueSource.getString("script"), contentNode);
            function = BindingResolver.resolveString(context, valueSource.getString("function"), contentNode);
        } catch (JSONException e) {
            timber.log.Timber.e(e, "Cannot resolve javascript without valid script and function.");
            return null;
        }

        final long t = System.currentTimeMillis();
        JSONObject arguments = buildArguments(context, valueSource, contentNode);
        timber.log.Timber.d("Resolving javascript arguments took: " + (System.currentTimeMillis() - t) + " ms");

        // A cache miss loads and runs the script; a file that cannot be read leaves nothing
        // cached, so the next resolve tries again.
        ScriptEngine engine = engines.get(scriptFile);
        if (engine == null) {
            initContentProvider(context);
            final String source;
            try {
                source = (String) contentProvider.load(scriptFile);
            } catch (IOException e) {
                timber.log.Timber.e(e, "Could not load javascript file: " + scriptFile);
                return null;
            }
            engine = new ScriptEngine(source);
            engines.put(scriptFile, engine);
        }
        // The arguments are null when the source has no "argument" entry.
        return engine.call(function, arguments);
    }

    private void initContentProvider(Context context) {
        // The application context is used, and this resolver is registered as the provider's
        // listener.
        if (contentProvider == null) {
            contentProvider = new DefaultContentProvider(context.getApplicationContext());
            contentProvider.setListener(this);
        }
    }

    /**
     * Script and function are added as written, without resolving, and optString gives an empty
     * string for either one if it is absent. A missing "argument" object ends the scan with a
     * warning after those two are added, and an argument whose value cannot be read is skipped.
     */
    @Override
    public Set<String> getSources(BindingResolver resolver, JSONObject valueSource, ContentNode contentNode, String skin) {
        Set<String> set = new HashSet<>();
        try {
            set.add(valueSource.optString("script"));
            set.add(valueSource.optString("function"));
            JSONObject argument = valueSource.getJSONObject("argument");
            Iterator<String> it = argument.keys();
            while (it.hasNext()) {
                String key = it.next();
                try {
                    String value = argument.getString(key);
                    set.addAll(resolver.resolveKeys(value, contentNode, skin));
                } catch (JSONException e) {
                    timber.log.Timber.e(e, "Could not get source for key: " + key);
                }
            }
        } catch (JSONException e) {
            timber.log.Timber.w(e, "Could not resolve keys");
        }
        return set;
    }

    /**
     * The "argument" object is wrapped as a source of type "dictionary" so BindingResolver
     * resolves each entry, and the result is cast to JSONObject. Each resolved string is then
     * treated as a key path; what it fetches is collected in a separate object that
     * JsonUtils.merge combines with the resolved arguments.
     */
    private JSONObject buildArguments(Context context, JSONObject valueSource, ContentNode contentNode) {
        JSONObject arguments = null;
        try {
            if (valueSource.has("argument")) {
                // Resolve the arguments as a dictionary source first
                JSONObject dictionarySource = new JSONObject();
                dictionarySource.put("type", "dictionary");
                dictionarySource.put("value", valueSource.opt("argument"));
                arguments = (JSONObject) BindingResolver.resolveValue(context, dictionarySource, contentNode);
            }
        } catch (JSONException e) {
            timber.log.Timber.i("Could not create dictionary source from: " + valueSource);
        }
        if (!JsonUtils.isEmpty(arguments)) {
            JSONObject content = new JSONObject();
            Iterator<String> it = arguments.keys();
            while (it.hasNext()) {
                String key = it.next();
                String value = null;
                try {
                    value = arguments.getString(key);
                    Object resolved = KeyPathResolver.fetchValue(context, value);
                    // Nodes and arrays are sent as JSON, bytes as single-line Base64, and strings
                    // as they are; any other fetched type adds nothing for that key.
                    if (resolved instanceof ContentNode) {
                        content.put(key, ((ContentNode) resolved).toJson());
                    } else if (resolved instanceof ContentArray) {
                        content.put(key, ((ContentArray) resolved).toJson());
                    } else if (resolved instanceof byte[]) {
                        content.put(key, Base64.encodeToString((byte[]) resolved, Base64.NO_WRAP));
                    } else if (resolved instanceof String) {
                        content.put(key, resolved);
                    }
                } catch (JSONException e) {
                    // A failing key is logged and skipped, and the loop continues with the rest.
                    timber.log.Timber.d("Could not get value for key: " + key);
                } catch (IOException e) {
                    timber.log.Timber.d("Could not get content for content key: " + value);
                }
            }
            arguments = JsonUtils.merge(content, arguments);
        }
        return arguments;
    }

    @Override
    public void onThemeUpdated(String s) {
        // Drop cached engines and the provider so scripts are loaded again
        HashMap<String, ScriptEngine> old = this.engines;
        // The map is swapped before anything is released, so a later resolve builds a new engine
        // instead of reusing one that is being released.
        this.engines = new HashMap<>();

        contentProvider.close();
        contentProvider = null;

        // Each old engine frees its V8 runtime here and must not be called afterwards.
        for (Map.Entry<String, ScriptEngine> entry : old.entrySet()) {
            entry.getValue().release();
        }
    }
}
