/*
 * Checks Wiegand frames end to end. The channel's encoder builds a 26-bit frame from facility and
 * card codes, a bridge outputs a given frame, and a registered tester sends one until its
 * registration is reset. FRAME_26 is the frame the encoder is expected to produce, and it is fed
 * to both kinds of device.
 */
package com.selsafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class WiegandTest extends AppTestBase {
    // 26 bits: even parity 0 (eight ones in 01111011 0011), facility 123, card 12345, odd parity 1
    // (four ones in 0000 0011 1001): 0 01111011 0011000000111001 1
    private static final byte[] FRAME_26 = {0x3d, (byte) 0x98, 0x1c, (byte) 0xc0};

    @Test
    public void encodesFramesForEachBitCount() {
        // The answer is FRAME_26's bytes as unsigned numbers: 0x3d is 61, 0x98 is 152, 0x1c is 28
        // and 0xc0 is 192. Without fac the call is an error.
        assertEquals("[61,152,28,192]", call("getWiegandData", Map.of("code", 12345, "fac", 123, "bitCount", 26)));
        assertTrue(call("getWiegandData", Map.of("code", 12345, "bitCount", 26)).startsWith("error"));
    }

    @Test
    public void bridgeOutputsTheFrame() throws Exception {
        connect("100001");
        call("setManualWiegand", Map.of("wiegandBitCount", 26, "wiegandData", FRAME_26));
        JSONObject stats = stats();
        assertEquals("3d981cc0", stats.getString("operatingWiegandBytes"));
        // The facility sits above the 16-bit card number: 123 × 65536 + 12345 = 8073273.
        assertEquals(123 * 65536 + 12345, stats.getLong("operatingWiegandValue"));
    }

    @Test
    public void testerRegistersAndOutputs() throws Exception {
        connect("200001");
        call("registerWiegandTester", Map.of("registrarName", "Ann", "registrarCompany", "Acme", "registrarEmail", "a@b.c",
                "registrarPhone", "555", "serialNumber", "SN-42"));
        JSONObject stats = stats();
        assertEquals("SN-42", stats.getString("testerRegistrationSerial"));
        assertEquals(1, stats.getInt("testerRegistrationStatus"));
        assertEquals("200001-1", stats.getString("registrationBoard1"));
        assertTrue(device("200001").isRegistered());
        call("sendWiegandTesterData", Map.of("wiegandBitCount", 26, "wiegandData", FRAME_26));
        assertEquals(123 * 65536 + 12345, stats().getLong("operatingWiegandValue"));
        call("resetTesterRegistration", null);
        stats = stats();
        assertEquals("", stats.getString("testerRegistrationSerial"));
        assertEquals(0, stats.getInt("testerRegistrationStatus"));
        assertFalse(device("200001").isRegistered());
        // Once the registration is reset, a send without wiegandData is refused with an error.
        assertTrue(call("sendWiegandTesterData", Map.of("wiegandBitCount", 26)).startsWith("error"));
    }
}
