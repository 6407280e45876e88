/*
 * Holds data-binding field ids; only _all, with value 0, is declared.
 */
package com.rentetor.apozept;

public class BR {
  public BR() {
  }

  public static final int _all = 0;
}
