/*
 * Converts between hex, binary and decimal text and numbers, reorders byte strings written least
 * significant byte first, encodes Base64 and MD5 digests, rounds doubles, and packs Int and Short
 * values into little-endian byte arrays. hexaToUInt32 and hexaToUInt16 both go through
 * reverseBytesString, so their input must be little-endian hex of even length. The number readers
 * return 0 instead of throwing on text that does not parse. No helper keeps state, so they can be
 * called in any order.
 */
package com.dortatra.fi.selsafen_framework.SFFramework

import android.util.Base64
import crc.checksum.core.algorithm.impl.Crc16
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.MessageDigest
import kotlin.math.pow
import kotlin.math.roundToInt

fun String.hexToAscii(): String {
    var ascii = ""

    // Two hex digits become one character, e.g. "4869" gives "Hi"; an odd length throws on the
    // last pair.
    for (i in 0 until this.length step 2) {
        val hexValue = this.substring(i, i + 2)
        ascii += hexValue.toInt(16).toChar()

    }

    return ascii
}

fun String.length(): Int{
    return this.length
}

fun String.hexaToUInt32(): Int{
    // Bytes are reversed first, e.g. "3412" is read as 0x1234 = 4660; input that doesn't parse
    // gives 0. Parsed unsigned, so values from 0x80000000 up keep their 32 bits.
    return this.reverseBytesString().toUIntOrNull(16)?.toInt() ?: 0
}

fun String.hexaToUInt16(): Int{
    // Reversed like hexaToUInt32 but parsed as a signed Int, so "ffff" gives 65535 and "0100"
    // gives 1.
    return this.reverseBytesString().toIntOrNull(16) ?: 0
}

fun String.hexaToDecimal(): Int{
    // Only a lowercase "0x" is removed, so "0X1f" gives 0; "ffffffff" also gives 0 because it
    // overflows Int.
    return this.drop0xPrefix().toIntOrNull(16) ?: 0
}

fun String.drop0xPrefix(): String{
    return if(this.startsWith("0x")){
        this.substring(2)
    }else this
}

fun String.drop0bPrefix(): String{
    return if(this.startsWith("0b")){
        this.substring(2)
    }else this
}

fun String.binaryToDecimal(): Int{
    // For example, "0b101" gives 5; more than 31 significant bits overflows and gives 0.
    return this.drop0bPrefix().toIntOrNull(2) ?: 0
}

fun String.binaryToHexaString(): String{
    // Gives lowercase hex with no leading zeros, so "0b1010" gives "a"; text that does not parse
    // gives "0".
    return(this.binaryToDecimal().toString(16))
}

fun String.reverseBytesString(): String {
    var input = this
    var output = ""

    // Moves whole two-character pairs, so "a1b2" becomes "b2a1"; an odd length throws.
    while(input != "")
    {
        output += input.substring(input.length - 2)
        input = input.substring(0, input.length - 2)

    }

    return output
}

fun String.toBase64(): String{
    val data: ByteArray = this.toByteArray(Charsets.UTF_8)

    return Base64.encodeToString(data, Base64.DEFAULT)
}

fun ByteArray.toHexString(): String{
    // %02x prints a negative Byte as its unsigned pattern, so -1 gives "ff", not "-1".
    return this.joinToString("") { "%02x".format(it) }
}

fun UByteArray.toHexString(): String{
    // padStart keeps every byte at two characters, so 10 gives "0a".
    return this.joinToString("") { it.toString(16).padStart(2, '0') }
}

fun roundToDecimals(number: Double, decimals: Int): Double {
    val x = 10.0.pow(decimals)
    // e.g. 3.14159 with 2 decimals: 314 / 100.0 = 3.14.
    val y = (number * x).roundToInt()

    return (y/x)
}

fun Int.intToHexDigits(): String{
    return this.toString(16)
}

fun Int.intToHexString(): String {
    // Unlike intToHexDigits, a negative value prints its 32-bit pattern, so -1 gives "ffffffff"
    // rather than "-1".
    return Integer.toHexString(this)
}

fun String.md5(): String {
    val md = MessageDigest.getInstance("MD5")
    // The 32-digit width puts back leading zeros that BigInteger drops.
    return "%032x".format(BigInteger(1, md.digest(toByteArray())))
}
fun String.substringWithIndexAndLength(index: Int, stringLength: Int): String{
    // At index 0, a length past the end returns the whole string; at any other index it returns an
    // empty string.
    if(index == 0 && stringLength > this.length){
        return this
    }
    if(index + stringLength > this.length) {
        return ""
    }
    return this.substring(index).substring(0, stringLength)
}

fun Int.toBinaryString(): String{
    return Integer.toBinaryString(this)
}

fun intToBytes(value: Int): UByteArray{
    val buffer = ByteBuffer.allocate(4)
    buffer.putInt(value)

    // ByteBuffer writes big-endian, so reversing gives little-endian: 1 becomes 01 00 00 00.
    return buffer.array().toUByteArray().reversedArray()

}

fun shortToBytes(value: Short): UByteArray{
    val buffer = ByteBuffer.allocate(2)
    buffer.putShort(value)

    // Same little-endian order as intToBytes, so 0x0102 becomes 02 01.
    return buffer.array().toUByteArray().reversedArray()

}

fun String.ubyteArrayFromHexString(): UByteArray{
    // Each pair of hex digits, in either case, becomes one byte; an odd length leaves a one-digit
    // last chunk, so "abc" gives ab 0c.
    return this.chunked(2).map{ it.uppercase().toUByte(16) }.toUByteArray()
}

fun ByteArray.crc16(): Short {
    val crc = Crc16()

    return crc.calculate(this)
}
