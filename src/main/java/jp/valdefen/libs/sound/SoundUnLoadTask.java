/*
 * Unloads sound slots 0 up to a given count on a background thread through the calling
 * StartActivity, then tells an optional callback on the UI thread when that pass succeeded.
 */
package jp.valdefen.libs.sound;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import jp.valdefen.cr2.StartActivity;

public class SoundUnLoadTask extends AsyncTask<Integer, Void, Boolean> {
	private StartActivity mStartActivity = null;
	private SoundUnLoadTaskCallback mCallback = null;

	public SoundUnLoadTask(Context activity) {
		if ( activity instanceof StartActivity ) {
			mStartActivity = (StartActivity)activity;
		}
		else mStartActivity = null;
	}

	/**
	 * A null callback, or none set before the task finishes, means success goes unreported.
	 */
	public void setCallback ( SoundUnLoadTaskCallback callback ) {
		mCallback = callback;
	}

	/* 解放するスロット数を引数にする。*/
	@Override
	protected Boolean doInBackground(Integer... param) {
		Log.d("SoundUnLoadTask", "doCheckedInBackground");
		if ( mStartActivity != null ) {
			// At least one argument is expected; a count of 0 unloads nothing yet still returns
			// true.
			int maxSlotid = param[0];
			for ( int i = 0; i < maxSlotid ; i++ ) {
				mStartActivity.unloadSound(i);
			}
			return true;
		}
		else return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// A false result, from a caller that was not a StartActivity, produces no notice at all.
		if ( mCallback != null && result ) {
			mCallback.onUnloadSoundSuccess(this);
		}
	}
}
