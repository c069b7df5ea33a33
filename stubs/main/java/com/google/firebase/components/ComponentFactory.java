// Stand-in for Firebase's component runtime (not served by any registry here): builds a component's
// instance from its dependencies.
package com.google.firebase.components;

public interface ComponentFactory<T> {
  T create(ComponentContainer container);
}
