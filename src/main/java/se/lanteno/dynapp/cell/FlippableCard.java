/*
 * A concrete card built on the empty-card layout, with a switch that shows or hides both flip
 * buttons together.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;

import se.lanteno.dynapp.AppResources.IdRes;
import se.lanteno.dynapp.AppResources.LayoutIds;

public class FlippableCard extends FlipCard {

    public FlippableCard(Context context) {
        super(context);
        // With this off, children that are GONE are left out of measurement.
        setMeasureAllChildren(false);
    }

    @Override
    protected int getLayout() {
        return LayoutIds.empty_card;
    }

    public void setFlippable(boolean flippable) {
        findViewById(IdRes.flip).setVisibility(flippable ? VISIBLE : GONE);
        findViewById(IdRes.flipback).setVisibility(flippable ? VISIBLE : GONE);
    }
}
