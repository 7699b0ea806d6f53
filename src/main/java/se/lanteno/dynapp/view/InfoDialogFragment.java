package se.lanteno.dynapp.view;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.FragmentFactory;

public class InfoDialogFragment extends android.support.v4.app.DialogFragment {
	private static final String TAG = InfoDialogFragment.class.getSimpleName();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dialog without title
        setStyle(1, AppResources.StyleIds.Dynapp_Light_Dialog);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(AppResources.LayoutIds.infodialog, container, false);
		DynappDataStore dataStore = new DynappDataStore(getActivity());
		
		try {
			// These arguments come from InfoDialogFactory; if none were set, getArguments() is
			// null and the exception is logged by the catch below.
			String configId = getArguments().getString("config");
			String contentId = getArguments().getString("content");
			String parameter = getArguments().getString("parameter");
			
			// A parameter fills an empty slot: one starting with "config-" becomes the config id
			// when none is given, and otherwise it becomes the content id if that is empty; e.g.
			// "config-x" with a config id already set lands in contentId.
			if (!TextUtils.isEmpty(parameter)) {
				if (parameter.startsWith("config-") && TextUtils.isEmpty(configId)) {
					configId = parameter;
				} else if (TextUtils.isEmpty(contentId)) {
					contentId = parameter;
				}
			}
			
			JSONObject json = new JSONObject();
			// The config's own "content" key wins over the given content id; with neither, json
			// stays empty and every view is hidden.
			if (!TextUtils.isEmpty(configId)) {
				JSONObject configJson = new JSONObject(dataStore.readVerifiedString(configId));
				if (configJson.has("content")) {
					json = new JSONObject(dataStore.readVerifiedString(configJson.optString("content")));
				} else if (!TextUtils.isEmpty(contentId)) {
					json = new JSONObject(dataStore.readVerifiedString(contentId));
				}
			} else if (!TextUtils.isEmpty(contentId)) {
				json = new JSONObject(dataStore.readVerifiedString(contentId));
			}

			TextView titleView = (TextView) root.findViewById(AppResources.IdRes.title);
			// Each text field shows only when present and non-empty; otherwise its view is removed
			// from the layout.
			if (json.has("title") && json.optString("title").length() > 0) {
				titleView.setText(json.optString("title"));
			} else {
				titleView.setVisibility(View.GONE);
			}
			TextView copyrightView = (TextView) root.findViewById(AppResources.IdRes.copyright);
			if (json.has("copyright") && json.optString("copyright").length() > 0) {
				copyrightView.setText(json.optString("copyright"));
			} else {
				copyrightView.setVisibility(View.GONE);
			}
			TextView creditsView = (TextView) root.findViewById(AppResources.IdRes.credits);
			if (json.has("credits") && json.optString("credits").length() > 0) {
				creditsView.setText(json.optString("credits"));
			} else {
				creditsView.setVisibility(View.GONE);
			}
			ImageView imageView = (ImageView) root.findViewById(AppResources.IdRes.image);
			if (json.has("image") && json.optString("image").length() > 0) {
				try {
					// The image value is a data store key resolved to a URI; a read failure is
					// logged and the image view stays visible but empty.
					Uri imageUri = dataStore.getUri(json.optString("image"));
					imageView.setImageURI(imageUri);
				} catch (IOException e) {
					Log.e(TAG, "Unable to read image", e);
				}
			} else {
				imageView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			// A read or parse error stops filling at that point, and views not yet reached keep
			// their layout defaults.
			Log.e(TAG, "Unable to read configuration", e);
		}
		
		return root;
	}
	
	public static class InfoDialogFactory implements FragmentFactory {
		@Override
		public android.support.v4.app.DialogFragment createFragment(Action action) {
			InfoDialogFragment f = new InfoDialogFragment();

			Bundle bundle = new Bundle();
			// These keys are the ones onCreateView(...) reads back; null values are stored as they are.
			bundle.putString("parameter", action.getParameter());
			bundle.putString("config", action.getConfigurationText());
			bundle.putString("content", action.getContent());
			
			f.setArguments(bundle);
			return f;
		}
	}
}
