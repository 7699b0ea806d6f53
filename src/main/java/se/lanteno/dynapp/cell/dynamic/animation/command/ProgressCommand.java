/*
 * Sets the view's animation progress from a percentage given in the command Uri's "value" query
 * parameter.
 */
package se.lanteno.dynapp.cell.dynamic.animation.command;

import android.net.Uri;
import android.text.TextUtils;

import com.airbnb.lottie.LottieAnimationView;

import java.util.Set;

import timber.log.Timber;
import se.lanteno.dynapp.helpers.SetUtils;

class ProgressCommand implements CommandHandler {
    private final Set<String> commandNames;

    ProgressCommand() {
        commandNames = SetUtils.setOf(new String[]{"progress"});
    }

    @Override
    public Set<String> getCommandNames() {
        return commandNames;
    }

    @Override
    public void execute(LottieAnimationView lottieView, Uri uri) {
        // Read as a percentage from 0 to 100, not as a fraction.
        String percentage = uri.getQueryParameter("value");
        if (!TextUtils.isEmpty(percentage)) {
            // Dividing by 100 gives the fraction the view takes; for example, value=50 gives 0.5
            // and value=25 gives 0.25.
            lottieView.setProgress(Float.valueOf(percentage) / 100f);
        } else {
            Timber.w("Could not resolve progress.");
            // A missing or empty value logs a warning and sets the progress to 0.
            lottieView.setProgress(0);
        }
    }
}
