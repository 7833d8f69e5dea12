/*
 * Hands out numeric keys from one of three sources chosen by type: a database procedure or
 * function invoked through a call string, or the largest value found in a set of table columns.
 * Procedure and function generators count as seeded from construction and ask the driver for a new
 * value on each call, except in print-SQL mode. A MAX_VALUE generator queries every registered
 * table and column on its first call, builds a seed from that maximum and a server id, and then
 * steps the seed by INCREMENT in memory. Tables must be registered through
 * AddAssociatedTableAndColumn before the first nextValue. nextValue is synchronized, so updates to
 * the seed on one instance happen one call at a time.
 */
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.preferences.LegacyPreferences;

import java.io.Serializable;
import java.util.ArrayList;

class KeyGenerator implements Serializable {
	
	static final int    UNKNOWN = 0;
    static final int    DB_PROCEDURE  = 1;      // number 1
    static final int    DB_FUNCTION = 2;        // number 2
    static final int    MAX_VALUE = 3;          // number 3
    /**
     * The step between in-memory keys and the rounding unit of the seed; the seed keeps the server
     * id as its remainder modulo 100, so servers with different ids below 100 produce different
     * keys.
     */
    static final int  INCREMENT = 100;


  /**
   * Preference key holding this server's numeric id, read when a MAX_VALUE seed is built.
   */
  static final String  SERVER_ID   = "DataServices.General.ServerId";

    static final String GEN_SELECT   = "SELECT MAX(";
    static final String GEN_FROM     = ") FROM ";

    private long                   m_seed;
    private boolean                m_isSeeded;
    private int                    m_type;
    private String                 m_name;
    private String                 m_procedureName;
    private String                 m_tableName;      //for MAX_VALUE generator only
    private String                 m_columnName;     //for MAX_VALUE generator only
    private String                 m_generatorString;
    private ArrayList              m_tableAndColumnList; //for MAX_VALUE generator only

    /**
     * For MAX_VALUE the call string stays null and the instance unseeded until nextValue; the
     * other types build their call string here and count as seeded.
     */
    KeyGenerator(String sequenceName,
                 int    type,
                 String genString) {
      m_seed = -1;
      m_isSeeded = false;
      m_tableAndColumnList = new ArrayList();
      m_name = sequenceName;
      m_type = type;
      m_procedureName = genString;
      if (type == MAX_VALUE){ 
		  m_generatorString = null;
      } else {
		  m_generatorString = getGeneratorString(null,null,genString,type);
		  m_isSeeded = true;
      }
  }

    /**
     * The table and column given here only build the initial string; they are not added to the
     * list that seeding reads, which holds only entries from AddAssociatedTableAndColumn.
     */
    KeyGenerator(int      type,
                 String   tableName,
                 String   columnName,
                 String   genString) {
      m_seed = -1;
      m_isSeeded = false;
      m_tableAndColumnList = new ArrayList();
      m_name = null;
      m_tableName = tableName;
      m_columnName = columnName;
      m_procedureName = genString;
      m_type = type;
      m_generatorString = getGeneratorString(tableName,columnName,genString,type);
      if(type != MAX_VALUE)
          m_isSeeded = true;
        
  }

    String getTableName() {
		return m_tableName;
    }

    String getProcedureName() {
		return m_procedureName;
    }

    int getType() { return m_type; }

    synchronized Long nextValue(DsContext context, DataService drvr) throws DataServicesException {
      String[] tableAndColEntry = null;
      String columnName=null;   
      String tableName =null;
      long tmpSeed=-1;

      // Return the starting keys for printSQL mode.
      if (m_seed == -1 && context.onlyPrintSql() && drvr == null) {
		  // In print-SQL mode with no driver, the first call takes the context's start key; later
		  // calls fall to the final branch and step by INCREMENT, whatever the type.
		  m_seed = context.getPrintSqlStartKey();
		  m_isSeeded = true;
		  return new Long(m_seed);
      }
      
      // If we aren't seeded yet, get the seed from the database.
      // For MAX_VALUE generators the MAX(column) is calculated over all
      // associated tables and the largest value is used.
      if (!m_isSeeded){

		  // Runs one MAX query per registered entry and keeps the largest result; with no entries
		  // the seed stays -1 before the rounding below.
		  if (m_type == MAX_VALUE){
			 for (int idx=0; idx<m_tableAndColumnList.size(); idx++){
				//get next table and column from list
				tableAndColEntry = (String[]) m_tableAndColumnList.get(idx);
				columnName = tableAndColEntry[0];
				tableName = tableAndColEntry[1];
				//generate Max Keygen String
				m_generatorString =  getGeneratorString(tableName, columnName, m_generatorString, m_type);
				tmpSeed = drvr.generateKey( m_generatorString, m_type);
				if (tmpSeed > m_seed){
				   m_seed = tmpSeed;	
				}
			}

            // A missing, non-numeric or negative server id is treated as 0.
            String serverIdProp = LegacyPreferences.getProperty(SERVER_ID);
            int serverId = -1;
            if (serverIdProp != null) {
              try {
                serverId = Integer.parseInt(serverIdProp);
              } catch (Exception e) {
                serverId = -1;
              }
            } 
            // Example: a largest value of 1234 with server id 7 gives 1234 / 100 = 12 by integer
            // division, then 1200 + 7 + 100 = 1307; the next calls return 1407, 1507 and so on.
            if (serverId<0){
              serverId = 0;
            } 
            //calculate a new seed for MAX_VALUE keygenerator:
            // round the seed down to a multiple of INCREMENT, add the server id,
            // then step one INCREMENT past the current maximum
            m_seed =  (long) (Math.floor(m_seed/INCREMENT)*INCREMENT + serverId + INCREMENT);
			 
		  } else {
				  m_seed =  drvr.generateKey( m_generatorString, m_type);
		  }
      m_isSeeded = true;
      } else if ( (m_type != MAX_VALUE) && (!context.onlyPrintSql()) ){
			  m_seed =  drvr.generateKey( m_generatorString, m_type);
      } else {
          // Reached by a seeded MAX_VALUE generator or by any type in print-SQL mode.
          m_seed += INCREMENT;
	  }

      return new Long(m_seed);
    }

    /**
     * Procedure and function types get the same call text with one parameter placeholder;
     * MAX_VALUE gets e.g. "SELECT MAX(ID) FROM T;" for column ID and table T; any other type
     * yields null.
     */
    private String getGeneratorString(String inTableName,
									  String inColumnName,
									  String inGeneratorString,
									  int generatorType){
      String genString = null;
 
      switch (generatorType) {
        case DB_PROCEDURE:
          genString = "{ call " + inGeneratorString + "(?)}";
          break;
        case DB_FUNCTION:
          genString = "{ call " + inGeneratorString + "(?)}";
          break;
        case MAX_VALUE:
          genString = GEN_SELECT + inColumnName + GEN_FROM + inTableName + ';';
          break;
      }

      return genString;
    }
    
    /**
     * Entries are stored column first, table second, which is the order nextValue reads them back
     * in; an entry with a null name is dropped, and duplicates are kept.
     */
    void AddAssociatedTableAndColumn(String inTableName, String inColumnName){
     String[] tableAndColumnEntry = new String[2];
     tableAndColumnEntry[0]=inColumnName;
     tableAndColumnEntry[1]=inTableName;

     //add table and column entry to list
     if (inColumnName != null && inTableName != null ){
        m_tableAndColumnList.add(tableAndColumnEntry);
     }
       
   }
}
