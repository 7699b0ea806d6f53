/*
 * Starts an activity for a result from any FragmentActivity without that activity having to
 * override onActivityResult. It does this by adding a headless fragment that carries the intent,
 * the request code and the listener. showIntent builds the fragment through createFragment and
 * adds it under the tag "intentDelegate". When the fragment attaches it launches the intent, and
 * when the result arrives it calls the listener for a matching request code and then removes
 * itself. The fields are set directly on the new instance rather than passed as arguments, so a
 * fragment the system re-creates attaches with a null intent and listener and simply removes
 * itself.
 */
package se.lanteno.dynapp.view.form.delegate;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

public class IntentDelegate
{
	private static final String TAG = IntentDelegate.class.getSimpleName();

	public interface ActivityResultListener
	{
		void onResult(int requestCode, int resultCode, Intent data);
	}

	/**
	 * Headless fragment that starts the intent for a result, hands the result to the
	 * listener and then removes itself.
	 */
	public static class IntentDelegateFragment extends Fragment
	{
		private Intent intent;

		private int requestCode;

		private ActivityResultListener listener;

		@Override
		public void onAttach(Context context)
		{
			super.onAttach(context);
			// With no listener or no intent there is nothing to launch or deliver to, so the
			// fragment removes itself at once.
			if ((listener == null) || (intent == null))
			{
				removeSelf();
			}
			else
			{
				// Uses Fragment's startActivityForResult so the result comes back to this
				// fragment's onActivityResult rather than to the activity.
				super.startActivityForResult(intent, requestCode);
			}
		}

		private void removeSelf()
		{
			getFragmentManager().beginTransaction().remove(this).commit();
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			try
			{
				// A result with another request code falls through to the default handling. In
				// every case the finally block removes the fragment, so one fragment handles at
				// most one result.
				if ((listener != null) && (requestCode == this.requestCode))
				{
					listener.onResult(requestCode, resultCode, data);
				}
				else
				{
					super.onActivityResult(requestCode, resultCode, data);
				}
			}
			finally
			{
				removeSelf();
			}
		}
	}

	private static IntentDelegateFragment createFragment(Intent intent, int requestCode,
		ActivityResultListener listener)
	{
		IntentDelegateFragment delegate = new IntentDelegateFragment();
		delegate.intent = intent;
		delegate.requestCode = requestCode;
		delegate.listener = listener;
		return delegate;
	}

	public static void showIntent(FragmentActivity activity, Intent intent, int requestCode,
		ActivityResultListener listener)
	{
		showIntent(activity, intent, requestCode, listener, false);
	}

	public static void showIntent(FragmentActivity activity, Intent intent, int requestCode,
		ActivityResultListener listener, boolean allowLoss)
	{
		// A null argument is only logged: no fragment is added and the listener is never called.
		if ((activity == null) || (intent == null) || (listener == null))
		{
			Log.w(TAG, "No point in continuing with insufficient parameters");
		}
		else
		{
			IntentDelegateFragment fragment = createFragment(intent, requestCode, listener);
			FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
			transaction.add(fragment, "intentDelegate");
			// allowLoss chooses commitAllowingStateLoss() instead of commit(); the short overload passes false.
			if (allowLoss)
			{
				transaction.commitAllowingStateLoss();
			}
			else
			{
				transaction.commit();
			}
		}
	}
}
