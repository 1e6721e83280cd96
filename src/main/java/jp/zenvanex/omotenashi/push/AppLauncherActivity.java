/*
 * A pass-through activity. On creation it stores its launching intent in the shared IntentHolder.
 * On resume it starts the app's configured launch activity in a new task, copies the notification
 * payload across, and then finishes itself.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.zenvanex.omotenashi.core.OmoteLog;

public class AppLauncherActivity extends Activity {
    // ------------------------------------------------------
    // Override methods
    // ------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored here so onResume can read it back; nothing in this activity pops the holder, so
        // the intent stays held after this activity closes.
        IntentHolder.getInstance().holdIntent(getIntent());

        Intent intent = IntentHolder.getInstance().getIntent();
        if (intent != null) {
            OmoteLog.v("AppLauncherActivity onCreate (Intent = %s)", intent.toString());
        } else {
            OmoteLog.v("AppLauncherActivity onCreate (Intent is null)");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Intent to launch background activity
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        ConfigModel configModel = new ConfigModel(getApplicationContext());
        // ConfigModel resolves this from manifest metadata or the app's launcher entry, and its
        // constructor throws when required settings are missing.
        String launchActivity = configModel.getLaunchActivityName();
        intent.setClassName(getApplicationContext().getPackageName(), launchActivity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent heldIntent = IntentHolder.getInstance().getIntent();
        if (heldIntent != null) {
            // Only one payload key is forwarded: "extra" for remote notifications and "envelop"
            // for local ones; for any other type nothing is copied, but the launch still happens.
            NotificationType.Type type = NotificationType.fromIntent(heldIntent);
            if (type == NotificationType.Type.Remote) {
                // Put the extra data
                if (heldIntent.hasExtra("extra")) {
                    intent.putExtra(
                        "extra",
                        heldIntent.getStringExtra("extra")
                    );
                }
            } else if (type == NotificationType.Type.Local) {
                // Put the envelop
                if (heldIntent.hasExtra("envelop")) {
                    intent.putExtra(
                        "envelop",
                        heldIntent.getStringExtra("envelop")
                    );
                }
            }
        }

        startActivity(intent);

        // Close this Activity
        finish();
    }
}
