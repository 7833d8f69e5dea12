package com.selnolia.dataservices;

import java.io.Serializable;

/**
 * Object-level metadata: table, parent link, cascade flags and access mask.
 */
public class DsMetaHdr extends DsMetadata implements Serializable
{
  private String     m_objName;
  private String     m_parentName;
  private boolean    m_showInactive;
  private boolean    m_cascadeErase;
  private boolean    m_cascadeDelete;
  private DsMetaJoin m_joinInfo;

 /**
  * Constructor.
  * @param dataObjName     DsBean name
  * @param parentObjName   parent DsBean name
  * @param tableName       table name
  * @param tableAlias      table alias
  * @param showInactive    property
  * @param cascadeErase    property
  * @param cascadeDelete   property
  * @param access          access letters (R, W, I, D, E)
  * @param joinInfo        join to parent bean
  */
  public DsMetaHdr(String     dataObjName,
                   String     parentObjName,
                   String     tableName,
                   String     tableAlias,
                   boolean    showInactive,
                   boolean    cascadeErase,
                   boolean    cascadeDelete,
                   String     access,
                   DsMetaJoin joinInfo)
  {
    m_objName        = dataObjName;
    m_parentName     = parentObjName;
    m_tableName      = tableName;
    m_tableAlias     = tableAlias;
    m_showInactive   = showInactive;
    m_cascadeErase   = cascadeErase;
    m_cascadeDelete  = cascadeDelete;
    m_joinInfo       = joinInfo;
	
    // Access flags as a bit mask
    m_access = 0;
    // A null access string leaves the mask at 0. Letters combine by OR, so "RW" gives 3.
    if (access != null) {
      if (access.indexOf('R') != -1) {
        m_access = 1;
      }
      if (access.indexOf('W') != -1) {
        m_access |= 2;
      }
      if (access.indexOf('I') != -1) {
        m_access |= 4;
      }
      if (access.indexOf('D') != -1) {
        m_access |= 8;
      }
      if (access.indexOf('E') != -1) {
        // 'E' sets 0xa, the W and D bits together, so "RE" gives 11.
        m_access |= 0xa;
      }
    }
  }



 /**
  * Compares the object name of this header with the given name.
  * @param elementName    an element name
  * @return               if same
  */
 public boolean equals(String elementName) {
   // This is an overload like DsMetaField.equals, comparing only the object name.
   if (elementName != null) {
     return  m_objName.equals(elementName);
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
    return (m_objName);
  }


  String getTableName() {
    return m_tableName;
  }


  String getAliasName() {
    return m_tableAlias;
  }


  public int getDataType()
  {
    // A header always reports type 3, which is none of the value types accepted by
    // DsMetaField.validate.
    return (3);
  }


  DsMetaJoin getJoinInfo() {
    return m_joinInfo;
  }


  boolean cascadeDelete() {
    return m_cascadeDelete;
  }


  boolean cascadeErase() {
    return m_cascadeErase;
  }
}
