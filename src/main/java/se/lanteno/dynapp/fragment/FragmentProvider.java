/*
 * Supplies one support-library Fragment to whoever asks for it.
 */
package se.lanteno.dynapp.fragment;

import android.support.v4.app.Fragment;

public interface FragmentProvider {
    Fragment getFragment();
}
