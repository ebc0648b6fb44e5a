package jp.valdefen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that tells its listener when the soft keyboard appears or goes away, judged by
 * its own height shrinking or growing by more than KEYBOARD_MIN_HEIGHT_DP at the same width.
 */
public class DetectableKeyboardEventLayout extends LinearLayout {

	private static final int KEYBOARD_MIN_HEIGHT_DP = 100;

	public interface KeyboardListener {
		public void onKeyboardShown();

		public void onKeyboardHidden();
	}

	private KeyboardListener keyboardListener;

	public DetectableKeyboardEventLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setKeyboardListener(KeyboardListener listener) {
		keyboardListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The first layout (oldh 0) and rotations (width change) are not keyboard events
		if (keyboardListener == null || oldh == 0 || w != oldw) {
			return;
		}
		float threshold = KEYBOARD_MIN_HEIGHT_DP * getResources().getDisplayMetrics().density;
		if (oldh - h > threshold) {
			keyboardListener.onKeyboardShown();
		} else if (h - oldh > threshold) {
			keyboardListener.onKeyboardHidden();
		}
	}
}
