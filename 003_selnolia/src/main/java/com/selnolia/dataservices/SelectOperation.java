package com.selnolia.dataservices;

import java.io.StringWriter;

/**
 * Builds the SELECT text for a data object into m_operationStr, adding vendor-specific row limits.
 */
class SelectOperation extends Operation implements Cloneable
{
    private String m_selectListStr;
    private String m_orderByStr;
    private String m_groupByStr;
    private String m_additionalCriteriaStr;
    private FromList m_fromClauses;

    SelectOperation(String selectListStr,
                    FromList fromClauses,
                    String orderBy,
                    String groupBy,
                    String keyWhereClause,
                    String selectCriteria)
    {
        m_selectListStr = selectListStr;
        m_fromClauses = fromClauses;
        m_keyWhereClause = keyWhereClause;
        m_additionalCriteriaStr = selectCriteria;
        m_orderByStr = orderBy;
        m_groupByStr = groupBy;
    }

    void addJoinCriteria(String tableName, String sqlExpr)
    {
        FromClause fromClause = m_fromClauses.findFromClause(tableName);
        if (fromClause != null)
            fromClause.addToJoinStr(sqlExpr);
    }

    void buildOperationString(DsContext dsContext,
                              DataSourceInfo dsInfo,
                              boolean showInactive,
                              String selectCriteria, 
                              String orderBy)
    {
        String whereClause = null;
        int dbRowLimit = 0;

        // The context can turn showing inactive rows on but never off.
        if (showInactive == false && dsContext.showInactive())
            showInactive = true;

        // if this is a select for a list, then apply the maxResults limit property.
        m_operationStr = "";
        // Row limits apply only to lists. An explicit DB result limit wins; otherwise maxResults
        // is used when limiting is enabled and no access check is done. One extra row is fetched,
        // for example a limit of 50 fetches 51.
        if (dsContext.isList())
        {
            if (dsContext.getDBResultLimit() > 0)
                dbRowLimit = dsContext.getDBResultLimit();
            else if (DataManager.getDM().limitDBResults() && !dsContext.doAccessCheck())
                dbRowLimit = dsContext.getMaxResults();
            if (dbRowLimit > 0)
                dbRowLimit++;
        }

        // check if we should use an extra select for rownum criteria with oracle
        if (dsInfo.isOracle() && (dbRowLimit > 0))
            m_operationStr = "SELECT * FROM ( ";

        // check if we have to set the MSSQL select limit
        m_operationStr += "SELECT ";
        // TOP has to follow SELECT directly, ahead of the hint and DISTINCT.
        if (dsInfo.isMsSql() && (dbRowLimit > 0))
            m_operationStr += " TOP "+Integer.toString(dbRowLimit)+" ";

        // MSSQL allows the insertion of hint on the select clause. (Must be before DISTINCT)
        if (dsContext.hasQueryHint())
            m_operationStr += dsContext.getQueryHint();

        // implement DISTINCT on the select if we need to group by
        if (m_groupByStr != null)
            m_operationStr += " DISTINCT ";

        // The ANSI join style and the Oracle join style produce both a different FROM clause and
        // different join criteria.
        if (dsInfo.useAnsiLOJ())
        {
          m_operationStr += m_selectListStr +
                            m_fromClauses.getAnsiFromClause(showInactive);

          // read in the ANSI join criteria
          whereClause = m_fromClauses.getAnsiJoinCriteria(showInactive);
        }
        else
        {
          m_operationStr += m_selectListStr +
                            m_fromClauses.getOracleFromClause();

          // read in the where clause from the alias columns
          whereClause = m_fromClauses.getOracleJoinCriteria(showInactive);
        }

        // check if there are specific criteria passed in for the select
        if (whereClause == null)
            whereClause = selectCriteria;
        else if (selectCriteria == null)
            whereClause = whereClause;
        else
            whereClause += " AND "+ selectCriteria;

        // check if the select should return more than those records that have 
        //  an existing key in the related table
        if (whereClause == null)
        {
            if (m_additionalCriteriaStr != null)
                m_operationStr += " WHERE " + m_additionalCriteriaStr;
        }
        else
        {
            if (m_additionalCriteriaStr == null)
                m_operationStr += " WHERE " + whereClause;
            else
                m_operationStr += " WHERE " + whereClause + " AND " + m_additionalCriteriaStr;
        }

        // check if we have to add order by and group by
        if (m_groupByStr != null)
            m_operationStr += " GROUP BY " + m_groupByStr;
        
        // A passed orderBy is appended verbatim and must carry its own " ORDER BY " keyword. The
        // stored order string gets the keyword added here.
        if ( orderBy != null )
            m_operationStr += orderBy;
        else
        {
            if (m_orderByStr != null)
                m_operationStr += " ORDER BY " + m_orderByStr;
        }

        // check if we just have to close the rownum select
        if (dsInfo.isOracle() && (dbRowLimit > 0))
            m_operationStr += ") WHERE ROWNUM <= "+Integer.toString(dbRowLimit)+" ";

        // FETCH FIRST goes last, after ORDER BY.
        if (dsInfo.isDB2() && (dbRowLimit > 0))
            m_operationStr += " FETCH FIRST " + Integer.toString(dbRowLimit) +" ROWS ONLY ";

    }

    void setOperationString(String sqlString)
    {
        m_operationStr = sqlString;
    }

    String getOrderString()
    {
        return m_orderByStr;
    }

    String getGroupByString()
    {
        return m_groupByStr;
    }

    void setOrderString(String orderStr)
    {
        m_orderByStr = orderStr;
    }

    String getKeyWhereClause()
    {
        return m_keyWhereClause;
    }

    void setKeyWhereClause(String keyWhereClause)
    {
        m_keyWhereClause = keyWhereClause;
    }

    boolean usesResultSet()
    {
        return true;
    }

    /**
     * The copy shares the same FromList instance, so join criteria added to one are seen by both.
     * The built operation string is not copied.
     */
    protected Object clone()
    {
        SelectOperation newOp = 
            new SelectOperation(m_selectListStr, m_fromClauses, m_orderByStr, m_groupByStr, 
                                m_keyWhereClause, m_additionalCriteriaStr);
        return newOp;
    }
    
    public String toString()
    {
        StringWriter buffer = new StringWriter();
        
        return buffer.toString();
    }
    
    /**
     * Selects only the given key column, aliased USER_KEY, for use as a segment.
     */
    protected String buildOperationStringForSegment( DataSourceInfo dsInfo,
                                                     String selectCriteria,
                                                     String tableName,
                                                     String externalName,
                                                     boolean showInactive )
    {        
        String whereClause = null;
        String sqlStr;
                
        sqlStr = "SELECT ";
        // implement DISTINCT on the select if we need to group by
        if (m_groupByStr != null)
            sqlStr += " DISTINCT ";
        sqlStr += tableName + '.' + externalName + " AS USER_KEY";

        if (dsInfo.useAnsiLOJ())
        {
          sqlStr += m_fromClauses.getAnsiFromClause( true, tableName, selectCriteria );

          // read in the ANSI join criteria
          whereClause = m_fromClauses.getAnsiJoinCriteria(showInactive);
        }
        else
        {
          sqlStr += m_fromClauses.getOracleFromClause();
          
          // read in the where clause from the alias columns
          whereClause = m_fromClauses.getOracleJoinCriteria(showInactive);
        }

        // check if there are specific criteria passed in for the select
        if (whereClause == null)
            whereClause = selectCriteria;
        else if (selectCriteria == null)
            whereClause = whereClause;
        else
            whereClause += " AND "+ selectCriteria;

        // check if the select should return more than those records that have 
        //  an existing key in the related table
        if (whereClause == null)
        {
            if (m_additionalCriteriaStr != null)
                sqlStr += " WHERE " + m_additionalCriteriaStr;
        }
        else
        {
            if (m_additionalCriteriaStr == null)
                sqlStr += " WHERE " + whereClause;
            else
                sqlStr += " WHERE " + whereClause + " AND " + m_additionalCriteriaStr;
        }

        // The key filter is appended with WHERE when no clause was written before it, otherwise
        // with AND.
        sqlStr += (whereClause == null && m_additionalCriteriaStr == null) ? " WHERE " : " AND ";
        sqlStr += " ("+
                  tableName + '.' + externalName + 
                  " IS NOT NULL "+
                  ") ";

        // check if we have to add order by and group by
        if (m_groupByStr != null)
            sqlStr += " GROUP BY " + m_groupByStr;

        return sqlStr;
    }
    
}
