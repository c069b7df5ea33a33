/*
 * Builds a value on first request with a one-argument creator and then returns that same value,
 * checking the volatile field both before and inside a lock on this object.
 */
package com.dortatra.fi.selsafen_framework.SFFramework;

import java.util.Objects;

public class LazyValue<T, A> {
    private volatile T value;
    private kotlin.jvm.functions.Function1<? super A, ? extends T> creator;

    public LazyValue(kotlin.jvm.functions.Function1<? super A, ? extends T> creator) {
        Objects.requireNonNull(creator, "creator");
        this.creator = creator;
    }

    public final T getInstance(A arg) {
        T result = value;
        if (result != null) {
            return result;
        }

        synchronized (this) {
            T current = value;
            if (current == null) {
                current = creator.invoke(arg);
                value = current;
                // Drops the creator after it runs so it can be garbage collected; once a value is
                // stored, later arguments have no effect.
                creator = null;
            }
            return current;
        }
    }
}
