package com.selnolia.dataservices;

import java.io.PrintStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Utility class for maintaining an individual field operation that constitutes
 * a DsUpdate. A DsUpdateField object is composed of the following attributes:<p>
 *
 *  Field name    <br>
 *
 *  Operator value <br>
 *
 *  Update value  <br>
 *
 */
public class DsUpdateField implements Serializable {

  /////////////////////////////////////////////////////////////////////////
  // object attributes
  /////////////////////////////////////////////////////////////////////////

  private Object m_value = null;

  private String m_name = null;

  /**
   * NOT_SET prints as invalid in debugPrint; the constructor always overwrites it.
   */
  private int m_operator = DsUpdateOperators.NOT_SET;

  private int m_dataType = 0;

  /////////////////////////////////////////////////////////////////////////
  // constructor
  /////////////////////////////////////////////////////////////////////////

  /**
   * Constructor for object
   *
   * @param  elementName
   * @param  updateOperator
   * @param  value
   */
  public DsUpdateField(String elementName, int updateOperator, Object value) {
    // The data type code is fixed at construction from the value's runtime class.
    m_value = value;
    m_name = elementName;
    m_operator = updateOperator;

    // set the datatype
    if (value instanceof String) {
      m_dataType = 9;
    } else if (value instanceof Boolean) {
      m_dataType = 4;
    } else if (value instanceof Timestamp) {
      m_dataType = 5;
    } else if (value instanceof BigDecimal) {
      m_dataType = 6;
    } else if (value instanceof Double) {
      m_dataType = 7;
    } else if (value instanceof Long) {
      m_dataType = 8;
    } else {
      // Also reached for a null value, since instanceof is false for null.
      m_dataType = 10;
    }
  }

  /////////////////////////////////////////////////////////////////////////
  // utility methods
  /////////////////////////////////////////////////////////////////////////

  /**
   * Gets element name for this DsUpdateField
   *
   * @return  String
   */
  String getElementName() {
    return m_name;
  }

  /**
   * Gets value of this DsUpdateField.
   *
   * @return  Object
   */
  Object getValue() {
    return m_value;
  }

  /**
   * Gets operator value for this DsUpdateField.
   *
   * @return  int
   */
  int getOperator() {
    return m_operator;
  }

  /**
   * Gets datatype for this DsUpdateField.
   *
   * @return  int
   */
  int getDataType() {
    return m_dataType;
  }

  /**
   * Writes DsUpdateField to provided stream.
   *
   * @param  heading, IO PrintStream
   */
  void debugPrint(String heading, PrintStream stream) {
    stream.print(heading);
    stream.print(m_name);

    // Only ASSIGN through DIVIDE have symbols. Any other operator prints an invalid marker, but
    // the value is still printed.
    switch (m_operator) {
      case (DsUpdateOperators.ASSIGN) :
        stream.print(" = ");

        break;
      case (DsUpdateOperators.ADD) :
        stream.print(" + ");

        break;
      case (DsUpdateOperators.SUBTRACT) :
        stream.print(" - ");

        break;
      case (DsUpdateOperators.MULTIPLY) :
        stream.print(" * ");

        break;
      case (DsUpdateOperators.DIVIDE) :
        stream.print(" / ");

        break;
      default :
        stream.print(" - Invalid DsUpdate operation - ");

        break;
    }

    // print value
    if (m_value == null) {
      // Heading "> ", name QTY, ASSIGN and value 5 print "> QTY = 5"; a null value prints "> QTY =
      // NULL".
      stream.println(" NULL");
    } else {
      stream.println(m_value.toString());
    }
  }
}
