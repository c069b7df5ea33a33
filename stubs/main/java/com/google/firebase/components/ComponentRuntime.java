// Stand-in for Firebase's component runtime (not served by any registry here): the container. It
// holds the registered components and plain values (a value counts as an instance of every type it
// is an instance of), and builds each component once, on first use, after resolving the
// dependencies it declared. Sets are collected in registration order.
package com.google.firebase.components;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ComponentRuntime {
  private final List<n<?>> components;
  private final Object[] values;
  private final Map<n<?>, Object> instances = new HashMap<>();

  public ComponentRuntime(List<n<?>> components, Object... values) {
    this.components = components;
    this.values = values;
  }

  public <T> T get(Class<T> type) {
    for (Object value : values) {
      if (type.isInstance(value)) {
        return type.cast(value);
      }
    }
    for (n<?> component : components) {
      if (!component.set && component.type == type) {
        return type.cast(instance(component));
      }
    }
    // An unregistered type throws here, where Firebase's runtime answers null from get().
    throw new IllegalArgumentException("Nothing registered for " + type.getName());
  }

  public <T> Set<T> setOf(Class<T> type) {
    Set<T> set = new LinkedHashSet<>();
    for (n<?> component : components) {
      if (component.set && component.type == type) {
        set.add(type.cast(instance(component)));
      }
    }
    return set;
  }

  /**
   * Dependency cycles are not checked: a component needing itself, directly or not, recurses until
   * the stack overflows; Firebase's runtime rejects a cycle when it is built.
   */
  private synchronized Object instance(n<?> component) {
    Object instance = instances.get(component);
    if (instance == null) {
      Map<Class<?>, Object> one = new HashMap<>();
      Map<Class<?>, Set<?>> sets = new HashMap<>();
      for (u dependency : component.dependencies) {
        if (dependency.set) {
          sets.put(dependency.type, setOf(dependency.type));
        } else {
          one.put(dependency.type, get(dependency.type));
        }
      }
      instance =
          component.factory.create(
              new ComponentContainer() {
                @Override
                public <T> T a(Class<T> type) {
                  return type.cast(one.get(type));
                }

                @SuppressWarnings("unchecked")
                @Override
                public <T> Set<T> b(Class<T> type) {
                  return (Set<T>) sets.get(type);
                }
              });
      instances.put(component, instance);
    }
    return instance;
  }
}
