/*
 * Pre-Omni product-ID checks that do the actual lookups. Validity comes from the
 * IProductInformation service, and a SKU needs a container with a unit of measure. Aggregation is
 * decided by building a getItemList request with getAPIInput, sending it through OFApiHelper's
 * multiApi call, and reading IsModelItem from the first returned Item with getIsModeItem. The
 * hierarchy and unassigned checks scan product lists for an exact SKU match, with category keys
 * collected depth-first by getAllCategories.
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
import com.selnolia.appservices.appServiceUtils.OFApiHelper;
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

public class ProductIDValidatorPreOmni {
	private static final Logger _log = LogManager.getLogger(ProductIDValidatorPreOmni.class);
	
    private static final String GET_ITEM_LIST_API_NAME ="getItemList";
    private static final String GET_ITEM_LIST_MSG_TYPE =""; 
    private static final String MULTI_API = "multiApi";
	public static boolean isProductIDValid(String sku) throws ICCException {
		
		IProductInformation prodInfo = (IProductInformation)OMWrapper.getObject(IProductInformation.class);
		IProductInfoContainer container = prodInfo.getProductInformation(sku);
		// A missing container and a container without a unit of measure both count as invalid.
		if( container != null && container.getProductUOM() != null ) {
			return true;
		}
		
		return false;
		
	}
	
	/*
	 * return true if sku id not an aggregated product.
	 */
	
	public static boolean isNotAnAggregatedProduct(String sku) throws ICCException {
		
		// Defaults to true, so a reply with no Item, no PrimaryInformation or no flag reports the
		// SKU as not aggregated.
		boolean notAggregate = true;
		Document inDoc=null;
		Document outDoc=null;
		try
		{
		
			// Any failure in building, sending or reading is logged and rethrown wrapped in
			// ICCException, so callers only ever see ICCException.
			inDoc = getAPIInput(sku);		
			outDoc= OFApiHelper.getInstance().invokeAPI(MULTI_API,GET_ITEM_LIST_MSG_TYPE,inDoc);	
	   
			String isModelItem = getIsModeItem(outDoc);
			// Only an exact uppercase Y marks an aggregated item, so null, the empty string, N or
			// a lowercase y all keep the result true.
			if( isModelItem != null &&  "Y".equals(isModelItem) ) {
				notAggregate = false;
			}
	  
			return notAggregate;
	   
	    }catch ( java.lang.Exception ex ) 
	    {
	    	_log.error(ex.getMessage(), ex);
	    	throw new ICCException(ex);
	    }
	}
	
	/**
	 * Reads the first Item found anywhere in the reply and stops at its first PrimaryInformation
	 * child element. It returns null if either is missing and an empty string if the attribute is
	 * absent.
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
     * The request nests Item inside Input inside an API element named getItemList under a MultiApi
     * root. The Item carries the storefront partner's organization code, a language_country locale
     * such as fr_CA, and GetUnpublishedItems set to N. A template naming ItemID and IsModelItem is
     * then added under API.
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
        // The template comes from a separate parse, so it must be imported into inDoc before it
        // can be appended there.
        Node template2Elem = inDoc.importNode(template2Doc.getDocumentElement(),true);       
        api2Elem.appendChild(template2Elem);
        
        // The guard avoids serializing the request when debug output is off.
        if (_log.isDebugEnabled()) {
            _log.debug("input XML to Yantra to getItemList is :" + XMLUtils.DOMtoString(inDoc));
        }
        return inDoc;
    }
    
    
	public static boolean isValidProductIDInHierarchyProductList(String sku) throws ICCException {
		
		Long currID = new Long(-1);
		// Null is rejected up front, because the scan below calls equals on sku.
		if(sku == null) return false;
		
		Vector vCategory = new Vector();
		// Fills the new Vector with every category key below -1, ordered parent before children.
		vCategory =  getAllCategories(currID, vCategory);
		
		IBizProductList plb = (IBizProductList)OMWrapper.getObjectByName( "com.selnolia.api.appservices.productService.IBizProductList");
		
		// Each category's products are restored into the same list object and checked before the
		// next category is loaded.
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
				// The first category holding the SKU ends the search with true.
				if (sku.equals(productID))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Unlike the hierarchy check there is no null guard, so a null sku fails once any unassigned
	 * product is compared.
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
	 * Depth-first walk that appends a child's key and then descends into it before moving on.
	 * Children X and Y of the start key, with Z under Y, give X, Y, Z. The Vector passed in is the
	 * one returned.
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
			
			// The recursive call returns its argument, so vCategory keeps pointing at the same
			// Vector.
			vCategory = getAllCategories(categoryID, vCategory);
			
		}
		
		return vCategory;
		
	}
}
