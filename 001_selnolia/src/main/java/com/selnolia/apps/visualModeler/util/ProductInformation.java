/*
 * Implements IProductInformation by returning product containers keyed by SKU, where each SKU may
 * have several unit-of-measure entries. Every public method first checks OmniConfigUtils and, when
 * Omni is disabled, hands the call to a lazily created ProductInformationPreOmni held in a static
 * field. Otherwise the single-SKU methods wrap the SKU in a one-element list, and all calls reach
 * getMultiUOMProductInformation(List). That method either builds one EACH container per SKU when
 * the catalog preference is on, or asks ConfiguratorAdapterUtil for details of a pipe-joined SKU
 * string. The single-result methods keep only the first container of each list.
 */
package com.selnolia.apps.visualModeler.util;

import com.selnolia.api.apps.visualModeler.IProductInfoContainer;
import com.selnolia.api.apps.visualModeler.IProductInformation;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProductInformation implements IProductInformation 
{	
	private static final Logger _log = LogManager.getLogger( ProductInformation.class );
	private static ProductInformationPreOmni preOmniInst = null;
	
	public ProductInformation()
	{
		super();
	}
	
	@Override
	public Map getProductInformation( List skuList ) throws ICCException
	{
		
		if( OmniConfigUtils.disableOmniFeatures() ) {
			if(preOmniInst == null) {
				preOmniInst = new ProductInformationPreOmni();
			}
			return preOmniInst.getProductInformation(skuList);
		}
		
		
		/*
		 *  Get all uoms for each sku, then take the first product information from each list.
		 */
		Map<String, IProductInfoContainer> oProdInfoMap = new HashMap<String, IProductInfoContainer>();
		
		Map<String, List<IProductInfoContainer>> oMultiUomProdInfoMap = getMultiUOMProductInformation(skuList);
		Iterator<String> iter = oMultiUomProdInfoMap.keySet().iterator();
		// SKUs whose list is empty are left out, so a missing key in the result means no data for
		// that SKU.
		while(iter.hasNext()) {
			String key = iter.next();
			List<IProductInfoContainer> productInfoList = oMultiUomProdInfoMap.get(key);
			if(!productInfoList.isEmpty()) {
				oProdInfoMap.put(key, productInfoList.get(0));
			}
		}
		
		return oProdInfoMap;
	}
	
	public Map<String, List<IProductInfoContainer>> getMultiUOMProductInformation(List<String> skuList) throws ICCException {
		
		if( OmniConfigUtils.disableOmniFeatures() ) {
			if(preOmniInst == null) {
				preOmniInst = new ProductInformationPreOmni();
			}
			return preOmniInst.getMultiUOMProductInformation(skuList);
		}
		
		
		
		/*
		 *  The result is keyed by the skus of the input list.
		 */
		
		Map<String, List<IProductInfoContainer>> oProdInfoMap = new HashMap<String, List<IProductInfoContainer>>();
		
		// A null or empty list returns an empty map before any preference or service is consulted.
		if(skuList == null || skuList.size() == 0) return oProdInfoMap;
		
		String isCatalogDisabled = LegacyPreferences.getString("SterlingFulfillment.HTTP.IsCatalogDisabled", "no");
		// The preference is trimmed and compared ignoring case, so " Yes " also takes this path,
		// while the default no skips it.
		if (isCatalogDisabled.trim().equalsIgnoreCase("yes")) {
			String sku = "";
			Iterator<String> skuIter = skuList.iterator();
			while (skuIter.hasNext()) {
				sku = skuIter.next();
				// No service lookup is made here: each SKU gets one container built from the SKU
				// twice and the string EACH, and a repeated SKU just replaces its entry.
				IProductInfoContainer container = (IProductInfoContainer) OMWrapper.getObject(IProductInfoContainer.class,
						sku, sku, "EACH");
				ArrayList<IProductInfoContainer> productInfoList = new ArrayList<IProductInfoContainer>();
				productInfoList.add(container);
				oProdInfoMap.put(sku, productInfoList);
			}
			;
			return oProdInfoMap;
		}
		
		try
		{
		
			
		    String skuListString = "";
			Iterator<String> skuIter =  skuList.iterator();
		    // Joins SKUs with a pipe and no trailing separator, so [A, B, C] gives A|B|C and a
		    // single A gives A.
		    while(skuIter.hasNext()) {
		    	skuListString = skuListString + skuIter.next();
		    	if(skuIter.hasNext()) {
		    		skuListString = skuListString + "|";
		    	}
		    }

		    /*
		     * Get information for the input list 
		     */
			oProdInfoMap = ConfiguratorAdapterUtil.getProductDetailsAsJSON(skuListString);
			
	   
	    }catch ( java.lang.Exception ex ) 
	    {
	    	// Any failure, including one from the adapter, reaches callers as an ICCException
	    	// wrapping the cause.
	    	throw new ICCException(ex);
	    }
		
		
		return oProdInfoMap;
	}
	
	
	@Override
	public IProductInfoContainer getProductInformation(String sku) throws ICCException
    {
		
		if( OmniConfigUtils.disableOmniFeatures() ) {
			if(preOmniInst == null) {
				preOmniInst = new ProductInformationPreOmni();
			}
		    return preOmniInst.getProductInformation(sku);
		}
		
		/*
		 *  Get all uoms for the sku, then take the first product information from the list.
		 */
		List<IProductInfoContainer> productInfoList = getMultiUOMProductInformation(sku);
		
		// An empty list yields null, so callers must handle a missing product.
		return !productInfoList.isEmpty() ? productInfoList.get(0) : null;
    }
	
	@Override
	public List<IProductInfoContainer> getMultiUOMProductInformation(String sku) throws ICCException {
		
		if( OmniConfigUtils.disableOmniFeatures() ) {
		
			if(preOmniInst == null) {
				preOmniInst = new ProductInformationPreOmni();
			}
			return preOmniInst.getMultiUOMProductInformation(sku);
		}
		
		List<IProductInfoContainer> productInfoList = getProductInformationWithUom(sku);
		
		
		return productInfoList;
	}
	
	/**
	 * A null or empty SKU returns an empty list without calling the service, and a SKU absent from
	 * the returned map also gives an empty list.
	 */
	private List<IProductInfoContainer> getProductInformationWithUom(String sku) throws ICCException {
		ArrayList<IProductInfoContainer> productInfoList = new ArrayList<IProductInfoContainer>();
		
		if( sku != null && sku.length() > 0) {
			ArrayList<String> skuList = new ArrayList<String>();
			skuList.add(sku);
			
			Map<String, List<IProductInfoContainer>> oInfoMap = getMultiUOMProductInformation(skuList);
			List<IProductInfoContainer> plist = oInfoMap.get(sku);
			if( plist!= null ) {
			productInfoList.addAll(plist);
			}
		}

		return productInfoList;
	}
}
