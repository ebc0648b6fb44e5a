/*
 * Checks the WebView shell of StartActivity: which links stay in the WebView, load errors, a
 * stalled load, the blackout page, session cookies, the options menu, back key, deep links, return
 * from the launcher, and page alerts and confirms. Before each test the activity is built with its
 * splash run and finished, the WebView, its client and the start URL are captured, and
 * started-activity records are cleared so each test sees only its own intents. Tests call the
 * WebViewClient and WebChromeClient callbacks directly and read the shadow WebView's last loaded
 * URL or data. Two private fields, webViewLoadingWDT and timeAtOnStop, are set by reflection to
 * control the load timer and the time away.
 */
package jp.valdefen.cr2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import jp.valdefen.config.Config;
import jp.valdefen.dialog.ValdefenDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 5-9: the web shell of StartActivity. */
@RunWith(RobolectricTestRunner.class)
public class WebShellTest extends AppTestSupport {

	/**
	 * A page on another host that the WebView must still load itself.
	 */
	private static final String GEMS = "http://gems.studio.example/mypage";
	private ActivityController<StartActivity> c;
	private StartActivity s;
	private WebView wv;
	private WebViewClient client;
	private String top;

	@Before
	public void up() {
		c = Robolectric.buildActivity(StartActivity.class).setup();
		s = c.get();
		finishSplash(s, runSplash(s));
		wv = webView(s);
		client = web(s).getWebViewClient();
		top = server.url("/start");
		// Clears intents from setup so started() reads only those the test's links start.
		shadowOf(s).clearNextStartedActivities();
	}

	private String started(String url) {
		// true means the app took the link; it must then have started an activity for that exact
		// URI, whose action is returned.
		assertTrue(client.shouldOverrideUrlLoading(wv, url));
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals(Uri.parse(url), i.getData());
		return i.getAction();
	}

	@Test
	public void linksStayOrLeave() {
		assertFalse(client.shouldOverrideUrlLoading(wv, GEMS));
		assertEquals(Intent.ACTION_DIAL, started("tel:0123"));
		assertEquals(Intent.ACTION_VIEW, started("mailto:a@b.example"));
		// tel links dial, while mailto and the video host open with ACTION_VIEW.
		assertEquals(Intent.ACTION_VIEW, started("http://www.youtube.com/watch?v=1"));
	}

	private void assertErrorPage(String failing) {
		// The error page is loaded as data and must link both to the failing URL and to the start
		// page.
		String html = web(s).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("href=\"" + failing + "\"") && html.contains("href=\"" + top + "\""));
	}

	@Test
	public void networkErrorsShowTheErrorPage() {
		client.onReceivedError(wv, WebViewClient.ERROR_BAD_URL, "bad", GEMS);
		// ERROR_BAD_URL loads no error page; only host lookup, connect and timeout errors do.
		assertNull(web(s).getLastLoadDataWithBaseURL());
		int[] codes = {WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_TIMEOUT};
		for (int code : codes) {
			// A '$' in the URL is put in as it is, an '&' as HTML writes it
			client.onReceivedError(wv, code, "down", GEMS + "?price=$" + code + "&n=1");
			// For ERROR_HOST_LOOKUP (-2) the expected link is GEMS?price=$-2&amp;n=1.
			assertErrorPage(GEMS + "?price=$" + code + "&amp;n=1");
		}
	}

	/** Stands in for the clock: keeps what is scheduled, so the test decides when 30 s are over. */
	static class Clock extends Timer {
		/**
		 * Only the last schedule is kept; an earlier one is overwritten.
		 */
		TimerTask task;
		long delay;

		Clock() {
			// Timer(true) makes its thread a daemon; schedule is overridden, so no task ever runs
			// on it.
			super(true);
		}

		@Override
		public void schedule(TimerTask t, long d) {
			task = t;
			delay = d;
		}
	}

	@Test
	public void pageThatDoesNotFinishShowsTheErrorPage() throws Exception {
		// The activity's load watchdog timer is replaced so the test can fire its task by hand.
		Field f = StartActivity.class.getDeclaredField("webViewLoadingWDT");
		f.setAccessible(true);
		Clock clock = new Clock();
		f.set(s, clock);
		client.onPageStarted(wv, GEMS, null);
		// Starting a page must arm a 30000 ms watchdog.
		assertEquals(30000, clock.delay);
		// Running the task acts as the 30 s passing; the idle lets the posted error page load.
		clock.task.run();
		idle();
		assertErrorPage(GEMS);
	}

	@Test
	public void blackoutReloadsTopAndSplashHidesAfterWebPage() {
		View splash = s.findViewById(R.id.splash_view);
		// The error page keeps the splash view up, the black page reloads the start page, and only
		// a real page hides the splash.
		page(s, "file:///android_asset/error.html");
		assertEquals(View.VISIBLE, splash.getVisibility());
		page(s, "file:///android_asset/black.html");
		assertEquals(top, web(s).getLastLoadedUrl());
		page(s, top);
		assertEquals(View.GONE, splash.getVisibility());
	}

	@Test
	public void sessionCookieIsStoredAfterAPage() {
		// Set on the host the local server uses; after a page, the sid must reach the config
		// session, which waitFor polls for rather than checking once.
		CookieManager.getInstance().setCookie("http://127.0.0.1", "sid=abc123");
		page(s, top);
		waitFor(() -> "abc123".equals(s.getConfig().getSession().getSid()));
	}

	@Test
	public void menu() {
		RoboMenu menu = new RoboMenu(s);
		s.onCreateOptionsMenu(menu);
		// Another page is loaded first so item 0 visibly returns to the start page.
		page(s, GEMS);
		s.onOptionsItemSelected(menu.getItem(0));
		assertEquals(top, web(s).getLastLoadedUrl());
		s.onOptionsItemSelected(menu.getItem(1));
		assertEquals(1, web(s).getReloadInvocations());
		s.onOptionsItemSelected(menu.getItem(2));
		assertTrue(s.isFinishing());
	}

	private void back() {
		// Dispatched through the activity so its own key handling decides between going back and
		// finishing.
		s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backGoesBackThenFinishes() {
		web(s).setCanGoBack(true);
		back();
		assertEquals(1, web(s).getGoBackInvocations());
		assertFalse(s.isFinishing());
		web(s).setCanGoBack(false);
		back();
		assertTrue(s.isFinishing());
	}

	private String open(String url) {
		// Delivers the link to the running activity as a new VIEW intent.
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		idle();
		return web(s).getLastLoadedUrl();
	}

	@Test
	public void deepLinks() {
		assertEquals(GEMS, open(GEMS));
		// a gems link is the app's own only when the settings come from that server
		assertEquals(top, open("coloplgems://gems.studio.example/event"));
		Config.URL_SETTINGS = "http://gems.studio.example/api/settings";
		assertEquals("http://gems.studio.example/event", open("coloplgems://gems.studio.example/event"));
	}

	private void backFromLauncher(long extraAway) throws Exception {
		c.pause().stop();
		Field f = StartActivity.class.getDeclaredField("timeAtOnStop");
		f.setAccessible(true);
		// Moves the recorded stop time back by extraAway ms, acting as a longer absence without
		// sleeping.
		f.setLong(s, f.getLong(s) - extraAway);
		c.restart();
		// Flags as a launcher icon tap uses when bringing an existing task to front.
		Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
						| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		c.newIntent(i).resume();
		idle();
	}

	@Test
	public void backFromLauncherAfterAnHourLoadsBlackout() throws Exception {
		web(s).performNoPageLoadClientCallbacks(); // else the blackout page at once reloads the top
		backFromLauncher(0);
		assertEquals(top, web(s).getLastLoadedUrl());
		// 3600 * 1000 + 1000 = 3,601,000 ms, one second past an hour, which must load the black
		// page while 0 extra reloads the start page.
		backFromLauncher(3600 * 1000 + 1000);
		assertEquals("file:///android_asset/black.html", web(s).getLastLoadedUrl());
	}

	/**
	 * Shared between ask() and press(): the result handed to the page callback and what its
	 * receiver heard.
	 */
	private JsResult r;
	private boolean confirmed;

	/** The page asks; Robolectric's JsResult records a cancel, the receiver hears a confirm. */
	private ValdefenDialog ask(boolean confirm) {
		confirmed = false;
		// The receiver copies getResult(), so confirmed becomes true only when the dialog
		// confirms.
		r = new JsResult(new JsResult.ResultReceiver() {
			@Override
			public void onJsResultComplete(JsResult result) {
				confirmed = result.getResult();
			}
		});
		if (confirm) {
			web(s).getWebChromeClient().onJsConfirm(wv, GEMS, "Sure?", r);
		} else {
			web(s).getWebChromeClient().onJsAlert(wv, GEMS, "Hello", r);
		}
		ValdefenDialog d = (ValdefenDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	private void press(ValdefenDialog d, int id, boolean ok) {
		d.findViewById(id).performClick();
		idle();
		assertFalse(d.isShowing());
		assertEquals(ok, confirmed);
		// The shadow records a cancel exactly when the answer was not OK.
		assertEquals(!ok, shadowOf(r).wasCancelled());
	}

	@Test
	public void alertsAndConfirmsAnswerThePage() {
		ValdefenDialog d = ask(false);
		assertEquals("Hello", ((TextView) d.findViewById(R.id.text2)).getText().toString());
		// An alert has nothing to cancel, so its cancel button is hidden.
		assertEquals(View.GONE, d.findViewById(R.id.button_cancel).getVisibility());
		press(d, R.id.button_ok, true);
		press(ask(true), R.id.button_cancel, false);
		// Both the cancel and the close buttons must cancel a confirm.
		press(ask(true), R.id.button_close, false);
	}
}
