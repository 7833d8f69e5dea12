package com.selnolia.dataservices;

/**
 * Interface defining valid DataService Service types
 */
public interface DsSrvcType {
  /**
   * Valid service types lie strictly between NOT_SET and INVALID.
   */
  static final int NOT_SET = 0;  // initial service type
  static final int JDBC    = 1;  // jdbc services
  static final int MSG     = 2;  // messaging services
  static final int INVALID = 3;  // end marker after the valid service types
}
