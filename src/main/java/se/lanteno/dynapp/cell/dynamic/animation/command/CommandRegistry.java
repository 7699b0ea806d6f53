/*
 * Process-wide registry mapping command names to handlers; dispatch picks the handler from the
 * Uri's last path segment and runs it on the given view.
 */
package se.lanteno.dynapp.cell.dynamic.animation.command;

import android.net.Uri;

import com.airbnb.lottie.LottieAnimationView;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class CommandRegistry {
    /**
     * Created lazily on the first getInstance call.
     */
    private static CommandRegistry instance = null;

    private Map<String, CommandHandler> handlers = new HashMap<>();

    /**
     * Registers the five built-in handlers, one name each: play, resume, pause, stop and progress.
     */
    private CommandRegistry() {
        register(new PlayCommand());
        register(new ResumeCommand());
        register(new PauseCommand());
        register(new StopCommand());
        register(new ProgressCommand());
    }

    /**
     * Double-checked locking: the lock is taken only while the instance is still null.
     */
    public static CommandRegistry getInstance() {
        if (instance == null) {
            synchronized (CommandRegistry.class) {
                if (instance == null) {
                    instance = new CommandRegistry();
                }
            }
        }
        return instance;
    }

    /**
     * A name that is already mapped is replaced by the newer handler.
     */
    public void register(CommandHandler handler) {
        for (String name : handler.getCommandNames()) {
            handlers.put(name, handler);
        }
    }

    public void dispatch(LottieAnimationView lottieView, Uri uri) {
        // For a Uri whose path is /anim/progress, the name is "progress"; an empty path gives a
        // null name, which finds no handler and is logged as unsupported.
        String name = uri.getLastPathSegment();
        CommandHandler handler = handlers.get(name);
        if (handler != null) {
            handler.execute(lottieView, uri);
        } else {
            Timber.e("Unsupported command: " + name);
        }
    }
}
