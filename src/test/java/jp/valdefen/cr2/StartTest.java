/*
 * Exercises StartActivity's launch: a splash fetches settings from Config.URL_SETTINGS, values
 * live in the "config" shared preferences, and the splash's result decides whether StartActivity
 * loads a page in its WebView or finishes. Tests seed or read those preferences, point
 * URL_SETTINGS at good, missing or unreachable URLs, and read analytics lines the app logs under
 * the AnalyticsUtil tag. Helpers run the splash and feed its result back to StartActivity. When
 * the splash cannot go on, an error dialog appears and both activities must end cancelled.
 */
package jp.valdefen.cr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.valdefen.config.Config;
import jp.valdefen.dialog.ValdefenDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

	private Application app;
	/** Config's store, where an installer or an earlier version leaves its values. */
	private SharedPreferences prefs;

	@Before
	public void prefs() {
		app = RuntimeEnvironment.getApplication();
		// "config" is the store the app reads; tests write with commit() so values are saved
		// before the launch that reads them.
		prefs = app.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	@After
	public void noDebug() {
		// Done in @After so the static flag is cleared even when a debug test fails midway.
		Config.debuggable = false;
	}

	@Test
	public void launchLoadsTheStartPageFromTheSettings() {
		prefs.edit().putString("sid", "s1").commit();
		StartActivity start = launch();
		// The sid stored before launch must reach the start page as a cookie.
		assertEquals(server.url("/start"), web(start).getLastLoadedUrl());
		// The splash's session and version cookies go with the start page.
		String cookies = CookieManager.getInstance().getCookie(server.url("/start"));
		// The cookie string is the failure message, so a mismatch shows what was actually set.
		assertTrue(cookies, cookies.contains("sid=s1") && cookies.contains("appVersion=64"));
	}

	@Test
	public void startUrlTakesTheReferrerAndIsTheUpgradePageWhenTheAppIsTooOld() {
		prefs.edit().putString("referrer", "utm_source=ad").commit();
		// The stored referrer is appended as the query, turning /start into /start?utm_source=ad.
		assertEquals(server.url("/start?utm_source=ad"), web(launch()).getLastLoadedUrl());
		// A later launch whose settings cannot be refreshed keeps the stored ones, which now ask for 65.
		Config.URL_SETTINGS = server.url("/missing");
		// The running app is version 64; a stored requirement of 65 is higher, so the upgrade page
		// is chosen over /start.
		prefs.edit().putInt("requiredVersionCode", 65).commit();
		assertEquals(server.url("/upgrade"), web(launch()).getLastLoadedUrl());
	}

	@Test
	public void noNetworkShowsTheNetworkErrorWhoseRetryStartsOverAndQuitCancels() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the real network can be restored before retrying.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// Built directly instead of with launch() so the splash can stop at its error dialog.
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		SplashActivity splash = runSplash(start);
		AlertDialog error = alert(R.string.network_error);
		shadowOf(cm).setActiveNetworkInfo(network);
		// Neutral is retry; with the network back, the restarted splash finishes and the start
		// page loads.
		error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(splash::isFinishing);
		finishSplash(start, splash);
		assertEquals(server.url("/start"), web(start).getLastLoadedUrl());

		shadowOf(cm).setActiveNetworkInfo(null);
		// Clears the latest dialog so alert() sees this run's dialog, not the first run's.
		ShadowDialog.reset();
		start = Robolectric.buildActivity(StartActivity.class).setup().get();
		splash = runSplash(start);
		// Negative is quit.
		alert(R.string.network_error).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertCancelled(start, splash);
	}

	@Test
	public void settingsThatCannotBeFetchedOrParsedShowTheSettingsErrorAndCancel() {
		StandInServer stopped = StandInServer.start(0);
		String unreachable = stopped.url("/settings");
		// Stopped at once, so its URL has nothing listening and the fetch fails to connect.
		stopped.stop();
		// The second launch is no first launch, but no settings are stored yet: it waits for them too.
		for (String url : new String[] { unreachable, server.url("/start") }) {
			ShadowDialog.reset();
			Config.URL_SETTINGS = url;
			StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
			SplashActivity splash = runSplash(start);
			alert(R.string.settings_error).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			assertCancelled(start, splash);
		}
		ShadowDialog.reset();
		Config.URL_SETTINGS = server.url("/settings");
		assertEquals(server.url("/start"), web(launch()).getLastLoadedUrl());
		// Three launches ran, yet install is tracked exactly once: the two cancelled runs recorded
		// none.
		assertEquals(1, analytics().stream().filter(m -> m.contains("/install/a/")).count());
	}

	@Test
	public void debugLaunchAsksForTheSettingsUrlAndClearsTheStoredConfig() {
		// In debug the splash asks for the settings URL in a text field prefilled with
		// URL_SETTINGS.
		Config.debuggable = true;
		Config.URL_SETTINGS = server.url("/missing");
		// The stale referrer would show as /start?stale=1; the plain /start asserted below proves
		// the stored config was cleared.
		prefs.edit().putString("referrer", "stale=1").commit();
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		SplashActivity splash = runSplash(start);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText url = (EditText) dialog.findViewById(R.id.dialog_text);
		assertEquals(server.url("/missing"), url.getText().toString());
		url.setText(server.url("/settings"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(splash::isFinishing);
		finishSplash(start, splash);
		assertEquals(server.url("/start"), web(start).getLastLoadedUrl());
	}

	@Test
	public void debugLaunchWithAUrlWithoutAHostShowsTheSettingsErrorAndCancels() {
		Config.debuggable = true;
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		SplashActivity splash = runSplash(start);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.dialog_text)).setText("127.0.0.1 settings");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits because the error dialog appears only after the click's work completes.
		waitForDialog(start, R.string.settings_error);
		alert(R.string.settings_error).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertCancelled(start, splash);
	}

	@Test
	public void firstLaunchRecordsTheInstallAndEveryLaunchTheStartWithTheInstallDate() {
		// Today is read before and after launch so a midnight rollover between the two reads still
		// passes.
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		String before = day.format(new Date());
		launch();
		String date = prefs.getString("installDate", null);
		assertTrue(date.equals(before) || date.equals(day.format(new Date())));
		// The first launch logs install, then start with custom variable 1 holding the install
		// date, both tagged with version 6.4.
		assertEquals(Arrays.asList("trackPageView /install/a/6.4",
				"trackPageView /start/a/6.4 [1:installDate=" + date + "]"), analytics());

		// A stored date differing from today shows later launches report the saved date; clearing
		// the log leaves only this launch's lines.
		prefs.edit().putString("installDate", "20200101").commit();
		ShadowLog.clear();
		launch();
		assertEquals(Arrays.asList("trackPageView /start/a/6.4 [1:installDate=20200101]"), analytics());
	}

	@Test
	public void firstStartAfterAnUpdateShowsTheChangesAndAFreshInstallDoesNot() {
		launchAsTheDeviceDoes();
		// A fresh install shows no change dialog but still records version 64 as the last
		// launched.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(64, prefs.getInt("versionCodeOfLastLaunch", -1));

		// With 63 stored as the last launch, 64 is newer, so the change message for 64 must
		// appear.
		prefs.edit().putInt("versionCodeOfLastLaunch", 63).commit();
		launchAsTheDeviceDoes();
		ValdefenDialog dialog = (ValdefenDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.inform_change_message_64),
				((TextView) dialog.findViewById(R.id.text2)).getText().toString());
		dialog.findViewById(R.id.button_ok).performClick();
		idle();
		// Still 64 after OK, so dismissing the dialog does not undo the recorded version.
		assertEquals(64, prefs.getInt("versionCodeOfLastLaunch", -1));
	}

	/**
	 * Launches as the device runs this app (target 16): StartActivity stops under the splash, gets
	 * the splash's result while stopped, then starts again.
	 */
	private static void launchAsTheDeviceDoes() {
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
		SplashActivity splash = runSplash(controller.get());
		// StartActivity is stopped before the splash result arrives, matching the order the
		// comment above describes.
		controller.pause().stop();
		finishSplash(controller.get(), splash);
		controller.restart().resume();
		idle();
	}

	private AlertDialog alert(int title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Both the showing state and the title are checked, so a stale dialog from earlier fails
		// here.
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(title), shadowOf(dialog).getTitle());
		return dialog;
	}

	private static void assertCancelled(StartActivity start, SplashActivity splash) {
		// Lets the click's posted work finish; then the splash must end with RESULT_CANCELED, and
		// StartActivity, given that result, must finish too.
		idle();
		assertTrue(splash.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(splash).getResultCode());
		finishSplash(start, splash);
		assertTrue(start.isFinishing());
	}

	private static List<String> analytics() {
		List<String> messages = new ArrayList<String>();
		// Keeps only message text, in logging order, so whole sequences can be compared with a
		// list.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsUtil")) {
			messages.add(item.msg);
		}
		return messages;
	}
}
