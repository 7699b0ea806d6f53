/*
 * Performs a configured action when the device is shaken. The action key and parameter are read
 * from root.json at construction and can be reloaded later. Listening starts only if the
 * dispatcher can handle that key. On a shake the key is checked again, then the device vibrates
 * and the action runs with an extra that marks it as started by a shake.
 */
package se.lanteno.dynapp.host;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandler2;
import se.lanteno.dynapp.ActionDispatcherFactory;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.ShakeDetector;
import se.lanteno.dynapp.helpers.VibrationUtils;

public class ShakeController implements ShakeDetector.ShakeListener {
  private static final String TAG = ShakeController.class.getSimpleName();

  private final Context context;
  private final ShakeDetector shakeDetector;
  private String shakeAction;
  private String shakeParameter;

  public ShakeController(Context context) {
    this.context = context;
    shakeDetector = new ShakeDetector(context);
    shakeDetector.setShakeListener(this);

    loadShakeConfig();
  }

  /**
   * Loads shake action and parameter from the root json.
   */
  public void loadShakeConfig() {
    DynappDataStore store = new DynappDataStore(context);
    try {
      JSONObject root = new JSONObject(store.readVerifiedString("root.json"));
      // optString gives an empty value for a missing key, not null. A failure before these lines
      // leaves the previous values in place.
      this.shakeAction = root.optString("shakeaction");
      this.shakeParameter = root.optString("shakeparameter");
    } catch (Exception e) {
      Log.e(TAG, "Could not check for shake action", e);
    }
  }

  public void startListening() {
    // Nothing is started for a key the handler cannot handle. Stopping below is unconditional.
    if (canShake()) shakeDetector.startListening();
  }

  public void stopListening() {
    shakeDetector.stopListening();
  }

  /**
   * Validates that the shakeAction can be handled.
   *
   * @return {@code true} if shakeAction is not null and is handled.
   */
  private boolean canShake() {
    ActionHandler2 handler = ActionDispatcherFactory.getActionHandler(context);
    return shakeAction != null && handler.canHandleKey(context, shakeAction);
  }

  @Override
  public void onShake() {
    // The key is checked again here because loadShakeConfig may have changed it since listening
    // started.
    if (shakeAction != null) {
      ActionHandler2 handler = ActionDispatcherFactory.getActionHandler(context);

      if (handler.canHandleKey(context, shakeAction)) {
        long[] pattern = {0, 150, 75, 150};
        VibrationUtils.vibrateWithRepeat(context, pattern, -1);

        Bundle extra = new Bundle();
        // ActivityDelegate reads this flag from the root action's extras.
        extra.putBoolean("isShakeAction", true);

        new Action.Builder()
            .setAction(shakeAction)
            .setParameter(shakeParameter)
            .setExtra(extra)
            .buildAndPerform(context);
      }
    }
  }
}
