/*
 * Builds error AlertDialogs with the error icon and a single OK button that only closes the
 * dialog, from either resource ids or strings. generateRunnable wraps creating and showing in a
 * Runnable that can be posted to a UI-thread handler.
 */
package jp.valdefen.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import jp.valdefen.cr2.R;

public class ErrorDialogBuilder {
	public static AlertDialog create(Context context, int titleRid, int messageRid) {
		return create(context, context.getString(titleRid), context.getString(messageRid));
	}

	public static AlertDialog create(Context context, String title, String message) {
		return new AlertDialog.Builder(context)
			.setTitle(title)
			.setIcon(R.drawable.error_risu)
			.setMessage(message)
			.setNeutralButton(R.string.ok, null)
			.create();
	}

	public static Runnable generateRunnable(final Activity activity, int titleRid, int messageRid) {
		// The strings are resolved now, when the Runnable is built, not when it runs.
		return generateRunnable(activity, activity.getString(titleRid), activity.getString(messageRid));
	}

	public static Runnable generateRunnable(final Activity activity, final String title, final String message) {
		return new Runnable() {
			@Override
			public void run() {
				ErrorDialogBuilder.create(activity, title, message).show();
			}
		};
	}

}
