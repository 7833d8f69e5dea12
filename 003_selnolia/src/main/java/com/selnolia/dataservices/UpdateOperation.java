package com.selnolia.dataservices;

import java.io.StringWriter;

// ****************************************************************************
/**
 * Purpose: A concrete SQL operation for update operations
 *
*/
class UpdateOperation extends Operation implements Cloneable {

   
  private String m_updateStr; // constructor provided clause
  private String m_sets; // values to set
  private String m_keyWhereClause; 

  
  /**
   * @param updateStr the update clause
   * @param keyWhereClause the key where clause
   */  
  UpdateOperation(String updateStr, String keyWhereClause) {

    // Keep the parts around so that the operation string can be rebuilt
    // when one of them is replaced.
    m_updateStr      = updateStr;
    // Until set clauses are supplied, the operation string is the update clause alone, without the
    // key where clause.
    m_operationStr = updateStr;
    m_keyWhereClause = keyWhereClause;
  }

  void setSetClauses(String sets) {
    // The parts are joined with no separators, so each part supplies its own spacing. For example
    // "UPDATE T SET " + "A=?" + " WHERE K=?".
    m_operationStr = m_updateStr + sets + (m_keyWhereClause != null ? m_keyWhereClause : "");
    m_sets = sets;
  }

  // ****************************************************************************
  // Accessors
  // ****************************************************************************
  String getKeyWhereClause() {
    return m_keyWhereClause;
  }
  void setKeyWhereClause(String keyWhereClause) {

    // With sets present, the where clause is appended directly to them.
    if (m_sets != null) 
      m_operationStr = m_updateStr + m_sets + (keyWhereClause != null ? keyWhereClause : "");
    else if (keyWhereClause != null)
      m_operationStr = m_updateStr + keyWhereClause;
    else
      m_operationStr = m_updateStr;
    m_keyWhereClause = keyWhereClause;
  }

  /**
   * Clone method - Shallow copy of the update clause and key where clause.
   */
  protected Object clone() {
    // The copy is built through the constructor. Set clauses are not carried over, so its
    // operation string is just the update clause.
    return new UpdateOperation(m_updateStr, m_keyWhereClause);
  }

  // ****************************************************************************
  // Methods overridden from Operation.  
  // ****************************************************************************
  
  /**
   * Returns a printable version of this operation.
   *
   * @return String an empty string.
   */
  public String toString()
  {
    StringWriter buffer = new StringWriter();
    
    return buffer.toString();
    
  }

}
