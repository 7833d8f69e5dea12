/*
 * Converts items between business objects and XML elements whose tag name encodes the item type.
 * Export maps numeric types 3 to 7 to tags and returns null for any other type. It writes
 * identity, ratio, dates, SKU, flag and sequence attributes, then nests LOCALES descriptions from
 * the caller's map and, when binding is enabled, CATEGORIES paths. Export also records subassembly
 * ids that lie outside the caller's in-scope list. Import maps the tag back to a type, sets dates,
 * create()s the item, then updates its other values; for format versions above 1 it fills the
 * caller's fixup map and imports locale descriptions and category bindings, which all need the id
 * that create() assigns.
 */
package com.selnolia.apps.visualModeler.dataSynd;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.appservices.productService.util.NameResolutionServiceManager;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.apps.visualModeler.util.ProductCategoryBindingHelper;
import com.selnolia.bean.simple.ItemCategoryDataBean;
import com.selnolia.bean.simple.ItemsAllBean;
import com.selnolia.bean.simple.ItemsBean;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ItemXMLHandler
{

    private final static Logger log = LogManager.getLogger(ItemXMLHandler.class);

    /**
     * Serializes an item, its locales and bound categories to XML.
     * @param doc
     * @param parent
     * @param item
     * @param supportedLangSet
     * @param subIdsDefInExpScopeList
     * @param subIdDefOutsideTheTree
     * @param itemLocales
     * @return the created element, or null for unsupported item types
     * @throws ICCException
     */
    public static Element serializeToXML(
			Document doc,
			Element parent,
			IBizItem item,
			Set supportedLangSet,
			List subIdsDefInExpScopeList,
			Set subIdDefOutsideTheTree,
			HashMap itemLocales)
    throws ICCException
    {
        Element elem = null;
        
        // Mapping: 3 gives CLASS, 4 ITEM, 5 MODEL_SUBASSEMBLY, 6 CLASS_SUBASSEMBLY and 7
        // ITEM_SUBASSEMBLY. Types 0 to 2, which importXML derives from a MODEL tag, fall to
        // default and are not exported here.
        int type = item.getItemType().intValue();
		switch (type) {
			case 3:
				elem = doc.createElement("CLASS");
				break;
			case 4:
				elem = doc.createElement("ITEM");
				break;
			case 5:
				elem = doc.createElement("MODEL_SUBASSEMBLY");
				// A null path is written as an empty string, so every subassembly element carries
				// SUBASSEMBLY_PATH.
				String path = item.getSubassemblyPath();
				if(path == null)
					path = "";
				elem.setAttribute("SUBASSEMBLY_PATH", path);
				// Subassembly ids not in the caller's in-scope list are collected in the caller's
				// set for it to handle after export.
				if(!subIdsDefInExpScopeList.contains(item.getSubassemblyId()))
					subIdDefOutsideTheTree.add(item.getSubassemblyId());
				break;
			case 6:
				elem = doc.createElement("CLASS_SUBASSEMBLY");
				path = item.getSubassemblyPath();
				if(path == null)
					path = "";
				elem.setAttribute("SUBASSEMBLY_PATH", path);
				if(!subIdsDefInExpScopeList.contains(item.getSubassemblyId()))
					subIdDefOutsideTheTree.add(item.getSubassemblyId());
				break;
			case 7:
				elem = doc.createElement("ITEM_SUBASSEMBLY");
				path = item.getSubassemblyPath();
				if(path == null)
					path = "";
				elem.setAttribute("SUBASSEMBLY_PATH", path);
				if(!subIdsDefInExpScopeList.contains(item.getSubassemblyId()))
					subIdDefOutsideTheTree.add(item.getSubassemblyId());
				break;
			default:
				break;

		};

        // Unsupported types return here, before anything is appended to parent.
        if (elem == null) return null;

        //basic info
        elem.setAttribute("NAME", item.getItemName());
        // ID goes through dataSyndUtil.formatIdToString; importXML never reads this attribute
        // back.
        elem.setAttribute("ID", dataSyndUtil.formatIdToString(item.getId()));
        BigDecimal ltemp = item.getItemRatio();
        if (ltemp != null)
            elem.setAttribute("RATIO", ltemp.toString());
        if (item.getStartDate() != null)
			elem.setAttribute("BEGINDATE", item.getStartDate().toString());
		if (item.getEndDate() != null)
			elem.setAttribute("ENDDATE", item.getEndDate().toString());
		elem.setAttribute("SKU", item.getSKU());
		if (item.getGeneratedFlag() != null)
			elem.setAttribute("GENERATED", item.getGeneratedFlag());
		if (item.getSequenceNumber() != null)
				elem.setAttribute("SEQ", item.getSequenceNumber().toString());
		parent.appendChild(elem);

        //ITEMS_ALL, locale related 
        Element locales = doc.createElement("LOCALES");
        elem.appendChild(locales);

        // The private overload fills the LOCALES element from itemLocales. An item with no entry
        // still gets an empty LOCALES child.
        serializeToXML(doc, item, itemLocales, locales);
            
        // A CATEGORIES child is added only when binding is enabled and at least one category is
        // bound, so an empty CATEGORIES element is never emitted.
        ProductCategoryBindingHelper pcb = new ProductCategoryBindingHelper();
        if(pcb.isBindingEnabled())
        {
            ArrayList catList = pcb.getBoundProductCategories(item);
            if (catList != null && catList.size() > 0)
            {
                Element categories = doc.createElement("CATEGORIES");
                elem.appendChild(categories);
                
                serializeCategoriesToXML(doc, catList, categories);
            }
        }
        
        return elem;
    }

    
    private static void serializeCategoriesToXML(Document doc, ArrayList categoryKeys, Element categories)
    {
        // Each bound category key is resolved to its full hierarchical name. Keys that resolve to
        // null or an empty string are skipped, so there can be fewer CATEGORY elements than keys.
        for(int i=0; i<categoryKeys.size(); i++)
        {
            NameResolutionServiceManager nsmanager = NameResolutionServiceManager.getInstance();
            String path = nsmanager.getFullNameFromKey("CategoryName", categoryKeys.get(i));
            if(path == null || path.length() <= 0)
                continue;

            Element categoryElement = doc.createElement("CATEGORY");
            categoryElement.setAttribute("CATEGORYPATH", path);          
            categories.appendChild(categoryElement);
        }
    }
    
    private static void serializeToXML(Document doc, IBizItem item, HashMap itemLocales, Element locales)
    {
        // itemLocales maps an item id to a list of ItemsAllBean, one per locale. Locales with no
        // description, as judged by dataSyndUtil.exist, produce no LOCALE element.
        ArrayList localeList = (ArrayList) itemLocales.get(item.getId());
        if (localeList != null)
        {
            for (int i = 0; i < localeList.size(); i++)
            {
                ItemsAllBean itemsBean = (ItemsAllBean) localeList.get(i);
                if (dataSyndUtil.exist(itemsBean.getItemDescription()))
                {
                    Element locale = doc.createElement("LOCALE");
                    // The bean's Java locale string is converted to xml:lang form;
                    // importLocalizationData reverses this with xmlLangToJavaLang.
                    locale.setAttribute("xml:lang", dataSyndUtil.javaLangToXMLlang(itemsBean.getLocale()));
                    locales.appendChild(locale);

                    Element localeDesc = doc.createElement("DESCRIPTION");
                    XMLUtils.setTextValue(localeDesc, itemsBean.getItemDescription());
                    locale.appendChild(localeDesc);
                }
            }
        }
    }
    
    /**
     * Creates an item from its XML element.
     * @param elem
     * @param parentId
     * @param versionId
     * @param subassemblyFixup
     * @param xmlImpVersion
     * @return the created item, or null if it could not be created
     * @throws ICCException
     */
    public static IBizItem importXML(
        Element elem,
        Long parentId,
        Long versionId,
        HashMap subassemblyFixup,
        int xmlImpVersion)
        throws ICCException
    {
        //get name
        String name = elem.getAttribute("NAME");
        // A missing or empty NAME becomes a single space, so an item is still created with a
        // non-empty name.
        String itemName;
        if (name == null || name.length() <= 0)
            itemName = " ";
        else
            itemName = name;

        IBizItem thisItem = (IBizItem) OMWrapper.getObject(IBizItem.class);
        thisItem.setParentId(parentId);
        thisItem.setVersionId(versionId);
        thisItem.setItemName(itemName);

        // Dates go onto the bean before create(), so the first insert already carries them.
        setItemDates(elem, thisItem, xmlImpVersion);

        String path = null;
        String nodeName = elem.getNodeName();
        // MODEL is matched case-sensitively while the other tags ignore case. Its SUBASSEMBLY_TYPE
        // picks 1 for OPTION_CLASS, 2 for OPTION_ITEM and 0 for anything else. A tag matching no
        // branch leaves the item type unset.
        if (nodeName.equals("MODEL"))
        {
            
            
            int modelItemType = 0;//Model
            String temp = elem.getAttribute("SUBASSEMBLY_TYPE");
            if (dataSyndUtil.exist(temp))
            {
                if (temp.equals("OPTION_CLASS")) modelItemType = 1; //Class
                else if (temp.equals("OPTION_ITEM")) modelItemType = 2; //Item
            }
            thisItem.setItemType(new Long(modelItemType));
        } else if (nodeName.equalsIgnoreCase("CLASS"))
        {//Class

            thisItem.setItemType(new Long(3));
        } else if (nodeName.equalsIgnoreCase("ITEM"))
        {//Item

            thisItem.setItemType(new Long(4));
        }else if (nodeName.equalsIgnoreCase("MODEL_SUBASSEMBLY"))
        {
        	thisItem.setItemType(new Long(5));
        	// Only the three subassembly tags set path; for other tags it stays null and no fixup
        	// entry is recorded.
        	path = elem.getAttribute("SUBASSEMBLY_PATH");
        }else if (nodeName.equalsIgnoreCase("CLASS_SUBASSEMBLY"))
        {
        	thisItem.setItemType(new Long(6));
        	path = elem.getAttribute("SUBASSEMBLY_PATH");
        }else if (nodeName.equalsIgnoreCase("ITEM_SUBASSEMBLY"))
        {
        	thisItem.setItemType(new Long(7));
        	path = elem.getAttribute("SUBASSEMBLY_PATH");
        }

        try
        {
            // If create() fails, the error is logged and null is returned, so no values, locales
            // or categories are imported for that element.
            thisItem.create();
        }catch(ICCException e)
        {
            log.error(e.getMessage());
            return null;
        }

        // Runs after create() because it finishes with update() on the persisted item.
        setItemValues(elem, thisItem, xmlImpVersion);
        
        // Version 1 files get only the base item. Path fixups, locale descriptions and category
        // bindings are read only for versions 2 and up.
        if(xmlImpVersion > 1)//more attributes other than before
        {
            if(path != null)
            {

                // Drops everything up to and including the first dot, e.g. "Root.Sub.Part" becomes
                // "Sub.Part"; a path with no dot is kept whole. The entry is keyed by the new
                // item's id.
                int index = path.indexOf(".");
                if(index != -1)
                    path = path.substring(index + 1);
                subassemblyFixup.put(thisItem.getId(), path);
            }
            
            importLocalizationData(elem, thisItem);
            importBoundCategories(elem, thisItem);
        }

        return thisItem;
    }

    private static void setItemDates(Element item, IBizItem thisItem, int xmlImpVersion)
        throws ICCException
    {
        ItemsBean thisBean = (ItemsBean) thisItem.getItemBean();
        String sdate = item.getAttribute("BEGINDATE");
        if (dataSyndUtil.exist(sdate))
        {
            // Version 1 holds date-only text parsed by dataSyndUtil.parseDate; later versions hold
            // Timestamp.toString text read with Timestamp.valueOf.
            if (xmlImpVersion == 1)
                //this is old string of Date.toString() format, only date, no time info included
                thisBean.setStartDate(dataSyndUtil.parseDate(sdate));
            else
                thisBean.setStartDate(Timestamp.valueOf(sdate));
        } else
            thisBean.setStartDate(dataSyndUtil.defaultStartDate());
        sdate = item.getAttribute("ENDDATE");
        if (dataSyndUtil.exist(sdate))
        {
            if (xmlImpVersion == 1)
                thisBean.setEndDate(dataSyndUtil.parseDate(sdate));
            else
                thisBean.setEndDate(Timestamp.valueOf(sdate));
        } else
            thisBean.setEndDate(dataSyndUtil.defaultEndDate());
    }

    private static void setItemValues(Element item, IBizItem thisItem, int xmlImpVersion)
        throws ICCException
    {
        ItemsBean thisBean = (ItemsBean) thisItem.getItemBean();
        //locale description
        thisBean.setItemDescription(item.getAttribute("DESCRIPTION"));

        // SKU source depends on version: 1 reads PARTID, 3 and above read SKU, and version 2 sets
        // no SKU.
        if (xmlImpVersion == 1)
            thisBean.setSKU(item.getAttribute("PARTID"));
        else if(xmlImpVersion >2)
            thisBean.setSKU(item.getAttribute("SKU"));
        
        // The dates are applied again with the same rules as setItemDates, so the update() below
        // writes them too.
        String sdate = item.getAttribute("BEGINDATE");
        
        if (dataSyndUtil.exist(sdate))
        {
            if (xmlImpVersion == 1)
                //this is old string of Date.toString() format, only date, no time info included
                thisBean.setStartDate(dataSyndUtil.parseDate(sdate));
            else
                thisBean.setStartDate(Timestamp.valueOf(sdate));
        } else
        {
            thisBean.setStartDate(dataSyndUtil.defaultStartDate());
        }

        sdate = item.getAttribute("ENDDATE");
        
        if (dataSyndUtil.exist(sdate))
        {
            if (xmlImpVersion == 1)
                thisBean.setEndDate(dataSyndUtil.parseDate(sdate));
            else
                thisBean.setEndDate(Timestamp.valueOf(sdate));
        } else
            thisBean.setEndDate(dataSyndUtil.defaultEndDate());
        // Malformed SEQ or RATIO values throw NumberFormatException out of importXML after
        // create() has already persisted the item.
        if (dataSyndUtil.exist(item.getAttribute("SEQ")))
            thisItem.setSequenceNumber(new Long(item.getAttribute("SEQ")));
        if (dataSyndUtil.exist(item.getAttribute("RATIO")))
        {
            thisItem.setItemRatio(new BigDecimal(item.getAttribute("RATIO")));
        }
        if (dataSyndUtil.exist(item.getAttribute("GENERATED")))
            thisItem.setGeneratedFlag(item.getAttribute("GENERATED"));

        thisItem.update();
        
    }

    
    private static void importLocalizationData(Element elem, IBizItem mainItem)throws ICCException
    {
        // Only the first element named LOCALES is read; each LOCALE under it whose language
        // dataSyndUtil.isLangSupported accepts updates one locale's description.
        Element localsElem = XMLUtils.getElementNamed(elem, "LOCALES");
        
        if (localsElem != null)
        {
            List nodelist = XMLUtils.getDirectChildElementsByTagName(localsElem, "LOCALE");
			int size = nodelist.size();
			for (int i = 0; i < size; i++)
			{//import localized item description
				Element local = (Element) nodelist.get(i);
				String lang = local.getAttribute("xml:lang");
				lang = dataSyndUtil.xmlLangToJavaLang(lang);
				if (dataSyndUtil.isLangSupported(lang))
				{
					// A separate item object is used per locale, so mainItem itself is not
					// changed.
					IBizItem item = (IBizItem) OMWrapper.getObject(IBizItem.class);
                    Element localeData = XMLUtils.getElementNamed(local, "DESCRIPTION");
                    String desc = null;
                    if (localeData != null)
						desc = XMLUtils.getElementText(localeData);
					if (dataSyndUtil.exist(desc))
                    {
                        // The locale name is set before load(mainItem.getId()), so it is already
                        // in place when the item is loaded.
                        item.setLocaleName(lang);
						item.load(mainItem.getId());
						((ItemsBean) item.getItemBean()).setItemDescription(desc);

						try
						{
							item.update();
                        }catch(ICCException e)
                        {
                        	// A failed update for one locale is logged and the loop goes on with
                        	// the remaining locales.
                        	log.error(e.getMessage()); //no return because it's not critical
                        }
                    }
                }
            }

        }
    }
    
    
    /**
     * Every CATEGORY under every direct CATEGORIES child is resolved from its path to a key, and a
     * new item-category mapping is persisted for each path that resolves.
     */
    private static void importBoundCategories(Element elem, IBizItem item)throws ICCException
    {
        // Every direct CATEGORIES child is processed, not just the first. Identical paths are not
        // deduplicated, so each one persists its own mapping.
        List catlist = XMLUtils.getDirectChildElementsByTagName(elem, "CATEGORIES");

        for (int j = 0; j < catlist.size(); j ++) {
            Element categoriesElem = (Element)catlist.get(j);
            if (categoriesElem != null)
            {
                List nodelist = XMLUtils.getDirectChildElementsByTagName(categoriesElem, "CATEGORY");
                int size = nodelist.size();
                for(int i=0; i<size; i++)
                {
                    Element category = (Element)nodelist.get(i);
                    String path = category.getAttribute("CATEGORYPATH");

                    //resolve hierarchical category path to key
                    NameResolutionServiceManager nsmanager = NameResolutionServiceManager.getInstance();
                    // A path that does not resolve to a key is skipped with no log entry.
                    Long key = (Long) nsmanager.getKeyFromName("CategoryName", path);
                    if (key == null)
                        continue;

                    //persist mapping
                    ItemCategoryDataBean bean = (ItemCategoryDataBean) OMWrapper.getObject(ItemCategoryDataBean.class);
                    bean.setItemKey(item.getId());
                    bean.setProductCategoryKey(key);
                    // Each mapping is persisted with its own new DataContext.
                    bean.persist(new DataContext());
                }
            }
        }
    }
}
