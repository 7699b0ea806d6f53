/*
 * Builds a vertically scrolling stack of child screens from the layout config's "views" array.
 * onCreateView finds the content frame and calls isDirty, which clears the frame and has
 * resolveHeight build a ScrollView holding a vertical LinearLayout. Each qualifying row becomes a
 * child fragment, either built through the action handler or reused from the child fragment
 * manager by tag, and is added through FragmentViewElement using params from createLayoutParams.
 * Rows without a "view-" action or without a height are skipped.
 */
package se.lanteno.dynapp.view;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.view.layout.FragmentViewElement;
import se.lanteno.dynapp.view.layout.ViewElement;

public class StackedViewsFragment extends DynappBaseFragment {

	private static final String TAG = StackedViewsFragment.class.getSimpleName();
	
	private FrameLayout contentFrame;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = super.onCreateView(inflater, container, savedInstanceState);

		this.contentFrame = (FrameLayout) v.findViewById(AppResources.IdRes.content);
		
		// Must run after contentFrame is found, because isDirty starts by clearing it.
		this.isDirty();
		return configureContainer(v);
	}
	private void isDirty(){
       	contentFrame.removeAllViews();
    	JSONObject parentConfig = getConfig();
   		try {
   			resolveHeight(parentConfig);
		} catch (JSONException e) {
			Log.e(TAG, "Could not load views", e);
		} 
	}
	
	/**
	 * Nothing is built when getConfig returns null, even though the rows and spacing are read from
	 * getLayoutConfig.
	 */
	private void resolveHeight(JSONObject config) throws JSONException {
    	if (config == null)
    		return;
    	JSONArray layout = getLayoutConfig().getJSONArray("views");
    	int spacing = ViewUtils.dpToPxScaled(getActivity(), getLayoutConfig().optDouble("spacing", 0d));
    	
    	ScrollView scroller = new ScrollView(getActivity());
		// fillViewport lets the inner layout stretch to at least the visible height, so weighted
		// rows can share the space left over.
		scroller.setFillViewport(true); 
		scroller.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    	contentFrame.addView(scroller);
    	LinearLayout inner = new LinearLayout(getActivity());
    	inner.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    	inner.setOrientation(LinearLayout.VERTICAL);
    	inner.setGravity(Gravity.TOP);
    	
    	scroller.addView(inner);
    	for (int i=0; i<layout.length(); i++) {
    		JSONObject row = layout.getJSONObject(i);
    		ViewElement child = this.createChildBlock(row);
    		if (child == null)
    			continue;
    		// Only rows before the last get spacing as a bottom margin. With three rows and
    		// spacing 8, rows 0 and 1 get 8 (converted to px) and row 2 gets 0. The index counts
    		// skipped rows too, so if the last row is skipped, the last shown row keeps its
    		// margin.
    		int margin = i < layout.length()-1 ? spacing : 0;
    		child.addToGroup(inner, this.createLayoutParams(row, margin));
    	}
	}
	
    private ViewGroup.LayoutParams createLayoutParams(JSONObject configElement, int bottomMargin) {	
    	int height = configElement.optInt("height", 0);
    	int weight = configElement.optInt("weight", 0);
    	// In landscape the dp height grows by the display's width-to-height ratio. A height of 200
    	// on a 1920x1080 display becomes 200*1.777..., which the compound int assignment truncates
    	// to 355 before dp-to-px conversion.
    	boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    	if (isLandscape) {
    		Point dispSize = ViewUtils.getDisplaySize(getActivity());
    		height *= (float)dispSize.x / (float)dispSize.y;
    	}
    	LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(getActivity(), height), weight);
    	
    	p.bottomMargin = bottomMargin;
    	return p;
    }
    
    private ViewElement createChildBlock(JSONObject configElement)  throws JSONException {
    	String action = configElement.getString("action");
    	
    	// The optInt default of -1 marks a missing height, so an explicit height of -1 is treated
    	// the same way and the row is skipped.
    	if (!action.startsWith("view-") || configElement.optInt("height", -1) == -1)
    		return null;
    	
    	String tag = configElement.optString("tag", null);
    	Fragment fragment = null;
    	// Without a tag no lookup is done, so a fresh fragment is always built.
    	if (tag != null)
    		fragment = this.getChildFragmentManager().findFragmentByTag(tag);
    	if (fragment == null) {
            // The child action's affinity is forced to CONTAINED before the handler turns it into
            // a fragment; a null fragment skips the row.
            Action fragAction = new Action.Builder().applyJson(getActivity(), configElement, null).setAffinity(ScreenType.CONTAINED).build(getActivity());

            fragment = UIBuilderFactory.getActionHandler(this.getActivity()).getDialogFragment(fragAction);
    		if (fragment == null)
    			return null;
    		// A newly built base fragment is told to reloadUnsafe only when this stack itself has
    		// CONTAINED affinity.
    		if (	this.getAction().getAffinity() == ScreenType.CONTAINED && 
    				fragment instanceof DynappBaseFragment)
    			((DynappBaseFragment)fragment).reloadUnsafe();
    	} else {
	   		// A fragment found by tag is removed, and executePendingTransactions runs the removal
	   		// at once, before the fragment is handed to FragmentViewElement again.
	   		this.getChildFragmentManager().beginTransaction().remove(fragment).commit();
	   		this.getChildFragmentManager().executePendingTransactions();
    	}
    	return new FragmentViewElement(this.getChildFragmentManager(), fragment, tag);
    }
    
	public static class Factory implements ScreenProvider {
		@Override
        public Fragment createFragment(Action action) { return this.createStacked(action); }
		@Override
		public ScreenType getScreenType() { return ScreenType.MASTER; }
		public StackedViewsFragment createStacked(Action action) { return (StackedViewsFragment)DynappBaseFragment.attachAction(new StackedViewsFragment(), action); }
	}
}
