/*
 * Routes actions whose names carry the "system-component-" prefix to the matching component from
 * the shared manager. The set of accepted names is built once, at construction, from the manager's
 * registered names. Handling strips the prefix, looks the component up and delegates to it, and
 * any lookup failure becomes an unhandled result.
 */
package se.lanteno.dynapp.component;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.action.BaseActionHandler;

public class ComponentActionHandler extends BaseActionHandler {

    private static final String TAG = ComponentActionHandler.class.getSimpleName();

    private final HashSet<String> componentNames;

    public ComponentActionHandler(Context context) {
        ComponentManager componentManager = ComponentManagerProvider.get(context);
        Set<String> componentNames = componentManager.getComponentNames();
        // Names are copied here, so factories registered after this constructor runs are not
        // accepted by canHandleKey.
        this.componentNames = new HashSet<String>();
        for (String name : componentNames) {
            this.componentNames.add("system-component-" + name);
        }
    }

    @Override
    public boolean canHandleKey(Context context, String actionKey) {
        return componentNames.contains(actionKey);
    }

    @Override
    protected boolean handleAction(Context context, Action action) {
        boolean handled = false;
        // Returns false when the prefix is missing or no component of that name can be created,
        // since both raise ComponentException.
        try {
            ComponentManager componentManager = ComponentManagerProvider.get(context);
            Component component = componentManager.getComponent(context, extractComponentName(action));
            handled = component.handle(context, action);
        } catch (ComponentException e) {
            // Not a component action or no such component
        }
        return handled;
    }

    @Override
    public Set<String> getActions() {
        return componentNames;
    }

    private static String extractComponentName(Action action) throws ComponentException {
        String actionName = action.getActionName();
        if (TextUtils.isEmpty(actionName) || !actionName.startsWith("system-component-")) {
            Log.w(TAG, "Can not handle action: " + action);
            throw new ComponentException("The action " + action + " is not intended for component");
        }
        // For example "system-component-alarm" becomes "alarm".
        return actionName.substring("system-component-".length());
    }
}
