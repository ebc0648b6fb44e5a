/*
 * Stand-in for droidfu's BetterAsyncTask, written for this project from its callers
 * (StartActivity.PageFinishedTask, SoundLoadTask): an AsyncTask that hands its calling
 * context to each step and routes an exception from the background work to handleError.
 */
package com.github.droidfu.concurrent;

import android.content.Context;
import android.os.AsyncTask;

public abstract class BetterAsyncTask<ParameterT, ProgressT, ReturnT>
        extends AsyncTask<ParameterT, ProgressT, ReturnT> {

    private final Context context;

    private Exception error;

    public BetterAsyncTask(Context context) {
        this.context = context;
    }

    public Context getCallingContext() {
        return context;
    }

    /** This stand-in never shows a progress dialog, so there is nothing to disable. */
    public void disableDialog() {
    }

    /** Runs on the main thread before the background work; does nothing unless overridden. */
    protected void before(Context context) {
    }

    protected abstract ReturnT doCheckedInBackground(Context context, ParameterT... params)
            throws Exception;

    /** Runs on the main thread with the result, when the background work threw nothing. */
    protected abstract void after(Context context, ReturnT result);

    /** Runs on the main thread, instead of after, with what the background work threw. */
    protected abstract void handleError(Context context, Exception error);

    @Override
    protected void onPreExecute() {
        before(context);
    }

    @Override
    protected ReturnT doInBackground(ParameterT... params) {
        try {
            return doCheckedInBackground(context, params);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ReturnT result) {
        if (error != null) {
            handleError(context, error);
        } else {
            after(context, result);
        }
    }
}
