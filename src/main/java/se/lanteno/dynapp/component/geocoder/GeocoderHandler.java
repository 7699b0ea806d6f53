/*
 * Registers the geocoder component under the name "geocoder" and turns each action parameter into
 * a GeocoderRequest. That request is started against the application context and event bus, and
 * its results come back later only as events.
 */
package se.lanteno.dynapp.component.geocoder;

import android.content.Context;
import android.util.Log;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.component.AbstractComponent;
import se.lanteno.dynapp.component.Component;
import se.lanteno.dynapp.component.ComponentFactory;
import se.lanteno.dynapp.component.InvalidRequestException;

public class GeocoderHandler extends AbstractComponent {
    private static final String tag = GeocoderHandler.class.getSimpleName();

    public static class GeocoderFactory implements ComponentFactory {
        @Override
        public Object create(Context context) {
            return createHandler(context);
        }

        @Override
        public String getName() {
            return "geocoder";
        }

        /**
         * Builds the handler with whatever context create receives; create only widens the return
         * type to Object.
         */
        public Component createHandler(Context context) {
            return new GeocoderHandler(context);
        }
    }

    public GeocoderHandler(Context appContext) {
        super(appContext);
    }

    @Override
    public boolean handle(Context activityContext, Action action) {
        try {
            // Parsing throws for an empty parameter or for a lookup missing lat or lon, and in
            // that case the action is reported as not handled.
            GeocoderRequest request = GeocoderRequest.parse(action.getParameter());
            request.execute(getAppContext(), getEventBus());
        }
        catch (InvalidRequestException e) {
            Log.e(tag, "Could not handle action", e);
            return false;
        }
        // True is returned as soon as the work is started, before any geocoding result exists.
        return true;
    }
}
