package com.selnolia.dataservices;

/**
 * Interface defining valid DataService Sub Service types
 */
public interface DsSrvcSubType {
  static final int NOT_SET = 0;  // initial sub-service type
  static final int ORACLE  = 1;  // Oracle
  static final int MS      = 2;  // Microsoft SQL Server
  static final int DB2     = 3;  // DB2
  /**
   * Valid sub-types lie strictly between NOT_SET and INVALID.
   */
  static final int DEFAULT = 4;
  static final int INVALID = 5;  // end marker after the valid sub-service types
}
