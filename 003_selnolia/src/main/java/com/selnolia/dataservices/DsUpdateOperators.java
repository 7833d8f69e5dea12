package com.selnolia.dataservices;

/**
 * Interface defining the set of operators recognized by an Ds Update operation
 */
public interface DsUpdateOperators {
  /**
   * Valid operators are ASSIGN through DIVIDE, 0 to 4; NOT_SET and INVALID lie outside that range.
   */
  static final int NOT_SET = -1; // default operation
  static final int ASSIGN = 0;   // assignment
  static final int ADD = 1;      // addition
  static final int SUBTRACT = 2; // subtraction
  static final int MULTIPLY = 3; // multiplication
  static final int DIVIDE = 4;   // division
  static final int INVALID = 5;  // end marker after the valid operators
}
