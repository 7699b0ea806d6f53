package se.lanteno.dynapp.cell.dynamic.animation.command;

import android.net.Uri;

import com.a.a.d_2;

import java.util.Set;

import se.lanteno.dynapp.helpers.SetUtils;

/**
 * Handles "stop" by calling e() on the view, the same call LottieCell makes on detach.
 */
class StopCommand implements CommandHandler {
    private final Set<String> commandNames = SetUtils.setOf(new String[]{"stop"});

    @Override
    public Set<String> getCommandNames() {
        return commandNames;
    }

    @Override
    public void execute(d_2 lottieView, Uri uri) {
        lottieView.e();
    }
}
