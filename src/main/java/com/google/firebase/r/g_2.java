/*
 * Keeps the last heartbeat time for each SDK, and for a global heartbeat under its own key, in a
 * private SharedPreferences file, and decides whether a new heartbeat is due. Callers get the
 * shared instance through a, then call d for an SDK or c for the global key. Both paths run d
 * under the instance lock, so two threads cannot both accept the same heartbeat.
 */
package com.google.firebase.r;

import android.content.Context;
import android.content.SharedPreferences;

public class g_2 {
  private static final String PREFERENCES = "heartbeat";
  private static final String GLOBAL = "global";
  private static final long DAY = 24 * 60 * 60 * 1000L;

  private static g_2 instance;

  private final Context context;
  private final SharedPreferences preferences;

  private g_2(Context context) {
    this.context = context;
    this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  /** One instance per application; a new application gets its own. */
  public static synchronized g_2 a(Context context) {
    Context app = context.getApplicationContext();
    if (instance == null || instance.context != app) {
      instance = new g_2(app);
    }
    return instance;
  }

  /**
   * True when the SDK has no heartbeat recorded in the 24 hours before millis; millis is then
   * recorded. A refused heartbeat records nothing.
   */
  public synchronized boolean d(String sdk, long millis) {
    if (preferences.contains(sdk) && millis - preferences.getLong(sdk, 0) < DAY) {
      return false;
    }
    preferences.edit().putLong(sdk, millis).apply();
    return true;
  }

  /** The same rule for the global heartbeat. */
  public boolean c(long millis) {
    return d(GLOBAL, millis);
  }
}
