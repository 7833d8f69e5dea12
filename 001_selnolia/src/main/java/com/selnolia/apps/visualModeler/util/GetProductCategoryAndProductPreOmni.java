/*
 * Loads one level of a product catalog for the visual modeler: the child categories under a parent
 * category plus the items filed under a category path, returned together as presentation entities.
 * The public method first calls getCategoryDomainList to fetch the category domain keys visible to
 * the current storefront partner. getAPIInput then builds one multi-API request holding a
 * getCategoryList call and a getItemList call, sent through OFApiHelper. extractOutput turns the
 * response into category entities followed by product entities, and mapItemHierarchy links child
 * items to their parent item. Both request builders read the partner ID and fail when it is null
 * or empty.
 */
package com.selnolia.apps.visualModeler.util;

import com.selnolia.api.apps.appUtils.OFUtil;
import com.selnolia.api.apps.visualModeler.IGetProductCategoryAndProduct;
import com.selnolia.api.apps.visualModeler.IOFProduct;
import com.selnolia.api.apps.visualModeler.IOFProductCategory;
import com.selnolia.api.appservices.productService.PresentationEntity;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.appservices.appServiceUtils.OFApiHelper;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.appservices.productService.controller.EPOFProduct;
import com.selnolia.reference.appservices.productService.controller.EPOFProductCategory;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * All fields are static constants, so each call builds its own DOM documents and depends only on
 * its arguments, the current storefront context and locale, and the back-end responses.
 */
public class GetProductCategoryAndProductPreOmni implements IGetProductCategoryAndProduct {
    private static final Logger _log = LogManager.getLogger(GetProductCategoryAndProductPreOmni.class);
    /**
     * Names of the back-end APIs, placed in the Name attribute of each API element inside a
     * MultiApi request.
     */
    private static final String GET_ITEM_LIST_API_NAME                  = "getItemList";
    private static final String GET_CATEGORY_LIST_API_NAME                  = "getCategoryList";
    private static final String GET_CLASSIFICATION_PURPOSE_LIST_API_NAME                  = "getClassificationPurposeList";
    private static final String GET_CATEGORY_DOMAIN_LIST_API_NAME                  = "getCategoryDomainList";
    private static final String GET_ITEM_LIST_MSG_TYPE                  = "";
    /**
     * Service name passed to invokeAPI for every request here; the MultiApi document itself
     * carries the individual API calls.
     */
    private static final String MULTI_API                               = "multiApi";
    
	@Override
    public List<PresentationEntity> getProductCategoryAndProduct(String key, String parentCategoryKey, String categoryPath) throws ICCException {
		List<PresentationEntity> pe = new ArrayList<PresentationEntity>();
        try{
            //** split key into category key and category path
            if (categoryPath==null && key!=null) {
                int i = key.indexOf(":");
                // A colon at index 0, or no colon at all, leaves both arguments unchanged, and the
                // key is not used anywhere else.
                if(i>0){
                    categoryPath = key.substring(i+1);
                    parentCategoryKey = key.substring(0, i);
                }
            }
            
            //** code to get all category domain list
            List<String> categoryDomainList = getCategoryDomainList();
            // Returning here skips the second request, whose category query would otherwise carry
            // an Or element with no Exp children.
            if (categoryDomainList.size()<=0) {
                return pe;
            }

            
            //** Construct input xml. Categories to invoke api getCategoryList, Item to invoke api getItemList
            Document inDoc = getAPIInput(parentCategoryKey, categoryPath, categoryDomainList);
            Document outDoc = null;
            try {
                // One round trip runs both getCategoryList and getItemList; the response holds the
                // Category and Item elements that extractOutput reads by tag name.
                outDoc = OFApiHelper.getInstance().invokeAPI(MULTI_API, GET_ITEM_LIST_MSG_TYPE, inDoc);
            } catch (Exception ex) {
                _log.error(ex.getMessage(), ex);
                throw new ICCException(ex);
            }
            pe = extractOutput(outDoc);
        }catch (Exception ex) {
            throw new ICCException(ex);
        }
		return pe;
	}

	/**
	 * Category entities are added before item entities, so callers see every category ahead of the
	 * products.
	 */
	private List<PresentationEntity> extractOutput(Document outDoc) throws ICCException {
        List<PresentationEntity> pe = new ArrayList<PresentationEntity>();
        extractCategoryDetails(pe, outDoc);
        extractItemDetails(pe, outDoc);
        return pe;
	}

    /**
     * Every Category element anywhere in the response becomes one category entity, in document
     * order; attributes missing from an element come through as empty strings, as DOM getAttribute
     * returns them.
     */
    private void extractCategoryDetails(List<PresentationEntity> pe, Document outDoc) throws ICCException {
        EPOFProductCategory prodCat = null;
        //** Extract Categories and create response PresentationEntity objects
        NodeList nodeElemList = outDoc.getDocumentElement().getElementsByTagName("Category");
        int i;
        for (i = 0; i < nodeElemList.getLength(); i++) {
            Element categoryElem = (Element) nodeElemList.item(i);
            
            String categoryDomainKey = categoryElem.getAttribute("CategoryDomainKey");
            String categoryID = categoryElem.getAttribute("CategoryID");
            String categoryKey = categoryElem.getAttribute("CategoryKey");
            String categoryPath = categoryElem.getAttribute("CategoryPath");
            String description = categoryElem.getAttribute("Description");
            String organizationCode = categoryElem.getAttribute("OrganizationCode");
            String parentCategoryKey = categoryElem.getAttribute("ParentCategoryKey");
            String shortDescription = categoryElem.getAttribute("ShortDescription");
            // The category object is obtained from OMWrapper, filled through setters with the
            // attributes read above, and then wrapped in an EPOFProductCategory before being
            // added.
            IOFProductCategory pc = (IOFProductCategory)OMWrapper.getObject(IOFProductCategory.class);
            pc.setCategoryDomainKey(categoryDomainKey);
            pc.setCategoryID(categoryID);
            pc.setCategoryKey(categoryKey);
            pc.setCategoryPath(categoryPath);
            pc.setDescription(description);
            pc.setOrganizationCode(organizationCode);
            pc.setParentCategoryKey(parentCategoryKey);
            pc.setShortDescription(shortDescription);

            //** Create response PresentationEntity object
            prodCat = new EPOFProductCategory(pc);
            ((List) pe).add(prodCat);
        }
    }
    
    /**
     * Builds one product per Item element while recording each item's child keys; after all items
     * are read, mapItemHierarchy sets parent IDs. Products are appended in HashMap iteration
     * order, not document order, and a repeated ItemKey replaces the earlier product in itemMap.
     */
    private void extractItemDetails(List<PresentationEntity> pe, Document outDoc) throws ICCException {
        IOFProduct p = null;
        Map<String, ArrayList<String>> childMap = new HashMap<String, ArrayList<String>>();
        Map<String, IOFProduct> itemMap = new HashMap<String, IOFProduct>();
        String name = null;
        String description = null;
        String kitCode = null;
        String isModelItem = null;
        String isConfigurable = null;
        ArrayList<String> childKeysList = null;
        // getElementsByTagName matches descendants named exactly Item, so ChildItem elements are
        // not read as items here; they are reached only through ChildItemList below.
        NodeList nodeElemList = outDoc.getDocumentElement().getElementsByTagName("Item");
        for (int i = 0; i < nodeElemList.getLength(); i++) {
            Element itemElem = (Element) nodeElemList.item(i);
            
            String itemId = itemElem.getAttribute("ItemID");
            String uom = itemElem.getAttribute("UnitOfMeasure");
            String itemKey =  itemElem.getAttribute("ItemKey");
            // Reset per item so a list built for an earlier item is never stored under this item's
            // key.
            childKeysList = null;
            NodeList childnodes = itemElem.getChildNodes();
            for (int j = 0; j < childnodes.getLength(); j++) {
                Node childNode = childnodes.item(j);
                if (childNode instanceof Element) {
                    Element childElem = (Element) childNode;
                    if ("PrimaryInformation".equals(childElem.getTagName())) {
                        name = childElem.getAttribute("ShortDescription");
                        description =  childElem.getAttribute("ExtendedDescription");
                        kitCode = childElem.getAttribute("KitCode");
                        isModelItem = childElem.getAttribute("IsModelItem");
                        isConfigurable = childElem.getAttribute("IsConfigurable");
                    }
                    // Collects the ItemKey of each ChildItem in the list, in document order, for
                    // linking once every item has been created.
                    if ("ChildItemList".equals(childElem.getTagName())) {
                        childKeysList = new ArrayList<String>();
                        NodeList childItemElemList = childElem.getElementsByTagName("ChildItem");
                        for (int k = 0; k < childItemElemList.getLength(); k++) {
                            Element childItemElem = (Element) childItemElemList.item(k);
                            String childKey = childItemElem.getAttribute("ItemKey");
                            if (childKey!=null) {
                                childKeysList.add(childKey);
                            }
                        }
                    }
                }
            }
            // The values go to OMWrapper.getObject in the order ItemID, name, description, unit of
            // measure; setProductID then stores ItemKey, the same key used in childMap and
            // itemMap.
            p = (IOFProduct)OMWrapper.getObject(IOFProduct.class, itemId, name, description, uom);
            p.setIsConfigurable(isConfigurable);
            p.setKitCode(kitCode);
            p.setIsModelItem(isModelItem);
            p.setProductID(itemKey);
            // Only items with at least one child key get an entry, so mapItemHierarchy visits
            // parents only.
            if (childKeysList!=null && childKeysList.size()>0) {
                childMap.put(itemKey, childKeysList);
            }
            itemMap.put(itemKey, p);
        }
        
        // Runs after the loop because a child item may appear later in the response than its
        // parent.
        mapItemHierarchy(childMap, itemMap);
        Iterator<IOFProduct> iter = itemMap.values().iterator();
        while (iter.hasNext()) {
            IOFProduct pro = iter.next();
            pe.add(new EPOFProduct(pro));
        }        
    }

    /**
     * For each parent key, sets the parent product ID on every listed child that was also returned
     * as an Item; child keys with no matching item are skipped. For example, {P1: [C1, C2]} with
     * only C1 in itemMap gives C1 the parent P1 and leaves C2 out. A child listed under two
     * parents keeps the one visited last, in HashMap order.
     */
    private void mapItemHierarchy(Map<String, ArrayList<String>> childMap, Map<String, IOFProduct> itemMap) {
        Iterator<String> iter= childMap.keySet().iterator();
        while (iter.hasNext()) {
            String parentKey = iter.next();
            ArrayList<String> childkeys = null;
            if ((childkeys = childMap.get(parentKey))!=null && childkeys.size()>0) {
                for (int i = 0; i < childkeys.size(); i++) {
                    String childKey = childkeys.get(i);
                    IOFProduct childItem = itemMap.get(childKey);
                    if (childItem != null) {
                        childItem.setParentProductID(parentKey);
                    }
                }
            }
        }
    }

    /**
     * Asks the back end for the non-classification category domains of the current storefront
     * partner and returns their keys in response order; an empty list makes the caller return no
     * results.
     */
    private List<String> getCategoryDomainList() throws Exception{
        //** Construct input xml to invoke api getCategoryDomainList
        DocumentBuilder oDocBuilder = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document inDoc = oDocBuilder.newDocument();
        Element multiApiElem = inDoc.createElement("MultiApi");
        inDoc.appendChild(multiApiElem);
        Element apiElem = inDoc.createElement("API");
        multiApiElem.appendChild(apiElem);
        apiElem.setAttribute("Name", GET_CATEGORY_DOMAIN_LIST_API_NAME);
        Element apiInputElem = inDoc.createElement("Input");
        apiElem.appendChild(apiInputElem);
        Element categoryDomElem = inDoc.createElement("CategoryDomainList");
        apiInputElem.appendChild(categoryDomElem);
        // The partner ID of the current storefront is the calling organization; a null or empty
        // value aborts before any request is sent.
        String faceId = OFUtil.getPartnerID(StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey());
        if(faceId==null || faceId.isEmpty()){
            throw new ICCException("External Partner ID cannot be null or empty");
        }
        categoryDomElem.setAttribute("CallingOrganizationCode", faceId);
        categoryDomElem.setAttribute("IsClassification", "N");
        
        //** Create full template to retrieve CategoryDomain elements
        Document templateDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader("<Template><CategoryDomainList><CategoryDomain CategoryDomainKey=\"\" /></CategoryDomainList></Template>")));
        // importNode copies the parsed template into inDoc, since DOM does not allow appending a
        // node owned by another document.
        Node templateElem = inDoc.importNode(templateDoc.getDocumentElement(), true);
        apiElem.appendChild(templateElem);
        
        Document outDoc = null;
        try {
            outDoc = OFApiHelper.getInstance().invokeAPI(MULTI_API, GET_ITEM_LIST_MSG_TYPE, inDoc);
        } catch (Exception ex) {
            _log.error(ex.getMessage(), ex);
            throw new ICCException(ex);
        }
        //** Extract category domains into list of keys
        NodeList nodeElemList = outDoc.getDocumentElement().getElementsByTagName("CategoryDomain");
        List<String> categoryDomainList = new ArrayList<String>(nodeElemList.getLength());
        int i;
        for (i = 0; i < nodeElemList.getLength(); i++) {
            Element categoryElem = (Element) nodeElemList.item(i);
            String categoryDomainKey = categoryElem.getAttribute("CategoryDomainKey");
            categoryDomainList.add(categoryDomainKey);
        }
        return categoryDomainList;
    }

    /**
     * Builds a two-call MultiApi request: getCategoryList for the categories under
     * parentCategoryKey within the given domains, then getItemList for the items under
     * categoryPath. Both calls share the partner ID and the locale code.
     */
    private Document getAPIInput(String parentCategoryKey, String categoryPath, List<String> categoryDomainList) throws Exception{
        //** Construct input xml. Categories to invoke api getCategoryList, Item to invoke api getItemList
        DocumentBuilder oDocBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document inDoc = oDocBuilder.newDocument();
        Element multiApiElem = inDoc.createElement("MultiApi");
        inDoc.appendChild(multiApiElem);
        Element apiElem = inDoc.createElement("API");
        multiApiElem.appendChild(apiElem);
        apiElem.setAttribute("Name", GET_CATEGORY_LIST_API_NAME);
        Element apiInputElem = inDoc.createElement("Input");
        apiElem.appendChild(apiInputElem);
        Element categoryElem = inDoc.createElement("Category");
        String faceId = OFUtil.getPartnerID(StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey());
        if(faceId==null || faceId.isEmpty()){
            throw new ICCException("External Partner ID cannot be null or empty");
        }
        categoryElem.setAttribute("CallingOrganizationCode", faceId);
        Locale currLocale = SelnoliaI18N.getSelnoliaLocale();
        // Joins language and country, so en and US give "en_US"; a locale without a country gives
        // "en_".
        String localeCode = currLocale.getLanguage()+"_"+currLocale.getCountry();
        categoryElem.setAttribute("DisplayLocalizedFieldInLocale", localeCode);
        if (parentCategoryKey==null){
            categoryElem.setAttribute("ParentCategoryKeyQryType", "VOID");
        }else{
            categoryElem.setAttribute("ParentCategoryKey", parentCategoryKey);
        }
        apiInputElem.appendChild(categoryElem);
        Element cmplxQryElem = inDoc.createElement("ComplexQuery");
        categoryElem.appendChild(cmplxQryElem);
        // Each domain key becomes one Exp under Or, so categories from any listed domain match;
        // domains D1 and D2 give two Exp elements.
        Element orElem = inDoc.createElement("Or");
        cmplxQryElem.appendChild(orElem);
        for (Iterator<String> iter = categoryDomainList.iterator(); iter.hasNext();) {
            Element expElem = inDoc.createElement("Exp");
            expElem.setAttribute("Name", "CategoryDomainKey");
            expElem.setAttribute("Value", iter.next());
            orElem.appendChild(expElem);
        }

        //** Create full template to retrieve Category elements
        Document templateDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader("<Template><CategoryList><Category CategoryDomainKey=\"\" CategoryID=\"\" CategoryKey=\"\" CategoryPath=\"\" Description=\"\" OrganizationCode=\"\" ParentCategoryKey=\"\" ShortDescription=\"\" /></CategoryList></Template>")));
        Node templateElem = inDoc.importNode(templateDoc.getDocumentElement(), true);
        apiElem.appendChild(templateElem);
        
        // Logged before the second API element is added, so this output shows only the
        // getCategoryList call.
        if (_log.isDebugEnabled()) {
            _log.debug("input XML to Yantra to getCategoryList is :" + XMLUtils.DOMtoString(inDoc));
        }
            
        //** Construct second APIElement
        Element api2Elem = inDoc.createElement("API");
        multiApiElem.appendChild(api2Elem);
        api2Elem.setAttribute("Name", GET_ITEM_LIST_API_NAME);
        Element api2InputElem = inDoc.createElement("Input");
        api2Elem.appendChild(api2InputElem);
        Element itemElem = inDoc.createElement("Item");
        
        itemElem.setAttribute("CallingOrganizationCode", faceId);
        itemElem.setAttribute("DisplayLocalizedFieldInLocale", localeCode);
        itemElem.setAttribute("GetUnpublishedItems", "N");
        //** Add category path into template
        Element categoryFilterElem = inDoc.createElement("CategoryFilter");
        // The item lookup filters on the category path alone, independent of parentCategoryKey.
        categoryFilterElem.setAttribute("CategoryPath", categoryPath);
        api2InputElem.appendChild(itemElem);
        itemElem.appendChild(categoryFilterElem);
        //** Create full template to retrieve Item elements
        Document template2Doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader("<Template><ItemList CallingOrganizationCode=\"\" ><Item ItemID=\"\" ItemKey=\"\" UnitOfMeasure=\"\"><PrimaryInformation ExtendedDescription=\"\" ShortDescription=\"\" KitCode=\"\" IsModelItem=\"\" IsConfigurable=\"\" /><ChildItemList><ChildItem ItemGroupCode=\"\" ItemID=\"\" ItemKey=\"\" OrganizationCode=\"\" UnitOfMeasure=\"\"/></ChildItemList></Item></ItemList></Template>")));
        Node template2Elem = inDoc.importNode(template2Doc.getDocumentElement(), true);
        api2Elem.appendChild(template2Elem);
        
        // Unlike the earlier log, this output includes both API calls.
        if (_log.isDebugEnabled()) {
            _log.debug("input XML to Yantra to getItemList is :" + XMLUtils.DOMtoString(inDoc));
        }
        return inDoc;
    }
}
