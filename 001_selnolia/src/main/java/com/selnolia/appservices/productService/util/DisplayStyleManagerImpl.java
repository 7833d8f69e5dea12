/*
 * Maps display style names to message types and descriptions per locale, read from an XML document
 * of Style elements, and answers lookups in the session locale. getInstance fills the four static
 * maps once under double-checked locking before publishing the instance. The getters only read
 * those maps, trying the session locale name first and then en_US. A locale with no matching Style
 * entries gets no map at all, so its lookups fall through to en_US.
 */
package com.selnolia.appservices.productService.util;

import com.selnolia.api.apps.appUtils.LocaleNameHelper;
import com.selnolia.api.appservices.productService.util.DisplayStyleManager;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.LocaleDataBean;
import com.selnolia.bean.simple.LocaleDataListBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/*
NameDescMap   locale->(name->desciption)
NameMsgMap    locale->(name->Msg)
MsgNameMap    locale->(Msg->name)
LocaleNamesMap    locale->(Listitem:name)
*/

public class DisplayStyleManagerImpl implements DisplayStyleManager {

    private static final Logger log = LogManager.getLogger(DisplayStyleManagerImpl.class);
	/**
	 * Volatile so that the unsynchronized check in getInstance sees a fully assigned instance; the
	 * static maps are filled before this field is set.
	 */
	private static volatile DisplayStyleManagerImpl m_instance = null;
	private static final HashMap localeNameDescMap = new HashMap();
	private static final HashMap localeNameMsgMap = new HashMap();
	private static final HashMap localeMsgNameMap = new HashMap();
	private static final HashMap localeNamesMap = new HashMap();
	private static final String defaultLocale = "en_US";
    
	/**
	 * Returns the stored list itself, with names in Style document order for the locale; null if
	 * neither the session locale nor en_US has names.
	 */
	public ArrayList getDisplayStyleNames() 
    {
    	String userLocale = LocaleNameHelper.getSessionLocaleName();
        ArrayList list =(ArrayList)localeNamesMap.get(userLocale);
        if(list==null)
        	list =(ArrayList)localeNamesMap.get(defaultLocale);
        return list;
    }


	/**
	 * Precondition for this and the next three getters: the session locale or en_US must have a
	 * map, since map.get is called on whatever the second lookup returns. aName is the localized
	 * name, as stored by getInstance.
	 */
	public String getDescription(String aName)
	{
		String userLocale = LocaleNameHelper.getSessionLocaleName();
		Map map = (Map)localeNameDescMap.get(userLocale);
		if(map==null)
			map = (Map)localeNameDescMap.get(defaultLocale);
		
		return (String)map.get(aName);
	}


	public String getMessageType(String aName)
	{
		String userLocale = LocaleNameHelper.getSessionLocaleName();
		Map map = (Map)localeNameMsgMap.get(userLocale);
		if(map==null)
			map = (Map)localeNameMsgMap.get(defaultLocale);
		
		return (String)map.get(aName);
	}


	/**
	 * Inverse of getMessageType; when two Styles share a message type in one locale, the later
	 * Style's name is the one kept.
	 */
	public String getNameByMessageType(String aMessageType)
	{
		String userLocale = LocaleNameHelper.getSessionLocaleName();
		Map map = (Map)localeMsgNameMap.get(userLocale);
		if(map==null)
			map = (Map)localeMsgNameMap.get(defaultLocale);
		
		return (String)map.get(aMessageType);
	}


	public Map getNameToMessageMap()
	{
		String userLocale = LocaleNameHelper.getSessionLocaleName();
		Map map = (Map)localeNameMsgMap.get(userLocale);
		if(map==null)
			map = (Map)localeNameMsgMap.get(defaultLocale);
		
		return map;
	}


    /**
     * Any exception while loading is logged and null is returned. Because m_instance is only set
     * after loading completes, the next call retries loading.
     */
    public static DisplayStyleManagerImpl getInstance() {       
        // Declared outside the loops; each Description is stored under the Name matched for its
        // own Style. A Style with no Name in the locale has its Description skipped.
        String currentName = new String();
	  	try {
            if (m_instance == null) {                
                synchronized (DisplayStyleManagerImpl.class) {
                    if (m_instance == null) {

				        DisplayStyleManagerImpl instance = new DisplayStyleManagerImpl(); 
						// Locales come from the locale data list, and every Style is matched
						// against each locale name, so the Style nodes are scanned once per
						// locale.
						Iterator locales = getAllLocales();
						Document categoryDoc = readXML.getDisplayStyleDoc();					
						NodeList listOfStyle = categoryDoc.getElementsByTagName("Style"); 
						listOfStyle.getLength();
						String localeName = "";	
						int k = 0;
						int j = 0;
									   
	
						while(locales.hasNext()) {
						  
						  	HashMap nameDescMap = new HashMap();
						  	HashMap nameMsgMap = new HashMap();
						  	HashMap msgNameMap = new HashMap();
						  	ArrayList nameArrayList = new ArrayList();
							
							LocaleDataBean localeDataBean = (LocaleDataBean)locales.next();
							localeName = localeDataBean.getLocaleName();

						  	for(int s=0; s<listOfStyle.getLength() ; s++){
							 Node firstNameNode = listOfStyle.item(s);
							 if(firstNameNode.getNodeType() == Node.ELEMENT_NODE){

								Element firstElement = (Element)firstNameNode;
								currentName = null;


								//Messagetype
								//---------------MESSAGETYPE-------------------
								NodeList messageTypeList = firstElement.getElementsByTagName("MessageType");
								// Only the first MessageType of a Style is used, and the value is
								// its first child node's text, trimmed.
								Element messageTypeElement = (Element)messageTypeList.item(0);
					  
			  					NodeList textMessageTypeList = messageTypeElement.getChildNodes();

								//-------------NAME------------------------------
								NodeList firsttextNameList = firstElement.getElementsByTagName("Name");
				
								for(k=0; k< firsttextNameList.getLength(); k++){					
									Element firstNameElement = (Element)firsttextNameList.item(k);

									NodeList textNameList = firstNameElement.getChildNodes();

									// xml:lang is compared with the locale name ignoring case, so
									// "en_us" matches "en_US". The first matching Name wins and
									// registers both directions of the name-message mapping plus
									// the list entry.
									if(firstNameElement.hasAttribute("xml:lang") && (firstNameElement.getAttribute("xml:lang")).equalsIgnoreCase(localeName)){					
										currentName = textNameList.item(0).getNodeValue().trim();
									    nameMsgMap.put(currentName, textMessageTypeList.item(0).getNodeValue().trim());
										msgNameMap.put(textMessageTypeList.item(0).getNodeValue().trim(), currentName);
										nameArrayList.add(currentName);
										break;
									}
								}
							  
							  
							//-------------DESCRIPTION-----------------------------
								NodeList descriptionList = firstElement.getElementsByTagName("Description");

								 for(j=0; j< descriptionList.getLength(); j++){						
									Element descriptionElement = (Element)descriptionList.item(j);						

									NodeList textDescriptionList = descriptionElement.getChildNodes();

									// A Description is stored under the name only after a Name
									// matched in this locale; again the first Description with a
									// matching lang wins.
									if(currentName != null && descriptionElement.hasAttribute("xml:lang")&&(descriptionElement.getAttribute("xml:lang")).equalsIgnoreCase(localeName)){			
										nameDescMap.put(currentName, textDescriptionList.item(0).getNodeValue().trim());
									break;
									}		
								  }
						     }
					    }
						// Empty maps are not stored, so the getters fall back to en_US for such a
						// locale.
						if(nameMsgMap.size()>0){
					  		localeNameMsgMap.put(localeName,nameMsgMap);
						}
						if(nameDescMap.size()>0){
							localeNameDescMap.put(localeName, nameDescMap);
						}
						if(msgNameMap.size()>0){
							localeMsgNameMap.put(localeName, msgNameMap);
						}
						if(nameArrayList.size()>0){
					  		localeNamesMap.put(localeName,nameArrayList);
						}
				   }
				   m_instance = instance;
								
			  }		
            }

            }
		} catch (SAXParseException err) {
			log.error(err.toString());
		   	err.printStackTrace ();     
		} catch (SAXException e) {
			log.error(e.toString());
		   	e.printStackTrace ();
		}
	  	catch (Exception e)
	    {
            log.error(e.toString());
			e.printStackTrace();
        }     
        return m_instance;              
   	}
		
	
	/**
	 * Restores the full locale data list and returns its iterator; a failure surfaces as
	 * ICCException, which getInstance logs.
	 */
	public static Iterator getAllLocales() throws ICCException
    { 	
		LocaleDataListBean localeDataList =(LocaleDataListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.LocaleDataListBean");
		localeDataList.restore();
		return localeDataList.getLocaleDataIterator();
 	}
}
