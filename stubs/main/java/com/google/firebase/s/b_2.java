// Stand-in for Firebase's component runtime (not served by any registry here): a provider.
package com.google.firebase.s;

public interface b_2<T> {
  T get();
}
