/*
 * Static helpers that fetch product and category data as JSON from a REST service and turn it into
 * in-memory product objects. Each public method reads the current storefront's partner id as the
 * organization code, builds a URL from the "SterlingFulfillment.HTTP.URL" preference and the
 * current locale, and sends a GET, adding a bearer token when one is available. The whole response
 * body is parsed as a JSON array and handed to an extractor that fills product info containers,
 * product entities or category entities. Failures are logged and swallowed, so callers get an
 * empty or partly filled result rather than an exception.
 */
package com.selnolia.apps.visualModeler.util;

import com.selnolia.api.apps.appUtils.OFUtil;
import com.selnolia.api.apps.visualModeler.IOFProduct;
import com.selnolia.api.apps.visualModeler.IOFProductCategory;
import com.selnolia.api.apps.visualModeler.IProductInfoContainer;
import com.selnolia.api.appservices.productService.PresentationEntity;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.appservices.productService.controller.EPOFProduct;
import com.selnolia.reference.appservices.productService.controller.EPOFProductCategory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.json.JSON;
import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfiguratorAdapterUtil {
    private static final Logger _log =   LogManager.getLogger(ProductInformation.class);
    
    /** getProductDetailsAsJSON(sku) - calls the product REST API for the given SKU
     * and returns the product info containers of the response, keyed by their SKU.
     */
	public static Map<String, List<IProductInfoContainer>> getProductDetailsAsJSON(String sku) {
		// Returned as is, and so empty, when the organization code or sku is null, or when the
		// request or parsing fails before any element is read.
		Map<String, List<IProductInfoContainer>> output = new HashMap<String, List<IProductInfoContainer>>();

		// The organization code comes from the current storefront's partner key; without one no
		// request is made.
		String orgCode =  OFUtil.getPartnerID(StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey()); 

		if (orgCode != null && sku != null) {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(getCatalogResourceURL(sku, "byId",orgCode));
            // The token is optional; when it is null the GET goes out without an Authorization
            // header.
            String bearerToken =JWTTokenGenerator.getJwtToken();
            if (bearerToken !=null)
            	{
       			   request.setHeader("Authorization","Bearer "+bearerToken);
            	}
			_log.info("REST URL to get Product Resource " + getCatalogResourceURL(sku, "byId",orgCode));
			HttpResponse response = null;
			try {
				response = client.execute(request);
				// Lines are appended without their line breaks, which leaves the JSON text intact.
				BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer jsonOutput = new StringBuffer();
				String line = "";
				while ((line = rd.readLine()) != null) {
					jsonOutput.append(line);
				}
				// A response that is not a JSON array fails this cast and ends in the catch below
				// with the map still empty.
				JSONArray jsonArray = (JSONArray) JSON.parse(jsonOutput.toString());

				String prodName = null, prodDesc = null, uom = null, uomList = null, skuOutput = null;
				Map<String, String> attributeMap = null;
				List<IProductInfoContainer> productInfoList = null;
				IProductInfoContainer container = null;

				if (jsonArray != null && jsonArray.size() > 0) {
					for (int i = 0; i < jsonArray.size(); i++) {
																	
						// The list is looked up and stored under each element's own "sku"
						// field, so elements with the same sku share one list.
						JSONObject obj = (JSONObject) jsonArray.get(i);

						prodName = (String) obj.get("name");
						prodDesc = (String) obj.get("name");
						uom = (String) obj.get("uom");
						uomList = (String) obj.get("uomList");
						attributeMap = (HashMap<String,String>)obj.get("attributeMap");
						skuOutput = (String) obj.get("sku");
						productInfoList = output.get(skuOutput);
						

						// HashMap accepts a null key, so elements with no "sku" field are grouped
						// together under null.
						if (productInfoList == null) {
							productInfoList = new ArrayList<IProductInfoContainer>();
							output.put(skuOutput, productInfoList);
						}
						container = OMWrapper.getObject(IProductInfoContainer.class, prodName, prodDesc, uom);
						container.setProductUOMList(uomList);
						container.setAttributeMap(attributeMap);
						
						productInfoList.add(container);						
					}
				}

			} catch (Exception ex) {
				// Elements parsed before a failure stay in the returned map.
				_log.error(ex);
				ex.printStackTrace();
			} finally {
				// Runs on success and failure alike, releasing the client's connections.
				client.getConnectionManager().shutdown();
			}
		}
		return output;
	}
		
		
	
	
	
	/**
	 * Fetches products with the given criteria placed in the query and returns only item and
	 * bundle elements as presentation entities; the list is empty when the organization code or
	 * sku is null or the call fails.
	 */
	public static List<PresentationEntity> getProductDetailsAsJSON(String sku, String criteria) {
		String orgCode =  OFUtil.getPartnerID(StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey());

		List<PresentationEntity> pe = new ArrayList<PresentationEntity>();

		if (orgCode != null && sku != null) {
			// criteria must not be null here when the base URL is configured, because
			// getCatalogResourceURL calls criteria.equals outside the try below.
			String URL=getCatalogResourceURL(sku, criteria,orgCode);
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(URL);
			if(URL!=null && URL!= "")
			_log.info("REST URL to get Product Resource " + URL);
			HttpResponse response = null;
			try {
				String bearerToken =JWTTokenGenerator.getJwtToken();
				if (bearerToken !=null)
        	{
            	request.setHeader("Authorization","Bearer "+bearerToken);
        	}
				response = client.execute(request);
				BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer jsonOutput = new StringBuffer();
				String line = "";
				while ((line = rd.readLine()) != null) {
					jsonOutput.append(line);
				}

				if(jsonOutput!=null)
				_log.info("Response for "+URL+":"+jsonOutput.toString());
				JSONArray jsonArray = (JSONArray) JSON.parse(jsonOutput.toString());
				// extractItemDetails appends to the list it is given and returns that same list.
				pe=extractItemDetails(pe,jsonArray);
			} catch (Exception ex) {
				_log.error(ex);
				ex.printStackTrace();
			} finally {
				client.getConnectionManager().shutdown();
			}
		}
		return pe;
	}
	
	
	/**
	 * Builds one product per element whose type is ITEM_TYPE or BUNDLE_TYPE, keyed by its
	 * "itemKey", so a later element with the same key replaces the earlier one. Then it applies
	 * parent links from childMap and appends each product, wrapped in EPOFProduct, to pe. Output
	 * order follows HashMap iteration, not response order. Any failure is logged and rethrown as
	 * ICCException.
	 */
	private static List<PresentationEntity> extractItemDetails(List<PresentationEntity> pe, JSONArray jsonArray) throws ICCException
	{
		HashMap<String, ArrayList<String>> childMap = new HashMap<String, ArrayList<String>>();
		HashMap<String, IOFProduct> itemMap = new HashMap<String,IOFProduct>();
		    String itemId = null;
		    String uom = null;
		    String itemKey=null;
		    String name = null;
			String description = null;
			String kitCode=null;
			String isModelItem= null;
			String isConfigurable = null;
			ArrayList<String> childKeysList = null;
		try{
		if (jsonArray != null && jsonArray.size() > 0) {
			for (int i=0; i< jsonArray.length(); i++){
			JSONObject obj = (JSONObject) jsonArray.get(i);
			// Elements of any other type, such as CATEGORY_TYPE, are skipped here;
			// extractCategoryDetails handles categories.
			Integer type = (Integer) obj.get("type");
			
			if (ITEM_TYPE.equals(type) ||BUNDLE_TYPE.equals(type) ) {
				
				itemId = (String)obj.get("sku");
				uom = (String)obj.get("uom");
				itemKey = (String)obj.get("itemKey");
				name = (String)obj.get("name");
				description = (String)obj.get("name");
				kitCode = (String)obj.get("kitCode");
				isModelItem = (String)obj.get("isModelItem");
				isConfigurable= (String)obj.get("isConfigurable");
			    IOFProduct p = OMWrapper.getObject(IOFProduct.class,itemId,name,description,uom);
			    p.setIsConfigurable(isConfigurable);
			    p.setKitCode(kitCode);
			    p.setIsModelItem(isModelItem);
			    p.setProductID(itemKey);
			    itemMap.put(itemKey, p);
			}
		}
	  }
		mapItemHierarchy(childMap, itemMap);
		Iterator<IOFProduct> iter = itemMap.values().iterator();
		while(iter.hasNext()){
			IOFProduct pro = iter.next();
			
			pe.add(new EPOFProduct(pro));
		}
		}catch(Exception e){
			_log.error(e);
			throw new ICCException(e);
		}
		
		return pe;
	}
	

	/**
	 * For each parent key, sets that key as the parent product id on every listed child that
	 * exists in itemMap; child keys with no product are passed over.
	 */
	private static void mapItemHierarchy(HashMap<String, ArrayList<String>> childMap, HashMap<String, IOFProduct> itemMap){
		ArrayList<String> childkeys =null;
		Iterator<String> iter = childMap.keySet().iterator();
		String parentKey = null;
		while(iter.hasNext()){
			parentKey = iter.next();
			childkeys = null;
			if((childkeys = childMap.get(parentKey))!=null && childkeys.size()>0 ){
				for(int index =0; index< childkeys.size(); index++){
						String childKey = childkeys.get(index);
						IOFProduct childItem = itemMap.get(childKey);
						if(childItem!=null){
							childItem.setParentProductID(parentKey);
						}
					}
			}
		}
	}
	
	
	
	
	

	/**
	 * Builds the product query URL by appending PRODUCT_RESOURCE to the configured base, adding
	 * "/" only when the base lacks one, then filling ORGCODE and SKU. For example, base "svc", org
	 * "ORG1", sku "A B" and locale en_US give
	 * "svc/api/organization/ORG1/products?query=byId&value=A+B&localeCode=en_US&responseFormat=json".
	 * Returns "" when no base URL is configured.
	 */
	private static String getCatalogResourceURL(String sku, String criteria,String orgCode) {
	String configURL = LegacyPreferences.getString("SterlingFulfillment.HTTP.URL");
	String url="";
	
	
	if(configURL!=null){
	  if(configURL.endsWith("/")){
		   url = configURL + PRODUCT_RESOURCE;
	  }
	  else
	   {
		  url= configURL+"/"+PRODUCT_RESOURCE;
	   }
	// Normalizes the criterion "byID" to "byId"; with "byId" the later replace leaves the query
	// unchanged.
	if(criteria.equals("byID"))
	{
	criteria="byId";	
	}
	
	
    try {
        // URLEncoder turns a space into "+". If encoding throws, the replace on the next line is
        // skipped and the placeholders stay in the URL.
        sku = URLEncoder.encode(sku, "UTF8");
        url = url.replace("ORGCODE", orgCode).replace("SKU", sku).replace("byId",criteria);
    }
    catch (UnsupportedEncodingException e) {
        e.printStackTrace();
    }
    
    Locale currLocale = SelnoliaI18N.getSelnoliaLocale();
    // A locale with no country gives a code such as "en_".
    String localeCode = currLocale.getLanguage() + "_" + currLocale.getCountry();
    url= url + "&localeCode="+localeCode+"&responseFormat=json"; 
	  }
	    return url;
	}
	
	/**
	 * Builds the child products URL. The sku is placed in the path, so "+" from URLEncoder is
	 * turned into "%20": "A B" becomes "A%20B". Since CHILD_PRODUCT_RESOURCE already ends in a
	 * query string, the locale is added with "&".
	 */
	private static String getChildProductResourceURL(String sku, String orgCode)
	{
				String configURL = LegacyPreferences.getString("SterlingFulfillment.HTTP.URL");
				String encodedSku = sku;
				try {
					encodedSku = URLEncoder.encode(sku, "UTF8").replace("+", "%20");
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String url = configURL + "/"+CHILD_PRODUCT_RESOURCE.replace("ORGCODE", orgCode).replace("SKU", encodedSku);
				Locale currLocale = SelnoliaI18N.getSelnoliaLocale();
			    String localeCode = currLocale.getLanguage() + "_" + currLocale.getCountry();
			    url= url + "&localeCode="+localeCode;
				return url;
	}

	
	 /**
	  * Fetches a category listing and returns its categories followed by its items and bundles;
	  * only the organization code is checked for null.
	  */
	 public static List<PresentationEntity> getCategoryProductDetailsAsJSON(String key, String parentCategoryKey, String categoryPath) {
		 String orgCode =  OFUtil.getPartnerID(StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey());
			 List<PresentationEntity> pe = new ArrayList<PresentationEntity>();
		
				if (orgCode != null) {
					String URL = getCategoryResourceURL(key, parentCategoryKey, categoryPath,orgCode);
					DefaultHttpClient client = new DefaultHttpClient();
					HttpGet request = new HttpGet(URL);
					
					if(URL!=null && URL!= "")
						_log.info("REST URL to get Catalog Resource " + URL);
					
					HttpResponse response = null;
					
					try {
						String bearerToken =JWTTokenGenerator.getJwtToken();
						if (bearerToken !=null)
		        	{
		            	request.setHeader("Authorization","Bearer "+bearerToken);
		        	}
						response = client.execute(request);
						BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
						StringBuffer jsonOutput = new StringBuffer();
						String line = "";
						while ((line = rd.readLine()) != null) {
							jsonOutput.append(line);
						}
						if(jsonOutput!=null){
						_log.info("Response for "+URL+":"+jsonOutput.toString());
                            }
						JSONArray jsonArray = (JSONArray) JSON.parse(jsonOutput.toString());
						
						pe=extractOutput(pe, jsonArray);
					} catch (Exception ex) {
						_log.error(ex);
						ex.printStackTrace();
					} finally {
						client.getConnectionManager().shutdown();
					}
				}
				return pe;
		 }
	 
	
	 
		/**
		 * Categories are appended to pe first and items after them, all in the same list.
		 */
		private static List<PresentationEntity> extractOutput(List<PresentationEntity> pe, JSONArray jsonArray) throws ICCException
		{
			extractCategoryDetails(pe, jsonArray);
			extractItemDetails(pe, jsonArray);
			return pe;
		}
	 
	    /**
	     * Values of each element's "type" field that choose how the element is extracted.
	     */
	    private static final Integer CATEGORY_TYPE = 1;
		private static final Integer ITEM_TYPE = 2;
		private static final Integer BUNDLE_TYPE = 3;
		
		/**
		 * ORGCODE and SKU are placeholders replaced by the URL builders.
		 */
		private static final String PRODUCT_RESOURCE="api/organization/ORGCODE/products?query=byId&value=SKU";
		private static final String CATEGORY_RESOURCE="api/organization/ORGCODE/categories?";
		private static final String CHILD_PRODUCT_RESOURCE="api/organization/ORGCODE/products/SKU/children?responseFormat=json";
		private static final String CAT_EQUAL="=";
		private static final String CAT_ID="categoryID";
		/**
		 * Turns each CATEGORY_TYPE element with a non-null "categoryID" into an
		 * EPOFProductCategory appended to pe. Any exception ends the loop and is discarded,
		 * leaving the entries added so far.
		 */
		private static List<PresentationEntity> extractCategoryDetails(List<PresentationEntity> pe, JSONArray jsonArray) throws ICCException{
			String categoryDomainKey = null;
			 String categoryID = null;
			 String categoryKey = null;
			 String categoryPath = null;
			String description = null;
		    String organizationCode = null;
			String parentCategoryKey = null;
			String shortDescription = null;
			 EPOFProductCategory prodCat = null;
			try {
				if (jsonArray != null && jsonArray.size() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						
						JSONObject obj = (JSONObject) jsonArray.get(i);
						Integer type = (Integer) obj.get("type");

						if (CATEGORY_TYPE.equals(type)) {
							categoryDomainKey = (String) obj.get("categoryDomainKey");
							categoryID = (String) obj.get("categoryID");
							categoryKey = (String) obj.get("categoryKey");
							categoryPath = (String) obj.get("categoryPath");
							description = (String) obj.get("description");
							organizationCode = (String) obj.get("organizationCode");
							parentCategoryKey = (String) obj.get("parentCategoryKey");
							shortDescription = (String) obj.get("shortDescription");
							
							if(categoryID !=null){
								IOFProductCategory pc = OMWrapper.getObject(IOFProductCategory.class);
								pc.setCategoryDomainKey(categoryDomainKey);
								pc.setCategoryID(categoryID);
								pc.setCategoryKey(categoryKey);
								pc.setCategoryPath(categoryPath);
								pc.setDescription(description);
								pc.setOrganizationCode(organizationCode);
								pc.setParentCategoryKey(parentCategoryKey);
								pc.setShortDescription(shortDescription);
								prodCat = new EPOFProductCategory(pc);
							((List) pe).add(prodCat);
							}
							
						}

					}
				}
			} catch (Exception e) {
			}
			return pe;
		}

	    /**
	     * Builds the category URL from the configured base and CATEGORY_RESOURCE, which ends in
	     * "?". With key "K1" and locale en_US it ends
	     * "categories?categoryID=K1&localeCode=en_US&responseFormat=json"; with a null key the
	     * query begins "?&localeCode=". Returns "" when no base URL is configured.
	     */
	    private static String getCategoryResourceURL(String key, String parentCategoryKey, String categoryPath, String orgCode)
		{
			String configURL = LegacyPreferences.getString("SterlingFulfillment.HTTP.URL");
			String url="";
			if(configURL!=null){
			  if(configURL.endsWith("/")){
				  url = configURL + CATEGORY_RESOURCE;
			  }
			  else
			   {
				  url= configURL+"/"+CATEGORY_RESOURCE;
			   }
			url = url.replace("ORGCODE", orgCode);
		    
		    try {
		    	if(key !=null)
		        url = url+CAT_ID+CAT_EQUAL+URLEncoder.encode(key, "UTF8");
		    }
		    catch (UnsupportedEncodingException e) {
		        e.printStackTrace();
		    }
			   
			    Locale currLocale = SelnoliaI18N.getSelnoliaLocale();
			    String localeCode = currLocale.getLanguage() + "_" + currLocale.getCountry();
			    url= url + "&localeCode="+localeCode+"&responseFormat=json";
		       
			 }
		    return url;
		}
	    
	    
	    
	    
	    
	    
	    /**
	     * Fetches the children of a product and returns its item and bundle elements; here a
	     * failure is only printed to standard error, not logged.
	     */
	    public static List<PresentationEntity> getChildProductDetailsAsJSON(String sku)
		{
			String orgCode =  OFUtil.getPartnerID(StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey()); 

			List<PresentationEntity> pe = new ArrayList<PresentationEntity>();
			
			if (orgCode != null && sku != null) {
				String URL=getChildProductResourceURL(sku,orgCode);
				DefaultHttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet(URL);
				if(URL!=null && URL!= "")
				_log.info("REST URL to get Child Product Resource " + URL);
				HttpResponse response = null;
				try {
					
					String bearerToken =JWTTokenGenerator.getJwtToken();
					if (bearerToken !=null)
	        	{
	            	request.setHeader("Authorization","Bearer "+bearerToken);
	        	}
					response = client.execute(request);
					BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					StringBuffer jsonOutput = new StringBuffer();
					String line = "";
					while ((line = rd.readLine()) != null) {
						jsonOutput.append(line);
					}
					if(jsonOutput!=null)
					_log.info("Response for "+URL+":"+jsonOutput.toString());
					JSONArray jsonArray = (JSONArray) JSON.parse(jsonOutput.toString());
					pe=extractItemDetails(pe,jsonArray);
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
			return pe;
		}
	    
	    
	    
	    
	  
	
}
