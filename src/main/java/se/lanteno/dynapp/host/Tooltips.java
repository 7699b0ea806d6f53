/*
 * Static helpers that drive a tooltip from its JSON config. They load the config and its content
 * items, choose which item to show, and decide from persisted usage whether to show it at all.
 * They also build the icon and message binding, wire clicks, the close button and timed dismissal,
 * and slide the container in and out. Usage per key is stored in the "tooltips.usage" preferences
 * and cached in a static map of records that write back only when changed.
 */
package se.lanteno.dynapp.host;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonContentArray;

public class Tooltips {

    private static final String TAG = Tooltips.class.getSimpleName();
    /**
     * The cache lasts for the process. Each key's record is read from preferences once, then
     * shared by shouldShow and chooseIndex, so each sees the other's unsaved changes.
     */
    private static Map<String, UsageRecord> usageCache;

    /**
     * Text starting with "{" must hold an array under contentKey, or a JSONException is thrown.
     * Text starting with "[" is parsed as the array itself. Anything else, including text with
     * leading whitespace, returns null, which loadContent treats as a data store key.
     */
    public static ContentArray parseContent(String contentDefinition, String contentKey) throws JSONException {
        if (contentDefinition.startsWith("{")) {
            JSONObject contentObj = new JSONObject(contentDefinition);
            if (!TextUtils.isEmpty(contentKey)) {
                JSONArray contentArr = contentObj.optJSONArray(contentKey);
                if (contentArr != null) {
                    return new JsonContentArray(contentArr);
                }
            }
            throw new JSONException("Could not read content");

        } else if (contentDefinition.startsWith("[")) {
            return new JsonContentArray(new JSONArray(contentDefinition));
        }
        return null;
    }

    /**
     * Tries the definition as inline JSON first. If that yields null, it reads the definition as a
     * data store key and parses the stored text the same way. Returns null for an empty definition
     * or any read or parse failure. The content key defaults to "items".
     */
    public static ContentArray loadContent(JSONObject tooltipConfig, DynappDataStore dynappDataStore) {
        String contentDefinition = tooltipConfig.optString("content");
        if (!TextUtils.isEmpty(contentDefinition)) {
            try {
                String contentKey = tooltipConfig.optString("itemcontentkey", "items");
                ContentArray contentSource = parseContent(contentDefinition, contentKey);
                if (contentSource == null) {
                    contentDefinition = dynappDataStore.readVerifiedString(contentDefinition);
                    contentSource = parseContent(contentDefinition, contentKey);
                }
                return contentSource;
            } catch (JSONException e) {
                Log.e(TAG, "Could not read content for tooltip", e);
            } catch (IOException e) {
                Log.e(TAG, "Could not read data resource " + contentDefinition, e);
            }
        }
        return null;
    }

    /**
     * Builds a binding from literal sources: an icon entry only when an icon is present, then the
     * message with its bindings resolved against the content node. If JSON building fails, the
     * binder gets an empty definition, so callers always receive a binder.
     */
    public static ViewBinder createBinding(Context context, ContentNode contentNode, JSONObject tooltipConfig, boolean iconMissing, String iconValue) {
        ViewBinder binding;
        try {
            JSONArray bindingDef = new JSONArray();
            if (!iconMissing) {
                JSONObject iconDef = new JSONObject();
                iconDef.put("view", "icon");
                {
                    JSONObject iconSource = new JSONObject();
                    iconSource.put("type", "literal");
                    iconSource.put("value", iconValue);
                    iconDef.put("source", iconSource);
                }
                bindingDef.put(iconDef);
            }
            {
                JSONObject messageDef = new JSONObject();
                messageDef.put("view", "message");
                {
                    JSONObject messageSource = new JSONObject();
                    messageSource.put("type", "literal");
                    String message = tooltipConfig.optString("message");
                    message = BindingResolver.resolveString(context, message, contentNode);
                    messageSource.put("value", message);
                    messageDef.put("source", messageSource);
                }
                bindingDef.put(messageDef);
            }
            binding = new ViewBinder(bindingDef);
        } catch (JSONException e) {
            Log.e(TAG, "Could not create binding for tooltip", e);
            binding = new ViewBinder(new JSONArray());
        }
        return binding;
    }

    private static String getPosition(JSONObject tooltipConfig) {
        return tooltipConfig.optString("position");
    }

    /**
     * Only "bottom" places the tooltip at the bottom; any other or missing position means top.
     * Both are centred horizontally.
     */
    public static int getGravity(JSONObject tooltipConfig) {
        return "bottom".equals(getPosition(tooltipConfig)) ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL :
                Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    }

    /**
     * With dismisstype "delay", the tooltip hides after delaytimeout seconds (default 15, so 15000
     * ms) and a tap never dismisses it. Otherwise a tap dismisses it, unless an action is
     * configured. In that case a tap performs the action and a close button is added. An "onshow"
     * action runs immediately.
     */
    public static void setupTooltip(final Context context, final JSONObject tooltipConfig, final ContentNode contentNode, boolean iconReleased, final View mainView, final ViewGroup container) {
        boolean autoDismiss = true;
        if ("delay".equals(tooltipConfig.optString("dismisstype"))) {
            autoDismiss = false;
            int timeout = tooltipConfig.optInt("delaytimeout", 15);
            timeout *= 1000; // seconds to milliseconds
            // The tick interval equals the total duration, so onTick has no real work and only
            // onFinish hides the tooltip.
            CountDownTimer countDownTimer = new CountDownTimer(timeout, timeout) {
                @Override public void onTick(long millisUntilFinished) { }
                @Override public void onFinish() {
                    hideTooltip(container, tooltipConfig);
                }
            };
            countDownTimer.start();
        }

        final JSONObject action = tooltipConfig.optJSONObject("action");
        // With the delay type and an action set, no close button is added; taps perform the action
        // and only the timer hides the tooltip.
        if (autoDismiss && action != null) {
            addCloseButton(context, container, tooltipConfig);
        }
        final boolean shouldAutoDismiss = autoDismiss;
        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (action != null) {
                    new Action.Builder().applyJson(context, action, contentNode).buildAndPerform(v.getContext());
                } else if (shouldAutoDismiss) {
                    hideTooltip(container, tooltipConfig);
                }
            }
        });

        JSONObject onshow = tooltipConfig.optJSONObject("onshow");
        if (onshow != null) {
            new Action.Builder().applyJson(context, onshow, contentNode).buildAndPerform(context);
        }
    }

    /**
     * Adds a 48 dp square pinned to the container's top right. Padding of 15 dp on the left and
     * bottom and 5 dp on the top and right, with CENTER_INSIDE, shrinks the icon inside that
     * square. If the icon fails to load, the error is logged and the button is still added.
     */
    private static void addCloseButton(final Context context, final ViewGroup container, final JSONObject tooltipConfig) {
        final ImageView closeButton = new ImageView(context);
        {
            ThemeResources theme = ThemeManager.getTheme(context);
            try {
                closeButton.setImageDrawable(theme.loadImageDrawable(context, "tooltipCloseIcon"));
            } catch (IOException e) {
                Log.e(TAG, "Could not load image for key: tooltipCloseIcon", e);
            }
            int iconSize = ViewUtils.dpToPx(context, 48);
            int leftMargin = ViewUtils.dpToPx(context, 15);

            int topMargin = ViewUtils.dpToPx(context, 5);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.RIGHT | Gravity.TOP);
            closeButton.setLayoutParams(layoutParams);
            closeButton.setPadding(leftMargin, topMargin, topMargin, leftMargin);
            closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        container.addView(closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                hideTooltip(container, tooltipConfig);
            }
        });
    }

    /**
     * "tooltip" may be an inline object or a string naming a data store entry. Returns null when
     * the activity config is null, the value is empty, or reading or parsing fails.
     */
    public static JSONObject loadTooltipConfig(JSONObject activityConfig, DynappDataStore dynappDataStore) {
        if (activityConfig == null) {
            return null;
        }
        JSONObject tooltipConfig = activityConfig.optJSONObject("tooltip");
        if (tooltipConfig != null) {
            return tooltipConfig;
        }

        String data = activityConfig.optString("tooltip");
        if (TextUtils.isEmpty(data)) {
            return null;
        }

        try {
            return new JSONObject(dynappDataStore.readVerifiedString(data));
        } catch (IOException e) {
            Log.e(TAG, "Could not read tooltip configuration!", e);
        } catch (JSONException e) {
            Log.e(TAG, "Tooltip configuration not valid JSON!", e);
        }
        return null;
    }

    /**
     * The preferences handle is fetched on every call but read only when the key is not yet
     * cached.
     */
    private static UsageRecord getUsage(Context context, String key) {
        if (usageCache == null) {
            usageCache = new HashMap<>();
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("tooltips.usage", Context.MODE_PRIVATE);
        if (!usageCache.containsKey(key)) {
            usageCache.put(key, new UsageRecord(sharedPreferences, key));
        }
        return usageCache.get(key);
    }

    /**
     * For "once", the count never resets. For "month", "week" or "day", a record last reset more
     * than one period ago is reset to count 0, with now as the reset time. The tooltip then shows
     * only while the count is below showCount. Example: showCount 2, "day", count 2, last reset 30
     * hours ago resets the count, shows, and stores count 1.
     */
    public static boolean shouldShow(Context context, String key, int showCount, String showFrequency) {
        UsageRecord usageRecord = getUsage(context, key);
        if (!"once".equals(showFrequency)) {
            Calendar resetFrequencyTime = Calendar.getInstance();
            if ("month".equals(showFrequency)) {
                resetFrequencyTime.add(Calendar.MONTH, -1);
            } else if ("week".equals(showFrequency)) {
                resetFrequencyTime.add(Calendar.DAY_OF_YEAR, -7);
            } else if ("day".equals(showFrequency)) {
                resetFrequencyTime.add(Calendar.DAY_OF_YEAR, -1);
            } else {
                Log.e(TAG, "Invalid value for key: showfrequency");
                // An unknown frequency returns before anything is saved, so the record is neither
                // reset nor counted.
                return false;
            }
            Calendar currentTime = Calendar.getInstance();
            long now = System.currentTimeMillis();
            // diff is the few milliseconds between building currentTime and reading now, so
            // limitTime is about now minus one period.
            long diff = now - currentTime.getTimeInMillis();
            long limitTime = diff + resetFrequencyTime.getTimeInMillis();

            if (usageRecord.getLastReset() < limitTime) {
                usageRecord.setLastReset(now);
                usageRecord.setCount(0);
            }
        }

        boolean shouldShow = false;
        if (usageRecord.getCount() < showCount) {
            shouldShow = true;
            usageRecord.setCount(usageRecord.getCount() + 1);
            usageRecord.save(context, key);
        } else {
            // Saving even when not shown persists a reset made above, or a new record's defaults,
            // because both leave the record dirty.
            usageRecord.save(context, key);
        }
        return shouldShow;
    }

    /**
     * Any selection other than "random" cycles in order using the last index saved under "key", or
     * under "message" if there is no key. A fresh record starts at -1, so the first index is 0.
     * Example: maxValue 3 with last index 2 gives 3, which wraps to 0. With no key at all,
     * in-order selection always returns 0.
     */
    public static int chooseIndex(Context context, JSONObject tooltipConfig, int maxValue) {
        boolean chooseInOrder = !"random".equals(tooltipConfig.optString("selection"));
        String key = tooltipConfig.optString("key");
        if (TextUtils.isEmpty(key)) {
            key = tooltipConfig.optString("message");
        }

        int index = 0;
        if (!chooseInOrder) {
            Random random = new Random();
            // Random.nextInt throws for a maxValue of 0 or less.
            index = random.nextInt(maxValue);
        } else {
            if (TextUtils.isEmpty(key)) {
                Log.e(TAG, "No key for tooltip!");
            } else {
                UsageRecord usageRecord = getUsage(context, key);
                int lastIndex = usageRecord.getLastIndex();
                int nextIndex = lastIndex + 1;
                if (nextIndex >= maxValue) {
                    nextIndex = 0;
                }
                index = nextIndex;
                usageRecord.setLastIndex(index);
                usageRecord.save(context, key);
            }
        }
        return index;
    }

    /**
     * Slides the container by its own height, down for "bottom" and up otherwise, over 500 ms,
     * then sets it to GONE. There is no fill-after, so GONE is what keeps it hidden once the
     * animation ends.
     */
    private static void hideTooltip(final ViewGroup container, JSONObject tooltipConfig) {
        TranslateAnimation translateAnimation;
        if ("bottom".equals(getPosition(tooltipConfig))) {
            translateAnimation = new TranslateAnimation(0, 0, 0, container.getHeight());
        } else {
            translateAnimation = new TranslateAnimation(0, 0, 0, -1 * container.getHeight());
        }
        translateAnimation.setDuration(500);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) { }
            @Override public void onAnimationEnd(Animation animation) {
                container.setVisibility(View.GONE);
            }
            @Override public void onAnimationRepeat(Animation animation) { }
        });
        container.startAnimation(translateAnimation);
    }

    /**
     * Starts the slide offset by the first child's height, or 0 when there is no child or it has
     * not been laid out, and moves it to rest. Fill-after keeps the end position. Setting alpha to
     * 1 makes visible a container that was faded to 0 while waiting.
     */
    public static void showTooltip(final ViewGroup container, JSONObject tooltipConfig) {
        View child = container.getChildAt(0);
        int height = 0;
        if (child != null) {
            height = child.getHeight();
        }
        TranslateAnimation translateAnimation;
        if ("bottom".equals(getPosition(tooltipConfig))) {
            translateAnimation = new TranslateAnimation(0, 0, height, 0);
        } else {
            translateAnimation = new TranslateAnimation(0, 0, -1 * height, 0);
        }
        translateAnimation.setDuration(500);
        translateAnimation.setFillAfter(true);
        container.setAlpha(1);
        container.startAnimation(translateAnimation);
    }

    /**
     * Per-key usage: shows since the last reset, the time of that reset, and the last index
     * chosen. dirty marks unsaved changes, and save writes all three values together.
     */
    private static class UsageRecord {
        private int count;
        private long lastReset;
        private int lastIndex;
        private boolean dirty;

        public int getCount() {
            return count;
        }

        public long getLastReset() {
            return lastReset;
        }

        public void setCount(int count) {
            dirty = true;
            this.count = count;
        }

        public void setLastReset(long lastReset) {
            dirty = true;
            this.lastReset = lastReset;
        }

        public void setLastIndex(int index) {
            this.lastIndex = index;
            dirty = true;
        }

        public int getLastIndex() {
            return lastIndex;
        }

        UsageRecord(SharedPreferences prefs, String key) {
            // A key with no stored count starts dirty, so the first save persists the defaults:
            // count 0, reset time now, index -1.
            dirty = !prefs.contains(key + "_RESERVED_USE_COUNT");
            try {
                this.count = prefs.getInt(key + "_RESERVED_USE_COUNT", 0);
            } catch (ClassCastException e) {
                Log.e(TAG, "Wrongly persisted data in tooltip data", e);
                this.count = 0;
            }
            try {
                this.lastReset = prefs.getLong(key + "_RESERVED_USE_LAST_RESET", System.currentTimeMillis());
            } catch (ClassCastException e) {
                Log.e(TAG, "Wrongly persisted data in tooltip data", e);
                this.lastReset = System.currentTimeMillis();
            }
            try {
                this.lastIndex = prefs.getInt(key + "_RESERVED_USE_LAST_INDEX", -1);
            }catch (ClassCastException e) {
                Log.e(TAG, "Wrongly persisted data in tooltip data", e);
                this.lastIndex = -1;
            }
        }

        /**
         * commit writes synchronously before dirty is cleared, and a clean record skips the write
         * entirely.
         */
        public void save(Context context, String key) {
            if (dirty) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("tooltips.usage", Context.MODE_PRIVATE);
                sharedPreferences.edit()
                        .putInt(key + "_RESERVED_USE_COUNT", this.count)
                        .putLong(key + "_RESERVED_USE_LAST_RESET", this.lastReset)
                        .putInt(key + "_RESERVED_USE_LAST_INDEX", this.lastIndex)
                        .commit();
                dirty = false;
            }
        }

    }
}
