/*
 * Generated data-binding registry holding only the _all field id.
 */
package com.renneza.ilockersecurenotes;

public class BR {
  public static final int _all = 0;
}
