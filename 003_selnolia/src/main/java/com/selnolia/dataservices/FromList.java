/*
 * Keeps an ordered list of FromClause entries and turns it into FROM and join-condition text in
 * two styles. The ANSI style writes the first table plainly and each later one as an INNER or LEFT
 * OUTER JOIN with its ON condition. The Oracle style lists all tables with commas and gathers
 * every join condition for the WHERE clause. When DataManager.getDM().useActiveFlag() is on and
 * neither the caller nor a clause asks for inactive rows, an ACTIVE_FLAG = 'Y' test is added per
 * table. Each build reads the join strings through the clauses, which resets any conditions added
 * to them.
 */
package com.selnolia.dataservices;

import java.util.ArrayList;
import java.util.Iterator;

class FromList extends ArrayList {
	static final String SQL_ORACLE_OJ_ACTIVE_FLAG = ".ACTIVE_FLAG (+)= 'Y'";
	
	static final String SQL_ACTIVE_FLAG = ".ACTIVE_FLAG = 'Y'";
	
    static final String SQL_FROM  = " FROM ";
    static final String SQL_WHERE = " WHERE ";
    static final String SQL_AND   = " AND ";
    static final String SQL_END_PAREN = " ) ";

    static final String EMPTY_STRING = "";
	

    /**
     * Returns the first entry whose table name matches exactly, or null when none does.
     */
    FromClause findFromClause(String tableName) {
		Iterator iter = this.listIterator();
		FromClause fromClause;
		
		while (iter.hasNext()) {
			fromClause = (FromClause) iter.next();
			if (fromClause.equals(tableName)) {
				return fromClause;
			}
		}
		
		return null;
	}

	/**
	 * Example: entries "A a" and "B b" with inner join "a.ID = b.AID" and the flag on give " FROM
	 * A a INNER JOIN B b ON a.ID = b.AID AND b.ACTIVE_FLAG = 'Y'"; the first table's flag test is
	 * left to getAnsiJoinCriteria.
	 */
	String getAnsiFromClause(boolean showInactive) {
		String fromClauseStr = SQL_FROM;
		FromClause fromClause;
		int listSize = size();
		
		for (int idx = 0; idx < listSize; ++idx) {
			fromClause = (FromClause) get(idx);
						
			if (idx == 0) {
				fromClauseStr += fromClause.getTableAndAlias();
			} else {			
				fromClauseStr += fromClause.getAnsiJoinStr();
				if(DataManager.getDM().useActiveFlag()){
					if (!showInactive && !fromClause.showInactive()){
						fromClauseStr +=  SQL_AND + fromClause.getQualifier() + SQL_ACTIVE_FLAG; 
					}
				}
			}
		}
		return fromClauseStr;
	}	
	
	/**
	 * Builds the ANSI from clause, leaving out the join strings when the
	 * select criteria already refer to the given table.
	 * @param showInactive
	 * @param tableName
	 * @param selectCriteria
	 * @return the from clause
	 */
	String getAnsiFromClause(boolean showInactive, String tableName, String selectCriteria) {
		String fromClauseStr = SQL_FROM;
		FromClause fromClause;
		int listSize = size();
		
		for (int idx = 0; idx < listSize; ++idx) {
			fromClause = (FromClause) get(idx);
						
			if (idx == 0) {
				fromClauseStr += fromClause.getTableAndAlias();
			} else {	
				// The test asks whether selectCriteria contains tableName, ignoring case; it does
				// not depend on idx, so either every table after the first is joined or none is.
				if (!(selectCriteria.matches("(?i).*"+tableName+".*"))){
					fromClauseStr += fromClause.getAnsiJoinStr();
					if (DataManager.getDM().useActiveFlag() && !showInactive && !fromClause.showInactive()){
						fromClauseStr +=  SQL_AND + fromClause.getQualifier() + SQL_ACTIVE_FLAG; 
					}
				}
			}
		}
		return fromClauseStr;
	}	
	
	/**
	 * Returns only the first table's join condition plus its active-flag test; the later tables'
	 * conditions travel in the FROM text built by getAnsiFromClause.
	 */
	String getAnsiJoinCriteria(boolean showInactive) {
		FromClause fromClause = null;
		String whereClauseStr = null;
		
		if (size() > 0) {
			fromClause = (FromClause) get(0);
			whereClauseStr = fromClause.getWhereClause();
		}
		if (DataManager.getDM().useActiveFlag()){

			if (!showInactive && !fromClause.showInactive()){
				if (whereClauseStr == null) {
					whereClauseStr = EMPTY_STRING;
				} else {
					whereClauseStr += SQL_AND;
				}
				whereClauseStr += fromClause.getQualifier() + SQL_ACTIVE_FLAG;
				
			}
		}
		return whereClauseStr;
	}		
	
	/**
	 * Example: entries "A a" and "B b" give " FROM A a, B b"; no join conditions appear here.
	 */
	String getOracleFromClause() {
		String fromClauseStr = SQL_FROM;
		FromClause fromClause;
		int listSize = size();
			
		for (int idx = 0; idx < listSize; ++idx) {
			fromClause = (FromClause) get(idx);
						
			if (idx > 0) {
				fromClauseStr += ", ";
			}
			fromClauseStr += fromClause.getTableAndAlias();
		}
				
		return fromClauseStr;
	}

    /**
     * Example with the flag on: "A a" with no condition and "B b" with "a.ID = b.AID" give
     * "a.ACTIVE_FLAG = 'Y' AND a.ID = b.AID AND b.ACTIVE_FLAG (+)= 'Y'". The (+) form is used for
     * every table after the first, whatever its join type. The result is null when nothing was
     * added.
     */
    String getOracleJoinCriteria(boolean showInactive) {
		String whereClauseStr = null;
		String newWhereClause = null;
		FromClause fromClause;
		int listSize = size();
			
		for (int idx = 0; idx < listSize; ++idx) {
			fromClause = (FromClause) get(idx);			
			newWhereClause = fromClause.getWhereClause();
			
			if (newWhereClause != null) {
				if (whereClauseStr == null) {
					whereClauseStr = newWhereClause;
				} else {
					whereClauseStr += SQL_AND + newWhereClause;
				}
			}
			
			if (DataManager.getDM().useActiveFlag()){
				if (!showInactive && !fromClause.showInactive()){
					if (whereClauseStr == null) {
						whereClauseStr = EMPTY_STRING;
					} else {
						whereClauseStr += SQL_AND;
					}

					if (idx == 0){			
						whereClauseStr += fromClause.getQualifier() + SQL_ACTIVE_FLAG;
					} else {
						whereClauseStr += fromClause.getQualifier() + SQL_ORACLE_OJ_ACTIVE_FLAG ;
					}
				}
			}
		}
		
		return whereClauseStr;
	}
}
