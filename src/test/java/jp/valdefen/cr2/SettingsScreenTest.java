/*
 * Drives the settings screen, ValdefenPreferenceActivity, through Robolectric the way a user does.
 * Each test first sets the fake device state with device(), then builds the activity with open()
 * or an ActivityController, taps list rows with tap() and answers dialogs with press(). Taps and
 * presses idle the main looper after the click, so posted work such as dialogs, broadcasts and
 * started activities has run before the asserts. The tests set device state before building or
 * resuming the screen, because that is when the asserts expect the screen to pick it up.
 */
package jp.valdefen.cr2;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.Preference;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ListView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

	/**
	 * Robolectric's application for the current test; its shadowed system services are what
	 * device() configures and what shortcuts() reads broadcasts from.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Each call sets all four values: network and GPS providers, SIM operator and mobile
	 * connection state, so a later call in the same test fully replaces an earlier setup.
	 */
	private void device(boolean network, boolean gps, String simOperator, boolean mobileData) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(NETWORK_PROVIDER, network);
		shadowOf(lm).setProviderEnabled(GPS_PROVIDER, gps);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(simOperator);
		// The mobile NetworkInfo is always available (the true argument); only its state,
		// CONNECTED or DISCONNECTED, follows mobileData.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0,
						true, mobileData ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/**
	 * Looks a preference up by the string resource holding its key; yields null when the screen
	 * has no such key, which the category test relies on.
	 */
	private static Preference pref(ValdefenPreferenceActivity a, int key) {
		return a.findPreference(a.getString(key));
	}

	/** Taps the preference in the screen's list, as the user does. */
	private static void tap(ValdefenPreferenceActivity a, int key) {
		ListView list = a.getListView();
		// Matches by identity against the object findPreference returns; a key missing from the
		// list clicks nothing.
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == pref(a, key)) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
			}
		}
		// Lets handlers posted by the click, such as showing a dialog, run before the caller looks
		// for their effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void press(int button) {
		// Acts on the most recently shown alert, so it must follow the tap that opened that
		// dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Intent> shortcuts() {
		// The broadcast list accumulates over the whole test, so a count of 1 after two dialogs
		// shows that only the positive answer sent a shortcut.
		return shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction()))
				.collect(Collectors.toList());
	}

	private static ValdefenPreferenceActivity open() {
		// setup() takes the activity through create, start and resume; the idle then flushes work
		// those steps posted.
		ValdefenPreferenceActivity a = Robolectric.buildActivity(ValdefenPreferenceActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	@Test
	public void shortcutDialogSendsTheLauncherBroadcastAndBackReturnsOk() {
		device(true, true, "44020", true);
		ValdefenPreferenceActivity a = open();
		tap(a, R.string.pref_key_create_shortcut);
		press(DialogInterface.BUTTON_NEGATIVE);
		// Checked before the positive path so the single broadcast found later can only come from
		// the second tap.
		assertTrue(shortcuts().isEmpty());
		tap(a, R.string.pref_key_create_shortcut);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, shortcuts().size());
		Intent sent = shortcuts().get(0);
		assertEquals(a.getString(R.string.app_name), sent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent target = sent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// The shortcut must open StartActivity, matched by class name.
		assertEquals(StartActivity.class.getName(), target.getComponent().getClassName());
		// Back is fed straight to onKeyDown; the screen must finish itself and report RESULT_OK.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void locationSummaryFollowsTheProvidersOnResume() {
		device(true, false, "44010", true);
		// Kept as a controller, unlike open(), so this same activity can be paused and resumed.
		ActivityController<ValdefenPreferenceActivity> c = Robolectric.buildActivity(ValdefenPreferenceActivity.class)
				.setup();
		Preference p = pref(c.get(), R.string.pref_key_location_service);
		// The summary has one line per provider, network first then GPS, each saying whether it is
		// enabled.
		assertEquals("ネットワーク: する\nGPS: しない", p.getSummary().toString());
		device(false, true, "44010", true);
		// Only pause and resume happen here, yet the summary of the previously fetched p must
		// change, so the screen recomputes it when resumed.
		c.pause().resume();
		assertEquals("ネットワーク: しない\nGPS: する", p.getSummary().toString());
	}

	@Test
	public void docomoCategoryOffDocomoWithoutAndWithMobileData() {
		device(true, true, "44020", true);
		// With operator 44020 the whole category is absent, so the lookup yields null even with
		// mobile data on.
		assertNull(pref(open(), R.string.prefs_category_docomospmode_category));

		// With 44010 but no mobile data, both entries exist yet are disabled, and their summary
		// says mobile connectivity is needed.
		device(true, true, "44010", false);
		ValdefenPreferenceActivity a = open();
		for (int key : new int[] { R.string.pref_key_docomospmode, R.string.pref_key_docomospmode2 }) {
			assertFalse(pref(a, key).isEnabled());
			assertEquals(a.getString(R.string.prefs_needed_mobile_connectivity), pref(a, key).getSummary());
		}

		device(true, true, "44010", true);
		a = open();
		// With mobile data each entry opens an ACTION_VIEW intent for a fixed page; the second
		// carries an API key query.
		tap(a, R.string.pref_key_docomospmode);
		// getNextStartedActivity consumes the record, so the later call reads the second tap's
		// intent.
		Intent opened = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://spmode.ne.jp/setting/apiControlAuthKeyClean.do", opened.getDataString());
		tap(a, R.string.pref_key_docomospmode2);
		assertEquals("https://spmode.ne.jp/setting/apiUsePermitAuthAction.do?apikey=YOUR_SPMODE_API_KEY",
				shadowOf(a).getNextStartedActivity().getDataString());
	}
}
