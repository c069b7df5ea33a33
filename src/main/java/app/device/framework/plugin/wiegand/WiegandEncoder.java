/*
 * Packs a facility code and card number into a Wiegand frame of the given bit count, first as one
 * boolean per bit and then as bytes.
 */
package app.device.framework.plugin.wiegand;

/**
 * Builds a Wiegand frame: a leading even-parity bit over the first half of the data bits, the
 * facility code, the card number in the last 16 data bits, and a trailing odd-parity bit over the
 * second half. Bit 0 of the frame is the high bit of the first byte; unused low bits of the last
 * byte stay 0. 26 bits is the standard format (8 facility bits, 16 card bits).
 */
public final class WiegandEncoder {
  private static final int CARD_BITS = 16;

  public byte[] encode(int code, int facility, int bitCount) {
    int dataBits = bitCount - 2;
    // Only the low facilityBits bits of facility and the low 16 bits of code are used, each
    // written most significant bit first.
    int facilityBits = dataBits - CARD_BITS;
    boolean[] bits = new boolean[bitCount];
    for (int i = 0; i < facilityBits; i++) {
      bits[1 + i] = ((facility >>> (facilityBits - 1 - i)) & 1) == 1;
    }
    for (int i = 0; i < CARD_BITS; i++) {
      bits[1 + facilityBits + i] = ((code >>> (CARD_BITS - 1 - i)) & 1) == 1;
    }
    int firstHalf = dataBits / 2;
    int ones = 0;
    for (int i = 1; i <= firstHalf; i++) {
      ones += bits[i] ? 1 : 0;
    }
    // For 26 bits firstHalf is 12, so bit 0 covers frame bits 1 to 12 and bit 25 covers bits 13 to
    // 24.
    bits[0] = ones % 2 == 1;
    ones = 0;
    for (int i = 1 + firstHalf; i <= dataBits; i++) {
      ones += bits[i] ? 1 : 0;
    }
    bits[bitCount - 1] = ones % 2 == 0;
    byte[] frame = new byte[(bitCount + 7) / 8];
    for (int i = 0; i < bitCount; i++) {
      if (bits[i]) {
        frame[i / 8] |= (byte) (0x80 >>> (i % 8));
      }
    }
    return frame;
  }
}
