/*
 * Builds a ComponentRuntime from the heartbeat and user-agent registrars plus three version
 * entries, then checks the joined user-agent text, the codes that f_2 returns and the 24-hour rule
 * in g_2. The store is one instance per application, backed by shared preferences, so times
 * written earlier in a test are seen by any runtime built later in it.
 */
package com.google.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.r.f_2;
import com.google.firebase.r.g_2;
import com.google.firebase.u.h_2;
import com.google.firebase.u.i_2;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
  private static final long HOUR = 60 * 60 * 1000L;
  private static final long DAY = 24 * HOUR;

  private final Context context = RuntimeEnvironment.getApplication();

  private ComponentRuntime runtime() {
    return new ComponentRuntime(
        List.of(
            com.google.firebase.r.d_2.b(),
            com.google.firebase.u.d_2.b(),
            h_2.a("a", "1"),
            h_2.a("b", "2"),
            h_2.b("pkg", Context::getPackageName)),
        context);
  }

  @Test
  public void joinsUserAgentAndHeartbeatCodes() {
    ComponentRuntime runtime = runtime();
    assertEquals(
        "a/1 b/2 pkg/" + context.getPackageName(), runtime.get(i_2.class).a());

    f_2 heartbeat = runtime.get(f_2.class);
    // The first sdk-1 heartbeat is due for both the SDK and the global key, so COMBINED. A repeat
    // on the same day gets NONE, and sdk-2 gets SDK alone because the global heartbeat was just
    // sent.
    assertEquals(f_2.a.COMBINED, heartbeat.a("sdk-1"));
    assertEquals(f_2.a.NONE, heartbeat.a("sdk-1"));
    assertEquals(f_2.a.SDK, heartbeat.a("sdk-2"));
  }

  @Test
  public void heartbeatIsDueAgainOnlyAfter24Hours() {
    g_2 store = g_2.a(context);
    long t = 1_000_000L;
    assertTrue(store.d("sdk", t));
    assertFalse(store.d("sdk", t + DAY - 1));
    // The refused heartbeat recorded nothing, so the window still runs from t.
    assertTrue(store.d("sdk", t + DAY));
    assertFalse(store.d("sdk", t + DAY + 1));
  }

  @Test
  public void globalOnlyWhenTheSdkSentWithinTheDay() {
    long now = System.currentTimeMillis();
    g_2 store = g_2.a(context);
    // The global heartbeat sent 25 hours ago is due again, but the SDK heartbeat sent an hour ago
    // is not, so only GLOBAL is expected.
    store.c(now - 25 * HOUR);
    store.d("sdk", now - HOUR);

    assertEquals(f_2.a.GLOBAL, runtime().get(f_2.class).a("sdk"));
  }
}
