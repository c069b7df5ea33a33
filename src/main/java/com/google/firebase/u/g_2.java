/*
 * Immutable holder: a builds it from a name and a version, and b and c read them back.
 */
package com.google.firebase.u;

/** A library name and version. */
public final class g_2 {
  private final String name;
  private final String version;

  private g_2(String name, String version) {
    this.name = name;
    this.version = version;
  }

  public static g_2 a(String name, String version) {
    return new g_2(name, version);
  }

  public String b() {
    return name;
  }

  public String c() {
    return version;
  }
}
