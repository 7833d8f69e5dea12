/*
 * Copies product attributes from a remote ProductBean onto a local one in place, for the product
 * sync interface; nothing is returned. If a getter or setter throws ICCException, it is logged and
 * rethrown wrapped in SynchronizationException, and fields copied before the failure keep their
 * new values.
 */
package com.selnolia.reference.appservices.productService.productsync;

import com.selnolia.api.appservices.productService.IPresProduct;
import com.selnolia.api.appservices.productService.sync.IProductLocalBeanSyncher;
import com.selnolia.api.appservices.sync.SynchronizationException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.ProductBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProductLocalBeanSyncher implements
		IProductLocalBeanSyncher {
	private static final Logger log = LogManager
			.getLogger("SYNC."+ProductLocalBeanSyncher.class);
	
	public ProductLocalBeanSyncher(){
		
	}
	
	/**
	 * Both beans must be non-null; only localBean is changed.
	 */
	public void synchLocalBean(ProductBean localBean, ProductBean remoteBean) throws SynchronizationException {
		
		try {
			localBean.setDescription(remoteBean.getDescription());
			localBean.setName(remoteBean.getName());
			localBean.setLeadTime(remoteBean.getLeadTime());	
			localBean.setUnitOfMeasureCode(remoteBean.getUnitOfMeasureCode());	
			localBean.setMinimumOrderQuantity(remoteBean.getMinimumOrderQuantity());

            // The modelKey is only synced for local products that have a
            // component type set and are not CONFIGURABLE.
            if (localBean.getComponentType() != null &&
                    !localBean.getComponentType().equals(IPresProduct.CONFIGURABLE)) {
                localBean.setModelKey(remoteBean.getModelKey());
            }
			localBean.setParentProductID(remoteBean.getParentProductID());
			localBean.setComponentSubType(remoteBean.getComponentSubType());
			localBean.setPreConfigFlag(remoteBean.getPreConfigFlag());
			// The component type is overwritten only after the modelKey check above, so that check
			// sees the local bean's old type: a local CONFIGURABLE product keeps its modelKey even
			// when the remote type is different.
			localBean.setComponentType(remoteBean.getComponentType());
			localBean.setShippableFlag(remoteBean.getShippableFlag());
            localBean .setPickupableFlag(remoteBean.getPickupableFlag());
		} catch (ICCException icce) {
		     log.error("Synchronizatin Exception******",icce);
		     throw new SynchronizationException(icce);
		}
	}
	
	
}
