/*
 * Publishes a component's status and value as events under one prefix. For example, a prefix "p"
 * gives the topics "p/status" and "p/value". Both events carry the given scope and a true flag.
 */
package se.lanteno.dynapp.component;

import se.lanteno.dynapp.adapter.Event;
import se.lanteno.dynapp.adapter.EventBus;
import se.lanteno.dynapp.adapter.EventScope;

public class StatusReporter {

    private final EventBus eventBus;
    private final EventScope source;
    private final String prefix;
    
    public StatusReporter(EventBus bus, EventScope scope, String prefix) {
        eventBus = bus;
        source = scope;
        this.prefix = prefix;
    }

    public void setStatus(String status) {
        eventBus.post(new Event(source, prefix + "/status", status, true));
    }

    public void setValue(String value) {
        eventBus.post(new Event(source, prefix + "/value", value, true));
    }

}
