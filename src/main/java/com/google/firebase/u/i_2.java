/*
 * A single-method interface; the tests read the joined user-agent text through a.
 */
package com.google.firebase.u;

public interface i_2 {
  String a();
}
