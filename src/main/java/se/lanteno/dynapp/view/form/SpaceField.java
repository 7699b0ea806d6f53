/*
 * Inserts blank vertical space into a form, with its height taken from the field JSON. It has no
 * state callbacks, and its factory pairs it with a PlainTextField state.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.SetUtils;

public class SpaceField extends View implements FormField {

    public SpaceField(Context context) {
        super(context);
    }

    public SpaceField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpaceField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public FieldListener getFieldStateListener() {
        return null;
    }

    @Override
    public void setFieldState(FieldState state) {

    }

    /**
     * Maps the "space" key to the space_field layout, inflated against the parent without
     * attaching.
     */
    public static class SpaceFieldFactory implements FieldFactory {
        @Override
        public Set<String> getKeys() {
            return SetUtils.setOf("space");
        }

        @Override
        public View createView(ViewGroup parent, LayoutInflater inflater) {
            return inflater.inflate(AppResources.LayoutIds.space_field, parent, false);
        }

        @Override
        public FieldState createField(Context context, JSONObject json, ContentNode rootNode, FormContext formContext) {
            return new PlainTextField(context, json, rootNode);
        }
    }

    @Override
    public void init(FormListener host, JSONObject field, ContentNode rootNode) {
        // Height is in dp with a default of 0, so 16 becomes 16 dp converted to pixels. The
        // existing layout params are changed in place, so the view must already have params when
        // init runs. Inflating with a parent, as createView does, gives the layout root params
        // generated by that parent.
        int h = field.optInt("height", 0);
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = ViewUtils.dpToPx(getContext(), h);
    }

    @Override
    public void bind(ThemeResources theme) {
    }
}
