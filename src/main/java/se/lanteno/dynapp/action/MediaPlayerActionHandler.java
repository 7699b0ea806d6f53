/*
 * Handles the "mediaplayer" action by passing the context and the whole action to
 * MediaPlayerLauncher.sendCommand. It reports success unconditionally, since sendCommand returns
 * nothing that is checked.
 */
package se.lanteno.dynapp.action;

import android.content.Context;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.helpers.SetUtils;
import se.lanteno.dynapp.mediaplayer.MediaPlayerLauncher;

public class MediaPlayerActionHandler extends BaseActionHandler {

    private static final Set<String> actionNames = SetUtils.setOf(new String[]{"mediaplayer"});

    @Override
    protected boolean handleAction(Context context, Action action) {
        MediaPlayerLauncher.sendCommand(context, action);
        return true;
    }

    @Override
    public Set<String> getActions() {
        return actionNames;
    }
}
