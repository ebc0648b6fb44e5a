/*
 * A dialog with a custom theme that holds a title text, a message text and two action buttons;
 * each setter fills its view and makes it visible. A close button in the layout dismisses the
 * dialog through this class's onClick. Builder creates preset variants for StartActivity: a change
 * notice for the current version and a dialog for JavaScript alerts. isConfirmed is a flag that
 * callers set and read; the dialog itself never changes it.
 */
package jp.valdefen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import jp.valdefen.cr2.R;
import jp.valdefen.cr2.StartActivity;

public class ValdefenDialog extends Dialog implements View.OnClickListener {
	private static final String TAG = "ValdefenDialog";

	private TextView text1View;
	private TextView text2View;
	private Button positiveButton;
	private Button negativeButton;

	private boolean isConfirmed = false;
	
	public static class Builder {
		StartActivity activity;
		public Builder(StartActivity act) {
			activity = act;
		}
		
		/**
		 * Returns null when no string resource in the app's package is named
		 * inform_change_message_ plus the current version code, so callers must check for null.
		 * For example, version code 25 looks up inform_change_message_25.
		 */
		public ValdefenDialog createInformChangeDialog() {
			ValdefenDialog dialog = new ValdefenDialog(activity);
			dialog.setText1(R.string.inform_change_title);
			final String messageIdStr = "inform_change_message_"
				+ activity.getApplicationContext().getConfig().getVersionCode();
			final int messageResId = activity.getResources().getIdentifier(messageIdStr, "string", activity.getPackageName());
			if (messageResId == 0) {
				dialog = null;
			} else {
				// A final copy lets the OK listener below dismiss this dialog.
				final ValdefenDialog d = dialog;				
				dialog.setText2(messageResId);
				dialog.setText2Gravity(Gravity.LEFT);
				// Setting a ViewStub to GONE keeps its layout from being inflated in this dialog.
				ViewStub stub = (ViewStub)dialog.findViewById(R.id.stub);
				stub.setVisibility(View.GONE);
				
				dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						d.dismiss();
					}
				});
				// Runs on every way of dismissing the dialog (OK, close button or otherwise), so
				// the stored last-launch version code is updated whichever path closed it.
				dialog.setOnDismissListener(new OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface dialog) {
						Log.d(TAG, "click");
						activity.getApplicationContext().getConfig().updateVersionCodeOfLastLaunch();
					}
					
				});
			}
			
			return dialog;
		}
		
		/**
		 * Gives a left-aligned message area and hides the stub; the caller must set the texts and
		 * buttons.
		 */
		public ValdefenDialog createJsAlertDialog() {
			ValdefenDialog dialog = new ValdefenDialog(activity);
			dialog.setText2Gravity(Gravity.LEFT);
			ViewStub stub = (ViewStub)dialog.findViewById(R.id.stub);
			stub.setVisibility(View.GONE);
			
			return dialog;
		} 
		
		
	}
	
	public ValdefenDialog(Context context) {
		this(context, false);
	}

	/**
	 * Both layouts must provide text1, text2, button_ok, button_cancel and button_close; otherwise
	 * findViewById returns null and the calls below fail.
	 */
	public ValdefenDialog(Context context, boolean isVerticalButton) {
		super(context, R.style.Theme_CustomDialog);
		setContentView(isVerticalButton ? R.layout.valdefen_dialog_vertical_button
				: R.layout.valdefen_dialog);
		text1View = (TextView) findViewById(R.id.text1);
		text2View = (TextView) findViewById(R.id.text2);
		positiveButton = (Button) findViewById(R.id.button_ok);
		negativeButton = (Button) findViewById(R.id.button_cancel);

		Button button = (Button) findViewById(R.id.button_close);
		button.setOnClickListener(this);
	}
	
	public void setText2Gravity(int gravity) {
		text2View.setGravity(gravity);
	}

	@Override
	public void onClick(View v) {
		// Only the close button is given this listener; the positive and negative buttons use the
		// caller's listeners instead.
		if (v.getId() == R.id.button_close) {
			dismiss();
		}
	}

	public void setText1(int rid) {
		setText1(getContext().getString(rid));
	}

	public void setText1(String string) {
		text1View.setText(string);
		text1View.setVisibility(View.VISIBLE);
	}

	public void setText2(int rid) {
		setText2(getContext().getString(rid));
	}

	public void setText2(String string) {
		text2View.setText(string);
		text2View.setVisibility(View.VISIBLE);
	}

	public void setPositiveButton(int rid, View.OnClickListener listener) {
		setPositiveButton(getContext().getString(rid), listener);
	}
	
	/**
	 * The listener replaces any earlier one. The dialog does not dismiss itself here, so the
	 * listener must call dismiss() if the dialog should close, as createInformChangeDialog does.
	 */
	public void setPositiveButton(String string, View.OnClickListener listener) {
		positiveButton.setText(string);
		positiveButton.setOnClickListener(listener);
		positiveButton.setVisibility(View.VISIBLE);
	}

	public void setNegativeButton(int rid, View.OnClickListener listener) {
		setNegativeButton(getContext().getString(rid), listener);
	}
	
	public void setNegativeButton(String string, View.OnClickListener listener) {
		negativeButton.setText(string);
		negativeButton.setOnClickListener(listener);
		negativeButton.setVisibility(View.VISIBLE);
	}

	public void setConfirmed(boolean isConfirmed) {
		this.isConfirmed = isConfirmed;
	}

	public boolean isConfirmed() {
		return isConfirmed;
	}

}
