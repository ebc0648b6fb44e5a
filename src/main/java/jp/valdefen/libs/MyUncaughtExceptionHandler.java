package jp.valdefen.libs;

import android.util.Log;

/**
 * Logs an uncaught exception, then hands it on to the default handler that was in place before
 * this one (not to another MyUncaughtExceptionHandler, so installing it again logs once).
 */
public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "MyUncaughtExceptionHandler";

	private final Thread.UncaughtExceptionHandler previous;

	public MyUncaughtExceptionHandler() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		previous = current instanceof MyUncaughtExceptionHandler
				? ((MyUncaughtExceptionHandler) current).previous : current;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "Uncaught exception in thread " + thread.getName(), ex);
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}
}
