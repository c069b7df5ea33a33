/*
 * Builds a space-separated list of slash-joined pairs from g_2 objects and provides it as the i_2
 * component. Pairs from the injected set are joined once, in the constructor. a() re-reads
 * registrar.b() on every call rather than caching it, and appends those pairs after the fixed
 * ones.
 */
package com.google.firebase.u;

import com.google.firebase.components.n;
import com.google.firebase.components.u;

import java.util.Iterator;
import java.util.Set;

public class d_2 implements i_2 {
  private final String libraryVersions;
  private final e_2 registrar;

  d_2(Set<g_2> versions, e_2 libraryVersionRegistrar) {
    this.libraryVersions = toUserAgent(versions);
    this.registrar = libraryVersionRegistrar;
  }

  public static n<i_2> b() {
    n.b_2 builder = n.a(i_2.class);
    builder.b(u.j(g_2.class));
    builder.e(
        container ->
            new d_2(container.b(g_2.class), e_2.a()));
    return builder.c();
  }

  /** Joins the name/version pairs of the given libraries, separated by spaces. */
  private static String toUserAgent(Set<g_2> versions) {
    StringBuilder libraryVersionsStringBuilder = new StringBuilder();
    Iterator<g_2> iterator = versions.iterator();
    while (iterator.hasNext()) {
      g_2 next = iterator.next();
      // Each entry is written as b() slash c(); for example, b() returning core and c() returning
      // 1.0 gives core/1.0. The order follows the set's iterator.
      libraryVersionsStringBuilder.append(next.b()).append('/').append(next.c());
      // The space goes only between entries, so an empty set gives an empty string with no stray
      // separator.
      if (iterator.hasNext()) {
        libraryVersionsStringBuilder.append(' ');
      }
    }
    return libraryVersionsStringBuilder.toString();
  }

  @Override
  public String a() {
    // This early return keeps an empty registrar from adding a trailing space.
    if (registrar.b().isEmpty()) {
      return this.libraryVersions;
    }
    return this.libraryVersions + " " + toUserAgent(registrar.b());
  }
}
