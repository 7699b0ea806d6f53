/*
 * A popup cell that inflates the image popup layout into this FrameLayout. It applies no theming
 * of its own.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import se.lanteno.dynapp.AppResources;

public class PopupImage extends FrameLayout {

    public PopupImage(Context context) {
        super(context);
        initView(context);
    }

    public PopupImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PopupImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Every constructor calls this once. The layout's children become this view's children.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(AppResources.LayoutIds.popup_cell_image, this, true);
    }
}
