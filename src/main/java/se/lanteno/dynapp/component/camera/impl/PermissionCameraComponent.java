/*
 * Wraps camera handling in a runtime CAMERA permission check through Dexter. The inherited parse
 * and launch run only after permission is granted. The Factory registers this variant under the
 * name camera, with a plain CameraCapture host.
 */
package se.lanteno.dynapp.component.camera.impl;

import android.Manifest;
import android.content.Context;

import com.karumi.dexter.listener.PermissionGrantedResponse;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.component.Component;
import se.lanteno.dynapp.component.ComponentFactory;
import se.lanteno.dynapp.component.camera.CameraComponent;
import se.lanteno.dynapp.component.camera.CameraHost;
import se.lanteno.dynapp.permission.PermissionDeniedListener;

public class PermissionCameraComponent extends CameraComponent {

    protected PermissionCameraComponent(Context context, CameraHost listener) {
        super(context, listener);
    }

    @Override
    public boolean handle(final Context context, final Action action) {
        com.karumi.dexter.Dexter.checkPermission(new PermissionDeniedListener(context, Manifest.permission.CAMERA) {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse token) {
                PermissionCameraComponent.super.handle(context, action);
            }
        }, Manifest.permission.CAMERA);
        // Returns true at once, before the permission result; the boolean from the inherited
        // handle, called later in the callback, is dropped.
        return true;
    }

    public static class Factory implements ComponentFactory {

        @Override
        public String getName() {
            return "camera";
        }

        @Override
        public Component create(Context context) {
            return new PermissionCameraComponent(context, new CameraCapture());
        }
    }
}
