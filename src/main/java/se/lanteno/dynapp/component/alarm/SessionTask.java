/*
 * Runnable that records a session token when created and, when run, calls onSessionValid if the
 * token still matches, otherwise onSessionChanged. The token comes from the foreground activity,
 * so a delayed task can tell whether that activity's title or action id has changed since
 * scheduling. Both the constructor and the token lookup require the application to be a
 * DynappApplication.
 */
package se.lanteno.dynapp.component.alarm;

import android.app.Application;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.DynappApplication;
import se.lanteno.dynapp.Titled;

public abstract class SessionTask implements Runnable {

    private final Application application;
    private final String sessionToken;

    public SessionTask(Context context) {
        application = (Application) context.getApplicationContext();
        if (!(application instanceof DynappApplication)) {
            throw new RuntimeException(SessionTask.class.getName() + " needs a " + DynappApplication.class.getSimpleName());
        }
        // Read at construction, so the token reflects the foreground activity when the task is
        // created, not when it runs.
        this.sessionToken = currentSessionToken();
    }

    @Override
    public final void run() {
        // A null token at creation, as when there is no foreground activity, always leads to
        // onSessionChanged.
        if (sessionToken != null && sessionToken.equals(currentSessionToken())) {
            onSessionValid();
        } else {
            onSessionChanged();
        }
    }

    /**
     * The token is the foreground activity's title when it implements Titled, else the page title
     * of the main activity, otherwise null.
     */
    private String currentSessionToken() {
        if (!(application instanceof DynappApplication)) {
            throw new RuntimeException(SessionTask.class.getName() + " needs a " + DynappApplication.class.getSimpleName());
        }
        Titled titled = null;
        FragmentActivity activity = ((DynappApplication) application).getForegroundActivity();
        if (activity instanceof Titled) {
            titled = (Titled) activity;
        }
        // A Titled activity's title wins even if the activity is also a DynappActivity, and a null
        // activity gives null.
        String token = titled != null ? titled.getTitle() : activity instanceof DynappActivity ? ((DynappActivity) activity).getActionId() : null;
        return token;
    }

    public abstract void onSessionValid();
    public abstract void onSessionChanged();

}
