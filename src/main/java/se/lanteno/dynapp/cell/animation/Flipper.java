package se.lanteno.dynapp.cell.animation;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ViewFlipper;

/**
 * Turns a card: the shown side of a ViewFlipper narrows to its middle line and the other side
 * widens from it.
 */
public class Flipper {

	private static final long HALF_TURN_MS = 150;

	/** LEFT_RIGHT shows the next side, RIGHT_LEFT the previous one. */
	public enum FlipDirection {
		LEFT_RIGHT, RIGHT_LEFT
	}

	public static void flip(ViewFlipper flipper, FlipDirection direction) {
		Animation out = new ScaleAnimation(1f, 0f, 1f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		out.setDuration(HALF_TURN_MS);
		Animation in = new ScaleAnimation(0f, 1f, 1f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		in.setDuration(HALF_TURN_MS);
		in.setStartOffset(HALF_TURN_MS);
		flipper.setOutAnimation(out);
		flipper.setInAnimation(in);
		if (direction == FlipDirection.RIGHT_LEFT) {
			flipper.showPrevious();
		} else {
			flipper.showNext();
		}
	}
}
