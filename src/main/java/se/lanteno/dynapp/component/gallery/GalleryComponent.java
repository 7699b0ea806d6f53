/*
 * Registers a component named "gallery" that reuses the camera component's flow but passes it a
 * GalleryController, so the user picks existing media from another app instead of capturing new
 * media. The constructor is private, so instances come from the nested factory.
 */
package se.lanteno.dynapp.component.gallery;

import android.content.Context;

import se.lanteno.dynapp.component.Component;
import se.lanteno.dynapp.component.ComponentFactory;
import se.lanteno.dynapp.component.camera.CameraComponent;
import se.lanteno.dynapp.component.camera.CameraHost;

/**
 * This is a component for implicitly calling the built-in gallery app in android via intent.
 */
public class GalleryComponent extends CameraComponent {

    private GalleryComponent(Context context, CameraHost cameraHost) {
        super(context, cameraHost);
    }

    /**
     * Factory
     */
    public static class Factory implements ComponentFactory {
        @Override
        public Object create(Context context) {
            return createComponent(context);
        }

        @Override
        public String getName() {
            return "gallery";
        }

        public Component createComponent(Context context) {
            return new GalleryComponent(context, new GalleryController());
        }
    }

}
