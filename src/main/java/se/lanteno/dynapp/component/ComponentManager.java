/*
 * Keeps a registry of factories keyed by name and a cache of the components built from them.
 * Subclasses call register in their constructors to add or replace entries. getComponent returns
 * the cached instance or builds one on first request, so each name yields at most one instance per
 * manager.
 */
package se.lanteno.dynapp.component;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import se.lanteno.dynapp.component.alarm.AlarmComponent;
import se.lanteno.dynapp.component.gallery.GalleryComponent;
import se.lanteno.dynapp.component.camera.impl.PermissionCameraComponent;
import se.lanteno.dynapp.component.geocoder.GeocoderHandler;
import se.lanteno.dynapp.component.microphone.MicrophoneComponent;
import se.lanteno.dynapp.component.proximity.ProximityComponent;

/**
 * Manages access to named components. Implementations can substitute these
 * components for other special purpose variants.
 */
public class ComponentManager {
    
    /**
     * Maps a name to its factory; a later registration with the same name replaces the earlier
     * one.
     */
    private Map<String, ComponentFactory<Component>> factories = new HashMap<String, ComponentFactory<Component>>();
    /**
     * Holds the components already created, by name; entries are never removed.
     */
    private Map<String, Component> instances = new HashMap<String, Component>();
    
    /**
     * Registers six base factories. A subclass constructor runs after this one, so its
     * registrations override any of these that share a name.
     */
    public ComponentManager() {
        register(new GeocoderHandler.GeocoderFactory());
        register(new AlarmComponent.Factory());
        register(new PermissionCameraComponent.Factory());
        register(new GalleryComponent.Factory());
        register(new ProximityComponent.Factory());
        register(new MicrophoneComponent.Factory());
    }

    public Component getComponent(Context context, String name) throws ComponentException {
        return lookup(context, name);
    }

    /**
     * The key is whatever getName returns, which is also the name callers pass to getComponent.
     */
    protected void register(ComponentFactory<Component> factory) {
        factories.put(factory.getName(), factory);
    }

    private Component lookup(Context context, String name) throws ComponentException {
        final Component instance;
        if (instances.containsKey(name)) {
            instance = instances.get(name);
        } else {
            instance = create(context, name);
        }
        return instance;
    }

    /**
     * Synchronized and rechecks the cache, so two callers that miss the cache at once still get
     * the same instance.
     */
    private synchronized Component create(Context context, String name) throws ComponentException {
        Component instance = instances.get(name);
        if (instance == null) {
            // Unknown names and factories returning null both fail with ComponentException and
            // leave the cache unchanged.
            if (!factories.containsKey(name)) {
                throw new ComponentException("No component named " + name);
            }
            // Factories always receive the application context.
            instance = factories.get(name).create(context.getApplicationContext());
            if (instance == null) {
                throw new ComponentException("Could not create component");
            } else {
                instances.put(name, instance);
            }
        }
        return instance;
    }

    /**
     * The HashMap key view also reflects later registrations.
     */
    public Set<String> getComponentNames() {
        return factories.keySet();
    }

}
