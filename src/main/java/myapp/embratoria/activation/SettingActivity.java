/*
 * Reads the account fields the activation stored in the "settings" preferences and shows them in
 * one padded TextView built in code, with no layout file.
 */
package myapp.embratoria.activation;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import myapp.embratoria.g10.prefs.Preferences;

// Shows the account that the activation saved
public class SettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Preferences preferences = new Preferences(this);
        TextView account = new TextView(this);
        account.setPadding(32, 32, 32, 32);
        // A key that was never saved shows as an empty value, since Preferences.getString falls
        // back to "".
        account.setText("Username: " + preferences.getString("username")
                + "\nStatus: " + preferences.getString("status")
                + "\nExpiry date: " + preferences.getString("exp_date")
                + "\nCreated: " + preferences.getString("created_at"));
        setContentView(account);
    }
}
