/*
 * Sends an Action's parameter to MediaPlayerService by starting the service with the
 * "mediaplayerCommand" action that onStartCommand checks for; the service parses the parameter as
 * a JSON command.
 */
package se.lanteno.dynapp.mediaplayer;

import android.content.Context;
import android.content.Intent;

import se.lanteno.dynapp.Action;

public class MediaPlayerLauncher {
    private static final String LOG_TAG = MediaPlayerLauncher.class.getSimpleName();
    
    public static void sendCommand(Context context, Action action) {
        Intent intent = new Intent(context, MediaPlayerService.class);
        intent.setAction("mediaplayerCommand");
        intent.putExtra("content", action.getParameter());
        context.startService(intent);
    }

}
