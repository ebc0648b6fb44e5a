/*
 * Tests the location work of StartActivity: it listens on the network and GPS providers only while
 * the server's check-in page is shown, shows a dialog when a provider is off, answers getLocation
 * through the bridge and posts the fixes with doGuestCheckin. measure() loads the check-in page so
 * listeners are registered, feeds fixes through Robolectric's location manager and then loads
 * APP_PAGE, the host where the bridge answers. Leaving the check-in page removes the listeners,
 * yet the fixes already taken stay for the bridge calls that follow. Provider states are set on
 * the shared location manager shadow before each launch or page load.
 */
package jp.valdefen.cr2;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.valdefen.util.Crypto;
import jp.valdefen.util.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LocationTest extends AppTestSupport {

	/** A page on the app's own domain, where the bridge answers. */
	private static final String APP_PAGE = "http://gems.studio.example/guest";

	/**
	 * "location" is the same name as Context.LOCATION_SERVICE; the application's manager is the
	 * one whose listeners the tests inspect.
	 */
	private static ShadowLocationManager lm() {
		return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService("location"));
	}

	private static StartActivity launchWith(boolean network, boolean gps) {
		lm().setProviderEnabled(NETWORK_PROVIDER, network);
		lm().setProviderEnabled(GPS_PROVIDER, gps);
		return launch();
	}

	/** On the check-in page the device reports these fixes; then the app's own page calls the bridge. */
	private static void measure(StartActivity start, Location... fixes) {
		// Fixes reach only registered listeners, so they are simulated after this load and not
		// before it.
		page(start, server.url("/guest/checkin"));
		for (Location fix : fixes) {
			lm().simulateLocation(fix);
		}
		// The bridge answers on APP_PAGE; the check-in page is on the test server's host.
		page(start, APP_PAGE);
	}

	private static Location fix(String provider, double lat, double lng, float acc, long time) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(acc);
		l.setTime(time);
		return l;
	}

	@Test
	public void checkInPageMeasuresWhileItIsShown() {
		StartActivity start = launchWith(true, true);
		// A page other than check-in registers no listener, while the check-in path with a query
		// string still gets one listener per provider and no dialog when both are on.
		page(start, server.url("/start"));
		assertTrue(lm().getLocationUpdateListeners().isEmpty());
		page(start, server.url("/guest/checkin") + "?aid=1");
		assertEquals(1, lm().getLocationUpdateListeners(NETWORK_PROVIDER).size());
		assertEquals(1, lm().getLocationUpdateListeners(GPS_PROVIDER).size());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		page(start, APP_PAGE);
		// Leaving the check-in page removes every listener.
		assertTrue(lm().getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void missingProvidersGiveTheirDialogs() {
		StartActivity start = launchWith(true, true);
		// With both providers off, the message is the format string filled with the network word
		// and then the GPS word.
		String none = String.format(start.getString(R.string.cannot_access_location2),
				start.getString(R.string.word_setting_network1), start.getString(R.string.word_setting_gps1));
		// Columns are network on, GPS on, dialog title, message, and the activity the button
		// opens; null there means the system location settings.
		Object[][] cases = {
				{ true, false, R.string.location_error_more, start.getString(R.string.cannot_access_location3), null },
				{ false, true, R.string.location_error_more, start.getString(R.string.cannot_access_location4),
						ValdefenPreferenceActivity.class.getName() },
				{ false, false, R.string.location_error_title, none, null } };
		for (Object[] c : cases) {
			lm().setProviderEnabled(NETWORK_PROVIDER, (Boolean) c[0]);
			lm().setProviderEnabled(GPS_PROVIDER, (Boolean) c[1]);
			page(start, server.url("/guest/checkin"));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(start.getString((Integer) c[2]), shadowOf(dialog).getTitle().toString());
			assertEquals(c[3], shadowOf(dialog).getMessage().toString());
			// The positive button opens the screen the case names.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			Intent opened = shadowOf(start).getNextStartedActivity();
			if (c[4] == null) {
				assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, opened.getAction());
			} else {
				assertEquals(c[4], opened.getComponent().getClassName());
			}
		}
	}

	@Test
	public void getLocationAnswersTheRightKeyWithTheLatestFix() throws Exception {
		StartActivity start = launchWith(true, true);
		String key = Crypto.encryptMD5("YOUR_LOCATION_CHECK_KEY.gems.studio.example");
		measure(start);
		// Without fixes the answer is null.
		assertNull(js(start, "getLocation", key));
		measure(start, fix(NETWORK_PROVIDER, 35.0, 139.0, 500f, 1000L), fix(GPS_PROVIDER, 35.5, 139.5, 10f, 2000L));
		// The answer carries the GPS fix, which is both later (2000 against 1000) and more
		// accurate (10 against 500), and leaves accuracy out.
		assertEquals("{\"latitude\":35.5,\"longitude\":139.5,\"time\":2000}", js(start, "getLocation", key));
		assertNull(js(start, "getLocation", Crypto.encryptMD5("YOUR_LOCATION_CHECK_KEY.127.0.0.1")));
	}

	@Test
	public void guestCheckinPostsTheFixesAndThePageHearsTheAnswer() {
		final StartActivity start = launchWith(true, true);
		measure(start, fix(NETWORK_PROVIDER, 35.0, 139.0, 500f, 1000L), fix(GPS_PROVIDER, 35.5, 139.5, 10f, 2000L));
		// 1 means the check-in was started; the answer arrives later as a javascript: URL.
		assertEquals(1, js(start, "doGuestCheckin", "1", "guest", "1700000000", "h"));
		waitFor(() -> web(start).getLastLoadedUrl().startsWith("javascript:"));
		// The callback has three quoted arguments: the escaped result JSON, a number and a hash.
		Matcher m = Pattern.compile("Carrist2\\.onGuestCheckin\\(\"(.*)\", \"(\\d+)\", \"(\\w+)\"\\)")
				.matcher(web(start).getLastLoadedUrl());
		assertTrue(m.find());
		// count 2 shows both fixes were sent; latitude, longitude and accuracy come from the GPS
		// fix.
		String result = "{\"result\":\"OK\",\"aid\":\"1\",\"guid\":\"guest\",\"count\":2,"
				+ "\"latitude\":35.5,\"longitude\":139.5,\"accuracy\":10.0}";
		// Inside the javascript: URL each double quote of the result is escaped with a backslash.
		assertEquals(result.replace("\"", "\\\""), m.group(1));
		// The hash is checked by recomputing it from the guest seed, the unescaped result and the
		// number from the callback.
		assertEquals(StringUtil.generateHashByJoiningColon(Crypto.getGuestSeed(), new String[] { result, m.group(2) }),
				m.group(3));
	}

	@Test
	public void guestCheckinWithoutFixesWhileRunningAndFailing() {
		StartActivity start = launchWith(true, true);
		measure(start);
		// With no fixes the check-in is refused with -2 and nothing is posted.
		assertEquals(-2, js(start, "doGuestCheckin", "1", "guest", "1700000000", "h"));
		measure(start, fix(NETWORK_PROVIDER, 35.0, 139.0, 500f, 1000L));
		server.stop();
		try {
			// The first call starts with 1, a second call right after it gets -1, and the failed
			// post then shows the check-in error dialog.
			assertEquals(1, js(start, "doGuestCheckin", "1", "guest", "1700000000", "h"));
			assertEquals(-1, js(start, "doGuestCheckin", "1", "guest", "1700000000", "h"));
			waitForDialog(start, R.string.checkin_error_title);
		} finally {
			// server is static and stopped after the class, so a new one is started here;
			// pointAtServer reads its URL before each test, so the new port is picked up.
			server = StandInServer.start(0);
		}
	}
}
