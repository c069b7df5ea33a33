/*
 * Tests the cloud status push through the running app, and SessionApi.parseResponse directly. The
 * push test connects device 100001 and checks the printed POST body sent to the session server. It
 * then stops that server and checks that a second push is logged as a failure and shows no toast.
 * Answers arrive on Volley threads, so the log is polled rather than read at once.
 */
package com.selsafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortatra.fi.selsafen_framework.SFFramework.SessionApi;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class CloudTest extends AppTestBase {
    private String cloudLog() {
        return ShadowLog.getLogsForTag("SFDevice").stream().map(log -> log.msg)
                .filter(msg -> msg.contains("Cloud status")).collect(Collectors.joining("\n"));
    }

    /** The answer comes back on Volley's threads in real time. */
    private String awaitCloudLog(int lines) throws InterruptedException {
        // Polls up to 200 times, sleeping 25 ms and idling the host each round, until at least the
        // wanted number of Cloud status lines is logged. After about five seconds of sleeping it
        // returns whatever is there, so a timeout shows up as a failed assertion.
        for (int i = 0; i < 200 && cloudLog().lines().count() < lines; i++) {
            Thread.sleep(25);
            host.idle(100);
        }
        return cloudLog();
    }

    @Test
    public void pushesTheDeviceStatus() throws Exception {
        connect("100001");
        call("pushCloudStatus", null);
        assertTrue(output().contains("session server <- POST /device_status {"));
        assertTrue(output().contains("\"session_key\":\"\""));
        assertTrue(output().contains("\"device_id\":\"100001\""));
        assertTrue(output().contains("\"app_version\":\"2.1\""));
        assertTrue(awaitCloudLog(1).contains("success=true message=device_status received data={"));
        host.sessionServer.stop();
        call("pushCloudStatus", null);
        // endsWith is used because the log now holds both answers. With the server stopped, the
        // app reports failure with an empty message and empty data.
        assertTrue(awaitCloudLog(2).endsWith("success=false message= data={}"));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void parsesEachKindOfAnswer() throws Exception {
        SessionApi api = new SessionApi(RuntimeEnvironment.getApplication());
        assertEquals("[true, ok, {\"a\":1}]", api.parseResponse(new JSONObject("{\"status\":\"success\",\"msg\":\"ok\",\"data\":{\"a\":1}}")).toString());
        assertEquals("[false, bad, {}]", api.parseResponse(new JSONObject("{\"status\":\"failure\",\"msg\":\"bad\",\"data\":{}}")).toString());
        assertEquals(List.of(false, "", java.util.Map.of()), api.parseResponse(null));
        assertNull(ShadowToast.getLatestToast());
        // A non-success answer whose message and errorMessage are both empty gives the empty
        // result with no toast, while a non-empty message, as in the next call, does show one.
        assertEquals(List.of(false, "", java.util.Map.of()), api.parseResponse(new JSONObject("{\"status\":\"x\",\"message\":\"\",\"errorMessage\":\"\"}")));
        assertNull(ShadowToast.getLatestToast());
        api.parseResponse(new JSONObject("{\"status\":\"x\",\"message\":\"down\"}"));
        assertNotNull(ShadowToast.getLatestToast());
        ShadowToast.reset();
        // A failure status with no data field still gives the empty result, dropping its msg, and
        // the toast text is the fixed API Error.
        assertEquals(List.of(false, "", java.util.Map.of()), api.parseResponse(new JSONObject("{\"status\":\"failure\",\"msg\":\"no data\"}")));
        assertEquals("API Error", ShadowToast.getTextOfLatestToast());
    }
}
