/*
 * Continues the view's animation through resumeAnimation when the "resume" command arrives; the
 * rest of the Uri is ignored.
 */
package se.lanteno.dynapp.cell.dynamic.animation.command;

import android.net.Uri;

import com.airbnb.lottie.LottieAnimationView;

import java.util.Set;

import se.lanteno.dynapp.helpers.SetUtils;

class ResumeCommand implements CommandHandler {
    /**
     * Built once per instance and returned as is, so CommandRegistry keys this handler under
     * "resume".
     */
    private final Set<String> commandNames = SetUtils.setOf(new String[]{"resume"});

    @Override
    public Set<String> getCommandNames() {
        return commandNames;
    }

    @Override
    public void execute(LottieAnimationView lottieView, Uri uri) {
        lottieView.resumeAnimation();
    }
}
