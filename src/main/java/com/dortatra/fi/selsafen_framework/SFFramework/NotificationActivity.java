/*
 * A short-lived activity with no layout, reached from a notification, which brings the user back
 * into the app and then closes at once.
 */
package com.dortatra.fi.selsafen_framework.SFFramework;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public final class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "inside onCreate");

        // As the root of its task, this activity opens the app's launch activity before closing.
        if (isTaskRoot()) {
            Log.d(TAG, "task is root");
            Application application = getApplication();
            PackageManager pm = application.getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(application.getPackageName());
            startActivity(launchIntent);
        }
        // finish runs in both branches, so when other activities already sit below this one,
        // closing it returns the user to them.
        finish();
    }

    /**
     * Although declared after onCreate, this field is set at construction, before onCreate reads
     * it.
     */
    private final String TAG = "NotficationActivity";
}
