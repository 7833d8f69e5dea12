/*
 * Answers product-ID questions for the visual modeler, handing each public check that tests the
 * flag to ProductIDValidatorPreOmni when OmniConfigUtils reports Omni features disabled. With Omni
 * on, a SKU is valid when the IProductInformation service returns a container that has a unit of
 * measure, and the aggregation check makes no lookup. The hierarchy check first gathers category
 * keys by walking down from key -1 with getAllCategories, then scans each category's products for
 * the SKU. The unassigned check scans the unassigned product list instead. Private helpers build a
 * getItemList request wrapped in MultiApi and read the IsModelItem flag from a reply.
 */
package com.selnolia.apps.visualModeler.util;

import com.selnolia.api.apps.appUtils.OFUtil;
import com.selnolia.api.apps.visualModeler.IProductInfoContainer;
import com.selnolia.api.apps.visualModeler.IProductInformation;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.appservices.productService.IBizProductCategoryList;
import com.selnolia.api.appservices.productService.IBizProductList;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.io.StringReader;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ProductIDValidator {
	private static final Logger _log = LogManager.getLogger(ProductIDValidator.class);
    private static ProductIDValidatorPreOmni preOmniInst = null;
    private static final String GET_ITEM_LIST_API_NAME ="getItemList";
    private static final String GET_ITEM_LIST_MSG_TYPE =""; 
    private static final String MULTI_API = "multiApi";
    
	public static boolean isProductIDValid(String sku) throws ICCException {
		
		if( OmniConfigUtils.disableOmniFeatures() ) {
	        if(preOmniInst == null) {
	        	preOmniInst = new ProductIDValidatorPreOmni();
	        }
	        return ProductIDValidatorPreOmni.isProductIDValid(sku);
		}
		
		IProductInformation prodInfo = (IProductInformation)OMWrapper.getObject(IProductInformation.class);
		IProductInfoContainer container = prodInfo.getProductInformation(sku);
		// Either a null container or a container with no unit of measure makes the SKU invalid.
		if( container != null && container.getProductUOM() != null ) {
			return true;
		}
		
		return false;
		
	}
	
	/*
	 * return true if sku id not an aggregated product.
	 */
	
	public static boolean isNotAnAggregatedProduct(String sku) throws ICCException {
		
		// Stays true on the Omni path, so only the pre-Omni delegate can report a product as
		// aggregated.
		boolean notAggregate = true;
		
		if( OmniConfigUtils.disableOmniFeatures() ) {
	        if(preOmniInst == null) {
	        	preOmniInst = new ProductIDValidatorPreOmni();
	        }
	        return ProductIDValidatorPreOmni.isNotAnAggregatedProduct(sku);
		}
		
		
		return notAggregate;
	}
	
	/**
	 * Looks only at the first Item element anywhere under the root and returns the IsModelItem
	 * attribute of its first PrimaryInformation child element. It returns null when there is no
	 * Item or no such child, and the empty string when the child lacks the attribute, as DOM
	 * getAttribute does.
	 */
	private static String getIsModeItem( Document outDoc) {
		
		String isModelItem = null;
		
		NodeList nodeElemList = outDoc.getDocumentElement().getElementsByTagName("Item");
		if(nodeElemList != null && nodeElemList.getLength() > 0){
		    Element itemElem = (Element) nodeElemList.item(0);
		    NodeList childnodes = itemElem.getChildNodes();
		    for(int j=0; j<childnodes.getLength(); j++){
		    	
		        Node childNode= childnodes.item(j);
		        if (childNode instanceof Element) {
		            Element childElem = (Element) childNode;
		            if("PrimaryInformation".equals(childElem.getTagName())){
		            	isModelItem = childElem.getAttribute("IsModelItem");
		            	return isModelItem;
		            }
		        }
		    }
		}
		

		return isModelItem;
	}
    
    /**
     * Builds MultiApi, then API named getItemList, then Input, then Item, and adds a Template that
     * lists ItemID and PrimaryInformation/IsModelItem beside the Input. The calling organization
     * comes from the current storefront partner. The locale code joins language and country, so en
     * and US give en_US.
     */
    private static Document getAPIInput(String sku) throws Exception {
        String faceId = OFUtil.getPartnerID(StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey());  
        Locale currLocale = SelnoliaI18N.getSelnoliaLocale();
        String localeCode = currLocale.getLanguage() + "_" + currLocale.getCountry();  
        DocumentBuilder oDocBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document inDoc = oDocBuilder.newDocument(); 
       
        Element multiApiElem = inDoc.createElement("MultiApi");
        inDoc.appendChild(multiApiElem);
       
        Element api2Elem = inDoc.createElement("API");
        multiApiElem.appendChild(api2Elem);
        api2Elem.setAttribute("Name", GET_ITEM_LIST_API_NAME);
       
        Element api2InputElem = inDoc.createElement("Input");
        api2Elem.appendChild(api2InputElem);  
               
        Element itemElem = inDoc.createElement("Item");       
        itemElem.setAttribute("CallingOrganizationCode", faceId);
        itemElem.setAttribute("DisplayLocalizedFieldInLocale",localeCode);
        itemElem.setAttribute("GetUnpublishedItems","N");
        itemElem.setAttribute("ItemID", sku);
        api2InputElem.appendChild(itemElem);    

        Document template2Doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<Template><ItemList><Item ItemID=\"\" ><PrimaryInformation IsModelItem=\"\"  /></Item></ItemList></Template>")));
        // importNode copies the parsed template into inDoc, because DOM rejects appending a node
        // that belongs to another document.
        Node template2Elem = inDoc.importNode(template2Doc.getDocumentElement(),true);       
        api2Elem.appendChild(template2Elem);
        
        // Serializing the whole request is skipped unless debug logging is on.
        if (_log.isDebugEnabled()) {
            _log.debug("input XML to Yantra to getItemList is :" + XMLUtils.DOMtoString(inDoc));
        }
        return inDoc;
    }
    
    
	public static boolean isValidProductIDInHierarchyProductList(String sku) throws ICCException {
		
		Long currID = new Long(-1);
		// A null SKU is rejected before any category lookup runs.
		if(sku == null) return false;
		
		Vector vCategory = new Vector();
		// The same Vector is filled by the recursion and returned, so after this call it holds
		// every key reached from -1.
		vCategory =  getAllCategories(currID, vCategory);
		
		// A single list object is restored for each category in turn before its products are read.
		IBizProductList plb = (IBizProductList)OMWrapper.getObjectByName( "com.selnolia.api.appservices.productService.IBizProductList");
		
		for (int i = 0; i < vCategory.size(); i++)
		{
			currID = (Long)vCategory.elementAt(i);
			plb.restoreByProductCategory(currID);
		
			Iterator vProd = plb.getProducts().iterator();
			String productID = null;
			while (vProd.hasNext())
			{
				IBizProduct productBean = (IBizProduct) vProd.next();
				productID = productBean.getProductID();
				// Returns at the first match, so later categories are never restored.
				if (sku.equals(productID))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * sku must be non-null whenever the unassigned list holds products, because equals is called
	 * on it.
	 */
	public static boolean isValidProductIDInUnassignedList(String sku) throws ICCException
	{
		//get unassigned
		IBizProductList plb = (IBizProductList)OMWrapper.getObjectByName( "com.selnolia.api.appservices.productService.IBizProductList");
		plb.restoreUnassigned();
		Iterator itrProd = plb.getProducts().iterator();
		String productID = null;
		while (itrProd.hasNext()){
			IBizProduct productBean = (IBizProduct) itrProd.next();
			productID = productBean.getProductID();
			if( sku.equals(productID)) {
			    return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Appends each child key of currID and then recurses into that child before its next sibling,
	 * giving pre-order. For root children A and B, where A has a child C, the Vector ends as A, C,
	 * B. No visited set is kept, so a key appears once each time it is reached.
	 */
	public static Vector getAllCategories(Long currID, Vector vCategory) throws ICCException
	{
		IBizProductCategoryList pclb = (IBizProductCategoryList)OMWrapper.getObjectByName(
				"com.selnolia.api.appservices.productService.IBizProductCategoryList");
		pclb.restoreByParentCategoryKey(currID);
		
		Iterator vProductCategory = pclb.getProductCategories().iterator();
		Long categoryID = null;
		while(vProductCategory.hasNext())
		{
			IBizProductCategory pc = (IBizProductCategory) vProductCategory.next();
			categoryID = pc.getProductCategoryKey();
			
			vCategory.addElement(categoryID);
			
			// Reassigning is harmless, because the recursive call returns the same Vector it was
			// given.
			vCategory = getAllCategories(categoryID, vCategory);
			
		}
		
		return vCategory;
		
	}
}
