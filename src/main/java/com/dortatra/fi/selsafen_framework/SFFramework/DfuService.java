/*
 * Supplies app settings to the Nordic DFU library's base service: which activity its notifications
 * open, and whether it runs in debug mode.
 */
package com.dortatra.fi.selsafen_framework.SFFramework;

import android.app.Activity;
import android.util.Log;

import no.nordicsemi.android.dfu.DfuBaseService;

public final class DfuService extends DfuBaseService {
    private final String TAG = "DfuService";

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        Log.d(TAG, "inside getNotificationTarget");
        return NotificationActivity.class;
    }

    @Override
    protected boolean isDebug() {
        Log.d(TAG, "inside isDebug");
        // Hard-coded true, so debug mode is on in every build.
        return true;
    }
}
