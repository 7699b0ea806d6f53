/*
 * An abstract RelativeLayout cell that inflates its subclass's layout at construction and styles
 * it from the app theme. The title gets the tableText font and the subtitle the tableDetail font.
 * Each colour is applied only when the theme defines it, so otherwise the layout's colour stays. A
 * disclosure indicator image is loaded from the theme. Each of these views is optional: an id
 * missing from the layout is skipped.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;

import se.lanteno.dynapp.AppResources.IdRes;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;

abstract public class TitledCell extends RelativeLayout {

	private static final String TAG = TitledCell.class.getSimpleName();

	public TitledCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	public TitledCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public TitledCell(Context context) {
		super(context);
		initialize(context);
	}

	/**
	 * Called from the constructors, so getLayout runs before subclass fields are initialized.
	 */
	private void initialize(Context context) {
		LayoutInflater.from(context).inflate(getLayout(), this, true);
		ThemeResources theme = ThemeManager.getTheme(context);
		applyTheme(theme);
	}

	protected void applyTheme(ThemeResources theme) {
		TextView title = (TextView) findViewById(IdRes.title);
		if (title != null) {
			theme.applyFont(title, "tableText");
			if (theme.hasColor("tableText")) {
				title.setTextColor(theme.getColorOrDefault("tableText"));
			}
		}
		TextView subtitle = (TextView) findViewById(IdRes.subtitle);
		if (subtitle != null) {
			theme.applyFont(subtitle, "tableDetail");
			if (theme.hasColor("tableDetail")) {
				subtitle.setTextColor(theme.getColorOrDefault("tableDetail"));
			}
		}
		ImageView disclosureIndicator = (ImageView) findViewById(IdRes.disclosureIndicator);
		if (disclosureIndicator != null) {
			try {
				// The drawable is set without a null check, so a null result clears any image the
				// layout defined.
				disclosureIndicator.setImageDrawable(theme.loadImageDrawable(getContext(), "disclosureIndicator"));
			} catch (IOException e) {
				Log.e(TAG, "Failed to load disclosure indicator", e);
			}
		}
	}

	abstract protected int getLayout();

}
