package com.selnolia.api.accessPolicy;

/**
 * Collects the steps of one access decision, for the debug log.
 */
public class PolicyManagerTraceBuffer {

  private final StringBuffer m_buffer = new StringBuffer();

  public void trace(String line) {
    m_buffer.append(line).append('\n');
  }

  public String toString() {
    return m_buffer.toString();
  }
}
