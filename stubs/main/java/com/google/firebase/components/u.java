// Stand-in for Firebase's component runtime (not served by any registry here): a dependency of a
// component, either one instance of a type or the set of its instances.
package com.google.firebase.components;

public final class u {
  final Class<?> a;
  final boolean b;

  private u(Class<?> type, boolean set) {
    this.a = type;
    this.b = set;
  }

  public static u i(Class<?> type) {
    return new u(type, false);
  }

  public static u j(Class<?> type) {
    return new u(type, true);
  }
}
