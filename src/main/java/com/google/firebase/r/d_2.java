/*
 * Works out which heartbeat kind applies to an SDK call and registers itself as the f_2 component.
 * The definition from b() declares Context and e_2 dependencies and builds the instance from them.
 * The private constructor wraps the g_2 factory in z and sets up an executor limited to one
 * worker. a(sdk) reads two boolean results from the g_2 held in heartBeatInfo and folds them into
 * one f_2.a value.
 */
package com.google.firebase.r;

import android.content.Context;

import com.google.firebase.components.n;
import com.google.firebase.components.u;
import com.google.firebase.components.z;
import com.google.firebase.s.b_2;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class d_2 implements f_2 {

  /**
   * Each worker thread gets a fixed name, so this executor's threads can be told apart from
   * others.
   */
  private static final ThreadFactory THREAD_FACTORY =
      runnable -> new Thread(runnable, "heartbeat-information-executor");

  private b_2<g_2> heartBeatInfo;

  private d_2(Context context, Set<e_2> instrumentationCallbacks) {
    this(
        new z(() -> g_2.a(context)),
        instrumentationCallbacks,
        // At most one worker thread; an idle one ends after 30 seconds
        new ThreadPoolExecutor(
            0,
            1,
            30,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            THREAD_FACTORY));
  }

  d_2(
      b_2<g_2> heartBeatInfo,
      Set<e_2> instrumentationCallbacks,
      Executor executorService) {
    this.heartBeatInfo = heartBeatInfo;
  }

  public static n<f_2> b() {
    n.b_2 builder = n.a(f_2.class);
    builder.b(u.i(Context.class));
    builder.b(u.j(e_2.class));
    builder.e(
        container ->
            new d_2(
                container.a(Context.class), container.b(e_2.class)));
    return builder.c();
  }

  @Override
  public f_2.a a(String sdk) {
    // Both checks share one timestamp, so they judge the same moment.
    long currentTime = System.currentTimeMillis();
    // Both calls always run, d before c, even when the first returns false.
    boolean sdkHearbeatPublished =
        heartBeatInfo.get().d(sdk, currentTime);
    boolean globalHearbeatPublished =
        heartBeatInfo.get().c(currentTime);

    // The four cases map as follows: true and true give COMBINED, false and true give GLOBAL, true
    // and false give SDK, and false and false give NONE.
    if (sdkHearbeatPublished && globalHearbeatPublished) {
      return f_2.a.COMBINED;
    } else if (globalHearbeatPublished) {
      return f_2.a.GLOBAL;
    } else if (sdkHearbeatPublished) {
      return f_2.a.SDK;
    }
    return f_2.a.NONE;
  }
}
