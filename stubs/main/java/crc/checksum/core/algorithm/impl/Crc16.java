// Stand-in for a CRC library (not served by any registry here): CRC-16/CCITT-FALSE (poly 0x1021,
// init 0xFFFF, no reflection, no final xor; "123456789" gives 0x29B1).
package crc.checksum.core.algorithm.impl;

public class Crc16 {
  public short calculate(byte[] data) {
    int crc = 0xFFFF;
    for (byte b : data) {
      crc ^= (b & 0xFF) << 8;
      for (int i = 0; i < 8; i++) {
        crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
      }
    }
    return (short) crc;
  }
}
