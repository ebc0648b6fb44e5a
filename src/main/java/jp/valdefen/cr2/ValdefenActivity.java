package jp.valdefen.cr2;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import jp.valdefen.config.Config;

/**
 * Base of the app's activities: the Config, the WebView cookies and a progress dialog.
 */
public class ValdefenActivity extends Activity {

	protected Handler handler = new Handler();

	private Dialog progressDialog;

	public Config getConfig() {
		return getApplicationContext().getConfig();
	}

	@Override
	public ValdefenApplication getApplicationContext() {
		return (ValdefenApplication) super.getApplicationContext();
	}

	/**
	 * Sets a WebView cookie for the domain. A leading dot ("." + host) makes it a domain cookie,
	 * sent to the host and its subdomains; "127.0.0.1" or "host" is a cookie of that host only.
	 * CookieManager takes a URL, so the domain becomes "http://host". No domain (no settings
	 * stored and a settings URL without a host) sets no cookie.
	 */
	public void setCookie(String domain, String name, String value) {
		if (domain == null) {
			return;
		}
		String host = domain.startsWith(".") ? domain.substring(1) : domain;
		String cookie = name + "=" + value;
		if (!host.equals(domain)) {
			cookie += "; domain=" + host;
		}
		CookieManager.getInstance().setCookie("http://" + host, cookie);
	}

	/** The value of the named cookie that a page of the domain gets, or null when absent. */
	public String getCookie(String domain, String name) {
		String host = domain.startsWith(".") ? domain.substring(1) : domain;
		String cookies = CookieManager.getInstance().getCookie("http://" + host);
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair[0].equals(name)) {
					return pair.length > 1 ? pair[1] : "";
				}
			}
		}
		return null;
	}

	/** Shows a progress dialog with the message; may be called from any thread. */
	public void showProgressDialog(final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = new Dialog(ValdefenActivity.this, R.style.Dialog);
				progressDialog.setCancelable(false);
				progressDialog.setContentView(R.layout.custom_progress_dialog);
				((TextView) progressDialog.findViewById(R.id.progressDialogMessage)).setText(message);
				ImageView image = (ImageView) progressDialog.findViewById(R.id.progressDialogAnimationImage);
				if (image != null && image.getBackground() instanceof AnimationDrawable) {
					((AnimationDrawable) image.getBackground()).start();
				}
				progressDialog.show();
			}
		});
	}

	/** Dismisses the progress dialog; may be called from any thread. */
	public void dismissProgressDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
	}
}
