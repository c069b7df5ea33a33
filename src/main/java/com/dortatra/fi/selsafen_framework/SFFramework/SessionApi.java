/*
 * Posts JSON requests to a session web service through Volley and reads its JSON replies as a
 * success flag, a message and data. postRequest merges the session key with the caller's fields
 * into one JSON body, queues the request on the queue RequestManager supplies for this context,
 * and passes either the reply or null to the callback. parseResponse accepts that same value, null
 * included, and shows an "API Error" toast when a reply carries an error message or cannot be
 * read.
 */
package com.dortatra.fi.selsafen_framework.SFFramework;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public final class SessionApi {
    private final Context context;
    private String sessionKey;
    private final String logTag;
    private final String baseUrl;

    public SessionApi(Context context) {
        Objects.requireNonNull(context, "context");
        this.context = context;
        this.sessionKey = "";
        this.logTag = "SessionController";
        // The base address can be replaced through this JVM system property; the action name is
        // appended to it with no separator added.
        this.baseUrl = System.getProperty("selsafen.sessionApi.baseUrl", "https://api.sessions.example/prod/");
    }

    public final void postRequest(String action, Map<String, String> postData, String urlData, Function1<? super JSONObject, Unit> callback) {
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(postData, "postData");
        Objects.requireNonNull(urlData, "urlData");
        Objects.requireNonNull(callback, "callback");

        final String url = this.baseUrl + action;
        Map<String, String> params = new HashMap<String, String>();
        // The session key is put first, so a postData entry named session_key replaces it.
        params.put("session_key", this.sessionKey);

        for (Map.Entry<String, String> entry : postData.entrySet()) {
            String key = entry.getKey();
            // Null values become empty strings, so every field in the JSON body is a string.
            String value = entry.getValue() == null ? "" : entry.getValue();
            params.put(key, value);
        }

        JSONObject parameters = new JSONObject(params);
        Log.d(this.logTag, "url is " + url);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, parameters,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(logTag, "Response: " + response);
                        callback.invoke(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(logTag, "Error: " + error);
                        // Every Volley error reaches the callback as null rather than as an
                        // exception.
                        callback.invoke(null);
                    }
                });

        RequestManager.Companion.getOrCreate(context).addToRequestQueue(jsonObjReq);
    }

    // Returns [success, message, data].
    public final List<Object> parseResponse(JSONObject response) {
        try {
            String statusValue = "";
            String messageValue = "";
            JSONObject data = null;

            // A null response leaves status empty, so it falls through to the last branch and
            // returns the failure triple without a toast. A present response that lacks a key read
            // with getString or getJSONObject makes org.json throw, and the catch turns that into
            // a failure triple with a toast.
            if (response == null || (statusValue = response.getString("status")) == null) statusValue = "";

            if (Objects.equals(statusValue, "success")) {
                if ((response == null) || ((data = response.getJSONObject("data")) == null)) {
                    data = new JSONObject();
                }
                // The msg text is stored in statusValue, which is no longer needed once this
                // branch is taken.
                if ((response == null) || (statusValue = response.getString("msg")) == null) {
                    statusValue = "";
                }
                return CollectionsKt.listOf(new Object[]{Boolean.TRUE, statusValue, data});
            }

            // Only a status of failure yields a reply with its own message and data; any other
            // status is handled below as an error.
            if (response == null || (statusValue = response.getString("status")) == null) statusValue = "";

            if (Objects.equals(statusValue, "failure")) {
                if ((response == null) || ((data = response.getJSONObject("data")) == null)) {
                    data = new JSONObject();
                }
                if ((response == null) || (statusValue = response.getString("msg")) == null) {
                    statusValue = "";
                }
                return CollectionsKt.listOf(new Object[]{Boolean.FALSE, statusValue, data});
            }

            // For any other status, a non-empty message, or failing that a non-empty errorMessage,
            // triggers the toast; either way the caller gets false.
            if (response == null || (messageValue = response.getString("message")) == null) messageValue = "";

            if (Objects.equals(messageValue, "")) {
                if (response == null || (messageValue = response.getString("errorMessage")) == null) messageValue = "";
                if (!Objects.equals(messageValue, "")) {
                    Toast.makeText(this.context, "API Error", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this.context, "API Error", Toast.LENGTH_LONG).show();
            }
            // Here and after the catch the third element is an empty Map, while the two status
            // branches return a JSONObject, so callers must check its type.
            return CollectionsKt.listOf(new Object[]{Boolean.FALSE, "", MapsKt.emptyMap()});
        } catch (Exception e) {
            Toast.makeText(this.context, "API Error", Toast.LENGTH_LONG).show();
            Log.d(logTag, "Details of JSON parsing error:\n " + e);
        }
        return CollectionsKt.listOf(new Object[]{Boolean.FALSE, "", MapsKt.emptyMap()});
    }
}
