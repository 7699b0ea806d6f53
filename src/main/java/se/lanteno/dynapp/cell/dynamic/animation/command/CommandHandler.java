package se.lanteno.dynapp.cell.dynamic.animation.command;

import android.net.Uri;

import com.a.a.d_2;

import java.util.Set;

/**
 * Handles URIs whose last path segment matches one of getCommandNames().
 */
public interface CommandHandler {
    Set<String> getCommandNames();
    void execute(d_2 lottieView, Uri uri);
}
