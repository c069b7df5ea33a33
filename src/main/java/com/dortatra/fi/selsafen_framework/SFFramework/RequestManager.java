/*
 * Keeps one shared Volley RequestQueue for the process behind a lazily made singleton.
 * Companion.getOrCreate builds the RequestManager on its first call, using double-checked locking
 * on the volatile instance field. The queue itself is made by RequestQueueFactory only when
 * getRequestQueue or addToRequestQueue first reads the Lazy.
 */
package com.dortatra.fi.selsafen_framework.SFFramework;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class RequestManager {
    public static final Companion Companion;
    /**
     * Volatile, so a thread that finds this non-null in getOrCreate's unlocked check sees a fully
     * built manager.
     */
    private static volatile RequestManager instance;
    private final Lazy<RequestQueue> requestQueueLazy;


    public final RequestQueue getRequestQueue() {
        return requestQueueLazy.getValue();
    }

    public static final void setInstance(RequestManager manager) {
        instance = manager;
    }

    public static final RequestManager getInstance() {
        return instance;
    }

    static {
        Companion = new Companion();
    }

    public RequestManager(Context context) {
        // The Volley queue is only built on first access
        this.requestQueueLazy = LazyKt.lazy(new RequestQueueFactory(context));
    }

    public final <T> void addToRequestQueue(Request<T> req) {
        // The first add is what triggers building the queue through the Lazy.
        getRequestQueue().add(req);
    }

    public static final class Companion {
        /**
         * Once an instance exists it is returned as is, and the context given here is ignored.
         */
        public final RequestManager getOrCreate(Context context) {
            RequestManager manager = RequestManager.getInstance();
            if (manager == null) {
                synchronized (this) {
                    // Read again under the lock, because another thread may have set the instance
                    // between the first check and taking the lock.
                    manager = RequestManager.getInstance();
                    if (manager == null) {
                        manager = new RequestManager(context);
                        RequestManager.setInstance(manager);
                    }
                }
            }

            return manager;
        }

        private Companion() {
        }
    }
}
