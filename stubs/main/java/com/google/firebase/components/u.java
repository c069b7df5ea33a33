// Stand-in for Firebase's component runtime (not served by any registry here): a dependency of a
// component, either one instance of a type or the set of its instances.
package com.google.firebase.components;

public final class u {
  final Class<?> type;
  final boolean set;

  private u(Class<?> type, boolean set) {
    this.type = type;
    this.set = set;
  }

  public static u i(Class<?> type) {
    return new u(type, false);
  }

  public static u j(Class<?> type) {
    return new u(type, true);
  }
}
