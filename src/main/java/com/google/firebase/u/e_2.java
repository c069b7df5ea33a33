/*
 * Holds one process-wide set of g_2 name and version entries; b returns the live set itself, so
 * callers add to it directly.
 */
package com.google.firebase.u;

import java.util.HashSet;
import java.util.Set;

/** The global registrar of library versions. */
public class e_2 {
  private static final e_2 INSTANCE = new e_2();

  private final Set<g_2> versions = new HashSet<>();

  private e_2() {}

  public static e_2 a() {
    return INSTANCE;
  }

  public Set<g_2> b() {
    return versions;
  }
}
