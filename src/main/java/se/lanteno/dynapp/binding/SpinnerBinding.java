/*
 * Posts the selected spinner item, as JSON text, on the scene event bus. Each adapter item is cast
 * to ContentNode and serialized with toJson. The result goes to "event:view/<spinner tag>/value".
 * start only installs the listener, so the first value is sent when the spinner reports a
 * selection.
 */
package se.lanteno.dynapp.binding;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.adapter.Event;
import se.lanteno.dynapp.adapter.EventBusProvider;
import se.lanteno.dynapp.adapter.EventScope;
import se.lanteno.dynapp.adapter.IndexedComponent;
import se.lanteno.dynapp.content.ContentNode;

public class SpinnerBinding extends IndexedComponent implements AdapterView.OnItemSelectedListener {
    static final private String TAG = SpinnerBinding.class.getSimpleName();

    private AppCompatSpinner spinner;

    public SpinnerBinding(AppCompatSpinner spinner, int index) {
        super(index);
        this.spinner = spinner;
    }

    @Override
    public void start() {
        spinner.setOnItemSelectedListener(this);
    }

    @Override
    public void stop() {
        spinner.setOnItemSelectedListener(null);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        JSONObject result;
        // The adapter must hold ContentNode items; any other item type throws ClassCastException
        // here.
        ContentNode node = (ContentNode) parent.getAdapter().getItem(position);
        try {
            result = node.toJson();
        } catch (JSONException e) {
            Log.d(TAG, "Failed to resolve content as json + " + node, e);
            // If the node cannot be serialized, the failure is logged and no event is posted for
            // this selection.
            return;
        }

        // The bus comes from the selected item view's context (or the spinner's when there is no
        // item view), but the tag comes from the spinner itself.
        Context context = view != null ? view.getContext() : parent.getContext();
        if (context instanceof EventBusProvider
                && parent.getTag() instanceof String) {
            String topic = "event:view/" + parent.getTag() + "/value";
            // The value is the JSON object's compact text form.
            Event event = new Event(EventScope.SCENE, topic, result.toString(), true, getIndex());
            ((EventBusProvider) context).getEventBus().post(event);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // noop
    }
}
