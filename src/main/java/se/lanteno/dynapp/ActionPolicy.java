package se.lanteno.dynapp;

/**
 * Implemented by a context that can show some actions itself, e.g. an activity that opens a
 * detail page in its own detail pane instead of starting a new activity.
 */
public interface ActionPolicy {

    /**
     * Whether this context shows the action itself.
     */
    boolean canPerform(Action action);

    /**
     * Shows the action in this context.
     *
     * @return true if it is shown
     */
    boolean canShow(Action action);
}
