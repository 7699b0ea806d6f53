package se.lanteno.dynapp.l;

import android.content.Context;

import com.karumi.dexter.a.c;
import com.karumi.dexter.j;

/**
 * Shows the settings dialog for the permission given here whenever that permission is denied.
 */
public abstract class PermissionDeniedListener implements com.karumi.dexter.a.b.a_2 {
    
    private final Context context;
    private final String permission;

    public PermissionDeniedListener(Context context, String permission) {
        this.context = context;
        this.permission = permission;
    }

    @Override
    public void a(com.karumi.dexter.a.a_2 response) {
        // Show the error handling dialog.
        PermissionDeniedDialog.getInstance().showDialog(context, permission);
    }

    /**
     * No rationale is shown before the request proceeds.
     */
    @Override
    public void a(c request, j token) {
        // Let the request continue to the system.
        token.a();
    }
}
