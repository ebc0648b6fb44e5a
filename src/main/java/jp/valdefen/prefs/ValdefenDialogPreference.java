/*
 * Dialog preference that passes positive-button clicks to a registered callback along with its key
 * and itself, while any other button, or a click with no callback set, does nothing.
 */
package jp.valdefen.prefs;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class ValdefenDialogPreference extends DialogPreference {
	public ValdefenDialogPreference(Context context, AttributeSet attrSet) {
		super(context, attrSet);
	}

	public interface ValdefenDialogPreferenceCallback {
		public void onClickPositiveButton ( String key, ValdefenDialogPreference self );
	};

	private ValdefenDialogPreferenceCallback callback = null;

	public void setCallback(ValdefenDialogPreferenceCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The base onClick is not called, so this check alone decides what a click does.
		if ( which == DialogInterface.BUTTON_POSITIVE ) {
			if( callback != null ) {
				callback.onClickPositiveButton(this.getKey(), this);
			}
		}
	}
}
