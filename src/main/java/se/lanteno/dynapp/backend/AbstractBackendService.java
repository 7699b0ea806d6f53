package se.lanteno.dynapp.backend;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import se.lanteno.dynapp.view.auth.AuthRequirement;

/**
 * A started service that runs requests for the intents BackendRequests sends: the backend named
 * in the intent is looked up in the "backends" configuration that BackendRegistry holds.
 */
public abstract class AbstractBackendService extends Service {

    /** The name this service logs under. */
    protected abstract String getConfigName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Reads the "backends" configuration again. */
    protected void loadConfig() {
        Log.d(getConfigName(), "Reloading backends configuration");
        BackendRegistry.getInstance(this).onThemeUpdated(getConfigName());
    }

    /** The backend named in the intent ("default" when none is named), or null when it is not configured. */
    protected AuthRequirement backendFor(Intent intent) {
        String name = intent.getStringExtra(BackendRequests.EXTRA_BACKEND);
        return BackendRegistry.getInstance(this).createBackend(name != null ? name : "default", null);
    }

    /** The path to append to the backend's url. */
    protected String pathFrom(Intent intent) {
        return intent.getStringExtra(BackendRequests.EXTRA_PATH);
    }
}
