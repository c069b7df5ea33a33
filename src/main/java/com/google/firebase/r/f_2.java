/*
 * Defines the contract for a heartbeat code: a(sdk) returns one of four constants, and e() on it
 * gives 0 for NONE up to 3 for COMBINED.
 */
package com.google.firebase.r;

public interface f_2 {
  f_2.a a(String sdk);

  enum a {
    NONE(0),
    SDK(1),
    GLOBAL(2),
    COMBINED(3);

    private final int code;

    a(int code) {
      this.code = code;
    }

    public int e() {
      return code;
    }
  }
}
