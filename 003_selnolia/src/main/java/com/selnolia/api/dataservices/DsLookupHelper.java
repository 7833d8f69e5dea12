package com.selnolia.api.dataservices;

import com.selnolia.dataservices.DataManager;

import java.util.Vector;

/**
  * <code>DsLookupHelper</code> provides access to lookup codes and their
  * descriptions. An instance is obtained using the getInstance() call.
  */
public abstract class DsLookupHelper {

	/**
	 * Asks DataManager.getDM() on every call and caches nothing here, so each caller gets whatever
	 * helper the current DataManager holds.
	 */
	public static DsLookupHelper getInstance() {
		return DataManager.getDM().getLookUpHelper();
	}


	
	/**
	   This API is used to get the list of valid lookup codes 
		(and strings) for a given type.
	*/
	public abstract Vector getLookUpCodes( String type, String locale) 
	throws DataServicesException;

	/**
	   This API is used to get the list of valid lookup codes 
		(and strings) for a given type.
	*/
	public abstract Vector getLookUpCodes( String type, String locale, String lookUpCode)
	throws DataServicesException;

	
	/*
	  Given a lookup code, return an IData bean that has String fields for ERR_CODE
	  and ERR_MESSAGE, which represent the lookup code and the description, respectively.
	*/
	public abstract IData getDataBeanForLookUpCode( String type, String lookUpCode)
	throws DataServicesException;


   
   /**
    * Unlike the locale overloads, the middle argument here is named language.
    */
   public abstract IData getDataBeanForLookUpCode( String type, String language, String lookUpCode)
	throws DataServicesException;


	/**
		Given a lookup code and string type, return an ICodeAndStringLookUpObject object that has codeAndString
		and lookUpTypeDescription member variables which represent the lookup code and the description, respectively.
	*/
	public abstract ICodeAndStringLookUpObject getLookUpCodeObject(String type, String lookUpCode) 
	throws DataServicesException;


	/**
		Given a lookup code, string type, and language return an ICodeAndStringLookUpObject object 
		that has codeAndString and lookUpTypeDescription member variables which represent the lookup 
		code and the description, respectively.
	*/
	public abstract ICodeAndStringLookUpObject getLookUpCodeObject(String type, String locale, String lookUpCode) 
	throws DataServicesException;


   /**
     * Used to get the lookup description object for a type and code value
     */
	public abstract ICodeAndStringLookUpObject getLookUpDescriptionObject(String type, long codeValue) 
	throws DataServicesException;



    /**
     * Used to get valid lookup codes for a type and parent code
     */
	public abstract Vector getLookUpDescriptions( String type, long parentCode)
	throws DataServicesException;

    /**
     * Used to get valid lookup codes for a type, language, and parent code
     */
	public abstract Vector getLookUpDescriptions( String type, String locale, long parentCode)
	throws DataServicesException;

	/*
	  Given a lookup code, return an IData bean that has String fields for ERR_CODE
	  and ERR_MESSAGE, which represent the lookup code and the description, respectively.
	*/
	public abstract IData getDataBeanForLookUpDescription( String type, long parentCode)
	throws DataServicesException;

	/*
	  Given a lookup code, return an IData bean that has String fields for ERR_CODE
	  and ERR_MESSAGE, which represent the lookup code and the description, respectively.
	*/
	public abstract IData getDataBeanForLookUpDescription( String type, String locale, long parentCode)
	throws DataServicesException;


	/**
	   This API is used to get the list of valid lookup codes 
		(and strings) for a given type in the default language.
	*/
	public abstract Vector getLookUpList( String type)
	throws DataServicesException;

	/**
	   This API is used to get the list of valid lookup codes 
		(and strings) for a given type and language.
	*/
	public abstract Vector getLookUpList( String type, String locale) 
	throws DataServicesException;

   /**
    * Maps an internal lookup code, boxed as Long, to its external string code for the given type.
    * getLookUpCodeFromExternalLookUpCode goes the other way.
    */
   public abstract String getExternalLookUpCode(String lookUpType, Long lookUpCode)
   throws DataServicesException;

   
   /**
    * Reverse of getExternalLookUpCode. It returns Long rather than long, so callers must allow for
    * a non-primitive result.
    */
   public abstract Long getLookUpCodeFromExternalLookUpCode(String lookUpType, String externalLookUpCode)
   throws DataServicesException;
  
}
