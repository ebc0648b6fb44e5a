package jp.valdefen.cr2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.valdefen.config.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start, not part of the test suite: the host's part only. Launches StartActivity
 * under Robolectric against a running stand-in server (-Dsettings=its settings URL), lets the
 * splash finish (pressing the button of a dialog it shows) and prints what StartActivity loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

	@Test
	public void start() {
		Config.URL_SETTINGS = System.getProperty("settings");
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		SplashActivity splash = AppTestSupport.runSplash(start);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		}
		AppTestSupport.finishSplash(start, splash);
		System.out.println("Splash result: "
				+ (shadowOf(splash).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));
		System.out.println("StartActivity loaded: " + AppTestSupport.web(start).getLastLoadedUrl());
		System.out.println("StartActivity finishing: " + start.isFinishing());
	}
}
