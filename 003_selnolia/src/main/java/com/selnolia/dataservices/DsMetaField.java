package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsDataType;
import com.selnolia.api.dataservices.IDsMetaField;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Locale;

/**
 * This class contains metadata information about a DS field.
 */
public class DsMetaField extends DsMetadata implements Serializable, IDsMetaField
{
  //
  // Class variables
  //
  static final int COLUMN                       = 0;
  /**
   * Parameter kinds. The field default is 0 (COLUMN).
   */
  static final int IN_PARAMETER                 = 1;
  static final int OUT_PARAMETER                = 2;
  static final int RESULT_PARAMETER             = 3;
  static final int PARAMETER_NOT_SUPPORTED_FOR_TABLE = -1;

  //
  // Instance variables
  //
  private int      m_dataType;
  private int      m_paramType         = 0;
  private long     m_maxLength         = 0;
  private String   m_elementName;
  private String   m_dbColumnName;
  private String   m_uniqueName;
  private int      m_scale;
  private int      m_encryption;
  private int      m_columnNumber;
  private boolean  m_mandatory;
  private boolean  m_transient          = false;
  private boolean  m_defaultToUser      = false;
  private boolean  m_defaultToSysdate   = false;
  private boolean  m_defaultToLocale    = false;
  private boolean  m_usesFunction       = false;
  private boolean  m_isKey              = false;
  private String   m_keyGenerator;


  public DsMetaField(String    name,
                     String    dbColumnName,
                     String    tableName,
                     String    tableAlias,
                     int       dataType,
                     long      maxLength,
                     int       scale,
                     int       encryption,
                     boolean   writeToDB,
                     String    defaultValue,
                     boolean   isKeyField,
                     String    keyGenerator)

  {
    // All fields are copied as given, and m_paramType keeps its default of COLUMN.
    m_elementName            = name;
    m_dbColumnName           = dbColumnName;
    m_tableName              = tableName;
    m_tableAlias             = tableAlias;
    m_dataType               = dataType;
    m_maxLength              = maxLength;
    m_scale                  = scale;
    m_encryption             = encryption;
    m_transient              = !writeToDB;
    m_isKey                  = isKeyField;
    m_keyGenerator           = keyGenerator;

    // Matching is case-insensitive. Any other default value sets none of the three flags.
    if (defaultValue != null) {
      if (defaultValue.equalsIgnoreCase("SysDate")) {
        m_defaultToSysdate   = true;
      }
      else if (defaultValue.equalsIgnoreCase("User")) {
        m_defaultToUser = true;
      }
      else if (defaultValue.equalsIgnoreCase("Locale")) {
        m_defaultToLocale = true;
      }
    }

    // A column containing "(" is treated as a function expression, e.g. "UPPER(NAME)".
    if (dbColumnName != null && dbColumnName.indexOf("(") != -1) {
      m_usesFunction = true;
    }
  }



 /**
  * Compares the element name of this field with the given name.
  * @param elementName   an element name
  * @return              if same
  */
 public boolean equals(String elementName) {
   // This overloads equals with a String parameter and does not override Object.equals, so
   // collections never call it.
   if (elementName != null) {
     return  m_elementName.equals(elementName);
   }
   else {
     return false;
   }
 }


 /**
  * Returns the element name.
  * @return the element name
  **/
  public String getName()
  {
    return (m_elementName);
  }


 /**
  * Returns the database column name.
  * @return the database column name
  **/
  public String getDbColumnName()
  {
    return (m_dbColumnName);
  }


 /**
  * Returns the tablename . the column name.
  * @return the tablename . the column name
  **/
  public String getQualifiedDbColumn()
  {
    // The alias wins when set. With table "ORDERS", alias "o" and column "ID" this gives "o.ID";
    // without an alias it gives "ORDERS.ID".
    if (m_tableAlias != null) {
      return getAliasName() + "." + getDbColumnName();
    }
    else {
      return getTableName() + "." + m_dbColumnName;
    }
  }


  public String getTableName() {
    return(m_tableName);
  }


  public String getAliasName() {
    return(m_tableAlias);
  }


 /**
  * Returns whether the value encrypted.
  * @return whether the value encrypted
  **/
  public boolean isEncrypted()
  {
    // 1 means one-way and 2 means two-way. Any other positive value counts as encrypted but is
    // neither.
    return  m_encryption > 0;
  }

  public boolean isOneWayEncrypted()
  {
    return  m_encryption == 1;
  }

  public boolean isTwoWayEncrypted()
  {
    return  m_encryption == 2;
  }


 /**
  * Returns whether the value transient.
  * @return whether the value transient
  **/
  public boolean isTransient()
  {
    return  m_transient;
  }


 /**
  * @return whether field is primary key
  */
  public boolean isKeyField() {
    return m_isKey;
  }


 /**
  * Does key field have generator specified?
  */
  public boolean isGeneratedKey() {
    // Any non-null generator name counts as generated.
    if (m_keyGenerator != null) {
      return true;
    }
    else {
      return false;
    }
  }


 /**
  * @return keyGenerator
  */
  String getKeyGenerator() {
    return m_keyGenerator;
  }


 /**
  * Returns the data type.
  * @return the data type
  **/
  public int getDataType()
  {
    return (m_dataType);
  }


  public int getParameterType() {
    return(m_paramType);
  }


 /**
  * Returns the maximum length.
  * @return the maximum length
  **/
  public long getMaxLength()
  {
    return (m_maxLength);
  }


 /**
  * Returns the maximum length for the given character encoded locale.
  * @param userLocale  locale
  * @return the maximum length
  **/
  public long getMaxCharLength(Locale userLocale)
  {
    // The locale is not used; this always equals getMaxLength.
    return (m_maxLength);
  }


 /**
  * Return the scale of the numeric data type.
  * @return the scale of the numeric data type
  **/
  public int getScale()
  {
    return m_scale;
  }


  String getUniqueName()
  {
    return m_uniqueName;
  }


  public boolean isDefaultToUser() {
    return(m_defaultToUser);
  }


  public boolean isDefaultToSysDate() {
    return(m_defaultToSysdate);
  }

  public boolean isDefaultToLocale() {
    return(m_defaultToLocale);
  }


 /**
  * Validates that the datatype can hold the object.
  * @param value                contents of value
  * @throws DataServicesException
  **/
  void validate(Object value) throws DataServicesException
  {
    int actualType;

    // 10 is the unsupported data type, which accepts any value
    if (m_dataType != 10) {
      // Matching is by exact class, so an Integer or a null value maps to 10 and is rejected by
      // every typed field.
      if (value instanceof String) {
        actualType = 9;
      }
      else if (value instanceof Long){
        actualType = 8;
      }
      else if (value instanceof BigDecimal) {
        actualType = 6;
      }
      else if (value instanceof Double){
        actualType = 7;
      }
      else if (value instanceof Timestamp) {
        actualType = 5;
      }
      else if (value instanceof Boolean) {
        actualType = 4;
      }
      else if (value instanceof File) {
        actualType = 11;
      }
      else {
        actualType = 10;
      }

      if (actualType != m_dataType) {
        throw new DataServicesException (
            "Field: " + getName() + " "
            + "DataType: " + DsDataType.DESCRIPTIONS[m_dataType] + " "
            + "attempt to set value to DataType: " + DsDataType.DESCRIPTIONS[actualType]);
      }
    }
  }

}
