package com.mivorio.dev614087.app1001809;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks; a screen holds the running one so that closing the
 * progress dialog, or leaving the screen, can cancel it.
 */
public abstract class BackgroundTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
