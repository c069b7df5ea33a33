/*
 * Splits an mfg string into four fixed-position fields after dropping an optional leading FFFF.
 */
package com.dortatra.fi.selsafen_framework.SFFramework

class MfgStringParser() {
    fun parseMfgString(mfgString: String): List<String> {
        var mfgString = mfgString
        if (mfgString.substringWithIndexAndLength(0, 4).uppercase() == "FFFF")
            mfgString = mfgString.substring(4)

        // Offsets 0, 6, 8 and 14 count from after any dropped prefix; characters 2 to 5 are
        // skipped.
        return listOf(
            mfgString.substringWithIndexAndLength(0, 2),
            mfgString.substringWithIndexAndLength(6, 2),
            mfgString.substringWithIndexAndLength(8, 6),
            mfgString.substringWithIndexAndLength(14, 6)
        )

    }
}
