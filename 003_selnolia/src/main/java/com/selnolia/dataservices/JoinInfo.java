/*
 * Describes one join from a data object to a table: the table and optional alias, the parent and
 * child join columns, the join type, extra criteria and the one-to-many, localized and
 * show-inactive flags. getTable and getTableReference give the "table alias" form used in a FROM
 * list and the qualifier used in column names. cloneJoinInfo builds a new JoinInfo in which a
 * parent's table name, alias and column qualifiers are rewritten to a child's. deepCopy copies the
 * fields into a new instance. Copies share the column Vectors with the source unless the columns
 * were rewritten.
 */
package com.selnolia.dataservices;

import java.util.Enumeration;
import java.util.Vector;

class JoinInfo {
        private String                  m_doObjName;
        private String                  m_table;
        private String                  m_alias;
        /**
         * Column names are strings qualified like "L1.ID"; cloneJoinInfo takes the text before the
         * first dot as the qualifier, and a "null." prefix marks a column whose parent object is
         * null.
         */
        private Vector                  m_parentColumns;
        private Vector                  m_childColumns;
        private boolean                 m_leftOuter;
        private String                  m_joinCriteria;
        private boolean                 m_oneToMany;
        /**
         * Starts false in the full constructor and is set only through markLocalized; nothing
         * clears it.
         */
        private boolean                 m_isLocalized;
        private boolean                 m_showInactive;

        /**
         * Leaves every field at its default, including null column Vectors; cloneJoinInfo fills
         * all of them except the localized flag.
         */
        JoinInfo() {};

        JoinInfo(String      doObjName,
                String       table,
                String       alias,
                Vector       parentColumns,
                Vector       childColumns,
                boolean      leftOuterJoin,
                String       joinCriteria,
                boolean      oneToMany,
                boolean      showInactive) {
                        m_doObjName     = doObjName;
                        m_table         = table;
                        m_alias         = alias;
                        m_parentColumns = parentColumns;
                        m_childColumns  = childColumns;
                        m_leftOuter     = leftOuterJoin;
                        m_joinCriteria  = joinCriteria;
                        m_oneToMany     = oneToMany;
                        m_isLocalized   = false;
                        m_showInactive  = showInactive;
                }

        /**
         * The name columns of this join are qualified with: the alias when there is one, else the
         * table.
         */
        String getTableReference() {
                if (m_alias != null) {
                        return m_alias;
                } else {
                        return m_table;
                }
        }

        /**
         * Example: table COM_PROD_LOCS with alias L1 gives "COM_PROD_LOCS L1"; without an alias
         * only the table name is returned.
         */
        String getTable() {
                if (m_alias != null) {
                        return m_table + ' ' + m_alias;
                } else {
                        return m_table;
                }
        }

        String getJoinCriteria() {
                return m_joinCriteria;
        }

        /**
         * Enumerates the stored Vector directly, so it reflects any later change made to that
         * Vector, including through copies that share it.
         */
        Enumeration getParentColumns() {
                return m_parentColumns.elements();
        }

        Enumeration getChildColumns() {
                return m_childColumns.elements();
        }

        boolean isLeftOuter() {
                return m_leftOuter;
        }

        boolean showInactive() {
                return m_showInactive;
        }

        void setJoinType(boolean leftOuterJoin) {
                m_leftOuter = leftOuterJoin;
        }

        boolean isLocalized() {
                return m_isLocalized;
        }

        void markLocalized() {
                m_isLocalized = true;
        }

        boolean isOneToMany() {
                return m_oneToMany;
        }

        String getDoObjName() {
                return m_doObjName;
        }

        String getExtObjName() {
                return m_table;
        }
        
        String getExtAliasName() {
                return m_alias;
        }

        void setDoObjName(String doObjName) {
                m_doObjName = doObjName;
        }

        void setExtObjName(String extObjName) {
                m_table = extObjName;
        }
        
        void setExtAliasName(String extAlias) {
                m_alias= extAlias;
        }

        /*  When we override a child topic with a base topic, we need to override
         *  the join information for the alias from the parent content topic.
         *  This method clones the join info if the alias is needed to be overriden.
         *  Needed for multiple join information
         */
         
        JoinInfo cloneJoinInfo(String objName, String extObjName, String extAliasName) {
                // Takes the parent qualifier from the first parent column, e.g. "L1.ID" becomes
                // "L1"; a column without a dot is used whole. If that qualifier already names the
                // child table or alias, the join already points at the child and this object is
                // returned, not a copy.
                String parentColName = null;
                if (m_parentColumns.size() > 0) {
                    parentColName = (String)m_parentColumns.get(0);
                     int idx = parentColName.indexOf(".");
                     if (idx > -1) 
                       parentColName = parentColName.substring(0,idx);
                    if (parentColName.equals(extObjName) || parentColName.equals(extAliasName)) {
                            return this;
                    }
                }
                // With an alias, the derived qualifier is treated as the parent alias; without
                // one, as the parent table name, so the five-argument form knows which of the two
                // to swap. With no parent columns both parent names passed on are null.
                if (m_alias != null) {
                        return cloneJoinInfo(objName, null, parentColName, extObjName, extAliasName);
                } else {
                        /*  We need to compare the object name with the parent exengine name.
                         *  This is to override the object name with the extengine name
                         *  if the object joins with the localized table.
                         */
                        return cloneJoinInfo(objName, parentColName, null, extObjName, extAliasName);
                }
        }

        /**
         * Starts as a field-by-field copy that shares the original column Vectors; the localized
         * flag is not copied, so the result starts unlocalized.
         */
        JoinInfo cloneJoinInfo(String objName, String parentExtObjName,String parentExtAliasName, String extObjName, String extAliasName) {
                Vector                  parentCols = new Vector();
                Vector                  childCols = new Vector();
                JoinInfo                pJoinInfo = new JoinInfo();
                String joinColumns = null;

                pJoinInfo.m_doObjName = m_doObjName;
                pJoinInfo.m_table = m_table;
                pJoinInfo.m_alias = m_alias;
                pJoinInfo.m_leftOuter = m_leftOuter;
                pJoinInfo.m_parentColumns = m_parentColumns;
                pJoinInfo.m_childColumns = m_childColumns;
                pJoinInfo.m_joinCriteria = m_joinCriteria;
                pJoinInfo.m_showInactive = m_showInactive;
                pJoinInfo.m_oneToMany = m_oneToMany;
                
                /*  Override the table name from the parent table name to the child table name
                 *  if the pJoin table equals the parent table name
                 *  eg, Table List is COM_PROD_LOCS L1, so pJoin table name is 
                 *  COM_PROD_LOCS_TRANS. In a locTrans object, the table name is 
                 *  COM_PROD_LOCS_TRANS L2. This will override the parent content object join criteria.
                 */
                
                if (m_table != null && extObjName != null && m_table.equals(parentExtObjName)) {
                			// The table is swapped only when it equals the parent table name;
                			// otherwise the copy keeps this join's table.
                			pJoinInfo.m_table = extObjName;
                }
                
                // override the parent alias name with the child alias name
                if (m_alias != null && extAliasName != null && m_alias.equals(parentExtAliasName)) {
                			// Same rule for the alias: it is swapped only when it equals the
                			// parent alias and a child alias is given.
                			pJoinInfo.m_alias = extAliasName;
                }
                
                // Each parent column is rewritten by the first rule that fits: a "null." prefix
                // takes the child table name, a parent-alias qualifier takes the child alias, a
                // parent-table qualifier takes the child table. A column that fits none is left
                // out of the new list.
                Enumeration enumCols =  m_parentColumns.elements();
                while (enumCols.hasMoreElements()) { 
                	 joinColumns = (String)(enumCols.nextElement());
                	  /* This is for processing join info's
                       parent object is null */
                     if (joinColumns.startsWith("null.")) {
                     		// Example: "null.ID" with child table COM_X becomes "COM_X.ID".
                     		joinColumns = substitute(joinColumns, "null.", extObjName + ".");
                			parentCols.add(joinColumns);                            	
                                        
                    } else if (joinColumns != null && joinColumns.indexOf(parentExtAliasName + ".") > -1) {     
                                // Every occurrence of the qualifier is replaced: "L1.ID"
                                // with L1 to L2 gives "L2.ID".
                                joinColumns = substitute(joinColumns, parentExtAliasName + ".", extAliasName == null ? null : extAliasName + ".");
                                parentCols.add(joinColumns);
                    } else if (joinColumns != null && (joinColumns.indexOf(parentExtObjName + ".") > -1)) {
                     		// Checked after the alias rule, so when a column holds both qualifiers
                     		// only the alias is rewritten.
                     		joinColumns = substitute(joinColumns, parentExtObjName + ".", extObjName == null ? null : extObjName + ".");
                     		parentCols.add(joinColumns);
                    }
                
                }
                
                // The child columns go through the same three rules; columns that fit none are
                // again left out.
                enumCols =  m_childColumns.elements();
                while (enumCols.hasMoreElements()) {
                    joinColumns = (String)(enumCols.nextElement());
                    // Unlike the parent loop, an unqualified child column is given the child alias
                    // rather than the child table name.
                    if (joinColumns.startsWith("null.")) {
                            /* we need to prepend the child object, 
                                currently it is extObjName or alias_name */
                            joinColumns = substitute(joinColumns, "null.", extAliasName + ".");
                            childCols.add(joinColumns);
                } else if (joinColumns != null && (joinColumns.indexOf(parentExtAliasName + ".") > -1)) {
                                        
                                joinColumns = substitute(joinColumns, parentExtAliasName + ".", extAliasName == null ? null : extAliasName + ".");
                                childCols.add(joinColumns);
                    } else if (joinColumns != null && (joinColumns.indexOf(parentExtObjName + ".") > -1)) {             
                        joinColumns = substitute(joinColumns, parentExtObjName + ".", extObjName == null ? null : extObjName + ".");
                        childCols.add(joinColumns);
                    }
                    
                }
                         
                // A rewritten list replaces the original only when it is non-empty; if no column
                // matched, the copy keeps sharing this object's Vector.
                if (parentCols.size() > 0) {
                        pJoinInfo.m_parentColumns = parentCols;
                }
                if (childCols.size() > 0) {
                        pJoinInfo.m_childColumns = childCols;
                }
                return pJoinInfo;
        }


 /*
  *  Perform a substitution with a new string. This method performs
  *  all substitutions, starting from the start of the target.
  */

        private String substitute(
            String       target,
            String       oldString,
            String       newString) {

            // Example: target "L1.A = L1.B", old "L1.", new "L2." gives "L2.A = L2.B": text
            // between matches is copied, each match is replaced, and the tail after the last match
            // is appended.
            StringBuffer            buf = new StringBuffer();
            int                        fromIndex = 0;
                int                                toIndex;

                    // A null old or new string means nothing to replace, so the target is returned
                    // as it is.
                    if (oldString == null || newString == null) return target;
          

                    // The search resumes just past each replaced match, so matches never overlap
                    // and inserted text is never searched again.
                    while ((toIndex = target.indexOf(oldString, fromIndex)) != -1) {
                

                            // Skips the copy when two matches are adjacent or the first match is
                            // at the very start.
                            if (fromIndex != toIndex) {
                                    buf.append(target.substring(fromIndex, toIndex));
                                
                            }

                


                            buf.append(newString);
                            fromIndex = toIndex + oldString.length();
                    }


 

                    buf.append(target.substring(fromIndex));
 
                    return buf.toString();
        }

 
    
        /**
         * The column Vectors are passed by reference, so the copy and this object share them and a
         * change to one list shows in both.
         */
        JoinInfo deepCopy() {
 
                JoinInfo info = new JoinInfo(m_doObjName,
                                             m_table,
                                             m_alias,
                                             m_parentColumns,
                                             m_childColumns,
                                             m_leftOuter ? true : false,
                                             m_joinCriteria,
                                             m_oneToMany ? true : false,
                                             m_showInactive);
  
                // The constructor always clears the localized flag, so it is restored here.
                if (m_isLocalized) info.markLocalized();

                return info;
        }
}
