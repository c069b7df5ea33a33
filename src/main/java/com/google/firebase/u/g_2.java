package com.google.firebase.u;

import java.util.Objects;

/** A library name and version; equal pairs count once in a set. */
public final class g_2 {
  private final String a;
  private final String b;

  private g_2(String name, String version) {
    this.a = name;
    this.b = version;
  }

  public static g_2 a(String name, String version) {
    return new g_2(name, version);
  }

  public String b() {
    return a;
  }

  public String c() {
    return b;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof g_2)) {
      return false;
    }
    g_2 other = (g_2) o;
    return a.equals(other.a) && b.equals(other.b);
  }

  @Override
  public int hashCode() {
    return Objects.hash(a, b);
  }
}
