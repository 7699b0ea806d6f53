/*
 * Starts the view's animation through playAnimation when the "play" command arrives; the rest of
 * the Uri is ignored.
 */
package se.lanteno.dynapp.cell.dynamic.animation.command;

import android.net.Uri;

import com.airbnb.lottie.LottieAnimationView;

import java.util.Set;

import se.lanteno.dynapp.helpers.SetUtils;

class PlayCommand implements CommandHandler {
    private final Set<String> commandNames;

    /**
     * The name set is built once here and returned unchanged by getCommandNames, so the registry
     * keys this handler under "play".
     */
    PlayCommand() {
        commandNames = SetUtils.setOf(new String[]{"play"});
    }

    @Override
    public Set<String> getCommandNames() {
        return commandNames;
    }

    @Override
    public void execute(LottieAnimationView lottieView, Uri uri) {
        lottieView.playAnimation();
    }
}
