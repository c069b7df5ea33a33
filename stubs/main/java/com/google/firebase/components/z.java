// Stand-in for Firebase's component runtime (not served by any registry here): a value built once,
// on the first get(), from the given provider.
package com.google.firebase.components;

import com.google.firebase.s.b_2;

public class z<T> implements b_2<T> {
  private b_2<T> provider;
  private T value;

  public z(b_2<T> provider) {
    this.provider = provider;
  }

  @Override
  public synchronized T get() {
    if (provider != null) {
      value = provider.get();
      provider = null;
    }
    return value;
  }
}
