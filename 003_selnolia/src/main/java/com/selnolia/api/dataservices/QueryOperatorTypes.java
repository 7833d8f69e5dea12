package com.selnolia.api.dataservices;

/**
 * Operator types.
 */
public interface QueryOperatorTypes
{
  /**
   * AND and OR, 0 and 1, join whole queries. Values from 2 upward compare a single element.
   */
  int AND    = 0;
  /**
   * OR  Operator
   */
  int OR   = 1;
  /**
   * Equal =
   */
  int EQUALS = 2;
  /**
   * GT
   */
  int GT     = 3;

  /**
   * GE
   * GT or equal
   */
  int GE     = 4;
  /**
   * LT
   */
  int LT     = 5;
  /**
   * LE
   * LT or equal
   */
  int LE     = 6;
  /**
   * LIKE
   */
  int LIKE   = 7;
  /**
   * EQUALS_IGNORE_CASE
   */
  int EQUALS_IGNORE_CASE = 8;

  int INTERSECT = 9;
  /**
   * <>
   */
  int NOT_EQUALS = 10;

  int CONTAINS = 11;
};
