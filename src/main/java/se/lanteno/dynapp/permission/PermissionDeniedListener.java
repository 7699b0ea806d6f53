/*
 * Base listener for a single runtime permission request. On denial it shows the shared
 * permission-denied dialog for the permission given at construction. When a rationale is due, it
 * lets the system prompt continue. Subclasses still supply the granted callback.
 */
package se.lanteno.dynapp.permission;

import android.content.Context;

import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionRequest;

public abstract class PermissionDeniedListener implements com.karumi.dexter.listener.single.PermissionListener {
    
    private final Context context;
    private final String permission;

    public PermissionDeniedListener(Context context, String permission) {
        this.context = context;
        this.permission = permission;
    }

    @Override
    public void onPermissionDenied(PermissionDeniedResponse response) {
        // Show the error handling dialog.
        PermissionDeniedDialog.getInstance().showDialog(context, permission);
    }

    @Override
    public void onPermissionRationaleShouldBeShown(PermissionRequest request, PermissionToken token) {
        // Let the request continue to the system.
        token.continuePermissionRequest();
    }
}
