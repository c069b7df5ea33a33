/*
 * Lists advertising data type codes as byte-valued constants and looks them up by code.
 * COMPANION.fromValue scans the cached VALUES array in declaration order and returns the first
 * constant whose byte matches, or null when none does.
 */
package com.dortatra.fi.selsafen_framework.SFFramework;

public enum AdType {
    FLAGS((byte) 1),
    MORE_16_BIT_SERVICES((byte) 2),
    ALL_16_BIT_SERVICES((byte) 3),
    MORE_32_BIT_SERVICES((byte) 4),
    ALL_32_BIT_SERVICES((byte) 5),
    MORE_128_BIT_SERVICES((byte) 6),
    ALL_128_BIT_SERVICES((byte) 7),
    SHORT_LOCAL_NAME((byte) 8),
    COMPLETE_LOCAL_NAME((byte) 9),
    TX_POWER_LEVEL((byte) 10),
    DEVICE_CLASS((byte) 13),
    SIMPLE_PAIRING_HASH_C((byte) 14),
    SIMPLE_PAIRING_RANDOMIZER_R((byte) 15),
    TK_VALUE((byte) 16),
    OOB_FLAGS((byte) 17),
    SLAVE_CONNECTION_INTERVAL_RANGE((byte) 18),
    SERVICE_UUIDS_16_BIT((byte) 20),
    SERVICE_UUIDS_128_BIT((byte) 21),
    SERVICE_DATA((byte) 22),
    /**
     * The cast makes this the signed byte -1, so a raw 0xFF byte from a scan record compares equal
     * to it.
     */
    MANUFACTURER_SPECIFIC_DATA((byte) -1);

    public static final AdType.AdTypeCompanion COMPANION = new AdType.AdTypeCompanion();
    /**
     * Cached once so that each lookup doesn't clone the array; getValues returns this shared
     * array, so writing into it would change every later lookup.
     */
    private static final AdType[] VALUES = values();
    private final byte value;

    public static final class AdTypeCompanion {
        private AdTypeCompanion() {
        }


        public final AdType fromValue(byte value) {
            for (AdType adType : AdType.getValues()) {
                if (adType.getValue() == value) {
                    return adType;
                }
            }

            return null;
        }
    }


    private AdType(byte value) {
        this.value = value;
    }

    public static final AdType[] getValues() {
        return VALUES;
    }

    public final byte getValue() {
        return this.value;
    }
}
