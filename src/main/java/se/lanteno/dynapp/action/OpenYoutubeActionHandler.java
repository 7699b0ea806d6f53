/*
 * For "openyoutube", opens the parameter as a vnd.youtube: URI. If no app handles that scheme, a
 * localized toast is shown and the parameter is opened with a plain VIEW intent instead. Either
 * way the action reports true.
 */
package se.lanteno.dynapp.action;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.helpers.IntentUtils;
import se.lanteno.dynapp.helpers.SetUtils;

public class OpenYoutubeActionHandler extends BaseActionHandler {

    private static final Set<String> actionNames = SetUtils.setOf(new String[]{"openyoutube"});

    @Override
    protected boolean handleAction(Context context, Action action) {
        try {
            // Example: the parameter abc becomes the URI vnd.youtube:abc.
            IntentUtils.openWithIntent(context, Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + action.getParameter()));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context,
                    LocalizationManager.getInstance().getString2(AppResources.StringIds.youtube_install),
                    Toast.LENGTH_LONG).show();
            // The fallback uses the parameter unchanged, without the scheme prefix.
            IntentUtils.openWithIntent(context, Intent.ACTION_VIEW, Uri.parse(action.getParameter()));
        }

        return true;
    }

    @Override
    public Set<String> getActions() {
        return actionNames;
    }
}
