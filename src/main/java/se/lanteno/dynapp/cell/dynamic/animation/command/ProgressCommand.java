package se.lanteno.dynapp.cell.dynamic.animation.command;

import android.net.Uri;
import android.text.TextUtils;

import com.a.a.d_2;

import java.util.Set;

import a.a.a_2;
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
    public void execute(d_2 lottieView, Uri uri) {
        // "value" is a percentage: value=25 sets progress 0.25. A missing or empty value resets
        // progress to 0.
        String percentage = uri.getQueryParameter("value");
        if (!TextUtils.isEmpty(percentage)) {
            lottieView.setProgress(Float.valueOf(percentage) / 100f);
        } else {
            a_2.d("Could not resolve progress.");
            lottieView.setProgress(0);
        }
    }
}
