/*
 * Builds a master screen that stacks one child fragment for each entry of the "stack" array in the
 * action's configuration. onCreate restores the saved tag list and loads that array, and
 * onCreateView inflates the stack layout and adds the children. transactionTags is kept aligned
 * with stack indexes, so after a restore each child is looked up by its saved tag and reused
 * instead of added twice. A theme update removes every child, reloads the array and adds the
 * children again. Inset changes are forwarded to children that implement IndexListener.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;

public class StackFragment extends DynappBaseFragment {


    /**
     * Provider registered for this screen. newInstance attaches the action to a new fragment, and
     * the screen is placed as MASTER.
     */
    public static class StackFragmentFactory implements ScreenProvider {

        @Override
        public Fragment createFragment(Action action) {
            return newInstance(action);
        }

        public StackFragment newInstance(Action action) {
            return (StackFragment) attachAction(new StackFragment(), action);
        }

        @Override
        public ScreenType getScreenType() {
            return ScreenType.MASTER;
        }
    }
    
    private static final String TAG = StackFragment.class.getSimpleName();
    private JSONArray stackConfig = null;
    /**
     * Holds one child-fragment tag per stack entry, at the entry's index. It is saved under
     * "transactionTags" so restored children can be found again in the child fragment manager.
     */
    private ArrayList<String> transactionTags = new ArrayList<>();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ArrayList<String> fragmentTags = null;
        // With no saved state, or no list under the key, the fresh empty list is kept and every
        // entry gets a new tag.
        if (savedInstanceState != null) {
            fragmentTags = (ArrayList<String>) savedInstanceState.getSerializable("transactionTags");
        }

        if (fragmentTags != null) {
            transactionTags = fragmentTags;
        }
       
        // Must run before onCreateView, because addStackItems reads stackConfig and does nothing
        // while it is null.
        isDirty();
    }

    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("transactionTags", transactionTags);
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Resolves the action's configuration against session storage for sessionKey and keeps its
     * "stack" array. Any failure is only logged, so stackConfig keeps its previous value (null on
     * first load) and no children are added from it.
     */
    private void isDirty() {
        DynappDataStore sessionStorage = new DynappDataStore(getActivity(), sessionKey);
        try {
            stackConfig = getAction().getConfiguration(sessionStorage).getJSONArray("stack");
            
        } catch (Exception ex) {
            Log.e(TAG, "Failed to load configuration", ex);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);
        // The stack layout inflated here must provide stackContainer, which addStackItem adds each
        // child into.
        ViewGroup stack = (ViewGroup) contentView.findViewById(AppResources.IdRes.content);
        inflater.inflate(AppResources.LayoutIds.stack, stack, true);
        // Initial children are committed with commitNow, so they are attached before the view is
        // returned.
        addStackItems(true);
        
        return configureContainer(contentView);
    }

    /**
     * Reuses the tag at index i when one exists, otherwise appends a new random UUID. For example,
     * saved tags [a, b] with three stack entries reuse a and b and create a third tag. The tag is
     * recorded before the entry is parsed, so an entry that fails JSON parsing is logged and
     * skipped but still keeps its index slot.
     */
    private void addStackItems(boolean animate) {
        if (stackConfig != null) {
            for (int i = 0; i < stackConfig.length(); i++) {
                try { 
                    String oldTag = transactionTags.size() > i ? transactionTags.get(i) : null;
                    String tag;
                    Fragment oldFragment = null;
                    if (oldTag != null) {
                        tag = oldTag;
                        oldFragment = getChildFragmentManager().findFragmentByTag(tag);
                    } else {
                        tag = UUID.randomUUID().toString();
                        transactionTags.add(tag);
                    }
                    
                    // Fragments restored under a saved tag are reused instead of added again
                    if (oldFragment == null) {
                        JSONObject config = stackConfig.getJSONObject(i);
                        // Each entry becomes an Action with CONTAINED affinity, built against this
                        // fragment's content list.
                        Action action = new Action.Builder().applyJson(getActivity(), config, getContentList(), false).setAffinity(ScreenType.CONTAINED).build(getActivity());
                        addStackItem(action, tag, animate);
                    }
                } catch (JSONException ex) {
                    Log.e(TAG, "Unable to add view " + stackConfig.opt(i), ex);
                }
            }
        }
    }
    
    /**
     * Each live child is removed in its own asynchronous commit. Clearing the list afterwards
     * makes the next addStackItems create fresh tags.
     */
    private void clearStackItems() {
        FragmentManager fm = getChildFragmentManager();
        for (String tag : transactionTags) {
            Fragment fragment = fm.findFragmentByTag(tag);
            if (fragment != null) {
                fm.beginTransaction().remove(fragment).commit();
            }
        }
        transactionTags.clear();
    }

    /**
     * The child comes from the action handler. When it returns null nothing is added and no
     * transaction is made.
     */
    private void addStackItem(Action action, String transactionTag, boolean animate) {
        Fragment fragment = UIBuilderFactory.getActionHandler(getActivity()).getDialogFragment(action);
        if (fragment != null) {
            // When this stack is itself shown as contained, base-fragment children are told to
            // reloadUnsafe before they are attached.
            if (getAction().getAffinity() == ScreenType.CONTAINED && fragment instanceof DynappBaseFragment) {
                ((DynappBaseFragment) fragment).reloadUnsafe();
            }
            // The tag is normally recorded at its stack index by addStackItems; afterInsetChanged
            // skips tags without a live child.
            if (!transactionTags.contains(transactionTag)) {
                transactionTags.add(transactionTag);
            }
            FragmentTransaction trans = getChildFragmentManager().beginTransaction().add(AppResources.IdRes.stackContainer, fragment, transactionTag);
            if (animate) {
                // commitNow attaches the child at once. Otherwise the add is queued after any
                // pending removals from clearStackItems.
                trans.commitNow();
            } else {
                trans.commit();
            }
            // New children get the current inset at once. Later changes arrive through
            // afterInsetChanged.
            if (fragment instanceof IndexListener) {
                ((IndexListener) fragment).onIndexChanged(getInset());
            }
        }
    }
    
    @Override
    public void onThemeUpdated(String theme) {
        // The order matters: old children and tags go first, then the configuration is re-read for
        // the new theme, then children are added without commitNow.
        clearStackItems();
        isDirty();
        addStackItems(false);
    }

    @Override
    protected void afterInsetChanged() {
        for (String tag : transactionTags) {
            Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
            if (fragment instanceof IndexListener) {
                ((IndexListener) fragment).onIndexChanged(getInset());
            }
        }
    }    
}
