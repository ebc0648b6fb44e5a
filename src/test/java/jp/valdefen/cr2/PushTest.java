/*
 * Plays the device's push services: deliver() starts GCMIntentService with c2dm intents and runs
 * its work to the end, and request() reads the next request the app sends back to those services.
 * Registration stores the id and time in the app's preferences and posts the id to the server
 * under the session id; unregistration removes it. Pushed messages go to the page as
 * onNotificationReceived calls and become notifications, whose tap intent reopens StartActivity on
 * the message's link. setUp installs the services' package before launch and reads stored values
 * through a new Config over the application.
 */
package jp.valdefen.cr2;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.net.URLEncoder;

import jp.valdefen.config.Config;
import jp.valdefen.util.gcmtest.GCMUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

/** Push notifications (jobs 16, 17); the test plays the device's Google services. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestSupport {

	/**
	 * Requests are matched by this package, and isNeedToRegister answers false once it is removed.
	 */
	private static final String GSF = "com.google.android.gsf";
	private static final String C2DM = "com.google.android.c2dm.intent.";
	/**
	 * Notifications are posted with this id and found by it together with their tag.
	 */
	private static final int ID = R.string.app_name;

	private Application app;
	private StartActivity start;
	private Config config;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = GSF;
		shadowOf(app.getPackageManager()).installPackage(gsf);
		start = launch();
		config = new Config(app);
	}

	@Test
	public void sessionPageRegistersTheDeviceAndUnregisteredForgetsIt() {
		// With a session cookie set, loading the server's start page makes the app send REGISTER.
		CookieManager.getInstance().setCookie(server.url("/"), "sid=S16");
		page(start, server.url("/start"));
		assertEquals(C2DM + "REGISTER", request());

		// The id is stored with a recent time and posted to the server under the session id.
		deliver("REGISTRATION", "registration_id", "R16");
		assertEquals("R16", config.getC2DMRegistrationId());
		assertTrue(config.getC2DMRegistrationTime() > System.currentTimeMillis() - 60000);
		assertEquals("R16", server.deviceTokens().get("S16"));

		// An unregistered message removes the session's token from the server.
		deliver("REGISTRATION", "unregistered", "true");
		assertFalse(server.deviceTokens().containsKey("S16"));
	}

	@Test
	public void refusedOrFailedRegistrationUnregistersAndStoresNothing() throws Exception {
		// No session: the server answers code 400.
		deliver("REGISTRATION", "registration_id", "R400");
		// With no session the server refuses the id, and the app unregisters.
		assertEquals(C2DM + "UNREGISTER", request());
		// Server down.
		config.setSettings(new JSONObject("{cookieDomain:'127.0.0.1',session:{name:'sid'},urls:{start:'"
				+ server.url("/start") + "',notificationDevicePost:'http://127.0.0.1:1/device/register'}}"));
		deliver("REGISTRATION", "registration_id", "Rdown");
		assertEquals(C2DM + "UNREGISTER", request());
		// Neither refused id is stored or kept by the server.
		assertEquals("", config.getC2DMRegistrationId());
		assertFalse(server.deviceTokens().containsValue("R400"));
	}

	@Test
	public void registrationIsNeededOnlyWithGoogleServicesAndNoFreshId() {
		config.getSession().setSid("Srules");
		deliver("REGISTRATION", "registration_id", "R");
		// Right after registering, the stored id is fresh and no registration is needed.
		assertFalse(GCMUtil.isNeedToRegister(app, config));
		config.setC2DMRegistrationIdAndTime("R", System.currentTimeMillis() - GCMUtil.REGID_TIME_TO_LIVE - 1000);
		// An id older than REGID_TIME_TO_LIVE needs registering again, but only while the
		// services' package is installed.
		assertTrue(GCMUtil.isNeedToRegister(app, config));
		shadowOf(app.getPackageManager()).removePackage(GSF);
		assertFalse(GCMUtil.isNeedToRegister(app, config));
	}

	@Test
	public void messagesReachThePageAndNotifyAndATapOpensTheLink() throws Exception {
		// The server serves an image 40 pixels wide and 30 high, as the query asks.
		String img = server.url("/image.png?w=40&h=30");
		message("{\"subject\":\"S\",\"message\":\"M\",\"url\":\"http://gems.studio.example/news?id=1\"}",
				"{\"layout\":1,\"tag\":\"t1\",\"icon\":2,\"title\":\"T\",\"message\":\"<b>B</b>\",\"img\":\"" + img + "\"}");
		assertTrue(web(start).getLastLoadedUrl().contains("Carrist2.onNotificationReceived(\"{\\\"subject\\\":\\\"S\\\""));
		Notification n = nm().getNotification("t1", ID);
		// Option icon 2 gives ic_notification2; a broken option falls back to ic_notification0.
		assertEquals(R.drawable.ic_notification2, n.getSmallIcon().getResId());
		assertEquals("T", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("B", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(40, ((BitmapDrawable) n.getLargeIcon().loadDrawable(app)).getBitmap().getWidth());

		message("{\"message\":\"M3\",\"url\":\"http://gems.studio.example/event\"}",
				"{\"layout\":3,\"tag\":\"t3\",\"title\":\"T3\",\"img\":\"" + img + "\"}");
		// Layout 3 carries the image as a big picture, here 54 by 30 for the 40 by 30 image.
		Bitmap picture = nm().getNotification("t3", ID).extras.getParcelable(Notification.EXTRA_PICTURE);
		assertEquals(54, picture.getWidth());
		assertEquals(30, picture.getHeight());

		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertTrue(tap.getDataString().startsWith("coloplgems://gems.studio.example/news?id=1&rt="));
		assertEquals(StartActivity.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
		Config.URL_SETTINGS = "http://gems.studio.example/api/settings";
		// The new intent makes the WebView load the http link and removes the tapped notification,
		// leaving only t3.
		getInstrumentation().callActivityOnNewIntent(start, tap);
		idle();
		assertTrue(web(start).getLastLoadedUrl().startsWith("http://gems.studio.example/news?id=1&rt="));
		assertNull(nm().getNotification("t1", ID));
		assertEquals(1, nm().size());
	}

	@Test
	public void belowJellyBeanTheLayoutOptionGivesTheCustomView() throws Exception {
		String img = server.url("/image.png?w=40&h=30");
		// SDK_INT is a static field shared by all tests, so it is restored in finally.
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 15);
		try {
			message("{\"message\":\"M\",\"url\":\"http://gems.studio.example/\"}",
					"{\"layout\":1,\"tag\":\"t1\",\"title\":\"T\",\"message\":\"<b>B</b>\",\"time\":false,\"img\":\"" + img + "\"}");
			message("{\"message\":\"M\",\"url\":\"http://gems.studio.example/\"}",
					"{\"layout\":4,\"tag\":\"t4\",\"img\":\"" + img + "\"}");
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		// Below that version layout 1 gives a custom view with title, plain text, the 40-pixel
		// image and the time hidden as "time":false asks.
		RemoteViews custom = nm().getNotification("t1", ID).contentView;
		assertEquals(R.layout.notification_type1, custom.getLayoutId());
		View view = custom.apply(app, null);
		assertEquals("T", ((TextView) view.findViewById(R.id.title)).getText().toString());
		assertEquals("B", ((TextView) view.findViewById(R.id.message)).getText().toString());
		assertEquals(View.GONE, view.findViewById(R.id.time).getVisibility());
		assertEquals(40, ((BitmapDrawable) ((ImageView) view.findViewById(R.id.img)).getDrawable()).getBitmap().getWidth());
		custom = nm().getNotification("t4", ID).contentView;
		assertEquals(R.layout.notification_type4, custom.getLayoutId());
		assertNotNull(((ImageView) custom.apply(app, null).findViewById(R.id.img)).getDrawable());
	}

	@Test
	public void badMessagePostsNothingAndBadOptionGivesDefaults() throws Exception {
		// A message that is not JSON is neither posted to the page nor notified.
		String shown = web(start).getLastLoadedUrl();
		message("not json", "{}");
		assertEquals(0, nm().size());
		assertEquals(shown, web(start).getLastLoadedUrl());

		// A broken option still gives a notification, with tag "", the default icon and title, and
		// the message text.
		message("{\"message\":\"M\",\"url\":\"http://gems.studio.example/\"}", "{layout");
		Notification n = nm().getNotification("", ID);
		assertEquals(R.drawable.ic_notification0, n.getSmallIcon().getResId());
		assertEquals(app.getString(R.string.notification_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("M", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	/** The Google services hand a pushed message to the app. */
	private void message(String json, String option) throws Exception {
		// Both values travel URL-encoded as extras, as the services send them.
		deliver("RECEIVE", "message", URLEncoder.encode(json, "utf-8"), "option", URLEncoder.encode(option, "utf-8"));
	}

	/** Starts GCMIntentService with an intent from the Google services and lets it handle it. */
	private void deliver(String action, String... extras) {
		Intent intent = new Intent(C2DM + action);
		// Extras come as key and value pairs, so an odd count would throw on the missing value.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		ServiceController<GCMIntentService> service =
				Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
		// The service handles intents on its own looper, so idling it runs the work before the
		// service is destroyed.
		shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
		service.destroy();
		// Work the service posted to the main thread, such as page loads, runs here.
		idle();
	}

	/** Waits for the app's next request to the Google services (skipping other services it starts). */
	private String request() {
		Intent[] sent = new Intent[1];
		waitFor(() -> {
			// Services started for other packages are taken off the queue and dropped; if none
			// goes to the services' package, waitFor times out.
			while ((sent[0] = shadowOf(app).getNextStartedService()) != null && !GSF.equals(sent[0].getPackage())) {
			}
			return sent[0] != null;
		});
		return sent[0].getAction();
	}

	private ShadowNotificationManager nm() {
		return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
	}
}
