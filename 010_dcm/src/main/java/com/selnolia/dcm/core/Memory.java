package com.selnolia.dcm.core;

/**
 * Memory use of this program.
 */
public class Memory {

  /**
   * The heap in use, in bytes.
   */
  public static long getCurrMemory() {
    Runtime rt = Runtime.getRuntime();
    return rt.totalMemory() - rt.freeMemory();
  }
}
