/*
 * Splits a raw scan record into length-type-data entries and keeps each entry's type and a string
 * form of its payload. FACTORY.parse walks the bytes, copies out each entry's payload and passes
 * it to the private constructor. The constructor maps the type byte through AdType, then stores
 * service lists and manufacturer data as hex and everything else as UTF-8 text.
 */
package com.dortatra.fi.selsafen_framework.SFFramework;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdRecord {

    private String localName = "";
    private AdType adType;

    private AdRecord(int length, byte type, byte[] data) {
        this.adType = AdType.COMPANION.fromValue(type);
        if (adType != null) {
            switch (adType) {
                case MANUFACTURER_SPECIFIC_DATA:
                case MORE_16_BIT_SERVICES:
                case ALL_16_BIT_SERVICES:
                case MORE_32_BIT_SERVICES:
                case ALL_32_BIT_SERVICES:
                case MORE_128_BIT_SERVICES:
                case ALL_128_BIT_SERVICES:
                    // Binary payloads are kept as a hex string.
                    if (data != null) {
                        localName = StringConversionsKt.toHexString(data);
                    }
                    return;
                default:
                    break;
            }
        }
        // Every other record, including unknown types, is read as text.
        localName = new String(data, StandardCharsets.UTF_8);
    }

    public static final class AdRecordFactory {
        public final List<AdRecord> parse(byte[] scanRecord) {
            List<AdRecord> records = new ArrayList<>();
            int i = 0;
            while (i < scanRecord.length) {
                int typeIndex = i + 1;
                byte length = scanRecord[i];
                // A zero length ends parsing, and so does a length above 127, because the byte is
                // signed and reads as negative; a length byte in the last position has no type
                // byte after it.
                if (length <= 0 || typeIndex >= scanRecord.length) {
                    break;
                }
                byte type = scanRecord[typeIndex];
                // A zero type byte also stops the loop, and any records found so far are still
                // returned.
                if (type == 0) {
                    break;
                }
                // The length byte counts the type byte and the data bytes.
                int end = typeIndex + length;
                // A record that runs past the array is dropped instead of being cut short.
                if (end > scanRecord.length) {
                    break;
                }
                i = end;
                records.add(new AdRecord(length, type, Arrays.copyOfRange(scanRecord, typeIndex + 1, i)));
            }
            return records;
        }

        private AdRecordFactory() {
        }

    }

    public static final AdRecordFactory FACTORY = new AdRecordFactory();

    public final String getLocalName() {
        return localName;
    }

    public final AdType getAdType() {
        return adType;
    }

}
