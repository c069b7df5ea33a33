package com.dortatra.fi.selsafen_framework.SFFramework;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import e.a.a.p;
import e.a.a.u;

import j.x;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class SessionApi {
    private final Context context;
    private String sessionKey;
    private final String logTag;
    private final String baseUrl;

    public SessionApi(Context context) {
        j.e0.d.h_2.f(context, "context");
        this.context = context;
        this.sessionKey = "";
        this.logTag = "SessionController";
        this.baseUrl = "https://api.sessions.example/prod/";
    }

    public final void postRequest(String action, Map<String, String> postData, String urlData, j.e0.c.l_2<? super JSONObject, x> callback) {
        j.e0.d.h_2.f(action, "action");
        j.e0.d.h_2.f(postData, "postData");
        j.e0.d.h_2.f(urlData, "urlData");
        j.e0.d.h_2.f(callback, "callback");

        // The request is queued and this method returns at once. The callback runs later with the
        // response, or with null on any request error.
        final String url = this.baseUrl + action;
        Map<String, String> params = new HashMap<String, String>();
        // session_key is put first, so a postData entry with the same key replaces it.
        params.put("session_key", this.sessionKey);

        for (Map.Entry<String, String> entry : postData.entrySet()) {
            String key = entry.getKey();
            // A null value is sent as an empty string, not dropped and not written as JSON null.
            String value = entry.getValue() == null ? "" : entry.getValue();
            params.put(key, value);
        }

        JSONObject parameters = new JSONObject(params);
        Log.d(this.logTag, "url is " + url);

        // 1 is the POST method
        e.a.a.w.k_2 jsonObjReq = new e.a.a.w.k_2(1, url, parameters,
                new p.b_2<JSONObject>() {
                    @Override
                    public void a(JSONObject response) {
                        Log.d(logTag, "Response: " + response);
                        callback.j(response);
                    }
                },
                new p.a() {
                    @Override
                    public void a(u error) {
                        Log.d(logTag, "Error: " + error);
                        // The error case reaches the caller as a null response, and parseResponse
                        // turns that into a failure without a toast.
                        callback.j(null);
                    }
                });

        RequestManager.Companion.getInstance(context).addToRequestQueue(jsonObjReq);
    }

    // Returns [success, message, data].
    public final List<Object> parseResponse(JSONObject response) {
        // A null response yields false with an empty message and no toast. org.json getString and
        // getJSONObject throw when the key is absent, so a missing key on the path taken ends in
        // the catch block with a toast.
        try {
            String statusValue = "";
            String messageValue = "";
            JSONObject data = null;

            if (response == null || (statusValue = response.getString("status")) == null) statusValue = "";

            if (j.e0.d.h_2.a(statusValue, "success")) {
                if ((response == null) || ((data = response.getJSONObject("data")) == null)) {
                    data = new JSONObject();
                }
                // The message is read into statusValue, and it becomes the second element, not the
                // status.
                if ((response == null) || (statusValue = response.getString("msg")) == null) {
                    statusValue = "";
                }
                return j.z.g_2.c(new Object[]{Boolean.TRUE, statusValue, data});
            }

            if (response == null || (statusValue = response.getString("status")) == null) statusValue = "";

            if (j.e0.d.h_2.a(statusValue, "failure")) {
                if ((response == null) || ((data = response.getJSONObject("data")) == null)) {
                    data = new JSONObject();
                }
                if ((response == null) || (statusValue = response.getString("msg")) == null) {
                    statusValue = "";
                }
                return j.z.g_2.c(new Object[]{Boolean.FALSE, statusValue, data});
            }

            // Any status other than "success" or "failure" also returns false with an empty
            // message. The toast shows only when "message" or "errorMessage" is non-empty.
            if (response == null || (messageValue = response.getString("message")) == null) messageValue = "";

            if (j.e0.d.h_2.a(messageValue, "")) {
                if (response == null || (messageValue = response.getString("errorMessage")) == null) messageValue = "";
                if (!j.e0.d.h_2.a(messageValue, "")) {
                    Toast.makeText(this.context, "API Error", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this.context, "API Error", Toast.LENGTH_LONG).show();
            }
            return j.z.g_2.c(new Object[]{Boolean.FALSE, "", j.z.x.e()});
        } catch (Exception e) {
            Toast.makeText(this.context, "API Error", Toast.LENGTH_LONG).show();
            Log.d(logTag, "Details of JSON parsing error:\n " + e);
        }
        return j.z.g_2.c(new Object[]{Boolean.FALSE, "", j.z.x.e()});
    }
}
