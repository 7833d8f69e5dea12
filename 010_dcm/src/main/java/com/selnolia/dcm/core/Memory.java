package com.selnolia.dcm.core;

/**
 * Memory use of this program.
 */
public class Memory {

  /**
   * The heap in use, in bytes (as text).
   */
  public static String getCurrMemory() {
    Runtime rt = Runtime.getRuntime();
    return String.valueOf(rt.totalMemory() - rt.freeMemory());
  }
}
