package com.selnolia.dcm.core;

import javax.servlet.ServletConfig;

/**
 * Start-up step run by the front servlet after the Initables, once per web program.
 */
public interface InitStrategy {

  public void init(ServletConfig config) throws Exception;
}
