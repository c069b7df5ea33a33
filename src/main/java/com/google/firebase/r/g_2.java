package com.google.firebase.r;

import android.content.Context;
import android.content.SharedPreferences;

public class g_2 {
  private static final String PREFERENCES = "heartbeat";
  private static final String GLOBAL = "global";
  private static final long DAY = 24 * 60 * 60 * 1000L;

  private static g_2 a_1;

  private final Context a_2;
  private final SharedPreferences a_3;

  private g_2(Context context) {
    this.a_2 = context;
    this.a_3 = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  /** One instance per application; a new application gets its own. */
  public static synchronized g_2 a(Context context) {
    Context app = context.getApplicationContext();
    if (a_1 == null || a_1.a_2 != app) {
      a_1 = new g_2(app);
    }
    return a_1;
  }

  /**
   * True when the SDK has no heartbeat recorded in the 24 hours before millis; millis is then
   * recorded. A refused heartbeat records nothing.
   */
  public synchronized boolean d(String sdk, long millis) {
    if (a_3.contains(sdk) && millis - a_3.getLong(sdk, 0) < DAY) {
      return false;
    }
    a_3.edit().putLong(sdk, millis).apply();
    return true;
  }

  /** The same rule for the global heartbeat. */
  public boolean c(long millis) {
    return d(GLOBAL, millis);
  }
}
