/*
 * Builds the app's dialogs and its ImageButton on a plain Activity so they use the app's resources
 * and theme, then checks titles, messages, which button reaches a listener, and dismissal. Error
 * dialogs come from ErrorDialogBuilder's runnable, NetworkErrorDialog and
 * RegisterLocationAsGuestErrorDialog, with clicks routed into the clicked field. ValdefenDialog is
 * shown in both layouts, and ImageButton's image alpha is read while disabled and enabled.
 */
package jp.valdefen.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import jp.valdefen.cr2.R;
import jp.valdefen.view.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 25: the dialogs and the button that nothing in the app calls yet, with the app's resources and theme. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

	private Activity a;
	/**
	 * Which button the shared listener last received.
	 */
	private int clicked;

	@Before
	public void up() {
		a = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// Lets the dismissal posted by the click finish before isShowing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
	}

	private void assertAlert(AlertDialog d, int title, int message) {
		ShadowAlertDialog sd = shadowOf(d);
		assertTrue(d.isShowing());
		assertEquals(a.getString(title), sd.getTitle().toString());
		assertEquals(a.getString(message), sd.getMessage().toString());
	}

	@Test
	public void errorDialogs() {
		ErrorDialogBuilder.generateRunnable(a, R.string.network_error, R.string.network_error_occurred).run();
		AlertDialog e = (AlertDialog) ShadowDialog.getLatestDialog();
		assertAlert(e, R.string.network_error, R.string.network_error_occurred);
		click(e, DialogInterface.BUTTON_NEUTRAL);

		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				clicked = which;
			}
		};
		// The listener passed second answers the positive button.
		AlertDialog n = NetworkErrorDialog.create(a, l, null);
		assertAlert(n, R.string.network_error, R.string.network_error_occurred);
		click(n, DialogInterface.BUTTON_POSITIVE);
		assertEquals(DialogInterface.BUTTON_POSITIVE, clicked);

		// Here the listener passed third answers the neutral button, while the positive button
		// reads retry.
		AlertDialog g = RegisterLocationAsGuestErrorDialog.create(a, null, l);
		assertAlert(g, R.string.regsiter_location_as_guest_error_dialog_title,
				R.string.regsiter_location_as_guest_error_dialog_message);
		assertEquals(a.getString(R.string.retry), g.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		click(g, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(DialogInterface.BUTTON_NEUTRAL, clicked);
	}

	@Test
	public void valdefenDialogsAndImageButton() {
		for (boolean vertical : new boolean[] {false, true}) {
			// false then true: both layouts must show text1, hide cancel when only a positive
			// button is set, and close on button_close.
			ValdefenDialog d = new ValdefenDialog(a, vertical);
			d.setText1(R.string.network_error);
			d.setPositiveButton(R.string.ok, null);
			d.show();
			assertEquals(View.VISIBLE, d.findViewById(R.id.text1).getVisibility());
			assertEquals(View.GONE, d.findViewById(R.id.button_cancel).getVisibility());
			d.findViewById(R.id.button_close).performClick();
			assertFalse(d.isShowing());
		}
		ImageButton b = new ImageButton(a);
		b.setEnabled(false);
		// Disabled draws the image at alpha 75 of 255; enabling restores full 255.
		assertEquals(75, b.getImageAlpha());
		b.setEnabled(true);
		assertEquals(255, b.getImageAlpha());
	}
}
