/*
 * Routes both alert and confirm through showDialog; the page's script waits until the dialog's
 * dismiss listener answers the JsResult.
 */
package jp.valdefen.libs.webkit;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import jp.valdefen.cr2.R;
import jp.valdefen.cr2.StartActivity;
import jp.valdefen.dialog.ValdefenDialog;

/**
 * Shows the page's JavaScript alerts and confirms as ValdefenDialogs. OK confirms; Cancel, the
 * close button or any other way of closing the dialog cancels.
 */
public class ValdefenWebChromeClient extends WebChromeClient {

	private final StartActivity activity;

	public ValdefenWebChromeClient(StartActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		// Returning true tells the WebView this client will answer result, so it shows no default
		// dialog.
		showDialog(message, result, false);
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		showDialog(message, result, true);
		return true;
	}

	private void showDialog(String message, final JsResult result, boolean withCancel) {
		final ValdefenDialog dialog = new ValdefenDialog.Builder(activity).createJsAlertDialog();
		dialog.setText2(message);
		dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag must be set before dismiss, since the dismiss listener decides between
				// confirm and cancel from it.
				dialog.setConfirmed(true);
				dialog.dismiss();
			}
		});
		if (withCancel) {
			dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
		// Answering here rather than in the buttons means a dialog closed any other way still
		// answers the page, with cancel.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (dialog.isConfirmed()) {
					result.confirm();
				} else {
					result.cancel();
				}
			}
		});
		dialog.show();
	}
}
