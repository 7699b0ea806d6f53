/*
 * Supplies env_vendor_pushid, answered with the FcmRegistration token; getValue ignores the key it
 * is given.
 */
package se.lanteno.dynapp.environment;

import android.content.Context;

import java.util.Set;

import se.lanteno.dynapp.fcm.FcmRegistration;
import se.lanteno.dynapp.helpers.SetUtils;

public class VendorEnvironmentProvider implements EnvironmentProvider {

    private final Set<String> keys = SetUtils.setOf(new String[]{"env_vendor_pushid"});
    private final Context context;

    public VendorEnvironmentProvider(Context context) {
        // Keeping the application context means this provider never holds the context passed in,
        // such as an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public String getValue(String key) {
        return FcmRegistration.getToken(context);
    }

    @Override
    public Set<String> getKeys() {
        return keys;
    }
}
