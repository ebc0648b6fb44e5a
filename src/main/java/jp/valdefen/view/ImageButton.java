/*
 * Button whose opacity follows its enabled state, fading to 75 of 255 when disabled so it looks
 * greyed out.
 */
package jp.valdefen.view;

import android.content.Context;
import android.util.AttributeSet;

public class ImageButton extends android.widget.ImageButton
{
	private final int DISABLE_ALPHA_LEVEL = 75;
	private final int ENABLE_ALPHA_LEVEL = 255;
	
	
	public ImageButton(Context context) {
		super(context);
	}
	public ImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Runs after the parent call so the alpha always matches the new enabled state.
		setAlpha( (enabled) ? ENABLE_ALPHA_LEVEL : DISABLE_ALPHA_LEVEL );
	}
}
