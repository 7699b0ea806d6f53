/*
 * Sends its own fixed value-and-property pair to a ValuePairListener each time an event arrives,
 * ignoring what the event carries. Instances are made through the nested Builder, whose setters
 * return the builder for chaining; any field not set stays null. matchesIndices uses value as the
 * field name to read in each content item and property as the text to compare against.
 */
package se.lanteno.dynapp.adapter;

import java.util.ArrayList;

import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.view.ValuePairListener;

/**
 * Subscriber to property events.
 */
public class PropertySubscriber implements Subscriber {

    private final ValuePairListener view;
    private final String topic;
    private final String value;
    private final String property;

    private PropertySubscriber(Builder builder) {
        view = builder.view;
        topic = builder.topic;
        value = builder.value;
        property = builder.property;
    }

    @Override
    public void onEvent(Event event) {
        // The event's value and index are not used, so every event on the topic delivers the same
        // pair.
        view.onValuePair(value, property);
    }

    public String getTopic() {
        return topic;
    }

    /**
     * Returns true if every item whose value field equals the property is among the provided
     * indices.
     */
    public boolean matchesIndices(ContentArray content, ArrayList<Integer> indices) {
        ArrayList<Integer> matches = new ArrayList<>();
        for (int i = 0, l = content.size(); i < l; i++) {
            String v = content.getItem(i).optString(value);
            if (property.equals(v)) {
                matches.add(i);
            }
        }
        // An empty match list gives true, so if no item's field equals property, any indices pass.
        // Items matching at 0 and 2, checked against indices [0, 1], return false.
        return indices.containsAll(matches);
    }

    public static final class Builder {
        private ValuePairListener view;
        private String topic;
        private String value;
        private String property;

        public Builder() {
        }

        public Builder setView(ValuePairListener view) {
            this.view = view;
            return this;
        }

        public Builder setTopic(String val) {
            topic = val;
            return this;
        }

        public Builder setValue(String val) {
            value = val;
            return this;
        }

        public Builder setProperty(String val) {
            property = val;
            return this;
        }

        public PropertySubscriber build() {
            return new PropertySubscriber(this);
        }
    }
}
