/*
 * Grid menu screen: menucell cells inside the gridmenu layout, with every theme key that
 * MenuListFragment hands to MenuItemAdapter swapped for a grid-specific one.
 */
package se.lanteno.dynapp.menu;

import android.support.v4.app.Fragment;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.view.DynappBaseFragment;

public class GridMenuFragment extends MenuListFragment {

    /**
     * Screen provider that attaches the Action to a new GridMenuFragment; grids are MASTER
     * screens.
     */
    public static class GridMenuFragmentFactory implements ScreenProvider {

        @Override
        public Fragment createFragment(Action configurator) {
            return newInstance(configurator);
        }

        public GridMenuFragment newInstance(Action configurator) {
            return (GridMenuFragment) DynappBaseFragment.attachAction(new GridMenuFragment(), configurator);
        }

        @Override
        public ScreenType getScreenType() {
            return ScreenType.MASTER;
        }
    }

    @Override
    protected int getCellLayoutRes() {
        return AppResources.LayoutIds.menucell;
    }

    @Override
    protected int getListLayoutRes() {
        return AppResources.LayoutIds.gridmenu;
    }

    /**
     * Used as the title colour key.
     */
    @Override
    protected String getStateJson() {
        return "gridTitle";
    }

    /**
     * Used as the subtitle colour key.
     */
    @Override
    protected String loadConfig() {
        return "gridSubtitle";
    }

    /**
     * Used as the background style key.
     */
    @Override
    protected String loadContentProvider() {
        return "gridBackground";
    }

    /**
     * "tile" applies that background without a fixed cell height.
     */
    @Override
    protected String resolveContentUrl() {
        return "tile";
    }

    /**
     * Title font key; the next override is the subtitle font key.
     */
    @Override
    protected String updateTitle() {
        return "gridTitle";
    }

    @Override
    protected String showOnAction() {
        return "gridSubtitle";
    }
}
