/*
 * Places a fragment into a view group by adding a new FrameLayout container with a generated id,
 * then committing a transaction that replaces that container's content with the fragment under the
 * element's tag.
 */
package se.lanteno.dynapp.view.layout;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import java.util.UUID;

import se.lanteno.dynapp.helpers.ContextUtils;

public class FragmentViewElement implements ViewElement {
    private final FragmentManager fragmentManager;
    private final Fragment fragment;
    private final String tag;
    private int viewId;

    public FragmentViewElement(FragmentManager fragmentManager,
        Fragment fragment, String tag) {
        this.fragmentManager = fragmentManager;
        this.fragment = fragment;
        // Without a tag a random UUID is used, so the transaction always has a tag.
        this.tag = tag != null ? tag : UUID.randomUUID().toString();
        viewId = ContextUtils.nextId();
    }

    @Override
    public void addToGroup(ViewGroup vg, LayoutParams params) {
        FrameLayout container = new FrameLayout(vg.getContext());
        container.setLayoutParams(params);
        // The container needs this id before the transaction, since replace targets the container
        // by id.
        container.setId(viewId);
        vg.addView(container);
        fragmentManager
            .beginTransaction().replace(container.getId(), fragment, tag).commit();
    }
}
