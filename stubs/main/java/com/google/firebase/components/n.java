// Stand-in for Firebase's component runtime (not served by any registry here): a component, the
// type it provides, its dependencies and its factory. A set-member component's instances are
// collected into the set of its type.
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.List;

public final class n<T> {
  final Class<T> type;
  final List<u> dependencies;
  final ComponentFactory<T> factory;
  final boolean set;

  private n(Class<T> type, List<u> dependencies, ComponentFactory<T> factory, boolean set) {
    this.type = type;
    this.dependencies = dependencies;
    this.factory = factory;
    this.set = set;
  }

  public static <T> b_2<T> a(Class<T> type) {
    return new b_2<>(type, false);
  }

  public static <T> b_2<T> h(Class<T> type) {
    return new b_2<>(type, true);
  }

  public static <T> n<T> g(T value, Class<T> type) {
    return new n<>(type, List.of(), container -> value, true);
  }

  public static final class b_2<T> {
    private final Class<T> type;
    private final boolean set;
    private final List<u> dependencies = new ArrayList<>();
    private ComponentFactory<T> factory;

    private b_2(Class<T> type, boolean set) {
      this.type = type;
      this.set = set;
    }

    public void b(u dependency) {
      dependencies.add(dependency);
    }

    public void e(ComponentFactory<T> factory) {
      this.factory = factory;
    }

    /**
     * No check for a missing factory, unlike Firebase's build(); a component built without e()
     * fails only when first used, with a NullPointerException.
     */
    public n<T> c() {
      return new n<>(type, dependencies, factory, set);
    }
  }
}
