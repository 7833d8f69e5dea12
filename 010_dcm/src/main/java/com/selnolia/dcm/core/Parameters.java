package com.selnolia.dcm.core;

import java.util.Hashtable;

/**
 * Request parameters to pass on with a redirect: each name maps to a String or a String[].
 */
public class Parameters extends Hashtable {

  /**
   * A null value removes the parameter.
   */
  public void setParameter(String name, String value) {
    set(name, value);
  }

  public void setParameter(String name, String[] values) {
    set(name, values);
  }

  private void set(String name, Object value) {
    if (value == null) {
      remove(name);
    } else {
      put(name, value);
    }
  }
}
