/*
 * Supplies RequestManager's Lazy with its Volley queue, which is built when invoke runs on first
 * access and is bound to the application context rather than to the context handed in.
 */
package com.dortatra.fi.selsafen_framework.SFFramework;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import kotlin.jvm.functions.Function0;

final class RequestQueueFactory implements Function0<RequestQueue> {
    final Context context;

    RequestQueueFactory(Context context) {
        this.context = context;
    }

    @Override
    public final RequestQueue invoke() {
        return Volley.newRequestQueue(context.getApplicationContext());
    }
}
