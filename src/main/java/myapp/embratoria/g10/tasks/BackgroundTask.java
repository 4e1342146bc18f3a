/*
 * Adapts AsyncTask to a two-method callback: doInBackground calls the callback's work, and
 * onPostExecute passes its Boolean on to onFinished.
 */
package myapp.embratoria.g10.tasks;

import android.content.Context;
import android.os.AsyncTask;

// Runs the callback's work off the main thread and hands its result back on the main thread
public class BackgroundTask extends AsyncTask<Void, Void, Boolean> {

    public interface Callback {
        /**
         * Called on a worker thread; it may return null, which onFinished then receives unchanged.
         */
        Boolean runInBackground();

        /**
         * Called on the main thread, and not at all if the task is cancelled.
         */
        void onFinished(Boolean success);
    }

    private final Callback callback;

    // Every caller passes false for showProgress: no progress is shown
    public BackgroundTask(Context context, boolean showProgress, Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return callback.runInBackground();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onFinished(success);
    }
}
