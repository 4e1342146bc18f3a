/*
 * Each start runs one search on a worker thread, then, on the main thread, appends the results to
 * the DlnaController and stops itself.
 */
package myapp.embratoria.g10.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import myapp.embratoria.g10.dlna.DlnaController;
import myapp.embratoria.g10.tasks.BackgroundTask;

// Searches for DLNA renderers off the main thread and hands those it finds to the DlnaController
public class DLNAService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Filled on the worker thread and read in onFinished; AsyncTask makes the worker's writes
        // visible to onPostExecute.
        final List<DlnaController.Renderer> found = new ArrayList<>();
        new BackgroundTask(this, false, new BackgroundTask.Callback() {
            @Override
            public Boolean runInBackground() {
                found.addAll(DlnaController.getInstance().search());
                return true;
            }

            @Override
            public void onFinished(Boolean success) {
                DlnaController.getInstance().addRenderers(found);
                stopSelf();
            }
        }).execute();
        // If the system kills the service mid-search, it is not restarted and that search is lost.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}
