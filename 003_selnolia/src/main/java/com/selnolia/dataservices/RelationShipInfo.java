/*
 * Reads one relationship definition from an XML element, with optional values from a recipe, into
 * join, cascade and access settings. It also turns the stored join keys into qualified column
 * lists for parent and child join criteria. The constructor resolves Ordinality and Access from
 * the recipe or the element's attributes, then from the parent data object, then applies the
 * abstract override and validates the result. It reads the flags, join criteria and join keys, and
 * computes the access bits, only when the element has a direct Relationship child. The key-map
 * build methods walk the same stored join key list in the same order, so the parent and child
 * column lists line up index by index.
 */
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.xml.XMLUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds generic information of all relationship within a DataObject i.e
 * JoinType etc
 * 
 */
class RelationShipInfo
{
	/**
	 * Passed as the first argument of most error messages thrown by this class.
	 */
	private String m_dataObjName;
	private String m_childDataObjName;
	private String m_parentName; 
        
	/**
	 * Assigned only by setParentDataObject, not by the constructor. getOrdinalityStr and
	 * getAccessStr fall back to it when their strings are null.
	 */
	private DataObject m_parentDataObj; 

	/* Join Information */
     	private boolean m_leftOuter = true;

	private boolean m_cascadeDelete;
	private boolean m_showInactive;
	private boolean m_changeUpdatesParent;
	private boolean m_cascadeErase;
	private String m_joinCriteriaStr;
	/**
	 * Holds JoinKeyPair objects in document order, filled by processJoinKeys. The build methods
	 * that take key maps walk it by index.
	 */
	private ArrayList m_joinKeyPairs = new ArrayList();

	private String m_ordinalityStr;

	/* Access control */
	private String m_accessStr;
	/**
	 * Bit mask derived from m_accessStr by convAccessStrToBitValue. It stays 0 until that method
	 * runs with a non-null string.
	 */
	private int m_access = 0;

	/**
	 * Read and written only through isReUsableSchema and setReUsableSchema.
	 */
	private boolean m_enhancedXMLDefn;
	private Vector m_srcDescriptors; 
	private Vector m_dstDescriptors;

	private boolean m_abstract;


        /*-------------------------------------------------------------------------
         Interface
         --------------------------------------------------------------------------*/
	RelationShipInfo( Recipe recipe, int doIndex, String dataObjName, String childObjName, Element rootElem, 
		DataObject parentDataObj, String parentName, Vector srcDescriptors, boolean doValidation)	
		throws DataServicesException
	{
		m_dataObjName = dataObjName;
		m_childDataObjName = childObjName;
		m_parentName = parentName;

		m_srcDescriptors        = srcDescriptors;


		// Recipe values take precedence over the element's attributes. doIndex selects this data
		// object's entry in the recipe.
		if (recipe != null) {
			// get Ordinality and Access from Recipe
			m_ordinalityStr = recipe.getOrdinalityStr(doIndex);
			m_accessStr = recipe.getAccessStr(doIndex);
		}else{
			m_ordinalityStr = XMLUtils.getAttributeWithNullReturn( rootElem, "Ordinality");
			m_accessStr = XMLUtils.getAttributeWithNullReturn( rootElem, "Access");
		}
		
		// Abstract is always read from the element, even when a recipe supplied the other values.
		String abstractStr = XMLUtils.getAttributeWithNullReturn( rootElem, "Abstract"); 
		
		// The parent data object fills in only what neither the recipe nor the element supplied.
		if (m_ordinalityStr == null && parentDataObj != null)
		{
            		m_ordinalityStr = parentDataObj.getOrdinality();
		}

		if (m_accessStr == null && parentDataObj != null)
		{
            		m_accessStr = parentDataObj.getAccess();
		}
		
		// An abstract relationship overrides every earlier source. Ordinality "1" makes isListDO
		// false, and access "R" makes isReadOnlyDataObject true.
		if (abstractStr != null && abstractStr.equalsIgnoreCase("y"))
		{
			m_abstract = true;
			m_ordinalityStr = "1";
			m_accessStr     = "R";
		}	

		
		// Access is checked before Ordinality, so when both are missing the Access message is the
		// one thrown.
		if (doValidation && m_accessStr == null)
		{
			throw new DataServicesException(MessageFormat.format(
                            DsUtil.getRBundle().getString( "CMGT_E_SCHEMA_MISSING_ATTRIBUTE50"),
                               new String[] { dataObjName, "mandatory", "Access in "+childObjName+" definition", null, null} ));
		}

		if (doValidation && m_ordinalityStr == null)
		{
			throw new DataServicesException(MessageFormat.format(
                            DsUtil.getRBundle().getString( "CMGT_E_SCHEMA_MISSING_ATTRIBUTE50"),
                               new String[] { dataObjName, "", "Ordinality", "Access in "+childObjName+" definition", null} ));
		}

		// Get relationship attribute
		Element currElem = getImmediateElement( rootElem, "Relationship");
		// Without a direct Relationship child, every setting below keeps its default. That means a
		// left outer join, all flags false, no join keys and access bits 0.
		if (currElem!=null)
		{
			// Read here but applied only after the join criteria are read.
			String joinOperStr = XMLUtils.getAttributeWithNullReturn( currElem, "JoinOperator");
		

			// CascadeDelete='Y'
			String strVal = XMLUtils.getAttributeWithNullReturn( currElem, "CascadeDelete");
			if (strVal!=null && strVal.equalsIgnoreCase("y"))
			{
				m_cascadeDelete = true;
			}
			else
			{
				m_cascadeDelete = false;
			}
				
			// CascadeErase='Y'
			strVal = XMLUtils.getAttributeWithNullReturn( currElem, "CascadeErase");
			if (strVal!=null && strVal.equalsIgnoreCase("y"))
				m_cascadeErase = true;
			else
				m_cascadeErase = false;

			// ShowInactive='Y'
			strVal = XMLUtils.getAttributeWithNullReturn( currElem, "ShowInactive");
			if (strVal!=null && strVal.equalsIgnoreCase("y"))
				m_showInactive = true;
			else
				m_showInactive = false;
			
			// ChangeUpdatesParent='Y'
			strVal = XMLUtils.getAttributeWithNullReturn( currElem, "ChangeUpdatesParent");
			if (strVal!=null && strVal.equalsIgnoreCase("y"))
				m_changeUpdatesParent = true;
			else
				m_changeUpdatesParent = false;

			// Find Join Criteria
			currElem = XMLUtils.getElement( currElem, "JoinCriteria");
			if (currElem!=null)
				m_joinCriteriaStr = XMLUtils.getAttributeWithNullReturn( currElem, "Value");					

		
			// The match is a case-sensitive substring test. Any operator containing "EQUI" turns
			// off the outer join, while "equi" keeps it.
			if (joinOperStr!=null && joinOperStr.indexOf("EQUI")!=-1)
				m_leftOuter = false;	

		
		
			// Process JoinKey's
			processJoinKeys( dataObjName, childObjName, rootElem, doValidation);
	
			// This is the only place the constructor computes access bits. Elsewhere, getAccess
			// computes them only while m_accessStr is still null.
			convAccessStrToBitValue();
		}
	}
	
	boolean isReUsableSchema()
	{
		return m_enhancedXMLDefn;
	}
	void setReUsableSchema( boolean reUsableSchema)
	{
		m_enhancedXMLDefn = reUsableSchema;
	}

	
	/**
	 * The field wins, then the parent's ordinality, otherwise this throws. The parent's value is
	 * returned but not stored.
	 */
	String getOrdinalityStr() throws DataServicesException
	{
		if (m_ordinalityStr == null) {
			if (m_parentDataObj == null) {	
				throw new DataServicesException(MessageFormat.format(
                            	DsUtil.getRBundle().getString( "CMGT_E_SCHEMA_MISSING_ATTRIBUTE50"),
                               new String[] {m_dataObjName, "dataObjName", "Ordinality" ,"Access in "+m_childDataObjName+" definition", null} ));
			}
			return m_parentDataObj.getOrdinality();
		}


		return m_ordinalityStr;
	}


	void setOrdinalityStr( String ordinalityStr)
	{
		m_ordinalityStr = ordinalityStr;
	}


	/**
	 * Same lookup order as getOrdinalityStr: the field, then the parent's access, otherwise an
	 * exception. The fallback is not cached here.
	 */
	String getAccessStr() throws DataServicesException	{
		if (m_accessStr == null) {
			if (m_parentDataObj == null) {	
				throw new DataServicesException(MessageFormat.format(
                            	DsUtil.getRBundle().getString( "CMGT_E_SCHEMA_MISSING_ATTRIBUTE50"),
                               new String[] { m_dataObjName, "", "Access" ,"Access in "+m_childDataObjName+" definition", null} ));
			}
			return m_parentDataObj.getAccess();
		}

		return m_accessStr;
	}

	/**
	 * When the string is null, this stores the fallback string and converts it to bits. When the
	 * string is already set, it returns whatever bits were last computed.
	 */
	int getAccess() throws DataServicesException
	{
		if (m_accessStr == null)
		{
			m_accessStr = getAccessStr();
			convAccessStrToBitValue();
		}
		return m_access;
	}
	
	/**
	 * Does not recompute m_access. For example, after setAccessStr("RW") on an object whose bits
	 * are already 1, getAccess still returns 1.
	 */
	void setAccessStr( String accessStr)
	{
		m_accessStr = accessStr;
	}

	
	String getParent()
	{
		return m_parentName;
	}
	
		
	boolean isLeftOuter()
	{
		return m_leftOuter;
	}
	
	
	boolean isAbstract()
	{
		return m_abstract;
	}

	boolean cascadeDelete()
	{
		return m_cascadeDelete;
	}


	boolean cascadeErase()
	{
		return m_cascadeErase;
	}


	boolean changeUpdatesParent()
	{
		return m_changeUpdatesParent;
	}


	void setParentDataObject( DataObject dataObj)
	{
		m_parentDataObj = dataObj;
	}
	
	
	String getJoinCriteriaStr()
	{
		return m_joinCriteriaStr;
	}


	boolean showInactive()
	{
		return m_showInactive;
	}


	int getJoinKeyPairCount()
	{
		return m_joinKeyPairs.size();
	}


	private ArrayList getJoinKeyPairList()
	{
		return m_joinKeyPairs;
	}
	

	// Exposes the mapping from the child DO's fields to the parent DO's fields;
	// returns null when there are no join keys
	HashMap getJoinKeyMap()
	{
		// The map stays null unless at least one join key was stored.
		HashMap joinKeyPairMap = null;
		ArrayList joinkeyPairs = getJoinKeyPairList();
		if (joinkeyPairs!=null &&
			joinkeyPairs.size()>0)
		{
			joinKeyPairMap = new HashMap();
		} 
		
		// With no join keys the loop does not run, so put is never reached on the null map. If two
		// pairs share a destination field, the later pair's source field overwrites the earlier
		// one.
		for (int ndx=0; ndx<joinkeyPairs.size(); ndx++)
		{
			JoinKeyPair joinKeyPair = (JoinKeyPair)joinkeyPairs.get(ndx);
			String dstJoinFieldName = joinKeyPair.getDstJoinField();
			String srcJoinFieldName = joinKeyPair.getSrcJoinField();
			joinKeyPairMap.put(dstJoinFieldName, srcJoinFieldName);			
		}
		return joinKeyPairMap;		
	}
	/**
	 * Linear search returning the first DataMap whose name equals name exactly. If none matches,
	 * it throws CMGT_E_MISSING_DATAFIELD_DEFN, naming the field and the parent.
	 */
	private DataMap getDataMap(ArrayList parentDescriptors, Vector descriptors, String name) throws DataServicesException
	{
                boolean found = false;
		for (Iterator iter = parentDescriptors.iterator(); iter.hasNext(); )
                {
                	DataMap dataMap = (DataMap)iter.next();
                        String fieldName = dataMap.getName();
                        if (fieldName.equals(name))
                        {
                        	found = true;
                                return dataMap;
                        }
		}
		if (!found)
		{
			throw new DataServicesException(MessageFormat.format(
				DsUtil.getRBundle().getString("CMGT_E_MISSING_DATAFIELD_DEFN"),
					new String[] { name, m_parentName}));
		}
		return null;
	}
	
	/**
	 * Builds one parent column per stored join key by looking up the key's source field among
	 * parentDescriptors. For example, alias "p" with source field name CUST_ID yields "p.CUST_ID".
	 */
	Vector buildParentJoinCriteria(String extObjName, String extObjAlias, HashMap keyMap, ArrayList parentDescriptors) throws DataServicesException
	{
		Vector parentCols = new Vector();
		ArrayList JoinkeyPairs = getJoinKeyPairList();
		for (int ndx=0; ndx<JoinkeyPairs.size(); ndx++)
                {
                        JoinKeyPair joinKeyPair = (JoinKeyPair)JoinkeyPairs.get(ndx);
			// A join key that buildChildJoinCriteria skips is skipped here too, so both lists stay paired
			if (keyMap!=null && keyMap.get(joinKeyPair.getDstJoinField())==null)
				continue;
			String srcJoinFieldName = joinKeyPair.getSrcJoinField();
			DataMap dataMap = getDataMap(parentDescriptors, m_srcDescriptors, srcJoinFieldName);
			String column;

			// The alias, when given, is used in preference to the external object name.
			if ( extObjAlias!=null)
				column = extObjAlias + '.' + dataMap.getSourceFieldName();
			else
				column = extObjName + '.' + dataMap.getSourceFieldName();
	
			// m_joinKeyPairs may hold more than 2 join keys
			if (extObjName!=null)
				parentCols.add( column);
		}

		return parentCols;
	}

	/**
	 * Builds one child column per stored join key, taking the column name from keyMap under the
	 * key's destination field.
	 */
	Vector buildChildJoinCriteria(String doName, String extObjName, String extObjAlias, HashMap keyMap) throws DataServicesException
	{
		Vector childCols = new Vector();

		ArrayList JoinkeyPairs = getJoinKeyPairList();
		String colName;
		for (int ndx=0; ndx<JoinkeyPairs.size(); ndx++)
                {
                        JoinKeyPair joinKeyPair = (JoinKeyPair)JoinkeyPairs.get(ndx);
			String dstJoinFieldName = joinKeyPair.getDstJoinField();

			// Without a key map the child DO keys named in the join keys cannot be resolved
			if (keyMap==null)
			{
					throw new DataServicesException(MessageFormat.format( 
						DsUtil.getRBundle().getString("CMGT_E_MISSING_KEYFIELD_DEFN"),
						new String[] { dstJoinFieldName, m_childDataObjName}));
			}
			else
			{
				// For example, a destination field ORDER_CUST mapped to column CUSTOMER_ID with
				// alias "c" yields "c.CUSTOMER_ID".
				colName = (String) keyMap.get(dstJoinFieldName);
				if (colName==null)
				{	
					// A missing key is an error only for the child data object itself
					if (doName.equals(m_childDataObjName))
					{
						throw new DataServicesException(MessageFormat.format( 
							DsUtil.getRBundle().getString(
								"CMGT_E_MISSING_KEYFIELD_DEFN"),
								new String[] { dstJoinFieldName, m_childDataObjName}));
					}
					continue;
				}
			}
			String column;

			if (extObjAlias!=null)
				column = extObjAlias + '.' + colName;
			else
				column = extObjName + '.' + colName;
	
			// m_joinKeyPairs may hold more than 2 join keys
			if (extObjName!=null)	
				childCols.addElement( column);
		}
			
		return childCols;
	}

	/**
	 * Unlike the key-map overload, this reads the SourceField attribute of every JoinKey
	 * descendant in document order, not the stored pairs, and never throws.
	 */
	Vector buildParentJoinCriteria(Element rootElem, String parentExtName, String parentExtAlias)
	{
		Vector parentCols = new Vector();
		NodeList cidList = rootElem.getElementsByTagName("JoinKey");
		int listLen = cidList.getLength(); 
		for (int idx = 0; idx < listLen; idx++)
		{
			Element currElem = (Element)cidList.item(idx);
			String column;

			if (parentExtAlias!=null)
				column = parentExtAlias + '.' + XMLUtils.getAttributeWithNullReturn( currElem, "SourceField");
			else
				column = parentExtName + '.' + XMLUtils.getAttributeWithNullReturn( currElem, "SourceField");

			// A column is added only when parentExtName is non-null, even if an alias was used to
			// build it.
			if (parentExtName!=null)
				parentCols.addElement( column);
		}

		return parentCols;
	}

	/**
	 * Element-based counterpart of the child builder. It returns null for a null map and throws on
	 * any unmapped JoinField, whatever the data object.
	 */
	Vector buildChildJoinCriteria(Element rootElem, String extObjName, String extObjAlias, HashMap keyMap) throws DataServicesException
	{
		Vector childCols = new Vector();
		if (keyMap==null)
			return null;

		NodeList cidList = rootElem.getElementsByTagName( "JoinKey");
		int listLen = cidList.getLength(); 
		for (int idx = 0; idx < listLen; idx++)
		{
			Element currElem = (Element)cidList.item(idx);
			String joinFieldName = XMLUtils.getAttributeWithNullReturn( currElem, "JoinField");
			String colName = (String) keyMap.get(joinFieldName);
			if (colName==null)
			{
				throw new DataServicesException(MessageFormat.format( 
					DsUtil.getRBundle().getString("CMGT_E_MISSING_KEYFIELD_DEFN"),
					new String[] { joinFieldName, m_childDataObjName}));
			}
			String column;

			if ( extObjAlias!=null)
				column = extObjAlias + '.' + colName;
			else
				column = extObjName + '.' + colName;
	
			childCols.addElement( column);
		}
			
		return childCols;
	}

	/**
	 * Reads the field directly with no parent fallback. Only "N" or "n" counts as a list.
	 */
	boolean isListDO()
	{
		if (m_ordinalityStr!=null && m_ordinalityStr.equalsIgnoreCase("N"))
			return true;
		else
			return false;

	}

	/**
	 * Only an exact "R" counts as read-only, so "RW" returns false. getAccessStr throws when
	 * neither the field nor a parent supplies access.
	 */
	boolean isReadOnlyDataObject() throws DataServicesException
	{
		if (getAccessStr()==null)
			return true;

		if (getAccessStr().equals("R"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

        /*-------------------------------------------------------------------------
         Implementation
         -------------------------------------------------------------------------*/
	// Collects the SrcJoinField/DstJoinField pairs of all JoinKey elements
	private void processJoinKeys( String dataObjName, String childObjName, Element rootElem, boolean doValidation) 
		throws DataServicesException
	{
		// getElementsByTagName returns all descendants in document order. JoinKey elements
		// anywhere under rootElem count, not only those inside Relationship.
		NodeList cidList = rootElem.getElementsByTagName( "JoinKey");
		int listLen = cidList.getLength(); 
		if (doValidation && listLen==0)
		{
			throw new DataServicesException(MessageFormat.format(
                            DsUtil.getRBundle().getString( "CMGT_MINIMUM_ONE_JOIN_INFO_REQUIRED"),
                                new String[] { dataObjName, childObjName } ));
		}

		for (int idx = 0; idx < listLen; idx++)
		{
			Element currElem = (Element)cidList.item(idx);
			String srcJoinField = XMLUtils.getAttributeWithNullReturn( currElem, "SrcJoinField");
			if (doValidation && srcJoinField==null)
			{
                        	throw new DataServicesException(MessageFormat.format(
                                        DsUtil.getRBundle().getString(
                                                "CMGT_MISSING_SRCJOINFIELD"),
                                                        new String[] { dataObjName, childObjName } ));
			}	

			String dstJoinField = XMLUtils.getAttributeWithNullReturn( currElem, "DstJoinField");
			if (doValidation && dstJoinField==null)
			{
                        	throw new DataServicesException(MessageFormat.format(
                                        DsUtil.getRBundle().getString(
                                                "CMGT_MISSING_DSTJOINFIELD"),
                                                        new String[] { dataObjName, childObjName } ));
			}
			
			// Without validation, a JoinKey missing either attribute is dropped without an error.
			if (srcJoinField!=null && dstJoinField!=null)
			{
				JoinKeyPair keyPair = new JoinKeyPair(srcJoinField, dstJoinField);
				m_joinKeyPairs.add( keyPair);
			}
		}
	}

	
	/**
	 * An immutable pair of the source (parent) and destination (child) join field names, as read
	 * from SrcJoinField and DstJoinField.
	 */
	private class JoinKeyPair
	{
		private String m_srcJoinField;
		private String m_dstJoinField;

		JoinKeyPair(String srcJoinField, String dstJoinField)
		{
			m_srcJoinField = srcJoinField;
			m_dstJoinField = dstJoinField;
		}
	
		String getSrcJoinField()
		{
			return m_srcJoinField;
		}

		String getDstJoinField()
		{
			return m_dstJoinField;
		}

		/**
		 * Writes both fields on one line to standard output.
		 */
		void debugPrint()
		{
			System.out.print("JoinKeyPair.m_srcJoinField=" + m_srcJoinField);
			System.out.print(" JoinKeyPair.m_dstJoinField=" + m_dstJoinField);
			System.out.println();
		}
	}

	
	/**
	 * Returns the first direct child with the given tag name, or null when there is none. Deeper
	 * descendants are ignored.
	 */
	private Element getImmediateElement( Element rootElem, String name)
	{ 	
		List cidList = XMLUtils.getDirectChildElementsByTagName( rootElem, name);
		if (cidList!=null && cidList.size()>0)
		{
			Element currElem = (Element)cidList.get(0);	
		
			return currElem;
		}

		return null;
	}		
	
	// Maps the access letters R, W, I, D and E to access bits
	private void convAccessStrToBitValue()
	{
		// A null string leaves m_access unchanged.
		if (m_accessStr==null)
			return;

		// R assigns 1, discarding earlier bits; the other letters OR bits in. Letters match
		// anywhere in the string and are case-sensitive. E adds 0xa, which is the W and D bits
		// together. For example, "RWE" gives 1, then 3, then 11, and "RI" gives 5.
		if (m_accessStr.indexOf('R') != -1)
        		m_access = 1;
        	if (m_accessStr.indexOf('W') != -1)
        		m_access |= 2;
        	if (m_accessStr.indexOf('I') != -1)
        		m_access |= 4;
        	if (m_accessStr.indexOf('D') != -1)
        		m_access |= 8;
	      	if (m_accessStr.indexOf('E') != -1)
        		m_access |= 0xa;
	} 


} // endclass RelationShipInfo
