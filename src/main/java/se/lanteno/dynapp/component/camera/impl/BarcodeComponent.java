/*
 * Camera component whose host is a BarcodeCapture, so barcode requests open the scanning dialog.
 * The permission check and other media types work as in PermissionCameraComponent. It is built
 * only through its Factory, under the name camera.
 */
package se.lanteno.dynapp.component.camera.impl;

import android.content.Context;

import se.lanteno.dynapp.component.Component;
import se.lanteno.dynapp.component.ComponentFactory;
import se.lanteno.dynapp.component.camera.CameraHost;

public class BarcodeComponent extends PermissionCameraComponent {

    private BarcodeComponent(Context context, CameraHost listener) {
        super(context, listener);
    }

    public static class Factory implements ComponentFactory {

        @Override
        public String getName() {
            return "camera";
        }

        @Override
        public Component create(Context context) {
            return new BarcodeComponent(context, new BarcodeCapture());
        }
    }
}
