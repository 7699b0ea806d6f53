/*
 * Chooses the spinner entry that matches a preset selection once dropdown content arrives. The
 * selection is kept as JSON and compared with each item's JSON.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.support.v7.widget.AppCompatSpinner;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;

public class DropDownSelector implements DropDownAdapter.ContentListener {
    private final AppCompatSpinner spinner;
    /**
     * Stays null when the given selection is neither a JSONObject nor a ContentNode, or fails to
     * convert; the selector then never changes the spinner.
     */
    private JSONObject selection = null;

    public DropDownSelector(AppCompatSpinner spinner, Object selection) {
        this.spinner = spinner;

        if(selection instanceof JSONObject) {
            this.selection = (JSONObject)selection;
        } else if(selection instanceof ContentNode) {
            try {
                this.selection = ((ContentNode)selection).toJson();
            } catch (JSONException e) {
                Timber.w("Could not resolve dropdown selection as JSON.");
            }
        }
    }

    /**
     * Uses JSONAssert NON_EXTENSIBLE, so an item matches only with the same fields and values, in
     * any array order. The first match wins and no match selects index 0. Example: items
     * {"id":1},{"id":2} with selection {"id":2} select 1, and {"id":3} selects 0.
     */
    @Override
    public void onContentLoaded(ContentArray content) {
        int selectionIndex = 0;
        if(selection != null) {
            for (int index = 0; index < content.size(); index++) {
                try {
                    JSONObject item = content.getItem(index).toJson();
                    if (org.skyscreamer.jsonassert.JSONCompare.compareJSON(item, selection, org.skyscreamer.jsonassert.JSONCompareMode.NON_EXTENSIBLE).passed()) {
                        selectionIndex = index;
                        break;
                    }
                } catch (JSONException ex) {
                    Timber.w("Could not select item: " + selection.toString());
                }
            }

            spinner.setSelection(selectionIndex);
        }
    }
}
