/*
 * Restarts the app for "restart" by relaunching its own launch intent with flags that clear the
 * existing task and skip the transition animation.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.content.Intent;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.helpers.SetUtils;

public class RestartActionHandler extends BaseActionHandler {
    private final static Set<String> actionNames = SetUtils.setOf(new String[]{"restart"});

    /**
     * Public and static, so other code can restart the app without building an Action; the custom
     * RELOAD category is added to the launch intent before it is started.
     */
    public static void restartApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addCategory("se.lanteno.dynapp.category.RELOAD");

        context.startActivity(intent);
    }

    @Override
    protected boolean handleAction(Context context, Action action) {
        restartApp(context);
        return true;
    }

    @Override
    public Set<String> getActions() {
        return actionNames;
    }
}
