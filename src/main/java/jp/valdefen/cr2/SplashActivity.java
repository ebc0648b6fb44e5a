/*
 * Shows the splash screen while a worker thread waits for a network connection, loads server
 * settings when needed, sets session and version cookies, and then finishes with RESULT_OK after a
 * minimum display time. onCreate records the launch count, the install date and analytics page
 * views. In debug builds, onResume first asks for a server URL; otherwise it starts the worker,
 * which runs run(). On failure the worker posts a dialog to the UI thread through handler:
 * NetworkTimeoutTask offers retry or quit, and finishAfterAlert quits with RESULT_CANCELED. The UI
 * thread and the worker threads share the worker and isFirstLaunch fields.
 */
package jp.valdefen.cr2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.valdefen.api.docomo.DoCoMoAPI;
import jp.valdefen.api.docomo.DoCoMoLocationInfo;
import jp.valdefen.api.docomo.ResultInfo;
import jp.valdefen.config.Config;
import jp.valdefen.config.UrlConfig;
import jp.valdefen.util.AnalyticsUtil;
import jp.valdefen.util.HTTP;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends ValdefenActivity implements Runnable {

	private static final String TAG = "SplashActivity";
	/**
	 * Minimum times in milliseconds that run() keeps the splash visible, counted from the start of
	 * run(); the longer one applies on a first launch.
	 */
	private static final int MINIMUM_SPLASHTIME = 1000; // 1 second
	private static final int MINIMUM_SPLASHTIME_FIRSTTIME = 2500; // 2.5 seconds
	
	private AnimationDrawable splashAnimation;
	private Dialog dialogForDebug;
	private Thread worker;
	/**
	 * Read from the application in onCreate; it picks the longer minimum splash time and forces
	 * the settings fetch in run().
	 */
	private boolean isFirstLaunch = true;
	
	/**
	 * Launch count as stored before this launch was added; checkDoCoMoAPIIsAvailable needs it to
	 * be at least 2.
	 */
	private int numOfLaunches;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);

		//SPモードの案内画面表示用(NGのとき、URLが格納される。)リセット
		getApplicationContext().setUrlOfShowSPModeDialog("");

		//後でDoCoMoAPIをコールして、許諾がとれているか確認する為に起動回数を取得します。
		numOfLaunches = getConfig().getNumberOfLaunces();
		// Incremented only after reading, so numOfLaunches leaves out the current launch.
		getConfig().incrementNumberOfLaunches();		

		String versionName = getConfig().getVersionName();

		//最初の起動の場合、アプリをインストールした日時のログをとるための処理。
		final AnalyticsUtil analyticsUtil = getValdefenApplication().getAnalyticsUtil();
		isFirstLaunch = getApplicationContext().isFirstLaunch();
		String installDate = null;
		// On a first launch the current time is formatted as eight digits (year, month, day),
		// stored in config, and sent with an /install/a/ page view.
		if (isFirstLaunch) {
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			installDate = sdf.format(date);
			getConfig().setInstallDate(installDate);
			analyticsUtil.trackPageView("/install/a/" + versionName);
		}
		// On later launches the date stored at the first launch is read back, so the custom
		// variable carries the same install date each time.
		if (installDate == null) {
			installDate = getConfig().getInstallDate();
		}
		analyticsUtil.setCustomVar(AnalyticsUtil.SLOT_NO1, "installDate",
				installDate, AnalyticsUtil.SCOPE_PAGE);

		// 起動ごとに /start/a/ を記録します。
		analyticsUtil.trackPageView("/start/a/" + versionName);
		
		final ImageView image = (ImageView)findViewById(R.id.splash_image);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// In debug builds the session is signed out and the worker starts only after the user
		// confirms a server URL; the dialog is built once and reused on later resumes.
		if (Config.debuggable) {
			getConfig().getSession().signOut();
			if (dialogForDebug == null) {
				View entryView = LayoutInflater.from(this).inflate(
						R.layout.dialog, null);
				final EditText edit = (EditText) entryView
						.findViewById(R.id.dialog_text);
				edit.setText(Config.URL_SETTINGS);

				dialogForDebug = new AlertDialog.Builder(this)
				.setTitle("URL設定").setIcon(R.drawable.risu)
				.setMessage("サーバのURLを入力してください").setView(entryView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The entered URL replaces the settings URL, and the config and URL caches
						// are cleared before the worker starts; Config.debuggable then makes run()
						// fetch settings from the new server.
						Config.URL_SETTINGS = edit.getText().toString();
						Config.allClear(SplashActivity.this);
						UrlConfig.clearAll();
						new Thread(SplashActivity.this).start();
					}
				}).create();
			}
			// Prevents a second show when the activity resumes while the dialog is still visible.
			if (!dialogForDebug.isShowing()) {
				dialogForDebug.show();
			}
		} else if (worker == null || !worker.isAlive()) {
			// A resume while the worker still runs starts no second one
			worker = new Thread(this);
			worker.start();
			// On later launches with stored settings run() skips the settings fetch, so it is
			// refreshed here on its own thread without holding the splash. Its result is ignored.
			if (!isFirstLaunch) {
				setVersionCookie();
				new Thread(new Runnable(){
					@Override
					public void run() {
						getJSONSettings();
					}
				}).start();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void run() {
		long startTime = System.currentTimeMillis();
		// 
		// Wait for a network connection
		//
		for (int i = 0; i < 5; i++) {
			if (((ValdefenApplication) getApplication()).networkIsConnected()) {
				break;
			}
			if (i == 4) {
				dismissProgressDialog();
				handler.post(new NetworkTimeoutTask());
				return;
			}
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				// IGNORE
			}
		}
		//
		// Obtain Settings from server (also on a later launch while none are stored)
		//
		if (Config.debuggable || isFirstLaunch || getConfig().getUrlOfStart() == null) {
			Log.d(TAG, "isFirstLaunch call getJSONSettings");
			boolean result = getJSONSettings();
			// Version cookies are set after the fetch, whether or not it succeeded.
			setVersionCookie();
			if (!result) {
				dismissProgressDialog();
				finishAfterAlert(getString(R.string.settings_error),
						getString(R.string.settings_error_occurred));
				return;
			}
		}

		//
		// setCookie
		//
		setCookie(getConfig().getCookieDomain(), "androidRequestToken", "");
		final String cookie = getConfig().getSession().getSid();
		if (cookie != null) {
			setCookie(getConfig().getCookieDomain(), getConfig().getSession().getName(), cookie);
		}

		// Set before the sleep; finish() below passes it back to the caller.
		setResult(Activity.RESULT_OK);
		
		//
		//finish
		//

		long endTime = System.currentTimeMillis();
		long elapsedTime = endTime - startTime;
		// Example: a first launch whose work took 800 ms sleeps another 1700 ms; a later launch
		// that took 1200 ms does not sleep.
		long splashtime = isFirstLaunch?MINIMUM_SPLASHTIME_FIRSTTIME:MINIMUM_SPLASHTIME;
		if(elapsedTime < splashtime) {
			try {
				Thread.sleep(splashtime - elapsedTime);
			} catch(InterruptedException e) {
				Log.e(TAG, e.toString());
			}
		}
		Log.d("-----", "Activity finish!!");
		finish();
	}

	/**
	 * 
	 * @return return true if succeed, else return false;
	 */
	private boolean getJSONSettings() {
		Log.d(TAG, "getJSONSettings -- start --");
		boolean result = true;
		// Up to three attempts, 500 ms apart. An attempt counts only when a JSON object was
		// fetched and config accepted it, which also marks the config dirty. After the third
		// failure it returns false with no trailing sleep.
		for (int i = 0; i < 3; i++) {			
			final JSONObject settings = getSettings();
			if (settings != null && getConfig().setSettings(settings)) {
				getApplicationContext().setConfigDirty(true);
				break;
			}
			if (i == 2) {
				result = false;
				break;
			}
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				//IGNORE
			}
		}
		return result;
	}
	
	/**
	 * ドコモスマートフォンの「spモード」の有効化をユーザーに促す為に、許諾が必要な場合はURLを用意します。
	 * @return 常に false を返します。
	 */
	private boolean checkDoCoMoAPIIsAvailable() {
		ValdefenApplication app = getApplicationContext();
		
		Log.d("----", "isFirstLaunch() = " + isFirstLaunch);
		
		boolean doCoMoAPIIsAvailable = false;
		// Queried only from the second launch on, when the API is available and the config allows
		// the dialog. The URL set below replaces the empty value that onCreate stores on each
		// launch.
		if(numOfLaunches >= 2 && DoCoMoAPI.isAvailableDoCoMoAPI(app) && getConfig().getShowDialogForDoCoMoAPI()) {
			//最新のAPIを使う条件を満たした場合
			DoCoMoAPI docomoAPI = new DoCoMoAPI();
			
			DoCoMoLocationInfo dLI = docomoAPI.getLocationInfo();
			// If there is no location info or no result info, the URL is left unset.
			ResultInfo rI = (dLI == null) ? null : dLI.getResultInfo();
			if(rI != null) {
				if((rI.isNeedToAuthroize() || rI.isNeedToAuthroizeAll())) {
					String url = rI.getUrlForAuthorize();
					getApplicationContext().setUrlOfShowSPModeDialog(url);
				}
			}
			
		}
		
		return doCoMoAPIIsAvailable;
		
	}

	private JSONObject getSettings() {
		// Returns null when there is no response or the text is not valid JSON; getJSONSettings
		// treats both as a failed attempt.
		final String jsonText = HTTP.get(Config.URL_SETTINGS, null);
		JSONObject json = null;
		if (jsonText != null) {
			try {
				json = new JSONObject(jsonText);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	/*
	 * Shows an AlertDialog with the message on the UI thread and finishes
	 * the activity when its button is pressed.
	 */
	private void finishAfterAlert(final String title, final String message) {
		handler.post(new Runnable() {
			public void run() {
				// Skipped when the activity is already finishing. The dialog cannot be cancelled,
				// so only its button closes it, and that button also finishes the activity.
				if (!isFinishing()) {
					new AlertDialog.Builder(SplashActivity.this).setIcon(R.drawable.error_risu)
					.setTitle(title).setMessage(message).setCancelable(false)
					.setNeutralButton(R.string.quit_app,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									setResult(Activity.RESULT_CANCELED);
									finish();
								}
							}).show();
				}
			}
		});
	}

	/**
	 * Sets three cookies on the config cookie domain: the version code and OS version as decimal
	 * strings, and the app type value.
	 */
	private void setVersionCookie() {
		String appVersionValue = Integer.toString(getConfig()
				.getVersionCode());
		String osVersionValue = Integer
				.toString(getConfig().getOSVersion());
		setCookie(getConfig().getCookieDomain(), getConfig()
				.getAppVersionCookieName(), appVersionValue);
		setCookie(getConfig().getCookieDomain(), getConfig()
				.getOSVersionCookieName(), osVersionValue);
		setCookie(getConfig().getCookieDomain(), getConfig()
				.getAppTypeCookieName(), getConfig().getAppTypeCookieValue());
	}
	
	private ValdefenApplication getValdefenApplication() {
		return (ValdefenApplication) getApplication();
	}

	private class NetworkTimeoutTask implements Runnable {
		@Override
		public void run() {
			if (!isFinishing()) {
				new AlertDialog.Builder(SplashActivity.this).setIcon(R.drawable.error_risu)
				.setTitle(getString(R.string.network_error))
				.setMessage(getString(R.string.network_error_occurred))
				.setCancelable(false)
				.setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Retry shows a waiting progress dialog and starts a fresh worker,
						// replacing the worker field; if the network times out again, run()
						// dismisses that progress dialog.
						showProgressDialog(
								getString(R.string.waiting_for_network));
						worker = new Thread(SplashActivity.this);
						worker.start();
					}
				}).setNegativeButton(R.string.quit_app, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						setResult(Activity.RESULT_CANCELED);
						finish();
					}
				}).show();
			}
		}
	}	
}
