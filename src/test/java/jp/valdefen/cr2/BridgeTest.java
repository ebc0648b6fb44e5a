/*
 * Drives the JavaScript bridge that StartActivity registers under "android" through reflection,
 * the way a page's script would, and checks what each call changes in the activity, the WebView,
 * the sound and media players and the intents it starts. Each test gets a fresh activity from
 * open(), which runs the splash, loads PAGE through the WebView client and empties the queue of
 * started activities, so later intent checks see only what the bridge opened. Answers to the page
 * arrive as javascript: URLs, so heard() waits for one and then reloads PAGE, because the bridge
 * weighs each call against the page last loaded. The last test loads pages on other hosts and
 * checks that the same calls then give empty, false or -1 answers and change nothing.
 */
package jp.valdefen.cr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.VideoView;

import java.io.File;
import java.util.List;

import jp.valdefen.config.Config;
import jp.valdefen.util.Crypto;
import jp.valdefen.util.StringUtil;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** The JavaScript bridge of StartActivity (jobs 10 to 15), called as a page on the app's domain does. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest extends AppTestSupport {

	/**
	 * The bridge answers calls from this host; refusedOnAnotherDomain shows the same calls refused
	 * once a page on another host is loaded.
	 */
	private static final String PAGE = "http://gems.studio.example/mypage";

	/** Launches the app (its splash run to the end) and opens PAGE. */
	private static ActivityController<StartActivity> open() {
		// setup() runs create, start and resume, and StartActivity then asks for SplashActivity
		// for a result, which runSplash builds and finishSplash answers.
		ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class).setup();
		finishSplash(c.get(), runSplash(c.get()));
		// Going through page() fires onPageStarted and onPageFinished on the app's client, so the
		// bridge sees a page on the accepted host before any call.
		page(c.get(), PAGE);
		// Drops the splash request and anything started during launch, so a test's
		// getNextStartedActivity returns only what its own bridge calls opened; pageHelpers relies
		// on this when it expects null after appDetailSettings.
		shadowOf(c.get()).clearNextStartedActivities();
		return c;
	}

	/** Asserts that the page heard the call, then reopens PAGE (the callback changed the WebView's URL). */
	private static void heard(StartActivity start, String call) {
		// The callback was loaded as a javascript: URL, which is now the WebView's last URL.
		waitForPageToHear(start, call);
		// Without this reload the next bridge call would be judged against the javascript: URL
		// rather than PAGE.
		page(start, PAGE);
	}

	/** Calls the bridge as a page's script does: on the bridge's own thread. */
	private static Object onBridgeThread(StartActivity start, String name) throws InterruptedException {
		// A one-slot array carries the result out of the lambda, which can only capture
		// effectively final locals.
		Object[] result = new Object[1];
		Thread bridge = new Thread(() -> result[0] = js(start, name));
		bridge.start();
		// join() makes the thread's write to the slot visible here before it is read.
		bridge.join();
		return result[0];
	}

	/**
	 * Reads the token cookie from the domain and cookie name the Config gives, the value
	 * updateAuthenticationCookie replaces.
	 */
	private static String token(StartActivity start) {
		Config config = start.getConfig();
		return start.getCookie(config.getCookieCarrist2Domain(), config.getCarrist2AndroidTokenCookieName());
	}

	@Test
	public void cookiesAndScreen() {
		StartActivity start = open().get();
		Config config = start.getConfig();
		start.setCookie(config.getCookieCarrist2Domain(), config.getCarrist2AndroidTokenCookieName(), "old");
		// A hash that does not match leaves the cookie as it was.
		js(start, "updateAuthenticationCookie", "wrong", 100);
		assertEquals("old", token(start));
		// Builds the hash the bridge accepts from the guest seed, the current token "old" and the
		// same number 100 passed in the next call, so only a matching pair replaces the cookie.
		String hash = StringUtil.generateHashByJoiningColon(Crypto.getGuestSeed(), new String[] {"old", "100"});
		js(start, "updateAuthenticationCookie", hash, 100);
		assertNotEquals("old", token(start));

		// The method name is spelled as the bridge declares it; js() looks it up by exact name and
		// argument count.
		js(start, "setDevicePixcelRatio", 2.5f);
		assertEquals(2.5f, config.getDevicePixcelRatio(), 0f);

		View panel = start.findViewById(R.id.loadingPanel);
		AnimationDrawable anim = (AnimationDrawable) start.findViewById(R.id.dogProgressImage).getBackground();
		js(start, "showLoadingPanel");
		// The panel only changes after the main looper idles, so the bridge hands the change to
		// the UI thread.
		idle();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertTrue(anim.isRunning());
		js(start, "dismissLoadingPanel");
		idle();
		assertEquals(View.GONE, panel.getVisibility());
		assertFalse(anim.isRunning());
	}

	@Test
	public void soundEffects() {
		ActivityController<StartActivity> c = open();
		StartActivity start = c.get();
		// mSoundPool is private, so it is read by reflection to check which raw resources were
		// played.
		SoundPool pool = ReflectionHelpers.getField(start, "mSoundPool");
		// SoundLoadTask fills slots 0-32 with res/raw/se000 ... se032 at start
		waitFor(() -> (Boolean) js(start, "playSound", 32, 1f, 0));
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.se032));

		// A known raw name in slot 2 loads, an unknown name fails, and slot 33 is refused even
		// with a known name.
		assertTrue((Boolean) js(start, "loadSound", 2, "se000"));
		assertFalse((Boolean) js(start, "loadSound", 3, "se999"));
		assertFalse((Boolean) js(start, "loadSound", 33, "se000"));
		// While paused, playSound refuses even a loaded slot.
		c.pause();
		assertFalse((Boolean) js(start, "playSound", 2, 1f, 0));
		c.resume();
		page(start, PAGE);
		// The slot loaded with "se000" before the pause plays once the activity is resumed.
		assertTrue((Boolean) js(start, "playSound", 2, 1f, 0));
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.se000));

		// unloadSound empties one slot; unloadAllSounds also empties slot 1, which the start-up
		// loading had filled.
		js(start, "unloadSound", 2);
		assertFalse((Boolean) js(start, "playSound", 2, 1f, 0));
		assertTrue((Boolean) js(start, "unloadAllSounds"));
		assertFalse((Boolean) js(start, "playSound", 1, 1f, 0));

		js(start, "loadSound", 4, "se001");
		// Destroying releases the pool off the main thread, so the test waits for the field to
		// clear before checking the slots.
		c.pause().stop().destroy();
		waitFor(() -> ReflectionHelpers.getField(start, "mSoundPool") == null);
		// Slot 4, loaded just before, reads -1 after the release, the value kept for an empty
		// slot.
		assertEquals(-1, ((int[]) ReflectionHelpers.getField(start, "mSounds"))[4]);
	}

	@Test
	public void music() {
		// The device plays any data source for a second
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The media info provider must be set before launch so the player the app creates can
		// prepare.
		ActivityController<StartActivity> c = open();
		StartActivity start = c.get();
		// Arguments are the track name, looping and a third value passed as it stands; a second
		// playBgm of the playing track returns false.
		assertTrue((Boolean) js(start, "playBgm", "001", true, 50));
		// mmediaPlayer is a static field of StartActivity, so it is read with getStaticField
		// rather than from the instance.
		MediaPlayer player = ReflectionHelpers.getStaticField(StartActivity.class, "mmediaPlayer");
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		assertFalse((Boolean) js(start, "playBgm", "001", true, 50));

		// Stopping the activity pauses the track and starting it again resumes it.
		c.pause().stop();
		assertFalse(player.isPlaying());
		c.restart().start().resume();
		assertTrue(player.isPlaying());

		KeyguardManager keyguard = (KeyguardManager) start.getSystemService(Context.KEYGUARD_SERVICE);
		// With the keyguard in restricted input mode, resuming does not restart the music; the
		// ACTION_USER_PRESENT broadcast does, once the mode is lifted.
		shadowOf(keyguard).setinRestrictedInputMode(true);
		c.pause().resume();
		assertFalse(player.isPlaying());
		shadowOf(keyguard).setinRestrictedInputMode(false);
		start.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		assertTrue(player.isPlaying());

		page(start, PAGE);
		// After stopBgm a pause and resume no longer restart playback.
		assertTrue((Boolean) js(start, "stopBgm"));
		assertFalse(player.isPlaying());
		c.pause().resume();
		assertFalse(player.isPlaying());
	}

	@Test
	public void movies() {
		StartActivity start = open().get();
		VideoView video = (VideoView) start.findViewById(R.id.videoview);
		ShadowVideoView shadow = shadowOf(video);
		// An id with no raw movie is refused; "0001" sets the VideoView's URI to the app's
		// R.raw.mov0001 resource.
		assertFalse((Boolean) js(start, "movieCtrlSetMovId", "9999"));
		assertTrue((Boolean) js(start, "movieCtrlSetMovId", "0001"));
		idle();
		assertEquals("android.resource://jp.valdefen.cr2/" + R.raw.mov0001, shadow.getVideoURIString());
		// Playing before the device reports the movie prepared returns false.
		assertFalse((Boolean) js(start, "movieCtrlPlay", false));

		// The device has prepared the movie
		MediaPlayer player = new MediaPlayer();
		// The prepared listener gets the player that the later looping check reads.
		shadow.getOnPreparedListener().onPrepared(player);
		heard(start, "Carrist2.onMoviePrepared(\"0001\")");
		shadow.setDuration(5000);
		// The flag passed to movieCtrlPlay becomes the prepared player's looping setting.
		assertTrue((Boolean) js(start, "movieCtrlPlay", true));
		assertTrue(player.isLooping());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		assertEquals(5000, js(start, "movieCtrlGetDuration"));
		// The position and duration the bridge reports come from the VideoView, here 1200 and 5000
		// ms.
		video.seekTo(1200);
		assertEquals(1200, js(start, "movieCtrlGetCurrentPosition"));

		js(start, "movieCtrlPause");
		assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
		js(start, "movieCtrlResume");
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		// Hiding the movie pauses it and turns the WebView background white; showing it resumes
		// playback and makes the background transparent again.
		js(start, "movieCtrlViewHide", true);
		assertEquals(Color.WHITE, shadowOf(webView(start)).getBackgroundColor());
		assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
		js(start, "movieCtrlViewShow", true);
		assertEquals(Color.TRANSPARENT, shadowOf(webView(start)).getBackgroundColor());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

		// Completion is reported to the page with the movie id.
		shadow.getOnCompletionListener().onCompletion(player);
		heard(start, "Carrist2.onMovieCompleted(\"0001\")");
		js(start, "movieCtrlStop");
		assertEquals(ShadowVideoView.STOP, shadow.getCurrentVideoState());
		// After movieCtrlStop the movie has to be set and prepared again before movieCtrlPlay
		// succeeds.
		assertFalse((Boolean) js(start, "movieCtrlPlay", false));
	}

	@Test
	public void pageHelpers() {
		StartActivity start = open().get();
		// A missing asset gives an empty string rather than an error; "common" gives the CSS text.
		assertEquals("", js(start, "loadCssFromAsset", "absent"));
		assertTrue(((String) js(start, "loadCssFromAsset", "common")).contains("body {"));

		// Each call starts exactly one intent, which getNextStartedActivity takes off the queue in
		// order.
		js(start, "openWithBrowser", "http://example.com/");
		Intent browse = shadowOf(start).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://example.com/", browse.getDataString());
		js(start, "shareString", "hi");
		Intent share = shadowOf(start).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("hi", share.getStringExtra(Intent.EXTRA_TEXT));

		// The details screen opens only when some activity resolves its intent; with no resolver
		// nothing is started.
		js(start, "appDetailSettings");
		assertNull(shadowOf(start).getNextStartedActivity());
		Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", start.getPackageName(), null));
		shadowOf(start.getPackageManager()).addResolveInfoForIntent(details, new ResolveInfo());
		js(start, "appDetailSettings");
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(start).getNextStartedActivity().getAction());

		// The last AnalyticsUtil log still names /event/x, so the path without a leading slash
		// adds no later log line under that tag.
		js(start, "setGAtrackPV", "/event/x");
		js(start, "setGAtrackPV", "no/slash");
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AnalyticsUtil");
		assertTrue(logs.get(logs.size() - 1).msg.contains("trackPageView /event/x"));

		// Both calls do their WebView work on the main thread, so the looper idles before each
		// check.
		js(start, "cacheClear");
		idle();
		assertTrue(web(start).wasClearCacheCalled());
		js(start, "loadErrorPage", "http://gems.studio.example/failed");
		idle();
		// The error page is loaded as data with a base URL, and its HTML contains the failed URL.
		assertTrue(web(start).getLastLoadDataWithBaseURL().data.contains("http://gems.studio.example/failed"));
	}

	@Test
	public void deviceHelpers() {
		StartActivity start = open().get();
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.installed";
		shadowOf(start.getPackageManager()).installPackage(installed);
		// The answer follows the package manager: true for an installed package, false otherwise.
		assertTrue((Boolean) js(start, "isAppInstalled", "com.example.installed"));
		assertFalse((Boolean) js(start, "isAppInstalled", "com.example.absent"));

		assertTrue((Boolean) js(start, "copyToClipboard", "copied"));
		assertEquals("copied", js(start, "getTextFromClipboard"));
		// Styled text copied in another app
		ClipboardManager clipboard = (ClipboardManager) start.getSystemService(Context.CLIPBOARD_SERVICE);
		// Html.fromHtml gives styled text; getTextFromClipboard answers only its plain characters.
		clipboard.setPrimaryClip(ClipData.newPlainText("", Html.fromHtml("<b>styled</b>")));
		assertEquals("styled", js(start, "getTextFromClipboard"));

		// A wrong key gives an empty string; the expected key gives a non-empty id from both
		// getUniqueId methods.
		assertEquals("", js(start, "getUniqueId", "WRONG_KEY"));
		assertFalse(((String) js(start, "getUniqueId", "YOUR_UNIQUE_ID_KEY")).isEmpty());
		assertFalse(((String) js(start, "getUniqueId2", "YOUR_UNIQUE_ID_KEY")).isEmpty());
		assertFalse(((String) js(start, "getMacAddress")).isEmpty());

		shadowOf(AccountManager.get(start)).addAccount(new Account("player@example.com", "com.google"));
		// The answer is a JSON array with one object per account holding its "name" and a
		// non-empty "key".
		String accounts = (String) js(start, "getGoogleAccounts");
		try {
			JSONArray array = new JSONArray(accounts);
			assertEquals(1, array.length());
			assertEquals("player@example.com", array.getJSONObject(0).getString("name"));
			assertFalse(array.getJSONObject(0).getString("key").isEmpty());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		assertEquals(Build.BRAND, js(start, "getBrand"));
		// Under Robolectric's default connectivity this answers 2, while on a refused host it
		// answers -1.
		assertEquals(2, js(start, "getNetworkState"));
	}

	@Test
	public void twitterShare() {
		StartActivity start = open().get();
		// With no app to take the share, twShare still returns true and the page hears "error".
		assertTrue((Boolean) js(start, "twShare", "hello", null));
		heard(start, "Carrist2.onTwShare(\"error\")");

		// The Twitter app is installed and takes ACTION_SEND
		ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.Composer");
		// Registering the component alone does not make it resolve; the filter for ACTION_SEND
		// with text and image types is also needed.
		shadowOf(start.getPackageManager()).addActivityIfNotPresent(twitter);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		try {
			filter.addDataType("text/plain");
			filter.addDataType("image/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new AssertionError(e);
		}
		shadowOf(start.getPackageManager()).addIntentFilterForActivity(twitter, filter);

		// The image is downloaded from the test server before the share intent is sent.
		js(start, "twShare", "hello", server.url("/image.png"));
		heard(start, "Carrist2.onTwShare(\"sendintent\")");
		IntentForResult sent = shadowOf(start).getNextStartedActivityForResult();
		// Started for a result with request code 12, so the result below reaches the app's
		// onActivityResult.
		assertEquals(12, sent.requestCode);
		assertEquals(twitter, sent.intent.getComponent());
		assertEquals("hello", sent.intent.getStringExtra(Intent.EXTRA_TEXT));
		Uri image = sent.intent.getParcelableExtra(Intent.EXTRA_STREAM);
		// The downloaded file is non-empty and lies in the external cache directory.
		assertTrue(new File(image.getPath()).length() > 0);
		// Saved where the Twitter app can read it
		assertEquals(start.getExternalCacheDir(), new File(image.getPath()).getParentFile());
		// RESULT_OK makes the page hear "complete"; RESULT_CANCELED further down makes it hear
		// "cancel".
		shadowOf(start).receiveResult(sent.intent, Activity.RESULT_OK, null);
		heard(start, "Carrist2.onTwShare(\"complete\")");

		// An empty image URL sends the text alone, with no EXTRA_STREAM.
		js(start, "twShare", "text only", "");
		heard(start, "Carrist2.onTwShare(\"sendintent\")");
		sent = shadowOf(start).getNextStartedActivityForResult();
		assertNull(sent.intent.getParcelableExtra(Intent.EXTRA_STREAM));
		shadowOf(start).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
		heard(start, "Carrist2.onTwShare(\"cancel\")");
	}

	@Test
	public void refusedOnAnotherDomain() throws InterruptedException {
		StartActivity start = open().get();
		// The short link host is accepted as well as the app's own host.
		page(start, "http://s.shortlink.example/x");
		assertEquals(Build.BRAND, js(start, "getBrand"));
		Config config = start.getConfig();
		String before = token(start);
		// notstudio.example contains the text "studio.example" without being under that domain,
		// and it is refused like an unrelated host.
		for (String other : new String[] {"http://other.example/", "http://notstudio.example/"}) {
			page(start, other);
			// The hash is built exactly as an accepted one would be, so only the host makes the
			// cookie update fail.
			String hash = StringUtil.generateHashByJoiningColon(Crypto.getGuestSeed(), new String[] {before, "1"});
			js(start, "updateAuthenticationCookie", hash, 1);
			js(start, "setDevicePixcelRatio", 3f);
			js(start, "showLoadingPanel");
			idle();
			// Refused calls change nothing: the panel stays hidden, the token and pixel ratio keep
			// their values.
			assertEquals(View.GONE, start.findViewById(R.id.loadingPanel).getVisibility());
			assertFalse((Boolean) js(start, "loadSound", 2, "se000"));
			assertFalse((Boolean) js(start, "playBgm", "001", false, 50));
			assertFalse((Boolean) js(start, "movieCtrlSetMovId", "0001"));
			assertFalse((Boolean) js(start, "twShare", "x", ""));
			assertEquals("", js(start, "getUniqueId", "YOUR_UNIQUE_ID_KEY"));
			assertEquals("", js(start, "getBrand"));
			assertEquals(-1, js(start, "getNetworkState"));
		}
		// The token after the loop equals the one read before it, so neither refused update went
		// through.
		assertEquals(before, token(start));
		assertNotEquals(3f, config.getDevicePixcelRatio(), 0f);

		// The app's own asset pages pass, a page without a host does not
		page(start, "file:///android_asset/error.html");
		// The asset page passes while about:blank, which has no host, gets an empty answer.
		assertEquals(Build.BRAND, js(start, "getBrand"));
		page(start, "about:blank");
		assertEquals("", js(start, "getBrand"));
		// A script calls from the bridge's thread on a page that the app loaded itself
		page(start, PAGE);
		assertEquals(Build.BRAND, js(start, "getBrand"));
		page(start, "http://other.example/");
		// The refusal also holds when the call comes from a thread other than the main one.
		assertEquals("", onBridgeThread(start, "getBrand"));
	}
}
