/*
 * Holds one table of a SQL FROM list with its optional alias, a base join condition and a working
 * copy of that condition. addToJoinStr extends the working copy with AND-ed conditions;
 * getWhereClause and getAnsiJoinStr return the working copy and then reset it to the base, so
 * added conditions last for exactly one read. The isLeftOuter and showInactive flags are fixed at
 * construction.
 */
package com.selnolia.dataservices;

import java.io.Serializable;

class FromClause implements Serializable {
	static final String SQL_ANSI_LEFT_OUTER = " LEFT OUTER JOIN ";
	static final String SQL_ANSI_EQUI_JOIN = " INNER JOIN ";
	static final String SQL_ON = " ON ";
	static final String SQL_AND = " AND ";

	
	private String   m_tableName;
	private String   m_alias;
	private String   m_joinStr;
	private String   m_modifiedJoinStr;
	private boolean  m_isLeftOuter;
	private boolean  m_showInactive;

    FromClause(String tableName, String alias, String joinStr, boolean leftOuterJoin, boolean showInactive) { 
		m_tableName = tableName; 
		m_alias     = alias;
		m_isLeftOuter = leftOuterJoin;
		// A null or all-blank join string is stored as null, so the reads and addToJoinStr see "no
		// condition" rather than an empty one.
		if ((joinStr == null) || (joinStr.trim().length() == 0)) {
			m_joinStr  = null;		
		} else {
			m_joinStr  = joinStr;
		}
		m_modifiedJoinStr  = m_joinStr;
		m_showInactive = showInactive;
	}

    String getTableName() { 
		return m_tableName;
	}

    String getAlias()     { 
		return m_alias; 
	}

    /**
     * The qualifier that column names use: the alias when set, else the bare table name.
     */
    String getQualifier() { 
		if (m_alias != null) {
			return m_alias;
		} else {
			return m_tableName; 
		}
	}

    String getTableAndAlias() { 
		if (m_alias == null) {
			return m_tableName;
		} else {
			return m_tableName + " " + m_alias; 
		}
	}

	/**
	 * Reading consumes any conditions added since the last reset; a second call returns only the
	 * base condition.
	 */
	String getWhereClause() { 
		String whereClause = m_modifiedJoinStr;
		resetJoinStr();
		return whereClause; 
	}

    String getAnsiJoinStr() { 
		String joinStr;
		
		if (m_isLeftOuter) {
			joinStr = SQL_ANSI_LEFT_OUTER + m_tableName;
		} else {
			joinStr = SQL_ANSI_EQUI_JOIN + m_tableName;
		}
		
		if (m_alias != null) {
			joinStr += " " + m_alias;
		}

		// Uses the working copy, so conditions added through addToJoinStr land after ON before the
		// reset below.
		joinStr += SQL_ON + m_modifiedJoinStr;

		resetJoinStr();
		return joinStr;
	}

	void resetJoinStr() {
		m_modifiedJoinStr = m_joinStr;
	}

	void addToJoinStr(String newClause) {
		// The addition is joined with AND to any existing condition and lasts until the next reset.
		if (m_modifiedJoinStr == null) {
			m_modifiedJoinStr = newClause;
		} else {
			m_modifiedJoinStr += SQL_AND + newClause;
		}
	}

    boolean isLeftOuterJoin() { 
		return m_isLeftOuter; 
	}

    /**
     * An overload taking a table name, not Object.equals; the match is exact and case-sensitive,
     * and false when either name is null.
     */
    boolean equals(String tableName) {
		if (m_tableName != null && tableName != null) {
			return (m_tableName.compareTo(tableName) == 0);
		} else {
			return false;
		}
	}


	boolean showInactive() {
		return m_showInactive;
	}
}
