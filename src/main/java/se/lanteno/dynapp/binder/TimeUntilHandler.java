package se.lanteno.dynapp.binder;

/**
 * Source type "timeuntil": like "timesince" for a time to come ("in 5 minutes"); a time in the
 * past counts as now.
 */
public class TimeUntilHandler extends TimeSinceHandler {

    @Override
    public String getType() {
        return "timeuntil";
    }

    @Override
    protected long clamp(long millis, long now) {
        return Math.max(millis, now);
    }
}
