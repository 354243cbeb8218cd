package core.app.support;

import android.os.AsyncTask;

/**
 * Work that runs off the main thread and reports back on it. AsyncTask supplies execute,
 * getStatus, Status and cancel.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
