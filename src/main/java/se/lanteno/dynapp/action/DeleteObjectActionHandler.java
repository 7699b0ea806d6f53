/*
 * Handles delete-object by deleting matching objects from the LocalContentStore on a background
 * executor and, when the configuration has a requestid, posting a success or error event on the
 * main thread. Objects come either from the action's content list, one query per item built from
 * its type and identifier, or from a single query string bound from the parameter. Because the
 * work is queued, handleAction returns true before any deletion happens, and the real outcome is
 * reported only through reportStatus.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.adapter.Event;
import se.lanteno.dynapp.adapter.EventBus;
import se.lanteno.dynapp.adapter.EventBusProvider;
import se.lanteno.dynapp.adapter.EventScope;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.local.ContentQuery;
import se.lanteno.dynapp.content.local.LocalContentStore;
import se.lanteno.dynapp.content.local.LocalQueryException;
import se.lanteno.dynapp.content.local.QueryUriParser;
import se.lanteno.dynapp.helpers.SetUtils;
import se.lanteno.dynapp.host.ExecutorHolder;

public class DeleteObjectActionHandler extends BaseActionHandler {

    private static final String TAG = DeleteObjectActionHandler.class.getSimpleName();

    private static final Set<String> ACTIONS = SetUtils.setOf("delete-object");

    @Override
    protected boolean handleAction(final Context context, final Action action) {
        // Deletion runs on the shared executor so the calling thread is not blocked by store
        // access.
        ExecutorHolder.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // A content list takes priority; the parameter query is used only when the action
                // has none.
                ContentArray items = action.getContentList();
                if (items != null) {
                    deleteItems(context, items, action);
                } else {
                    ContentNode selection = action.getSelectionContent();
                    if (selection == null) {
                        selection = action.loadContent(context);
                    }
                    String value = BindingResolver.resolveString(context, action.getParameter(), selection);
                    boolean status = false;
                    try {
                        ContentQuery contentQuery = QueryUriParser.parse("local://"+value);
                        status = LocalContentStore.getInstance(context).deleteMatching(contentQuery);
                    } catch (LocalQueryException e) {
                        Log.e(TAG, "Could not resolve query from value: "+value);
                    }
                    // Status stays false when the query cannot be parsed, so a bad parameter
                    // reports "error".
                    reportStatus(context, action, status);
                }
            }
        });
        return true;
    }

    /**
     * Deletes each item in turn, carrying on past failures, and reports one combined status once
     * the whole list has been tried.
     */
    private void deleteItems(Context context, ContentArray items, Action action) {
        // Starts true. A query parse failure or a failed deleteMatching makes it false.
        boolean status = true;
        for (int i = 0; i < items.size(); i++) {
            ContentNode item = items.getItem(i);
            String identifier = item.optString("identifier");
            String type = item.optString("type");
            // Items whose identifier or type is null are skipped without touching status, so an
            // empty list or a list of such items reports success.
            if (identifier != null && type != null) {
                // For type "event" and identifier "42" this gives "event?identifier=42", the same
                // query form the parameter path uses.
                String value = type+"?identifier="+identifier;
                try {
                    ContentQuery contentQuery = QueryUriParser.parse("local://"+value);
                    if (!LocalContentStore.getInstance(context).deleteMatching(contentQuery)) {
                        status = false;
                    }
                } catch (LocalQueryException e) {
                    Log.e(TAG, "Could not resolve query from value: "+value);
                    status = false;
                }
            }
        }
        reportStatus(context, action, status);
    }

    /**
     * Nothing is posted unless the context provides an event bus and the configuration has a
     * requestid; e.g. requestid "r1" with status true posts "event:delete-object/r1/status" with
     * value "success".
     */
    private void reportStatus(Context context, Action action, boolean status) {
        JSONObject configuration = action.getConfiguration(new DynappDataStore(context));
        if (context instanceof EventBusProvider && configuration != null && configuration.has("requestid")) {
            final EventBus bus = ((EventBusProvider) context).getEventBus();
            final Event e = new Event(
                    EventScope.APPLICATION,
                    "event:delete-object/"+configuration.optString("requestid")+"/status",
                    status ? "success" : "error",
                    false);
            // The event is handed to the main looper because this method runs on the executor
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    bus.post(e);
                }
            });
        }
    }

    @Override
    public Set<String> getActions() {
        return ACTIONS;
    }
}
