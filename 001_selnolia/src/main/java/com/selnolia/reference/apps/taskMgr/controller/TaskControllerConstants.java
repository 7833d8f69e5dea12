/*
 * Numeric task status codes held as Long constants: new 10, open 20, closed 30.
 */
package com.selnolia.reference.apps.taskMgr.controller;

/**
 * Task status codes.
 */
public interface TaskControllerConstants {

  public static final Long NEW_STATUS = new Long(10);
  public static final Long OPEN_STATUS = new Long(20);
  public static final Long CLOSED_STATUS = new Long(30);
}
