package se.lanteno.dynapp.cell.dynamic.animation.command;

import android.net.Uri;

import com.a.a.d_2;

import java.util.Set;

import se.lanteno.dynapp.helpers.SetUtils;

/**
 * Handles "resume" by calling c() on the view; query parameters are ignored.
 */
class ResumeCommand implements CommandHandler {
    private final Set<String> commandNames = SetUtils.setOf(new String[]{"resume"});

    @Override
    public Set<String> getCommandNames() {
        return commandNames;
    }

    @Override
    public void execute(d_2 lottieView, Uri uri) {
        lottieView.c();
    }
}
