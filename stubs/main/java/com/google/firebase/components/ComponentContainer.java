// Stand-in for Firebase's component runtime (not served by any registry here): what a factory reads
// its declared dependencies from.
package com.google.firebase.components;

import java.util.Set;

public interface ComponentContainer {
  <T> T a(Class<T> type);

  <T> Set<T> b(Class<T> type);
}
