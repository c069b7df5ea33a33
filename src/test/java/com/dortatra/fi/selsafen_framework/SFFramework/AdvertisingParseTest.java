package com.dortatra.fi.selsafen_framework.SFFramework;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class AdvertisingParseTest {
    private static String describe(byte[] record) {
        StringBuilder out = new StringBuilder();
        for (AdRecord ad : AdRecord.FACTORY.parse(record)) {
            out.append(ad.getAdType()).append('=').append(ad.getLocalName()).append(';');
        }
        return out.toString();
    }

    @Test
    public void splitsStructuresAndStopsAtTheEnd() {
        // flags, a complete name, manufacturer data as hex, then a zero length ends the record
        byte[] record = {2, 1, 6, 4, 9, 'A', 'B', 'C', 4, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x0A, 0, 3, 9, 'X', 'Y'};
        assertEquals("FLAGS=\u0006;COMPLETE_LOCAL_NAME=ABC;MANUFACTURER_SPECIFIC_DATA=ffff0a;", describe(record));
        // a structure running past the array is dropped; an unlisted type is read as text
        assertEquals("null=hi;", describe(new byte[] {3, 11, 'h', 'i', 5, 9, 'Z'}));
        assertEquals("ALL_16_BIT_SERVICES=0f18;", describe(new byte[] {3, 3, 0x0f, 0x18}));
        assertEquals("180f", StringConversionsKt.reverseBytesString("0f18"));
        assertEquals(0x80000001, StringConversionsKt.hexaToUInt32("01000080"));
    }

    @Test
    public void readsTheManufacturerFields() {
        assertEquals(List.of("01", "00", "100001", "000000"), new MfgStringParser().parseMfgString("ffff01000000100001000000"));
        assertEquals(List.of("0a", "01", "200001", "100002"), new MfgStringParser().parseMfgString("0a0000012000011000020000"));
        // fields past the end are empty; at index 0 a short string is kept whole
        assertEquals(List.of("0a", "", "", ""), new MfgStringParser().parseMfgString("FFFF0a00"));
        assertEquals(List.of("0", "", "", ""), new MfgStringParser().parseMfgString("0"));
    }
}
