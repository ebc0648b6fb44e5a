package jp.valdefen.util;

import android.app.AlertDialog;
import android.view.WindowManager;

public class DialogUtil {

	/** Shows the dialog; returns null instead of throwing when the activity's window is gone. */
	public static AlertDialog show(AlertDialog.Builder builder) {
		try {
			return builder.show();
		} catch (WindowManager.BadTokenException e) {
			return null;
		}
	}
}
