package jp.valdefen.cr2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import jp.valdefen.config.Config;
import jp.valdefen.config.UrlConfig;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

/**
 * Base of the tests: runs the app as its host does, under Robolectric, against the stand-in server
 * on 127.0.0.1 (Config.URL_SETTINGS points at it).
 */
public abstract class AppTestSupport {

	protected static StandInServer server;

	@BeforeClass
	public static void startServer() {
		server = StandInServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void pointAtServer() {
		Config.URL_SETTINGS = server.url("/settings");
		Config.debuggable = false;
		// Each test is a new install; the URL cache is static and would outlive the last one's
		UrlConfig.clearAll();
	}

	/** Launches StartActivity, lets the splash it starts run to its end and hands back its result. */
	public static StartActivity launch() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		SplashActivity splash = runSplash(start);
		finishSplash(start, splash);
		return start;
	}

	/** Starts the splash that StartActivity asked for and waits until it finishes or shows a dialog. */
	public static SplashActivity runSplash(StartActivity start) {
		Intent intent = shadowOf(start).getNextStartedActivityForResult().intent;
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		waitFor(() -> splash.isFinishing() || ShadowDialog.getLatestDialog() != null);
		return splash;
	}

	public static void finishSplash(StartActivity start, SplashActivity splash) {
		shadowOf(start).receiveResult(splash.getIntent(), shadowOf(splash).getResultCode(), null);
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (work runs on real threads), up to 15 s. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the page hears the JavaScript call (the app loads it as a javascript: URL). */
	protected static void waitForPageToHear(StartActivity start, String call) {
		waitFor(() -> String.valueOf(web(start).getLastLoadedUrl()).contains(call));
	}

	/** Waits until an alert dialog with the title shows. */
	protected static void waitForDialog(StartActivity start, int title) {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && start.getString(title).equals(String.valueOf(shadowOf(d).getTitle()));
		});
	}

	protected static WebView webView(StartActivity start) {
		return (WebView) start.findViewById(R.id.webview);
	}

	public static ShadowWebView web(StartActivity start) {
		return shadowOf(webView(start));
	}

	/** Loads a page as the WebView does: the client hears it start and finish. */
	protected static void page(StartActivity start, String url) {
		WebView webView = webView(start);
		webView.loadUrl(url);
		web(start).getWebViewClient().onPageStarted(webView, url, null);
		web(start).getWebViewClient().onPageFinished(webView, url);
		idle();
	}

	/** Calls a method of the object StartActivity registered under "android", as a page does. */
	protected static Object js(StartActivity start, String name, Object... args) {
		Object bridge = web(start).getJavascriptInterface("android");
		for (Method m : bridge.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				try {
					m.setAccessible(true);
					return m.invoke(bridge, args);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no bridge method " + name);
	}
}
