/*
 * List menu screen: menurow cells inside the listmenu layout, keeping MenuListFragment's default
 * menu theme keys and its stretch_y_tile_x background.
 */
package se.lanteno.dynapp.menu;

import android.support.v4.app.Fragment;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.view.DynappBaseFragment;

public class ListMenuFragment extends MenuListFragment {

    public static class ListMenuFragmentFactory implements ScreenProvider {

        @Override
        public Fragment createFragment(Action configurator) {
            return newInstance(configurator);
        }

        /**
         * Returns the fragment with the Action attached through DynappBaseFragment.attachAction;
         * the factory reports MASTER.
         */
        public ListMenuFragment newInstance(Action configurator) {
            return (ListMenuFragment) DynappBaseFragment.attachAction(new ListMenuFragment(), configurator);
        }

        @Override
        public ScreenType getScreenType() {
            return ScreenType.MASTER;
        }
    }

    @Override
    protected int getCellLayoutRes() {
        return AppResources.LayoutIds.menurow;
    }

    @Override
    protected int getListLayoutRes() {
        return AppResources.LayoutIds.listmenu;
    }
}
