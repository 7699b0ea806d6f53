/*
 * Makes check boxes that share a group behave as a single choice. Each checked box posts its own
 * String tag as the group's value on the scene event bus. Every box in the group subscribes to
 * that topic and unchecks itself when a different tag or index is posted. start installs the
 * change listener and the subscription, then publishes the current state, so a box that was
 * already checked announces itself. stop removes both. Nothing is posted or received when the
 * view's context is not an EventBusProvider.
 */
package se.lanteno.dynapp.binding;

import android.widget.CompoundButton;

import se.lanteno.dynapp.adapter.Event;
import se.lanteno.dynapp.adapter.EventBusProvider;
import se.lanteno.dynapp.adapter.EventScope;
import se.lanteno.dynapp.adapter.IndexedComponent;
import se.lanteno.dynapp.adapter.Subscriber;
import se.lanteno.dynapp.cell.dynamic.view.GroupedView;

public class CheckBoxGroupBinding extends IndexedComponent implements CompoundButton.OnCheckedChangeListener, Subscriber {

    private GroupedView checkBox;

    public CheckBoxGroupBinding(GroupedView checkBox, int index) {
        super(index);
        this.checkBox = checkBox;
    }

    @Override
    public void start() {
        checkBox.setOnCheckedChangeListener(this);
        if (checkBox.getContext() instanceof EventBusProvider) {
            ((EventBusProvider) checkBox.getContext()).getEventBus().subscribe(this, groupEventName());
        }
        publishChecked(checkBox, checkBox.isChecked());
    }

    private String groupEventName() {
        // All boxes with the same group share one topic: group "color" gives
        // "event:view/color/value". Each box's tag travels as the event's value, not as part of
        // the topic.
        return "event:view/" + checkBox.getGroup() + "/value";
    }

    @Override
    public void stop() {
        checkBox.setOnCheckedChangeListener(null);
        if (checkBox.getContext() instanceof EventBusProvider) {
            ((EventBusProvider) checkBox.getContext()).getEventBus().unsubscribe(this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        publishChecked(buttonView, isChecked);
    }

    /**
     * Only a check posts an event; an uncheck posts nothing. A box without a String tag never
     * posts.
     */
    private void publishChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked
                && buttonView.getContext() instanceof EventBusProvider
                && buttonView.getTag() instanceof String) {

            String value = (String) buttonView.getTag();
            Event event = new Event(EventScope.SCENE, groupEventName(), value, true, getIndex());
            ((EventBusProvider) buttonView.getContext()).getEventBus().post(event);
        }
    }

    @Override
    public void onEvent(Event event) {
        // The box that posted receives its own event and stays checked, because both its tag and
        // index match. A box with the same tag but a different index is unchecked. Unchecking here
        // fires onCheckedChanged, but publishChecked ignores false, so no further event follows.
        if (checkBox.isChecked()) {
            if (checkBox.getTag() instanceof String &&
                    (!((String)checkBox.getTag()).equals(event.getValue())
                    || getIndex() != event.getIndex())) {

                checkBox.setChecked(false);
                // Skips the uncheck animation so the box shows its new state at once.
                checkBox.jumpDrawablesToCurrentState();
            }
        }
        checkBox.invalidate();
    }
}
