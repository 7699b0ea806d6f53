/*
 * Relays string values that a CellView reports through ValueListener to the scene event bus. The
 * topic uses the tag and context of the cell's view. Nothing is posted on start; the first event
 * comes from the cell's first update.
 */
package se.lanteno.dynapp.binding;

import se.lanteno.dynapp.adapter.Event;
import se.lanteno.dynapp.adapter.EventBusProvider;
import se.lanteno.dynapp.adapter.EventScope;
import se.lanteno.dynapp.adapter.IndexedComponent;
import se.lanteno.dynapp.cell.dynamic.CellView;

public class ValueBinding extends IndexedComponent implements ValueListener {

    private CellView valueCell;

    public ValueBinding(CellView valueCell, int index) {
        super(index);
        this.valueCell = valueCell;
    }

    @Override
    public void start() {
        valueCell.setValueUpdatedListener(this);
    }

    @Override
    public void stop() {
        valueCell.setValueUpdatedListener(null);
    }

    private void publishValue(String value) {
        // Context and tag are read from getView() on each post, so they reflect the view at the
        // moment of the update.
        if (valueCell.getView().getContext() instanceof EventBusProvider
                && valueCell.getView().getTag() instanceof String) {

            String topic = "event:view/" + valueCell.getView().getTag() + "/value";
            Event event = new Event(EventScope.SCENE, topic, value, true, getIndex());
            ((EventBusProvider) valueCell.getView().getContext()).getEventBus().post(event);
        }
    }

    @Override
    public void onValueUpdated(String value) {
        publishValue(value);
    }
}
