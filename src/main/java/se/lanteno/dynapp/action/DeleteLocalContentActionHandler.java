/*
 * Handles delete-local-content by clearing whatever the ContentModificationStore singleton keeps
 * under the parameter key.
 */
package se.lanteno.dynapp.action;

import android.content.Context;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.content.modifications.ContentModificationStore;
import se.lanteno.dynapp.helpers.SetUtils;

public class DeleteLocalContentActionHandler extends BaseActionHandler {

    private static final Set<String> ACTIONS = SetUtils.setOf("delete-local-content");

    @Override
    protected boolean handleAction(Context context, Action action) {
        String key = action.getParameter();
        // Only a null parameter is refused; an empty string still reaches clearContent.
        if (key == null) {
            return false;
        }
        ContentModificationStore.getInstance().clearContent(key);
        return true;
    }

    @Override
    public Set<String> getActions() {
        return ACTIONS;
    }
}
