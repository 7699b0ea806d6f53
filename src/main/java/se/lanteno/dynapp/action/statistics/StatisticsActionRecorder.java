/*
 * Strategy for recording that an action ran, given the context it ran in.
 */
package se.lanteno.dynapp.action.statistics;

import android.content.Context;

import se.lanteno.dynapp.Action;

public interface StatisticsActionRecorder {

    void record(Context context, Action action);
}
