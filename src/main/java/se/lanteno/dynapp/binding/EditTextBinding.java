/*
 * Mirrors an EditText's content onto the scene event bus. The current text is posted on start and
 * again after each change, under "event:view/<tag>/value". The tag is the view's String tag, or
 * the fallback tag from the constructor when the view has none. With neither tag, nothing is
 * posted.
 */
package se.lanteno.dynapp.binding;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import se.lanteno.dynapp.adapter.Event;
import se.lanteno.dynapp.adapter.EventBusProvider;
import se.lanteno.dynapp.adapter.EventScope;
import se.lanteno.dynapp.adapter.IndexedComponent;

public class EditTextBinding extends IndexedComponent implements TextWatcher {

    private EditText editText;
    /**
     * Read only when the view's tag is not a String; may be null.
     */
    private String fallbackTag;

    public EditTextBinding(EditText editText, int index, String fallbackTag) {
        super(index);
        this.editText = editText;
        this.fallbackTag = fallbackTag;
    }

    @Override
    public void start() {
        editText.addTextChangedListener(this);
        publishText(editText.getText().toString());
    }

    @Override
    public void stop() {
        editText.removeTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // noop
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Posts from onTextChanged, so every edit sends the whole new text: typing "ab" posts "a"
        // and then "ab".
        publishText(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private void publishText(String text) {
        if (editText.getContext() instanceof EventBusProvider) {
            String tag;
            if (editText.getTag() instanceof String) {
                tag = (String) editText.getTag();
            } else if (fallbackTag != null) {
                tag = fallbackTag;
            } else {
                // Without a usable tag there is no topic, so this change is dropped.
                return;
            }

            String topic = "event:view/" + tag + "/value";
            Event event = new Event(EventScope.SCENE, topic, text, true, getIndex());
            ((EventBusProvider) editText.getContext()).getEventBus().post(event);
        }
    }
}
