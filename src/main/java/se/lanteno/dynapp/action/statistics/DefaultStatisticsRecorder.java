/*
 * Records an action with the statistics tracker and attaches optional action and parameter values
 * read from the action's statistics JSON. Those values are resolved against content built from the
 * action. The action's own name and parameter are tracked even when that JSON is absent or
 * invalid, in which case the statistics object passed along is null.
 */
package se.lanteno.dynapp.action.statistics;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;
import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.statistics.ActionStatistics;
import se.lanteno.dynapp.statistics.StatisticsTracker;

public class DefaultStatisticsRecorder implements StatisticsActionRecorder {

    @Override
    public void record(Context context, Action action) {
        ActionStatistics statistics = null;
        String statisticsJson = action.getStatistics();
        if (!TextUtils.isEmpty(statisticsJson)) {
            try {
                ContentNode content = action.buildContent(context);
                JSONObject statisticsConf = new JSONObject(statisticsJson);
                // The has check keeps a missing key as null instead of resolving a default value.
                String action1 = statisticsConf.has("action") ? BindingResolver.resolveString(context, statisticsConf.optString("action", null), content) : null;
                String parameter = statisticsConf.has("parameter") ? BindingResolver.resolveString(context, statisticsConf.optString("parameter", null), content) : null;
                statistics = new ActionStatistics(action1, parameter);
            } catch (JSONException jsonException) {
                Timber.d("Attempt to record statistics, but it's invalid: "+action.getStatistics());
            }
        }
        StatisticsTracker.getInstance(context).track(action.getActionName(), action.getParameter(), statistics);
    }
}
