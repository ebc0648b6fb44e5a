/*
 * Creates and immediately shows a cancelable network error dialog whose Retry and OK buttons call
 * the caller's listeners. The returned dialog is already visible, and it closes after either
 * button is pressed.
 */
package jp.valdefen.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.valdefen.cr2.R;

public class NetworkErrorDialog {

	public static AlertDialog create(final Activity activity,
			DialogInterface.OnClickListener positiveButtonClickListener,
			DialogInterface.OnClickListener neutralButtonClickListener) {
		return new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.network_error))
				.setMessage(activity.getString(R.string.network_error_occurred))
				.setIcon(R.drawable.error_risu)
				.setCancelable(true)
				.setPositiveButton(R.string.retry, positiveButtonClickListener)
				.setNeutralButton(R.string.ok, neutralButtonClickListener)
				.show();
	}

}
