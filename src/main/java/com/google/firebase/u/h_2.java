/*
 * Builds component definitions that yield g_2 values. a() wraps a g_2 built immediately from a
 * fixed name and version. b() declares a Context dependency and calls the extractor on that
 * Context when the container creates the component.
 */
package com.google.firebase.u;

import android.content.Context;

import com.google.firebase.components.n;
import com.google.firebase.components.u;

public class h_2 {
  /**
   * This callback turns an input, such as the Context in b(), into the version string.
   */
  public interface a<T> {
    String a(T t);
  }

  public static n<?> a(final String libraryName, final String libraryVersion) {
    return n.g(g_2.a(libraryName, libraryVersion), g_2.class);
  }

  public static n<?> b(String libraryName, a<Context> extractor) {
    n.b_2 builder = n.h(g_2.class);
    builder.b(u.i(Context.class));
    builder.e(
        container ->
            g_2.a(
                libraryName,
                extractor.a(container.a(Context.class))));
    return builder.c();
  }
}
