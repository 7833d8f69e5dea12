package com.selnolia.apps.visualModeler.dataSynd;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModelTab;
import com.selnolia.api.apps.visualModeler.IBizModelTabItem;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.xml.XMLUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds the MODELTABS part of a model export and recreates model tabs, their items and their
 * localized names from that XML on import.
 */
public class ModelTabXMLHandler {

	private static final Logger log = LogManager.getLogger(ModelTabXMLHandler.class);

	/** serializeToXML(Document doc, Element parent, ArrayList modelTabs, HashSet supportedLangSet)
	 * appends a MODELTABS element with the model tabs, their localized data
	 * and their items to parent.
	 */

	@SuppressWarnings("unchecked")
	public static Element serializeToXML(Document doc, Element parent, 
		ArrayList modelTabs, HashSet supportedLangSet) throws ICCException
	{
		// With no tabs no MODELTABS element is written and parent itself is returned, so callers
		// cannot rely on getting a MODELTABS element back. A null list throws
		// NullPointerException.
		if( modelTabs.size()==0 )
			return parent;
	
		Element TabsElem = doc.createElement("MODELTABS");
		parent.appendChild(TabsElem);

		// Iterate over each of the ModelTabs	
		Iterator i = modelTabs.iterator();

		while(i.hasNext()) { // for each model tab

			IBizModelTab mt = (IBizModelTab)i.next();
			
			Element tabElem = doc.createElement("MODELTAB");
			TabsElem.appendChild(tabElem);
			// A tab or item with a null sequence number throws NullPointerException here.
			tabElem.setAttribute("SEQ",mt.getSequenceNumber().toString());

			/* Prepare localized data */
			prepareLocalizedData(doc, tabElem, mt, supportedLangSet);	
		
			// Items are appended after LOCALES. Import finds children by tag name, so the order
			// does not matter when reading.
			Iterator tabItems = mt.getAssignedModelTabItems().iterator();
			while(tabItems.hasNext()) { 
				// for each model tab Item
				IBizModelTabItem mtitem = (IBizModelTabItem)tabItems.next();
				
				Element itemElem = doc.createElement("ITEM");
				tabElem.appendChild(itemElem);
				itemElem.setAttribute("NAME",mtitem.getName());
				itemElem.setAttribute("SEQ",mtitem.getSequenceNumber().toString());
			}
		}
		return TabsElem;
	}
	
	/** importXML(Element elem, Long parentId)
	 * creates the model tabs described by the MODELTAB elements under elem
	 * for the model with id parentId, together with their items and
	 * localized data.
	 */
  	
	public static void importXML(Element elem, Long parentId)
			throws ICCException {
		Node node = null;
		IBizItem rootItem = (IBizItem) OMWrapper
				.getObject(IBizItem.class, parentId);

		// Get list of originalItem Tab subelements
		NodeList tabElems = elem.getChildNodes();
		int noOfTab = tabElems.getLength();

		// Child nodes include text and comment nodes. The tag-name check filters them out.
		// MODELTAB matches in any case, but ITEM only in exact case.
		for (int i = 0; i < noOfTab; i++) {
			node = tabElems.item(i);
			String tagName = node.getNodeName();
			if (tagName.equalsIgnoreCase("MODELTAB")) {
				Element tabElem = (Element) node;
				String stemp = tabElem.getAttribute("SEQ");

				IBizModelTab mt = (IBizModelTab) OMWrapper
						.getObject(IBizModelTab.class);
				// A missing or non-numeric SEQ throws NumberFormatException, which is not caught
				// here and ends the whole import.
				mt.setSequenceNumber(new Long(stemp));
				mt.setModelId(parentId);
				// This is a placeholder name. The real per-locale names are created later by
				// importLocalizationData.
				mt.setTabName("import");

				// The tab must be created first because its id is set on each tab item below. If
				// creation fails, the error is logged and this tab, with its items and locales, is
				// skipped.
				try {
					mt.create();
				} catch (ICCException e) {
					log.error(e.getMessage());
					continue;
				}

				NodeList assgItems = tabElem.getChildNodes();

				int noOfassgItem = assgItems.getLength();
				for (int itemCnt = 0; itemCnt < noOfassgItem; itemCnt++) {
					node = assgItems.item(itemCnt);
					tagName = node.getNodeName();

					if (tagName.equals("ITEM")) {
						Element itemElem = (Element) node;
						String itemName = itemElem.getAttribute("NAME");

						// Items are resolved by name among the children of the model's root item.
						// Unknown names are logged and dropped.
						IBizItem item = (IBizItem) rootItem
								.findChildItemByName(itemName);

						if (item == null) {
							log
									.error("Failed to import model tab item: "
											+ itemName
											+ ". Item name not found.");
						} else {
							stemp = itemElem.getAttribute("SEQ");

							IBizModelTabItem mtItem = (IBizModelTabItem) OMWrapper
									.getObject(IBizModelTabItem.class);
							mtItem.setItemId(item.getId());
							mtItem.setSequenceNumber(new Long(stemp));
							mtItem.setModelTabId(mt.getId());
							mt.addModelTabItem(mtItem);
						}
					}
				}

				// Localized rows are created before update. An update failure is only logged.
				importLocalizationData(tabElem, mt);
				try {
					mt.update();
				} catch (ICCException e) {
					log.error(e.getMessage());
				}
			}
		}
	}

	private static void prepareLocalizedData(Document doc, Element tabElem, IBizModelTab mt, HashSet supportedLangSet) throws ICCException
	{
		// Support for localized data.
		// Any localized data in the ModelTab
		Element locales = doc.createElement("LOCALES");
		tabElem.appendChild(locales);
		
		// Iterative loop for each supported Language.
		Iterator itr = supportedLangSet.iterator();
		while(itr.hasNext())
		{
			IBizModelTab localeMT = (IBizModelTab)OMWrapper.getObject(IBizModelTab.class);
			String lang = (String)itr.next();
			localeMT.setLocale(lang);
			localeMT.load(mt.getId());	
			// Check the first localized data to check, if the data exists
			if(dataSyndUtil.exist(localeMT.getTabName()))
			{
				Element locale = doc.createElement("LOCALE");
				locale.setAttribute("xml:lang", dataSyndUtil.javaLangToXMLlang(lang));
				locales.appendChild(locale);
				// model tab-Name
				Element tabName = doc.createElement("NAME");
				XMLUtils.setTextValue(tabName, localeMT.getTabName());
				locale.appendChild(tabName);
				// model tab-Guiding text
				if(dataSyndUtil.exist(localeMT.getTabGuidingText()))
				{
					Element tabText = doc.createElement("GUIDINGTEXT");
					XMLUtils.setTextValue(tabText, localeMT.getTabGuidingText());
					locale.appendChild(tabText);
				}
			}	 
		}
	}
	
	/****************************************************************
	 * Method description.
	 * Takes an element and parses out the elements which are under
	 * LOCALES element and creates a localized BizModelTab for each
	 * supported language with a name.
	 * Supported locales missing from the element get the last imported
	 * name and guiding text.
	 */

    private static void importLocalizationData(Element elem, IBizModelTab modelTab) throws ICCException
    {   
    	//localized Text
		IBizModelTab lmt;
		Element localsElem = XMLUtils.getElementNamed(elem, "LOCALES");
		String lang;
		HashSet<String> xmlLocales = new HashSet<String>();
		String defaultTabName = "";
		String defaultTabText = "";
			
		if(localsElem != null)
		{
			List nodelist = XMLUtils.getDirectChildElementsByTagName(localsElem, "LOCALE");
			// List of all elements under "LOCALE" in nodelist
			int size = nodelist.size();
			
			// iterate each localized modeltab in the xml.
			for(int i=0; i <size; i++)
			{
				Element local = (Element)nodelist.get(i);
				lang = local.getAttribute("xml:lang");
				lang = dataSyndUtil.xmlLangToJavaLang(lang);
				// Check to see if the language is supported
				if(dataSyndUtil.isLangSupported(lang))
				{	
					// Name of the tab
					Element localeData = XMLUtils.getElementNamed(local, "NAME");
					String tabName = XMLUtils.getElementText(localeData);
					String tabText = null;

					Element localeText = XMLUtils.getElementNamed(local, "GUIDINGTEXT");
					// A missing GUIDINGTEXT is stored as empty text, not null.
					if (localeText != null)
						tabText = XMLUtils.getElementText(localeText); 
					else
						tabText = "";

					// check the 1st localized element to see if a localized datum exists in
					// supplied language or not.
					if(dataSyndUtil.exist(tabName))
					{						
						// modeltab
						lmt = (IBizModelTab)OMWrapper.getObject(IBizModelTab.class);
						lmt.setLocale(lang);
						lmt.load(modelTab.getModelTabId());
						lmt.setTabName(tabName);
						lmt.setTabGuidingText(tabText);
						lmt.create();
						
						// modeltab localization end.	
						defaultTabName = tabName;
						defaultTabText = tabText;
						// Marks the locale as already created so the fallback loop below does not
						// create it twice.
						xmlLocales.add(lang);
					}				
				} // end of isSupported
			} /// for size
		}// if
			
		// Supported locales not present in the xml get the last imported data.
		HashSet supportedLocales = dataSyndUtil.getSupportedLocale();
		Iterator iterator = supportedLocales.iterator();
		String locale = null;
		while (iterator.hasNext()) {
			locale = (String) iterator.next();

			if(!xmlLocales.contains(locale))
			{				
				if( dataSyndUtil.exist(defaultTabName))
				{
					lmt = (IBizModelTab)OMWrapper.getObject(IBizModelTab.class);
					lmt.setLocale(locale);
					lmt.load(modelTab.getModelTabId());
					lmt.setTabName(defaultTabName);
					lmt.setTabGuidingText(defaultTabText);
					lmt.create();
				}		
			} // if !xmlLocales
		} /// while
	}
}
