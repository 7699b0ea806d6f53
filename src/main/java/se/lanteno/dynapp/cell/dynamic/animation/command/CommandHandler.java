/*
 * Contract for an animation command: the names it is registered under, and the action run on a
 * view with the full command Uri.
 */
package se.lanteno.dynapp.cell.dynamic.animation.command;

import android.net.Uri;

import com.airbnb.lottie.LottieAnimationView;

import java.util.Set;

public interface CommandHandler {
    Set<String> getCommandNames();
    void execute(LottieAnimationView lottieView, Uri uri);
}
