package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import se.lanteno.dynapp.AppResources.IdRes;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ThemeViewStyler;

/**
 * Table cell with centered title.
 * 
 */
abstract class CenteredTitleCell extends RelativeLayout {

	/**
	 * Custom constructor.
	 * 
	 * @param context
	 */
	CenteredTitleCell(Context context) {
		// Constructors are package-private, so only classes in this package can extend this cell.
		super(context);
		initialize();
	}

	/**
	 * Custom constructor.
	 * 
	 * @param context
	 * @param attrs
	 */
	CenteredTitleCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	/**
	 * Custom constructor.
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	CenteredTitleCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * Initialize.
	 */
	private void initialize() {
		// getLayout is called while the superclass constructor runs, so it must not depend on
		// subclass fields.
		LayoutInflater.from(getContext()).inflate(getLayout(), this, true);
		ThemeResources theme = ThemeManager.getTheme(getContext());
		applyTheme(theme);
	}

	/**
	 * Apply theme information to the views.
	 * 
	 * @param theme
	 *            information of how views should look.
	 */
	protected void applyTheme(ThemeResources theme) {
		ThemeViewStyler styler = new ThemeViewStyler(getContext(), theme, this);
		// Both ids come from the subclass layout and take the centered styles.
		styler.setTextViewStyle(IdRes.title, "centerTitle");
		styler.setTextViewStyle(IdRes.subtitle, "centerSubtitle");
	}

	/**
	 * Get the resource id for the cells layout.
	 * 
	 * @return the resource id for this cell.
	 */
	abstract protected int getLayout();

}
