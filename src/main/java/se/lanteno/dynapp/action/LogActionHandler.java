/*
 * Handles log by accepting the action without doing anything, so it is always reported handled.
 */
package se.lanteno.dynapp.action;

import android.content.Context;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.helpers.SetUtils;

public class LogActionHandler extends BaseActionHandler {

    private static final Set<String> ACTIONS = SetUtils.setOf("log");

    @Override
    protected boolean handleAction(Context context, Action action) {
        return true;
    }

    @Override
    public Set<String> getActions() {
        return ACTIONS;
    }
}
