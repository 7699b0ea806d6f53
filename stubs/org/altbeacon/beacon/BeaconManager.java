/*
 * Stand-in for AltBeacon's BeaconManager (android-beacon-library), whose scanning needs a
 * Bluetooth device, which these machines lack. bind() connects at once (the consumer hears
 * onBeaconServiceConnect on the main thread); ranging keeps its regions. The radio is a test's own
 * call: BeaconManager.setBeaconsInRange(beacons) is one scan, after which every ranged region of
 * every bound manager that has a beacon parser is told (on the calling thread) the beacons of
 * that scan it matches.
 */
package org.altbeacon.beacon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Binds consumers and ranges regions.
 */
public class BeaconManager {
    private static final Map<Context, BeaconManager> instances = new WeakHashMap<Context, BeaconManager>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BeaconConsumer> consumers = new ArrayList<BeaconConsumer>();
    private final List<RangeNotifier> rangeNotifiers = new ArrayList<RangeNotifier>();
    private final List<Region> rangedRegions = new ArrayList<Region>();
    private final List<BeaconParser> beaconParsers = new ArrayList<BeaconParser>();

    protected BeaconManager(Context context) {
    }

    /** One manager per application. */
    public static BeaconManager getInstanceForApplication(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (instances) {
            BeaconManager manager = instances.get(app);
            if (manager == null) {
                manager = new BeaconManager(app);
                instances.put(app, manager);
            }
            return manager;
        }
    }

    /**
     * One scan: each bound manager tells its range notifiers, per ranged region, the beacons
     * among these that the region matches (an empty collection when none does).
     */
    public static void setBeaconsInRange(Collection<Beacon> beacons) {
        List<BeaconManager> managers;
        synchronized (instances) {
            managers = new ArrayList<BeaconManager>(instances.values());
        }
        for (BeaconManager manager : managers) {
            manager.scanned(beacons);
        }
    }

    private void scanned(Collection<Beacon> beacons) {
        if (consumers.isEmpty() || beaconParsers.isEmpty()) {
            return;
        }
        for (Region region : new ArrayList<Region>(rangedRegions)) {
            List<Beacon> inRegion = new ArrayList<Beacon>();
            for (Beacon beacon : beacons) {
                if (region.matchesBeacon(beacon)) {
                    inRegion.add(beacon);
                }
            }
            for (RangeNotifier notifier : new ArrayList<RangeNotifier>(rangeNotifiers)) {
                notifier.didRangeBeaconsInRegion(inRegion, region);
            }
        }
    }

    /** The advertisement layouts this manager recognises; a scan reports beacons only with one. */
    public List<BeaconParser> getBeaconParsers() {
        return beaconParsers;
    }

    public boolean isBound(BeaconConsumer consumer) {
        return consumers.contains(consumer);
    }

    /** Binds the consumer; it hears onBeaconServiceConnect on the main thread. */
    public void bind(final BeaconConsumer consumer) {
        if (consumers.contains(consumer)) {
            return;
        }
        consumers.add(consumer);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (consumers.contains(consumer)) {
                    consumer.onBeaconServiceConnect();
                }
            }
        });
    }

    /** Unbinds the consumer; with none left, ranging stops. */
    public void unbind(BeaconConsumer consumer) {
        consumers.remove(consumer);
        if (consumers.isEmpty()) {
            rangedRegions.clear();
        }
    }

    public void addRangeNotifier(RangeNotifier notifier) {
        if (notifier != null && !rangeNotifiers.contains(notifier)) {
            rangeNotifiers.add(notifier);
        }
    }

    /** Throws RemoteException when no consumer is bound, as the service is then not there. */
    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        if (consumers.isEmpty()) {
            throw new RemoteException("The BeaconManager is not bound to the service.");
        }
        rangedRegions.remove(region);
        rangedRegions.add(region);
    }

    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        if (consumers.isEmpty()) {
            throw new RemoteException("The BeaconManager is not bound to the service.");
        }
        rangedRegions.remove(region);
    }

    public Collection<Region> getRangedRegions() {
        return new ArrayList<Region>(rangedRegions);
    }
}
