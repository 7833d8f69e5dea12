package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsDataType;
import com.selnolia.api.dataservices.DsLookupHelper;
import com.selnolia.api.dataservices.ICodeAndStringLookUpObject;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDataBeanIterator;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.objmgr.OMFactory;
import com.selnolia.api.objmgr.ObjManager;
import com.selnolia.api.preferences.Preferences;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Cache of lookup rows per locale and lookup type, filled once by initialize. The getters return
 * null until initialize has completed without error.
 */
public class LookupHelper extends DsLookupHelper   {

	private static final Logger log = LogManager.getLogger(LookupHelper.class);

 	private static final String PACKAGE_NAME ="com.selnolia.dataservices.utils";
 	private static final String LOOKUP_CODE ="LookupCode";
 	private static final String LKUP_PROP_NM_PRFX = "DataServices.Lookups.Lookup";
	private static final String LKUP_PROP_NM_SUFX = ".Type";
	private static final String LKUP_PROP_NM_DOBJ_SUFX = ".DataObject";
	private static final String PKG_NM_FOR_EXT_LOOKUP_BEANS = "com.selnolia.bean.simple.";
	
	//Keyed by locale and lookup type
	Hashtable m_localeAndLkupTypeMap = null;
	/**
	 * Inner table for one locale and type. During loading this field also serves as a working
	 * pointer to the table currently being filled, so loading must stay inside the synchronized
	 * initialize.
	 */
	Hashtable m_codeStringLkupMap = null;
	
	/**
	 * Keyed by lookup type and code, valued by external code; filled by loadExternalLookupCodes.
	 */
	Hashtable m_lkupTypeAndCodeMap = new Hashtable();
	/**
	 * Keyed by lookup type and external code, valued by the lookup code as a Long.
	 */
	Hashtable m_externalCodeMap = new Hashtable();
	
	CodeAndStringLookUpObject m_member=null;
	
	LocaleAndTypeLookUpObject m_localeSearchObject = new LocaleAndTypeLookUpObject();
	
	boolean m_initialized = false;
	
	
	/**
	 * Package-private, so instances can only be created from inside this package.
	 */
	LookupHelper() { 
	
	}
	
	/**
	 * Initializes the LookupHelper Object.
	 * 
	 * The LookUpCodes and LookUpDescriptions are read through the
	 * DataServicesLookupHelperListBean and loaded in memory.
	 * 
	 * Also, external Lookup Objects, which have been declared in the preferences, 
	 * are loaded into the LookUpHelper during the initialization
	 * 
	 * @throws DataServicesException
	 */
	synchronized void initialize() throws DataServicesException {
		
		LocaleAndTypeLookUpObject localeLookupObj = null;
		CodeAndStringLookUpObject codeLookUpObj = null;
		DataListBean listBean = null;
		DataBean lookupBean = null;
		ListIterator iterator = null;
		Vector tmpVector=null;
		
		DataContext context = new DataContext();
		ObjManager ObjMgr = OMFactory.getObjManager();
		
		// The main table is replaced on every call, so a repeated initialize rebuilds it from
		// scratch.
		m_localeAndLkupTypeMap = new Hashtable();

		context.setMaxResults(-1);
		context.setMaxPaginatedResults(-1);
		context.setNumPerPage(-1);
		
		try {
			//Load DataService lookups from table
			listBean = (DataListBean) ObjMgr.getObjectByName(
			    "com.selnolia.bean.simple.DataServicesLookupHelperListBean");

			// Rows arrive in ascending LookupCode order. For any key only the first row inserted
			// is kept, so this order decides which row wins when keys collide.
			listBean.addSort(LOOKUP_CODE, true);
			try {
    			// An empty table is not an error. Loading goes on, and the external lookup beans
    			// can still fill the cache.
    			listBean.restore(context, null);
    		} catch (NoDataFoundException noDataExp) {
            // No data found to load. Continue on 
    		    if (log.isDebugEnabled())
    		        log.debug(noDataExp, noDataExp);
    		}
			iterator = listBean.getIterator();
			
			//Loading the lookup objects into the Hashtable
			lookupBean = null;
			localeLookupObj = new LocaleAndTypeLookUpObject();
			codeLookUpObj = new CodeAndStringLookUpObject();

			// The loop ends when next() returns null, not through hasNext().
			while ((lookupBean = (DataBean) iterator.next()) != null) {
				//Getting the lookupcodeStringObject to add to the hashtable 
				localeLookupObj = new LocaleAndTypeLookUpObject(
					lookupBean.getValueByName("Locale"), 
					lookupBean.getValueByName("LookupType")
				);

				m_codeStringLkupMap = (Hashtable)m_localeAndLkupTypeMap.get(localeLookupObj);
				
				//Hashtable of CodeAndStringLookUpObject : 
				if (m_codeStringLkupMap == null) {
					m_codeStringLkupMap = new Hashtable();
					//The m_codeStringLkupMap is not present in the map, 
					//so put it into the map.
					m_localeAndLkupTypeMap.put(localeLookupObj,m_codeStringLkupMap);
				}
				
				codeLookUpObj = new CodeAndStringLookUpObject(
					lookupBean.getElementByName(LOOKUP_CODE).getLongValue().longValue(), 
					lookupBean.getValueByName("Description")
				);
				
				// Every row goes into the same inner table twice, once hashed by code and once by
				// description. This entry answers code-to-description queries, so its member list
				// holds the description. For example, code 5 with "Open" stores ["Open"].
				codeLookUpObj.setHashCodeToReturn(CodeAndStringLookUpObject.RETURN_CODE_HASH);
				m_member = (CodeAndStringLookUpObject)m_codeStringLkupMap.get(codeLookUpObj);
				if(m_member == null) {
					tmpVector = new Vector();
					tmpVector.add(lookupBean.getValueByName("Description"));
					codeLookUpObj.setMemberList(tmpVector);
					//adding the databean to the lookupCodeStringobject.
					codeLookUpObj.setDataBean(lookupBean);
					m_codeStringLkupMap.put(codeLookUpObj, codeLookUpObj);
				}
				
				codeLookUpObj = new CodeAndStringLookUpObject(
					lookupBean.getElementByName(LOOKUP_CODE).getLongValue().longValue(), 
					lookupBean.getValueByName("Description")
				);
				
				// This second entry answers description-to-code queries. For the same row its
				// member list holds [5].
				codeLookUpObj.setHashCodeToReturn(CodeAndStringLookUpObject.RETURN_DESC_HASH);
				m_member = (CodeAndStringLookUpObject)m_codeStringLkupMap.get(codeLookUpObj);
				if(m_member == null) {
					tmpVector = new Vector();
					tmpVector.add(lookupBean.getElementByName(LOOKUP_CODE).getLongValue());
					codeLookUpObj.setMemberList(tmpVector);
					//adding the databean to the lookupCodeStringobject.
					codeLookUpObj.setDataBean(lookupBean);
					m_codeStringLkupMap.put(codeLookUpObj,codeLookUpObj);
				}
				
				// External codes are collected for every row, even if both cache entries above
				// were skipped as duplicates.
				loadExternalLookupCodes(lookupBean );
				
			}
			
			loadExternalLookUpObjects();
			
			// This is set only after both the table rows and the preference-declared beans have
			// loaded. Any exception leaves it unchanged and is rethrown as DataServicesException
			// carrying only the message text.
			m_initialized = true;
			
		} catch (Exception ex) {			
		    ex.printStackTrace();
		    throw new DataServicesException("Unable to Initialize Look up cache " + ex.getLocalizedMessage());
		}
	}
	
	private synchronized void loadExternalLookupCodes(DataBean lookupBean ) throws DataServicesException {
	
		LookUpTypeAndCodeObject typeCodeObj = null;
		String lookupType = null;
		String lookupCode = null;
		String externalCode = null;
		
		// These two maps are created with the helper and kept afterwards. Unlike the main table,
		// initialize does not recreate them.
		if(m_lkupTypeAndCodeMap == null) {
			m_lkupTypeAndCodeMap = new Hashtable();
		}
		if(m_externalCodeMap == null) {
			m_externalCodeMap = new Hashtable();
		}
		
		typeCodeObj = new LookUpTypeAndCodeObject();		
		lookupType = lookupBean.getValueByName("LookupType");
		lookupCode = lookupBean.getValueByName("LookupCode");
		externalCode = lookupBean.getValueByName("ExternalLookup");
		
		typeCodeObj.setNewValues(
				lookupType, 
				lookupBean.getElementByName("LookupCode").getLongValue()
				);
			
			// Rows without an ExternalLookup value add nothing to either external map.
			if(externalCode != null) {
				String externCode = (String)m_lkupTypeAndCodeMap.get(typeCodeObj);
				// The first external code seen for a type and code is kept. A different one later
				// is only logged as an error; an equal one, compared ignoring case, is ignored
				// silently.
				if(externCode == null) {
					m_lkupTypeAndCodeMap.put(typeCodeObj, externalCode);
				} else if(!externCode.equalsIgnoreCase(externalCode)){
                    log.info("Duplicate code");
				    String [] args = new String[2];
		            args[0] = lookupType;
		            args[1] = lookupCode;
					String message = MessageFormat.format(DsUtil.getRBundle().getString("CMGT_E_DUPLICATE_EXTERNAL_CODE") , args);
					log.error(message);
				}
				
				LookupTypeAndExternalLookupCode lookupTypeAndExternalCodeObj = new LookupTypeAndExternalLookupCode(lookupType, externalCode);
				if(!m_externalCodeMap.containsKey(lookupTypeAndExternalCodeObj)) {
					// The first lookup code seen for a type and external code is kept. lookupCode
					// must parse as a number, or the resulting NumberFormatException aborts
					// initialize.
					m_externalCodeMap.put(lookupTypeAndExternalCodeObj, new Long(lookupCode));
				}
			}
	}
	
	/**
	 * When the user declares his own Lookup bean in Preferences file, this method 
	 * goes and loads those objects into the Hashtable using the same normal
	 * Operation.
	 * To Run this, the lookupobject should be of listbean Type, so that the 
	 * iterator can be taken and added to the cache.
	 * 
	 * Either the Lookupcode or the LookupString is the key on the RootElement of the 
	 * Bean. The other one comes from lookup column 1 of the Bean.   
	 * 
	 * @throws DataServicesException
	 */
	private void loadExternalLookUpObjects() throws DataServicesException {
		
		String lookUpBeanName = null;
		Class listBeanClass = null;
		DataBean listDatabean= null;
		DataBean databean = null;
		IDataBeanIterator iter = null;
		DsElement rootElement = null;
		DsElement element = null;
		String locale = null;
		String lookupType = null;
		String lookUpString = null;
		long lookUpCode = 0; 
		
		LocaleAndTypeLookUpObject localeLookupObj = null;
		CodeAndStringLookUpObject codeLookUpObj = null;
		Vector tmpVector=null;
		String beanNameProperty = null;
		String lookupTypeProperty = null;
		
		DataContext context = new DataContext();
		Preferences prefs = DataManager.getDM().getPrefs();

		context.setMaxResults(-1);
		context.setMaxPaginatedResults(-1);
		context.setNumPerPage(-1);		
		
		try {
			
			int idx = 1;
			while(true) {
				// Preference names run Lookup1, Lookup2 and so on, for example
				// DataServices.Lookups.Lookup1.DataObject with DataServices.Lookups.Lookup1.Type.
				// The scan stops at the first missing DataObject, so if Lookup1 and Lookup3 are
				// defined, Lookup3 is never read.
				beanNameProperty = LKUP_PROP_NM_PRFX + idx + LKUP_PROP_NM_DOBJ_SUFX;
				lookUpBeanName = prefs.getString(beanNameProperty,null);
				if(lookUpBeanName == null) {
					break;
				}
				lookupTypeProperty = LKUP_PROP_NM_PRFX + idx + LKUP_PROP_NM_SUFX;
				lookupType = prefs.getString(lookupTypeProperty,null);
				// For a DataObject value Foo, this loads class
				// com.selnolia.bean.simple.FooListBean, and line 268 reads its child element
				// FooList.
				listBeanClass = Class.forName(PKG_NM_FOR_EXT_LOOKUP_BEANS + lookUpBeanName + "ListBean");				
				//Constructing a listdatabean 
				listDatabean = (DataBean)listBeanClass.newInstance();
				listDatabean.restore(context,null);
				DsElement listEl = listDatabean.getRootElement().getByName(lookUpBeanName + "List");
				iter = listEl.getDataBeanIterator(PACKAGE_NAME);
				
				while( (databean = (DataBean)iter.next()) != null) {
					
					lookUpString =null;
					// -1 marks "no long key found". A row whose LookupLongKey really holds -1 and
					// that has no string key reaches the final else branch and is skipped.
					lookUpCode = -1;
					//Now trying to get the LookupCode and Locale fields from the rootnode.

					//Getting the Locale from the root element
					rootElement = databean.getRootElement();
					
					element = rootElement.getByName("Locale");
					locale = element.getStringValue();

					localeLookupObj= new LocaleAndTypeLookUpObject(locale,lookupType);

					m_codeStringLkupMap = (Hashtable)m_localeAndLkupTypeMap.get(localeLookupObj);
					//Hashtable of CodeAndStringLookUpObject : 
					if (m_codeStringLkupMap == null) {
						m_codeStringLkupMap = new Hashtable();
						//The m_codeStringLkupMap is not present in the map, 
						//so put it into the map.
						m_localeAndLkupTypeMap.put(localeLookupObj,m_codeStringLkupMap);
					}					
					
					// LookupLongKey takes priority. LookupStringKey is read only when the long key
					// element is absent.
					element = rootElement.getByName("LookupLongKey");					
					if(element != null) { 
						// 8 is the number element type
						if (element.getType() != DsDataType.LONG) {
							//Throw exception : LookupLongKey should be a number
							System.out.println("Throw Exception");
						}
						lookUpCode = element.getLongValue();
					} else {
						element = rootElement.getByName("LookupStringKey");
						if (element != null) { 							
							// 9 is the string element type
							if (element.getType() != DsDataType.STRING) {
								//Throw exception : LookupStringKey should be a string
								System.out.println("Throw Excetption");
							}
							lookUpString = element.getStringValue();
						}else {
							System.out.println("Throw Exception : Declared the Lookup Object without any Key or Sring ");
						}
					}					

					
					if(lookUpString != null) {
						//Getting the Returned Lookupcode from the column1 from the listbean and the 
						//lookUp string from the rootElement Object 
						lookUpCode = ((Long)getValueForLookUpColumnOne(databean)).longValue();
						
						codeLookUpObj = new CodeAndStringLookUpObject(lookUpCode,lookUpString);
						codeLookUpObj.setHashCodeToReturn(CodeAndStringLookUpObject.RETURN_DESC_HASH);
						
						m_member = (CodeAndStringLookUpObject)m_codeStringLkupMap.get(codeLookUpObj);
						if(m_member == null) {
							//Giving the Lookupobject the collection of the members,
							//returned when the LookUpcodes are asked for the 
							//given LookUpString
							codeLookUpObj.setMemberList(extractMemberList(databean));
							//Adding the Databean to the LookUpCodeStringObject
							codeLookUpObj.setDataBean(databean);
							m_codeStringLkupMap.put(codeLookUpObj,codeLookUpObj);
							
							
							//adding another codeandStringObj to the hashTable
							//to get the LookUpString by passing the LookUpCode into the hashtable
							codeLookUpObj = new CodeAndStringLookUpObject(lookUpCode,lookUpString);
							codeLookUpObj.setHashCodeToReturn(CodeAndStringLookUpObject.RETURN_CODE_HASH);
							
							tmpVector = new Vector();
							tmpVector.add(lookUpString);
							codeLookUpObj.setMemberList(tmpVector);
							//adding the databean to the lookupCodeStringobject.
							codeLookUpObj.setDataBean(databean);
							m_codeStringLkupMap.put(codeLookUpObj,codeLookUpObj);							
						}
					} else if(lookUpCode != -1) {
							// Getting the returned LookUpString from the Column One of the DataBean
						lookUpString = (String)getValueForLookUpColumnOne(databean);
						codeLookUpObj = new CodeAndStringLookUpObject(lookUpCode,lookUpString);
						codeLookUpObj.setHashCodeToReturn(CodeAndStringLookUpObject.RETURN_CODE_HASH);
						
						m_member = (CodeAndStringLookUpObject)m_codeStringLkupMap.get(codeLookUpObj);
						if(m_member == null) {
							//Giving the Lookupobject the collection of the members,
							//returned when the descriptions are asked for the 
							//given LookUpCode
							codeLookUpObj.setMemberList(extractMemberList(databean));
							//Adding the Databean to the LookUpCodeStringObject
							codeLookUpObj.setDataBean(databean);

							m_codeStringLkupMap.put(codeLookUpObj,codeLookUpObj);
							
							//adding another codeandStringObj to the hashTable
							//since, we like to get the LookUpCodes by passing the LookUpString into the hashtable
							codeLookUpObj = new CodeAndStringLookUpObject(lookUpCode,lookUpString);
							codeLookUpObj.setHashCodeToReturn(CodeAndStringLookUpObject.RETURN_DESC_HASH);
							
							tmpVector = new Vector();
							tmpVector.add(new Long(lookUpCode));
							codeLookUpObj.setMemberList(tmpVector);
							//adding the databean to the lookupCodeStringobject.
							codeLookUpObj.setDataBean(databean);
							m_codeStringLkupMap.put(codeLookUpObj,codeLookUpObj);							
						}							
					} else {
						System.out.println("LookUpHelper.LoadExternalObject: We should never have gotten here");
					}
				}
				// Advance only after all rows of this bean are loaded; any failure stops the scan
				// for later indexes too.
				idx++;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			throw new DataServicesException(ex);
		}
		
		
	}
	
	/**
	 * This method takes a Lookup bean and returns 
	 * the value of its element mapped to lookup Column 1. 
	 * 
	 * @param bean - the Lookup bean
	 * 
	 * @return Value of the Column 1 of the Lookup Bean
	 */
	private Object getValueForLookUpColumnOne(DataBean bean) {

		// Returns the value of the first child, in children() order, that is mapped to lookup
		// column 1, or null if no child is.
		DsElement rootElement = bean.getRootElement();
		DsElementIterator iterator = null;		
		
		DsElement element = null;
		DataMap map = null;
		iterator = rootElement.children();
		while(iterator.hasNext()) {
			element = iterator.next();
			map = element.getDataMap();						
			if (map.getLookupColumnNumber() == 1 ) {
				return element.getObjectValue(); 
			}			
		}
		return null;
	}
	

	/**
	 * This method takes a Lookup bean and returns the values of its elements 
	 * mapped to lookup columns 1, 2, ... in order, up to the first missing column. 
	 * This method is used only for the ListBeans, which are declared by the User.
	 *
	 * @param bean - the Lookup bean
	 *
	 * @return Values of the lookup Columns
	 */
	private Vector extractMemberList(DataBean bean) {
		
		// Collects the values of lookup columns 1, 2, 3 and so on in order, rescanning the
		// children once per column. Collection stops at the first column number with no matching
		// child, so columns 1, 2 and 4 yield only the values of 1 and 2. The capacity of 10 is not
		// a limit.
		DsElement rootElement = bean.getRootElement();
		DsElement element = null;
		DsElementIterator iterator = null;
		DataMap map = null;
		Vector returnVector = new Vector(10);
		int index = 1;		
		while(true) {
			iterator = rootElement.children();
			while(iterator.hasNext()) {
				element = iterator.next();
				map = element.getDataMap();
				
				if (map.getLookupColumnNumber() == index ) {
					returnVector.add(element.getObjectValue()); 
					break;	
				}
			}
			if (map.getLookupColumnNumber() != index )
				break;
			index++;
		}
		return returnVector;				
	}
	
	/**
	 * @see com.selnolia.api.dataservices.DsLookupHelper#getLookUpCodes(java.lang.String, java.lang.String)
	 */
	@Override
	public Vector getLookUpCodes(String inLookUpTypeCode,String inLookUpDescription)
		throws DataServicesException {
		return getLookUpCodes(
			DataManager.getDataManager().getLocaleString(null),
			inLookUpTypeCode,
			inLookUpDescription
		);
		
	}	
	
	/**
	 * @see com.selnolia.api.dataservices.DsLookupHelper#getLookUpCodes(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public Vector getLookUpCodes(String inLocale,String inLookUpTypeCode,String inLookUpDescription) 
			throws DataServicesException
	{
		// A null locale falls back to the default locale string.
		if (inLocale == null) {
			inLocale = DataManager.getDataManager().getLocaleString(null);
		}
		CodeAndStringLookUpObject returnObject = null;
		returnObject = (CodeAndStringLookUpObject)getLookUpCodeObject(inLocale, inLookUpTypeCode, inLookUpDescription);
		if( returnObject != null  )
			return returnObject.getMemberList();

		return null;
			
	}
	
	/**
	 * @see com.selnolia.api.dataservices.DsLookupHelper#getDataBeanForLookUpCode(java.lang.String, java.lang.String)
	 */
	@Override
	public IData getDataBeanForLookUpCode(String inLookUpTypeCode,String inLookUpDescription)
		throws DataServicesException {
		
		return getDataBeanForLookUpCode(
			DataManager.getDataManager().getLocaleString(null),
			inLookUpTypeCode,
			inLookUpDescription
		);
		
	}
	
	
	/**
	 * @see com.selnolia.api.dataservices.DsLookupHelper#getDataBeanForLookUpCode(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public IData getDataBeanForLookUpCode(String inLocale,String inLookUpTypeCode,String inLookUpDescription)
		throws DataServicesException {

		// Unlike getLookUpCodes, this overload passes a null locale through unchanged.
		CodeAndStringLookUpObject returnObject = null;
		returnObject = (CodeAndStringLookUpObject)getLookUpCodeObject(inLocale, inLookUpTypeCode, inLookUpDescription);
		if(returnObject == null) {
			return null;
		}
		return returnObject.getDataBean();
	}
	
	
	/**
	 * @see com.selnolia.api.dataservices.DsLookupHelper#getLookUpCodeObject(java.lang.String, java.lang.String)
	 */
	@Override
	public ICodeAndStringLookUpObject getLookUpCodeObject(String inLookUpTypeCode,String inLookUpDescription) 
			throws DataServicesException {
		
		try {
			return getLookUpCodeObject(
				DataManager.getDataManager().getLocaleString(null), 
				inLookUpTypeCode, 
				inLookUpDescription
			);						
		} catch ( DataServicesException ex ) {
			ex.printStackTrace();
			throw ex;
	}

}
	

	/**
	 * @see com.selnolia.api.dataservices.DsLookupHelper#getLookUpCodeObject(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public ICodeAndStringLookUpObject getLookUpCodeObject(String inLocale,String inLookUpTypeCode,String inLookUpDescription) 
	throws DataServicesException {
		if(!m_initialized) {
			System.out.println("LookupHelper is Not initialized");
			return null;
		}
		
		Hashtable returnMap = null;
		LocaleAndTypeLookUpObject localeSearchObject = new LocaleAndTypeLookUpObject();
		localeSearchObject.setNewValues(inLocale,inLookUpTypeCode);
		//Getting the map from the localeSearchObject
		returnMap = (Hashtable)m_localeAndLkupTypeMap.get(localeSearchObject);
		if( returnMap == null ) {
			return null;
		}

		//Getting the CodeLookupObject from the HashTable
		CodeAndStringLookUpObject codeAndStringSearchObject = new CodeAndStringLookUpObject();
		// The search object is hashed by description only, so it finds the description-keyed entry
		// stored during loading.
		codeAndStringSearchObject.setNewValues(1,inLookUpDescription);
		codeAndStringSearchObject.setHashCodeToReturn(CodeAndStringLookUpObject.RETURN_DESC_HASH);
		//Getting the Value of the Look up type and Code
		CodeAndStringLookUpObject rtrnCodeAndStringObj = (CodeAndStringLookUpObject)returnMap.get(codeAndStringSearchObject);
		
		if ( rtrnCodeAndStringObj == null )
			return null;		
		return (ICodeAndStringLookUpObject)rtrnCodeAndStringObj;				
		
	}
	
	/**
	 * @see com.selnolia.api.dataservices.DsLookupHelper#getLookUpDescriptionObject(java.lang.String, long)
	 */
	@Override
	public ICodeAndStringLookUpObject getLookUpDescriptionObject(String inLookUpTypeCode,long inLookUpCode) 
			throws DataServicesException {
		
		try {
			return getLookUpDescriptionObject(
				DataManager.getDataManager().getLocaleString(null), 
				inLookUpTypeCode, 
				inLookUpCode
			);						
		} catch ( DataServicesException ex ) {
			ex.printStackTrace();
			throw ex;
		}

	}
	

	/** Non-API Method for getting the LookUpDescription objects */
	private CodeAndStringLookUpObject getLookUpDescriptionObject(String inLocale,String inLookUpTypeCode,long inLookUpCode) 
	throws DataServicesException {	
		if(!m_initialized) {
			System.out.println("LookupHelper is Not initialized");
			return null;
		}
		
		Hashtable returnMap = null;
		LocaleAndTypeLookUpObject localeSearchObject = new LocaleAndTypeLookUpObject();
		localeSearchObject.setNewValues(inLocale,inLookUpTypeCode);
		//Getting the map from the localeSearchObject
		returnMap = (Hashtable)m_localeAndLkupTypeMap.get(localeSearchObject);
		if( returnMap == null ) {
			return null;
		}

		//Getting the CodeLookupObject from the HashTable
		CodeAndStringLookUpObject codeAndStringSearchObject = new CodeAndStringLookUpObject();
		// The search object is hashed by code only, so the description passed is null.
		codeAndStringSearchObject.setNewValues(inLookUpCode,null);
		codeAndStringSearchObject.setHashCodeToReturn(CodeAndStringLookUpObject.RETURN_CODE_HASH);
		//Getting the Value of the Look up type and Code
		CodeAndStringLookUpObject rtrnCodeAndStringObj = (CodeAndStringLookUpObject)returnMap.get(codeAndStringSearchObject);
		if ( rtrnCodeAndStringObj == null )
			return null;		
		return rtrnCodeAndStringObj;				
	}
	
	/**
	 * @see com.selnolia.api.dataservices.DsLookupHelper#getLookUpDescriptions(java.lang.String, long)
	 */
	@Override
	public Vector getLookUpDescriptions(String inLookUpTypeCode,long inLookUpCode) 
			throws DataServicesException {

		return getLookUpDescriptions(
			DataManager.getDataManager().getLocaleString(null),
			inLookUpTypeCode,
			inLookUpCode
		);

	}
	
	
	/**
	 * @see com.selnolia.api.dataservices.DsLookupHelper#getLookUpDescriptions(java.lang.String, java.lang.String, long)
	 */
	@Override
	public Vector getLookUpDescriptions(String inLocale,String inLookUpTypeCode,long inLookUpCode) 
		throws DataServicesException {
		
		// A null locale falls back to the default locale string.
		if (inLocale == null) {
			inLocale = DataManager.getDataManager().getLocaleString(null);
		}
		
		CodeAndStringLookUpObject returnObject = null;
		returnObject = getLookUpDescriptionObject(inLocale, inLookUpTypeCode, inLookUpCode);
		if( returnObject != null ) {
			return returnObject.getMemberList();
		}
		return null;
	}
	
	
	/**
	 * @see com.selnolia.api.dataservices.DsLookupHelper#getDataBeanForLookUpDescription(java.lang.String, long)
	 */
	@Override
	public IData getDataBeanForLookUpDescription(String inLookUpTypeCode,long inLookUpCode)
		throws DataServicesException {
		
		return getDataBeanForLookUpDescription(
			DataManager.getDataManager().getLocaleString(null), 
			inLookUpTypeCode, 
			inLookUpCode
		);
		
	}
	

	/**
	 * @see com.selnolia.api.dataservices.DsLookupHelper#getDataBeanForLookUpDescription(java.lang.String, java.lang.String, long)
	 */
	@Override
	public IData getDataBeanForLookUpDescription(String inLocale,String inLookUpTypeCode,long inLookUpCode)
	throws DataServicesException {

		// Unlike getLookUpDescriptions, this overload passes a null locale through unchanged.
		CodeAndStringLookUpObject returnObject = null;
		returnObject = getLookUpDescriptionObject(inLocale, inLookUpTypeCode, inLookUpCode);
		if(returnObject != null) {
			return returnObject.getDataBean();
		} else {
			return null;
		}
	}
	
	
	/**
	 * @see com.selnolia.api.dataservices.DsLookupHelper#getLookUpList(java.lang.String)
	 */
	@Override
	public Vector getLookUpList(String inLookUpTypeCode)
		throws DataServicesException {

		return getLookUpList(DataManager.getDataManager().getLocaleString(null), inLookUpTypeCode);		

	}
	
	/**
	 * @see com.selnolia.api.dataservices.DsLookupHelper#getLookUpList(java.lang.String, java.lang.String)
	 */
	@Override
	public Vector getLookUpList(String inLocale, String inLookUpTypeCode)
	throws DataServicesException {
		
		if(!m_initialized) {
			System.out.println("LookupHelper is Not initialized");
			return null;
		}

		Hashtable returnMap = null;
		Vector returnVector = new Vector(20);
		Vector uniqueReturnVector = new Vector(10);
		
		LocaleAndTypeLookUpObject localeSearchObject = new LocaleAndTypeLookUpObject();
		localeSearchObject.setNewValues(inLocale, inLookUpTypeCode);
		
		Collection col;
		CodeAndStringLookUpObject codeObj = null;
		
		returnMap = (Hashtable)m_localeAndLkupTypeMap.get(localeSearchObject);
		if( returnMap == null ) {
			return null;
		}
		col = returnMap.values();
		if( col == null ) {
			return null;
		}
		Iterator iter = col.iterator();
		while(iter.hasNext()){
			returnVector.add(iter.next());
		}
		// The sort requires the cached entries to be mutually comparable. Its order is what places
		// the two entries of one row next to each other.
		Collections.sort(returnVector);
		
		// Each lookup is stored twice (code and description keyed); take one of each pair
		for(int indx = 0; indx < returnVector.size()/2 ; indx++) {
			// Takes size/2 entries at even indexes. For example, 6 entries give the beans at
			// indexes 0, 2 and 4, and 7 entries give 3 beans. This relies on every row having both
			// of its entries present.
			codeObj = (CodeAndStringLookUpObject)returnVector.get(indx*2);
			uniqueReturnVector.add(codeObj.getDataBean());
		}
		return uniqueReturnVector;
	}
	

	/**
	 * Debug dump to standard output of the cache for one locale and type. A null argument matches
	 * every value.
	 */
	private void printTree(String locale, String type) {
		Set keySet = m_localeAndLkupTypeMap.keySet();
		Hashtable tree = null;
		
		Iterator iter = keySet.iterator();
		Iterator internalIter = null;
		LocaleAndTypeLookUpObject localeObj= null;
		CodeAndStringLookUpObject codeObj = null;
		
		int counter = 0;
		
		while( iter.hasNext()) {
			localeObj = (LocaleAndTypeLookUpObject)iter.next();
			counter++;
			
			if((locale == null || localeObj.getLocale().equals(locale)) && 
				(type == null || localeObj.getLookUpTypeCode().equals(type))
			   ) {
				System.out.print(localeObj.getLocale()+","+localeObj.getLookUpTypeCode());
				printNewline(1);
				tree = (Hashtable)m_localeAndLkupTypeMap.get(localeObj);
				Set keySet1 = tree.keySet();
				internalIter = keySet1.iterator();
				while(internalIter.hasNext()) {
					codeObj = (CodeAndStringLookUpObject)internalIter.next();
					printSpace(1);
					System.out.print(codeObj.hashCode());
					printSpace(1);
					System.out.print("\"" + codeObj.getLookUpCode() + "\",\"" + codeObj.getLookUpTypeDescription() + "\"");
					printNewline(1);
				}
			}
		}
	}
	
	private void printSpace(int i) {
		for(int idx=1; idx<=i; idx++) {
			System.out.print("   ");
		}
	}
	
	private void printNewline(int i) {
		for(int idx=1; idx<=i; idx++) {
			System.out.println("");
		}
		
	}

	@Override
	public String getExternalLookUpCode(String lookUpType,Long lookUpCode) 
			throws DataServicesException {
		if(!m_initialized) {
			System.out.println("LookupHelper is Not initialized");
			return null;
		}
		
		// A null type or code gives null rather than an exception.
		if (lookUpCode == null || lookUpType == null )
			return null;
		String externalCode = null;
		
		LookUpTypeAndCodeObject searchObj = new LookUpTypeAndCodeObject();
		searchObj.setNewValues(lookUpType,lookUpCode);
		// Returns the first external code loaded for this type and code, or null if there is none.
		externalCode = (String)m_lkupTypeAndCodeMap.get(searchObj);
		
		return externalCode;		 
	}
	
	
	@Override
	public Long getLookUpCodeFromExternalLookUpCode(String lookUpType,String extLookUpCode) 
	throws DataServicesException {
		
		if(!m_initialized) {
			System.out.println("LookupHelper is Not initialized");
			return null;
		}

		// A null type or external code gives null rather than an exception.
		if (lookUpType == null || extLookUpCode == null )
			return null;
		
		Long typeCodeObj = null;
		
		LookupTypeAndExternalLookupCode lookupTypeAndExternalLookupCodeObj = new LookupTypeAndExternalLookupCode(lookUpType,extLookUpCode);
		// Returns the first lookup code loaded for this type and external code, or null if there
		// is none.
		typeCodeObj = (Long)m_externalCodeMap.get(lookupTypeAndExternalLookupCodeObj);
		if(typeCodeObj != null) {
			return typeCodeObj;
		}
		return null;
	}
}
