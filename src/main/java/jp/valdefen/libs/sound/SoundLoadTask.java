/*
 * Loads a numbered series of sound effects on a background thread by asking the calling
 * StartActivity to fill each slot from 0 up to a given count, naming every sound from its slot
 * number.
 */
package jp.valdefen.libs.sound;

import android.content.Context;

import com.github.droidfu.concurrent.BetterAsyncTask;

import jp.valdefen.cr2.StartActivity;

public class SoundLoadTask extends BetterAsyncTask<Integer, Void, Boolean> {
	private StartActivity mStartActivity = null;

	public SoundLoadTask(Context activity) {
		super(activity);
		// A caller that is not a StartActivity leaves the field null, so the task later loads
		// nothing and returns false.
		if ( getCallingContext() instanceof StartActivity ) {
			mStartActivity = (StartActivity)getCallingContext();
		}
		else mStartActivity = null;
	}

	/* 読み込みスロット数を引数にする。*/
	@Override
	protected Boolean doCheckedInBackground(Context context, Integer... param) throws Exception {
		if ( mStartActivity != null ) {
			int maxSlotid = param[0];
			for ( int i = 0; i < maxSlotid ; i++ ) {
				// The index is zero-padded to three digits, so slot 7 becomes se007 and slot 12
				// becomes se012.
				String soundpath = String.format("se%03d", i);
				mStartActivity.loadSound(i, soundpath);
			}
			return true;
		}
		else return false;
	}
	@Override
	protected void handleError(Context context, Exception e) {}
	@Override
	protected void before(Context context) {}
	@Override
	protected void after(Context context, Boolean result) {}
}
