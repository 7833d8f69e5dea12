package com.selnolia.api.accessPolicy;

import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;

/**
 * A condition "element IN (SELECT returnElement FROM dataObject WHERE where)".
 */
public class PolicyManagerSubQueryBuilder extends PolicyManagerQueryBuilder {

  private final String m_elementName;
  private final String m_returnElement;
  private final String m_dataObjectName;
  private final IDsQuery m_where;

  /**
   * @param elementName the element of the restored object
   * @param returnElement the element the sub query selects
   * @param dataObjectName the data object of the sub query
   * @param where the condition of the sub query
   */
  public PolicyManagerSubQueryBuilder(String elementName, String returnElement, String dataObjectName, IDsQuery where) {
    m_elementName = elementName;
    m_returnElement = returnElement;
    m_dataObjectName = dataObjectName;
    m_where = where;
  }

  public IDsQuery buildQuery() {
    return QueryHelper.newSubQuery(m_elementName, m_dataObjectName, m_returnElement, m_where);
  }

  public String toString() {
    return m_elementName + " IN (" + m_returnElement + " FROM " + m_dataObjectName + ")";
  }
}
