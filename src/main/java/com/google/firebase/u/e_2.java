package com.google.firebase.u;

import java.util.HashSet;
import java.util.Set;

/** The global registrar of library versions. */
public class e_2 {
  private static final e_2 a = new e_2();

  private final Set<g_2> b = new HashSet<>();

  private e_2() {}

  public static e_2 a() {
    return a;
  }

  public Set<g_2> b() {
    return b;
  }
}
