package com.selnolia.apps.hosting.availability.bizAPI;

import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.apps.hosting.AvailabilityParam;
import com.selnolia.api.apps.hosting.IAvailabilityManager;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsLookupHelper;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.appservices.appServiceUtils.OFApiHelper;
import com.selnolia.appservices.availability.AvailabilityConstants;
import com.selnolia.bean.simple.AvailabilityBean;
import com.selnolia.bean.simple.AvailabilityListBean;
import com.selnolia.bean.simple.AvailabilityRequestBean;
import com.selnolia.bean.simple.IAccAvailability;
import com.selnolia.bean.simple.LightWeightPartnerBean;
import com.selnolia.bean.simple.LightWeightPartnerListBean;
import com.selnolia.bean.simple.ProductInfoBean;
import com.selnolia.bean.simple.SupplierBean;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AvailabilityManager implements IAvailabilityManager {
 
    private static ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.hosting.StorefrontResourceBundle");
    /**
     * Every real-time request asks for this fixed quantity, not the quantity the caller wants.
     */
    private static final String DEFAULT_QUANTITY = "999999";
    private static final String YANTRA_REQ_MSG_TYPE = "AvailabilityRequest";
    private static final String YANTRA_INVENTORY_API_NAME = "multiApi";
    
    //Logger for this class.
    private static final Logger _log =
                LogManager.getLogger(AvailabilityManager.class);
                 

	public AvailabilityManager()
	{
	}

	/**
	 * Real-time lookup. Returns null for null or empty input, an empty map when no line has a SKU,
	 * and wraps any failure in ICCException.
	 */
	public HashMap find(AvailabilityParam[] availabilityParams, boolean realTime) 
						 throws ICCException
	{
		// The stored-record lookup does not skip blank SKUs.
		if(!realTime)
			return (find(availabilityParams));

		if( (availabilityParams == null) ||
			(availabilityParams.length == 0) ) {
			return null;
		}

		try {
			Set suppliers = new HashSet();
			HashMap output = new HashMap();

			for( int i=0; i < availabilityParams.length; i++ ) {
				AvailabilityParam availabilityParam = availabilityParams[i];

				String sku = availabilityParam.getSku();

				if( (sku == null) || (sku.trim().length() == 0) ) {
					continue;
				}

				Long supplierKey = availabilityParam.getSupplierKey();

				// Duplicate supplier keys collapse, so each partner is restored once.
				suppliers.add (supplierKey);
			}

			// An empty map, not null, tells callers the input held no usable SKU.
			if(suppliers.size() == 0)
				return new HashMap();

			//Create where clause query in to lookup LightWeightPartnerListBean.
			IDsQuery query = QueryHelper.newWhereClause(
				"PartnerKey",
				DsQueryOperators.EQUALS,
				new ArrayList(suppliers));

			AvailabilityListBean availabilityListBean = 
					getAvailabilityListBean(availabilityParams, query);

			// Keyed by storefront key, then SKU.
			output = mapAvailability(availabilityListBean);

			return output;
		}
		catch( Exception ex ) {
			ex.printStackTrace();
			throw( new ICCException(ex) );
		}
	}

	/**
	 * Create a map of line Key-AvailabilityParam
	 * and a map of parent SKU to its component SKUs.
	 */
	private void constructLineKeyMap(AvailabilityParam[] availParams, Map lineKeyMap, Map skuHierarchyMap)
	{
	   //List of component lines.
	   List componentLines = new ArrayList();
	   
	   // Lines with the same line key overwrite earlier ones. Here a whitespace-only SKU still
	   // counts, unlike the trimmed checks elsewhere.
	   for(int i=0; i<availParams.length; i++) {
		   if((availParams[i].getSku() != null) && (availParams[i].getSku().length() > 0)) {
				lineKeyMap.put(availParams[i].getLineKey(), availParams[i]);
				//Store the component lines in a list
				if(availParams[i].getParentLineKey() != null) {
					componentLines.add(availParams[i]);
				}
			}
	    }

		//Process just the component lines.
		Iterator iter = componentLines.iterator();
		// Runs after lineKeyMap is complete, so a parent listed after its component is still
		// found.
		while(iter.hasNext()) {
			AvailabilityParam availParam = (AvailabilityParam) iter.next();
			
			//Get the immediate parent
			String sParentSKU = (lineKeyMap.containsKey(availParam.getParentLineKey())) ? 
			                   ((AvailabilityParam) lineKeyMap.get(availParam.getParentLineKey())).getSku() : null;
	     
		    //Store the ParentSKU-componentSku mapping.
		    Map compSkuMap = null;
		    // A component whose parent line is absent or has no SKU is left out of the hierarchy.
		    // Only the immediate parent is recorded.
		    if(sParentSKU != null) {
			   if(skuHierarchyMap.containsKey(sParentSKU)) {
				   compSkuMap = (Map) skuHierarchyMap.get(sParentSKU);
			   }
			   else {
				   compSkuMap = new HashMap();
				   skuHierarchyMap.put(sParentSKU, compSkuMap);
			   }
			   
			   // The inner map is used as a set, and the "" value is never read. Parent lines
			   // sharing a SKU share one component set.
			   compSkuMap.put(availParam.getSku(), "");   
		    }
	     
        }
	}

	protected AvailabilityListBean getAvailabilityListBean(AvailabilityParam[] availParams, 
	   IDsQuery query)
	             throws DataServicesException, ObjMgrException
	{
		  //Create dataContext and disable access-check.
		  DataContext dataContext = new DataContext();
		  dataContext.disableAccessCheck();

			//Restore LightWeightPartnerListBean to lookup storefrontKey->supplierID.
		
		  LightWeightPartnerListBean partnerList = (LightWeightPartnerListBean) 
					 OMWrapper.getObjectByName("com.selnolia.bean.simple.LightWeightPartnerListBean");
					 
          partnerList.restore(dataContext, query);
		//Group the AvailabilityParams in such a way so as to identify and
		//distinct groups of AvailParam lists
         //Each could be a sublist of the original list
         List groupedAvailParamList = groupProductsForAvailCheck(availParams);

		//Create availability request message.
		AvailabilityRequestBean reqBean = new AvailabilityRequestBean();
        
		//Retrieve supplierIDs from partner list and set them in SupplierBean.
		//Create a SupplierBean per partner and product group.
		//Add the ProductInfoBeans to each SupplierBean. Add the SupplierBean 
		//to the AvailabilityRequestBean.
		Iterator itr = partnerList.getIterator();
		while((itr != null) & itr.hasNext()) {
			//Create and set supplierKey, OrganizationCode in the SupplierBean.
			LightWeightPartnerBean prtnrBean = (LightWeightPartnerBean) itr.next();
			
		    // Every product group is sent to every partner, whatever supplier key each line named,
		    // so the request holds up to partners × groups SupplierBeans. For example, 2 partners
		    // and 3 groups give up to 6.
		    Iterator iiter =  groupedAvailParamList.iterator();
		    while(iiter.hasNext()) {
		       List availParamList = (List) iiter.next();
			   SupplierBean suppBean = new SupplierBean();
			   setProductsforSupplier(suppBean, availParamList, AvailabilityManager.DEFAULT_QUANTITY);

			   // Groups left empty by assemblies without components are skipped.
			   if(suppBean.getProductInfoCount() > 0) {
				   suppBean.setSupplierKey(prtnrBean.getPartnerKey());
				   suppBean.setSupplierOrgCode(prtnrBean.getPartnerID());
				   reqBean.addSupplier(suppBean);
			   }
		       _log.debug("Number of product info beans in supplier bean is: " + suppBean.getProductInfoCount());
		    }
	    }
  
		//Call yantra to retrieve availability information.
		AvailabilityListBean availabilityListBean = null;
        try {
			// With no SupplierBean there is no call, and the empty bean below is returned.
			if(reqBean.getSupplierCount() > 0)
		       availabilityListBean = (AvailabilityListBean) OFApiHelper.getInstance().invokeAPI(AvailabilityManager.YANTRA_INVENTORY_API_NAME, AvailabilityManager.YANTRA_REQ_MSG_TYPE, reqBean);
		    _log.debug("Number of supplier beans in availability request bean is: " + reqBean.getSupplierCount());		
		}
		catch(Exception e) {
			e.printStackTrace();
			_log.error(e);
			throw new RuntimeException(e);
		}

		//Return an empty bean if nothing was retrieved.
		if(availabilityListBean == null)
			availabilityListBean = (AvailabilityListBean) OMWrapper.getObject(AvailabilityListBean.class);

		return(availabilityListBean);
	}


    /**
     * Return a list of group of products for availability check
	 */
	protected List groupProductsForAvailCheck(AvailabilityParam[] availParams)
	{
	   //Create a map of line Key-AvailabilityParam
		Map<Long, AvailabilityParam> lineKeyMap = new HashMap<Long, AvailabilityParam>();
		// Each group holds lines that can share one SupplierBean without repeating a SKU. An
		// assembly or PCP configuration is matched by its component SKUs, while the line added to
		// the list is the assembly line itself.
		Map<String, Map<String, String>> skuHierarchyMap = new HashMap<String, Map<String, String>>();
        constructLineKeyMap(availParams, lineKeyMap, skuHierarchyMap);

        //Map of map. The outer map is a list of sku-->List of AvailParams
		//The inner map contains the distinct list of sku's mapped to some value.
		Map<Map<String, String>, List> skuGroupList = new HashMap<Map<String, String>, List>();
		//A map to ensure uniqueness of skus.
        Map globalUniqueSkuMap = new HashMap();

        //Go through the list of availParams.
		//Each availParam is either a configuration / assembly line or a standalone
		//product or the norm line or a component of a config / assembly which is
		//not to be directly considered in the availability query.
        for(int i=0; i<availParams.length; i++) {
		
			// 1. Skip lines without a sku.
			// 2. Skip non-PCP configurations and aggregated lines.
			// 3. Skip component items from assembly and PCP configuration.
			
			if(((availParams[i].getSku() == null) || 
			   (availParams[i].getSku().trim().length() ==0)))
			  continue;

            if((availParams[i].getComponentType() != null) &&
			   (availParams[i].getComponentType().equals(AvailabilityConstants.PRODUCT_TYPE_NON_PCP_CONFIGURATION) ||
				availParams[i].getComponentType().equals(AvailabilityConstants.PRODUCT_TYPE_AGGREGATED)))
			  continue;

			// Components of an assembly or PCP configuration are covered by their parent's
			// component SKUs. Components of non-PCP configurations still pass, because only the
			// parent's type is checked here.
			if((availParams[i].getParentLineKey() != null) &&
			    lineKeyMap.containsKey(availParams[i].getParentLineKey()) &&
			   (lineKeyMap.get(availParams[i].getParentLineKey()).getComponentType() != null) &&
			   (lineKeyMap.get(availParams[i].getParentLineKey()).getComponentType().equals(AvailabilityConstants.PRODUCT_TYPE_ASSEMBLY) ||
				lineKeyMap.get(availParams[i].getParentLineKey()).getComponentType().equals(AvailabilityConstants.PRODUCT_TYPE_PCP_CONFIGURATION)))
			  continue;
			
			//skip duplicate skus.(doesnt take care of the spirit of enforcing uniqueness w.r.t lineKey +comp sku)
			if(globalUniqueSkuMap.containsKey(availParams[i].getSku()))
				continue;
            // The first line with a SKU wins, so its line key and unit of measure are the ones
            // sent. Example: standalone X, then assembly Y with components {X, Z}. X fills group
            // 1; Y clashes on X and opens group 2 holding {X, Z}.
            globalUniqueSkuMap.put(availParams[i].getSku(), ""); 	
			
		    //Take an entry at a time and see if the sku already exists. If so, ignore.
		    //Otherwise, add the sku to this entry in the map.
			
					//Check if the given sku is unique to this group. If not, go to the
					//next group.
		    Map uniqueSkuMap = null;
		    List availParamList = null;
			boolean bZeroComponents = false;
			boolean bNextGroup = false;
			// Groups are scanned in HashMap iteration order, not creation order, so which group a
			// line joins does not follow input order.
			Iterator iter = skuGroupList.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry<Map, List> anEntry = (Map.Entry<Map, List>) iter.next();
				uniqueSkuMap = anEntry.getKey();
				availParamList = anEntry.getValue();
				
				//Take care of assembly and PCP configurations.				
				if(availParams[i].getComponentType() != null &&
				  (availParams[i].getComponentType().equals(AvailabilityConstants.PRODUCT_TYPE_ASSEMBLY) ||
				   availParams[i].getComponentType().equals(AvailabilityConstants.PRODUCT_TYPE_PCP_CONFIGURATION))) {
					// An assembly with no known components never clashes, so it takes the first
					// group scanned.
					if(skuHierarchyMap.containsKey(availParams[i].getSku())) {
						Iterator compSkuIter = skuHierarchyMap.get(availParams[i].getSku()).keySet().iterator();
						while(compSkuIter.hasNext()) {
							if(uniqueSkuMap.containsKey(compSkuIter.next())) {
								bNextGroup = true;
								break;
							}
						}
					}
				}
				else {
					//If this is not an assembly or PCP configuration then the following check has to be made.
				   if(uniqueSkuMap.containsKey(availParams[i].getSku())) {
					 bNextGroup = true;
					}
				}
				// Stop at the first group with no clash. Otherwise reset, so a scan that finds
				// nothing leaves uniqueSkuMap null and a new group is made below.
				if(!bNextGroup)
					break;
				else {
					bNextGroup = false;
					uniqueSkuMap = null;
					availParamList = null;
				}
			}
			
			//If a group without the sku was found, add to it.
			//If all the current entries already hold the sku then make a new entry.
		    if(uniqueSkuMap == null) {
		      uniqueSkuMap = new HashMap();
		      availParamList = new ArrayList();
		      skuGroupList.put(uniqueSkuMap, availParamList);
		    }

			//Finally, add to Map of <sku,""> and List of availParam.		  
			//If its an assembly/configuration, add all its components.
			if(availParams[i].getComponentType() != null && (
				(availParams[i].getComponentType().equals(AvailabilityConstants.PRODUCT_TYPE_ASSEMBLY)) ||
				    availParams[i].getComponentType().equals(AvailabilityConstants.PRODUCT_TYPE_PCP_CONFIGURATION))) {
			    // An assembly or PCP configuration with no components is not added to any list. If
			    // its group was just created, that group stays empty and is dropped at the
			    // supplier step.
			    if(skuHierarchyMap.containsKey(availParams[i].getSku()))
			       uniqueSkuMap.putAll(skuHierarchyMap.get(availParams[i].getSku()));
			       else
			         bZeroComponents = true;
		    }
		    else
			  uniqueSkuMap.put(availParams[i].getSku(), "");

			//If its an assembly with no components ignore it.
			if(!bZeroComponents)
			availParamList.add(availParams[i]);
        }

        return (new ArrayList(skuGroupList.values()));
	}


	protected void setProductsforSupplier(SupplierBean sbean, List availParams, String quantity) throws DataServicesException
	{
		for( int i=0; i < availParams.size(); i++ ) {
			AvailabilityParam availParam =
								(AvailabilityParam) availParams.get(i);
			ProductInfoBean pdtBean = new ProductInfoBean();
			pdtBean.setProductID(availParam.getSku());
			pdtBean.setUOM(DsLookupHelper.getInstance().getExternalLookUpCode("UnitOfMeasure", availParam.getUnitOfMeasureCode()));

			pdtBean.setProductClass("");
			// Parsed as a Long, so a non-numeric quantity throws NumberFormatException.
			pdtBean.setQuantity(new Long(quantity));
			
			//If no lineKey exists, create a fake line key here - given by the index.
			Long lineKey = availParam.getLineKey();
			// The fallback key is the 1-based position within this group; for example, the third
			// line without a key gets 3.
			if(lineKey == null)
			   lineKey = new Long(i+1);
			pdtBean.setLineKey(lineKey);
			
			sbean.addProductInfo(pdtBean);
		}
	}


	/**
	 * Every line's SKU and supplier key enter the query, including blank SKUs. Returns null for
	 * null or empty input.
	 */
	public HashMap find(AvailabilityParam[] availabilityParams) throws ICCException
	{
		if( (availabilityParams == null) ||
			(availabilityParams.length == 0) ) {
			return null;
		}
		
		ArrayList skus = new ArrayList();
		ArrayList suppliers = new ArrayList();

		for( int i=0; i < availabilityParams.length; i++ ) {
			AvailabilityParam availabilityParam = availabilityParams[i];

			String sku = availabilityParam.getSku();
			Long supplierKey = availabilityParam.getSupplierKey();

			skus.add (sku);
			suppliers.add (supplierKey);
		}

		AvailabilityListBean availabilityListBean = (AvailabilityListBean) 
					 OMWrapper.getObjectByName("com.selnolia.bean.simple.AvailabilityListBean");
		//Match the skus and the storefront keys.
		IDsQuery query1 = QueryHelper.newWhereClause("SKU", DsQueryOperators.EQUALS_IGNORE_CASE, skus);
		IDsQuery query2 = QueryHelper.newWhereClause("StorefrontKey", DsQueryOperators.EQUALS, suppliers);
		IDsQuery finalQuery = QueryHelper.joinWhereClauses(query1, DsQueryOperators.AND, query2);
		DataContext context = new DataContext();

		context.setMaxResults (-1);
		context.setNumPerPage (-1);
		
		availabilityListBean.addSort ("SKU", true);
		availabilityListBean.restore (context, finalQuery);
		finalQuery.freeQuery (finalQuery);

		HashMap output = mapAvailability (availabilityListBean);
		
		return output;
	}

	/**
	 * Returns null for no SKUs, a null seller key, or when every SKU is blank. The result is keyed
	 * by SKU.
	 */
	public Hashtable find(String[] skus, Long sellerKey) throws ICCException
	{
		if( (skus == null) ||
			(skus.length == 0) ||
			(sellerKey == null) ) {
			return null;
		}

		int counter = skus.length;

		ArrayList finalQueryElems = new ArrayList();
		
		for( int i=0; i < counter; i++ ) {
			String sku = skus[i];
		
			if( (sku != null) &&
				(sku.trim().length() != 0) ) {
	
				ArrayList queryList = new ArrayList();
				IDsQuery query = null;
				
				query = QueryHelper.newWhereClause( "SKU",
										DsQueryOperators.EQUALS_IGNORE_CASE,
										sku );
				queryList.add (query);
				
				finalQueryElems.add (query);
			}
		}

		AvailabilityListBean availabilityListBean =
							(AvailabilityListBean)
							OMWrapper.getObjectByName("com.selnolia.bean.simple.AvailabilityListBean");

		if (finalQueryElems.size() > 0) {
	
			//Join the sku clauses when there is more than one.
			IDsQuery availabilityQuery = null;

			// A single SKU clause is used as is, without a join.
			if (finalQueryElems.size() > 1) {
				availabilityQuery = QueryHelper.joinWhereClauses ( DsQueryOperators.OR, finalQueryElems);
			}
			else {
				availabilityQuery = (IDsQuery) finalQueryElems.get (0);
			}

			IDsQuery queryElemStorefrontKey = null;
			queryElemStorefrontKey = QueryHelper.newWhereClause( "StorefrontKey",
														DsQueryOperators.EQUALS,
														sellerKey );
	
			IDsQuery finalQuery =
				QueryHelper.joinWhereClauses (availabilityQuery,
				DsQueryOperators.AND,
				queryElemStorefrontKey);
	
			DataContext context = new DataContext();
	
			context.setMaxResults (-1);
			context.setNumPerPage (-1);
			
			availabilityListBean.addSort ("SKU", true);
			availabilityListBean.restore (context, finalQuery);

			finalQuery.freeQuery( finalQuery );

			Hashtable output = getAvailabilityHash(availabilityListBean);

			return output;
		}			
		return ( null );
	}

	public IAccAvailability find(String sku, String warehouse, Long partnerKey)
							throws ICCException
	{
		IAccAvailability results = findHelper (sku, warehouse, partnerKey);
		
		return results;
	}
	
	//Restore the availability bean; on failure return a new bean with the keys set.
	private static AvailabilityBean findHelper(
								String sku, String warehouse, Long partnerKey)
									throws ICCException {

		AvailabilityBean availabilityBean = (AvailabilityBean)
							OMWrapper.getObjectByName("com.selnolia.bean.simple.AvailabilityBean");
		try {
			availabilityBean.setSKU (sku);
			availabilityBean.setWarehouseLocation (warehouse);
			availabilityBean.setStorefrontKey (partnerKey);
			
			availabilityBean.restore(null, null);
		} catch (Exception e) {
			e.printStackTrace();
			
			availabilityBean = (AvailabilityBean) 
							OMWrapper.getObjectByName("com.selnolia.bean.simple.AvailabilityBean");
			availabilityBean.setSKU (sku);
			availabilityBean.setWarehouseLocation (warehouse);
			availabilityBean.setStorefrontKey (partnerKey);
		}
		
		return availabilityBean;
	}

	/**
	 * qty is required: null or non-numeric throws ICCException, since new Long(null) also throws
	 * NumberFormatException. An empty restock date or restock quantity clears the stored value. An
	 * empty eta leaves the stored ETA unchanged.
	 */
	@Override
	public IAccAvailability update( 
					Long userKey, 
					String sku, 
					String warehouse,
					String qty,
					String restockDate,
					String restockQty,
					String eta,
					Long partnerKey)
					throws ICCException {
		
		AvailabilityBean availBean = findHelper( sku, warehouse, partnerKey );
		
		try {
			Long warehouseQty = new Long( qty );
			availBean.setWarehouseQuantity( warehouseQty );
		} catch ( NumberFormatException nfe ) {
			_log.error(nfe);
			throw new ICCException( 
			bundle.getString("CMGT_AVAILABILITY_INVALID_QUANTITY") );
		}

		if( restockDate != null && restockDate.length() > 0 ) {
			Date dt = null;
			try {
				dt = FormattingUtils.parseDate( restockDate );
				availBean.setRestockDate( new Timestamp(dt.getTime()) );
			} catch( ParseException pe ) {
				_log.error(pe);
				throw new ICCException( 
				bundle.getString("CMGT_AVAILABILITY_INVALID_RESTOCKDATE") );
			}
		} else {
			availBean.setRestockDate( null );			
		}
		
		if( restockQty != null && restockQty.length() > 0 ) {
			Long restockQtyValue = null;
			try {
				restockQtyValue = new Long( restockQty );
				availBean.setRestockQuantity( restockQtyValue );
				
			} catch( NumberFormatException nfe ) {
				_log.error(nfe);
				throw new ICCException( 
					bundle.getString("CMGT_AVAILABILITY_INVALID_RESTOCKQTY") );
			}
		} else {
			availBean.setRestockQuantity( null );			
		}
		
		if( eta != null && eta.length() > 0 ) {
			Date dt = null;
			try {
				dt = FormattingUtils.parseDate( eta );
				availBean.setETA( new Timestamp(dt.getTime()) );
			} catch( ParseException pe ) {
				_log.error(pe);
				throw new ICCException( bundle.getString("CMGT_AVAILABILITY_INVALID_ETA") );
			}
		} else if( availBean.getETA() == null ) {
			availBean.setETA( null );			
		}

		// An existing owner marks an existing record, so only updatedBy changes. Otherwise the
		// ownership and audit fields and the active flag are set for the first time. A null
		// userKey leaves all of them untouched.
		if (userKey != null) {
			if( availBean.getOwnedBy() != null ) {
				availBean.setUpdatedBy( userKey );
			} else {
				availBean.setOwnedBy( userKey );
				availBean.setCreatedBy(userKey);
				availBean.setUpdatedBy(userKey);
				availBean.setActiveFlag("Y");
			}
		}
		
		availBean.persist();

		return availBean;
	}

	/**
	 * Records sharing a SKU, such as one per warehouse, are collected into one list under that
	 * SKU.
	 */
	private static Hashtable getAvailabilityHash (AvailabilityListBean availabilityListBean) throws ICCException {
		ListIterator availIter = availabilityListBean.getAvailabilityIterator();
			
		Hashtable output = new Hashtable();
		
		while( availIter.hasNext() ) {
			AvailabilityBean availBean = (AvailabilityBean) availIter.next();

			String sku = availBean.getSKU();
				
			AvailabilityListBean availListBean = (AvailabilityListBean) output.get (sku);
				
			if (availListBean == null) {
			availListBean = (AvailabilityListBean)
								OMWrapper.getObjectByName("com.selnolia.bean.simple.AvailabilityListBean");
			}

			availListBean.add(availBean);

			output.put (sku, availListBean);
		}

		return output;
    }
    
    /**
     * Two levels: storefront key, then SKU. For example, records (X,10,wh1), (X,10,wh2) and (Y,20)
     * give {10:{X:[2 beans]}, 20:{Y:[1 bean]}}.
     */
    private static HashMap mapAvailability(
                                AvailabilityListBean availabilityListBean) throws ICCException {
        Iterator availIter = availabilityListBean.getIterator();
            
        HashMap output = new HashMap();
        
        while( availIter.hasNext() ) {
            AvailabilityBean availBean = (AvailabilityBean) availIter.next();
 
            String sku = availBean.getSKU();
            Long sellerKey = availBean.getStorefrontKey ();
                
            HashMap skusForSeller = (HashMap) output.get (sellerKey);

            if( skusForSeller == null ) {
                skusForSeller =  new HashMap();
                output.put( sellerKey, skusForSeller );
            }
            
            AvailabilityListBean availListBean = (AvailabilityListBean) skusForSeller.get (sku);
                
            if (availListBean == null) {
            availListBean = (AvailabilityListBean)
                                OMWrapper.getObjectByName("com.selnolia.bean.simple.AvailabilityListBean");
            skusForSeller.put (sku, availListBean );
            }
 
            availListBean.add(availBean);
        }
 
        return output;
    }
}
