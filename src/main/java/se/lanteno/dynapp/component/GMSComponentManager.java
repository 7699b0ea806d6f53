/*
 * Manager variant that adds location and barcode components on top of those the base constructor
 * registers.
 */
package se.lanteno.dynapp.component;

import se.lanteno.dynapp.component.camera.impl.BarcodeComponent;
import se.lanteno.dynapp.component.location.LocationHandler;

public class GMSComponentManager extends ComponentManager {

    public GMSComponentManager() {
        register(new LocationHandler.LocationFactory());
        register(new BarcodeComponent.Factory());
    }

}
