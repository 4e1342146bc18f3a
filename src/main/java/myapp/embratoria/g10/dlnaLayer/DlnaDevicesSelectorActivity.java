/*
 * Builds a list view on the DlnaController's own renderer list and registers a listener, so
 * renderers that arrive later appear at once. A tap sends the prepared stream to that renderer on
 * a background thread, shows the outcome in a toast and closes the screen; onDestroy removes the
 * listener again.
 */
package myapp.embratoria.g10.dlnaLayer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;

import myapp.embratoria.g10.dlna.DlnaController;
import myapp.embratoria.g10.tasks.BackgroundTask;

// Lists the DLNA renderers found; a tap sends the stream to that one
public class DlnaDevicesSelectorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Select a DLNA device");
        final DlnaController controller = DlnaController.getInstance();
        // The adapter wraps the controller's list itself, not a copy, so notifyDataSetChanged is
        // all that a new renderer needs.
        final ArrayAdapter<DlnaController.Renderer> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, controller.getRenderers());
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        setContentView(list);
        // DLNAService delivers results through addRenderers in onPostExecute, so this listener
        // runs on the main thread, where the adapter may be touched.
        controller.setRenderersListener(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final DlnaController.Renderer renderer = adapter.getItem(position);
                // play opens network connections, which Android does not allow on the main thread.
                new BackgroundTask(DlnaDevicesSelectorActivity.this, false, new BackgroundTask.Callback() {
                    @Override
                    public Boolean runInBackground() {
                        try {
                            controller.play(renderer);
                            return true;
                        } catch (IOException e) {
                            return false;
                        }
                    }

                    @Override
                    public void onFinished(Boolean success) {
                        // The application context is used because the activity finishes right
                        // after this; the screen closes whether or not playing worked.
                        Toast.makeText(getApplicationContext(), (success ? "Playing " : "Could not play ")
                                + controller.getTitle() + " on " + renderer.name, Toast.LENGTH_LONG).show();
                        finish();
                    }
                }).execute();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Without this, the controller would keep the listener, and through it this activity's
        // adapter, after the activity is gone.
        DlnaController.getInstance().setRenderersListener(null);
        super.onDestroy();
    }
}
