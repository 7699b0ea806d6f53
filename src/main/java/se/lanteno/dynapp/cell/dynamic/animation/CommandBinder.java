/*
 * Turns a list of command entries into EventBus subscriptions that drive one Lottie animation
 * view. The configuration is either inline JSON or, when the source starts with "config-", a
 * ConfigLoader whose live configuration is observed against the view's LifecycleOwner. Each entry
 * becomes a CommandSubscriber, kept in one shared list that is rebuilt whenever a configuration is
 * applied. Subscriptions exist only while the view is attached, toggled by the attach and detach
 * callbacks. On an event, a subscriber resolves its source to a string, parses it as a Uri and
 * passes it with the view to CommandRegistry.
 */
package se.lanteno.dynapp.cell.dynamic.animation;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;
import se.lanteno.dynapp.ConfigLoader;
import se.lanteno.dynapp.adapter.Event;
import se.lanteno.dynapp.adapter.EventBus;
import se.lanteno.dynapp.adapter.Subscriber;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.cell.dynamic.animation.command.CommandRegistry;
import se.lanteno.dynapp.helpers.ContextUtils;

/**
 * Binds the config's "commands" entries to EventBus topics. Each event resolves a URI and hands it
 * to CommandRegistry for the bound LottieAnimationView view. Subscriptions live only while the view is attached.
 */
public class CommandBinder implements View.OnAttachStateChangeListener {
    private final LottieAnimationView lottieView;

    /**
     * The same subscriber instances are subscribed and later unsubscribed, so the list must not be
     * cleared before unsubscribing them.
     */
    private final List<CommandSubscriber> commands = new ArrayList<>();

    /**
     * Non-null only while a loader is active; detaching releases it and sets it to null, which
     * lets attaching create a new one.
     */
    private ConfigLoader config;

    private final String configSource;

    public CommandBinder(LottieAnimationView lottieView, String configSource) {
        this.lottieView = lottieView;
        this.configSource = configSource;
        // Registered before loading, so every later attach and detach toggles the subscriptions
        // built below.
        this.lottieView.addOnAttachStateChangeListener(this);
        loadConfig(configSource);
    }

    /**
     * A null source does nothing. A "config-" source needs a LifecycleOwner; if none is found,
     * config stays null and the load is retried on the next attach. Any other source is parsed as
     * inline JSON at once.
     */
    private void loadConfig(String source) {
        if (source != null) {
            if (source.startsWith("config-")) {
                LifecycleOwner lifecycleOwner = getLifecycleOwner();
                if (lifecycleOwner != null) {
                    config = new ConfigLoader(getContext(), source);
                    // Each emitted configuration is applied in full, replacing every previous
                    // subscriber.
                    config.getConfiguration().observe(lifecycleOwner, new Observer<JSONObject>() {
                        @Override
                        public void onChanged(JSONObject configuration) {
                            applyConfig(configuration);
                        }
                    });
                } else {
                    Timber.w("Unable to load config without LifecycleOwner.");
                }
            } else {
                try {
                    // Inline JSON is applied only here, from the constructor; after a reattach the
                    // existing list is simply resubscribed.
                    applyConfig(new JSONObject(source));
                } catch (JSONException e) {
                    Timber.e(e, "Configuration not a valid JSON.");
                }
            }
        }
    }

    private void applyConfig(JSONObject configuration) {
        // Removing the old subscribers from the bus before clearing the list is needed, or they
        // would stay subscribed with no reference left to remove them.
        unsubscribeCommands();
        commands.clear();
        try {
            // A JSONException stops parsing at the failing entry; entries added before it stay in
            // the list.
            parseCommands(configuration);
        } catch (JSONException e) {
            Timber.e(e, "Could not resolve commands from config: " + configuration);
        }
    }

    private void parseCommands(JSONObject configuration) throws JSONException {
        // A null configuration leaves the list empty.
        if (configuration != null) {
            EventBus eventBus = getEventBus();
            // Without a bus, no subscribers are built at all, so the list stays empty until
            // another configuration is applied.
            if (eventBus == null) {
                Timber.w("Don't create handlers for commands if there is no EventBus to subscribe to.");
                return;
            }

            // getJSONArray throws when "commands" is missing or not an array, and applyConfig logs
            // it.
            JSONArray commands = configuration.getJSONArray("commands");
            for (int i = 0; i < commands.length(); i++) {
                JSONObject commandConfig = commands.getJSONObject(i);
                String topic = commandConfig.getString("topic");
                // The source is parsed once here and resolved again on every event, so each event
                // sees the current bound value.
                JSONObject source = BindingResolver.parseSource(commandConfig.getString("source"));
                CommandSubscriber command = new CommandSubscriber(topic, source);
                this.commands.add(command);
            }

            // A window token means the view is already attached; otherwise onViewAttachedToWindow
            // subscribes later.
            if (lottieView.getWindowToken() != null) {
                subscribeCommands();
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        // Subscribes the current list first; a loader created below replaces the list through
        // applyConfig when it emits.
        subscribeCommands();
        // Only loader-based sources are reloaded here, and only when no loader is active.
        if (config == null && configSource != null && configSource.startsWith("config-")) {
            loadConfig(configSource);
        }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        // Removes every subscriber from the bus but keeps the list, so a reattach can subscribe
        // the same entries again.
        unsubscribeCommands();

        // The loader is recreated when the view is attached again, so later config changes are
        // observed after a reattach.
        if (config != null) {
            config.release();
            config = null;
        }
    }

    private void subscribeCommands() {
        EventBus eventBus = getEventBus();
        if (eventBus != null) {
            for (CommandSubscriber command : commands) {
                // Each subscriber is registered under the topic read from its own entry.
                eventBus.subscribe(command, command.topic);
            }
        }
    }

    private void unsubscribeCommands() {
        EventBus eventBus = getEventBus();
        if (eventBus != null) {
            for (CommandSubscriber command : commands) {
                // Unsubscribing takes only the subscriber, not its topic.
                eventBus.unsubscribe(command);
            }
        }
    }

    private Context getContext() {
        return lottieView.getContext();
    }

    private LifecycleOwner getLifecycleOwner() {
        return ContextUtils.findLifecycleOwner(lottieView);
    }

    private EventBus getEventBus() {
        // The bus is looked up from the view each time, so it can be null while the view is not
        // inside a screen.
        return ContextUtils.findScreen(lottieView);
    }

    /**
     * Holds one entry's topic and parsed source; an event of any payload on that topic triggers
     * one dispatch.
     */
    private class CommandSubscriber implements Subscriber {
        private final String topic;
        private final JSONObject source;

        private CommandSubscriber(String topic, JSONObject source) {
            this.topic = topic;
            this.source = source;
        }

        @Override
        public void onEvent(Event event) {
            // Resolved with a null default, so an unresolvable source produces no dispatch and
            // only an error log.
            final String value = BindingResolver.resolveString(getContext(), source, null);
            if (value != null) {
                Uri uri = Uri.parse(value);
                // CommandRegistry picks the handler from the Uri's last path segment.
                CommandRegistry.getInstance().dispatch(lottieView, uri);
            } else {
                Timber.e("Could not resolve value from source: " + source);
            }
        }
    }
}
