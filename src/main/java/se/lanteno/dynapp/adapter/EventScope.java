package se.lanteno.dynapp.adapter;

/**
 * Used to indicate an event's scope. An event can either be a scene
 * event or a app-wide event.
 *
 */
public enum EventScope {
    /**
     * Scene events stay on the scene bus; application events go to its parent.
     */
    SCENE,
    APPLICATION
}
