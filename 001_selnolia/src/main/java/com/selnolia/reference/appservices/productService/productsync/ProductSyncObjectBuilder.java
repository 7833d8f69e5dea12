/*
 * Holds a remote and a local ProductBean and copies the remote's fields onto the local one. It
 * also offers static helpers that stamp a user's keys onto product and sync header beans. Every
 * method turns ICCException into a logged SynchronizationException. Unlike
 * ProductLocalBeanSyncher, it copies modelKey without condition and leaves the shippable and
 * pickupable flags as they are.
 */
package com.selnolia.reference.appservices.productService.productsync;

import com.selnolia.api.appservices.productService.helper.PmMvcHelper;
import com.selnolia.api.appservices.sync.SynchronizationException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.ProductBean;
import com.selnolia.bean.simple.ProductSyncHeaderBean;
import com.selnolia.dcm.authentication.User;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProductSyncObjectBuilder {

	private static final Logger log = LogManager.getLogger("SYNC."+ProductSyncObjectBuilder.class);

	/**
	 * Set only by the constructor, so both beans must be non-null before
	 * applyRemoteChangesToProducts is called.
	 */
	private ProductBean _remoteBean = null;
	private ProductBean _localBean = null;
	
	public ProductSyncObjectBuilder(ProductBean remoteObj, ProductBean localBean) {
	
		_remoteBean = remoteObj;
		_localBean = localBean;
	}
	
	/**
	 * Returns the same local instance given to the constructor, now changed, not a copy.
	 */
	public ProductBean applyRemoteChangesToProducts() throws SynchronizationException{
		try {
			_localBean.setDescription(_remoteBean.getDescription());
			_localBean.setName(_remoteBean.getName());
			_localBean.setLeadTime(_remoteBean.getLeadTime());	
			_localBean.setUnitOfMeasureCode(_remoteBean.getUnitOfMeasureCode());	
			_localBean.setMinimumOrderQuantity(_remoteBean.getMinimumOrderQuantity());
			// Copied for every component type, CONFIGURABLE included.
			_localBean.setModelKey(_remoteBean.getModelKey());
			_localBean.setParentProductID(_remoteBean.getParentProductID());
			_localBean.setComponentSubType(_remoteBean.getComponentSubType());
			_localBean.setPreConfigFlag(_remoteBean.getPreConfigFlag());
			_localBean.setComponentType(_remoteBean.getComponentType());

		} catch (ICCException icce) {
		     log.error("Synchronizatin Exception******",icce);
		     throw new SynchronizationException(icce);
		}
		return _localBean;
	}

	/**
	 * The access key comes from the default ACL key for the user's role, and one user key fills
	 * owner, creator and updater. A product set up this way shows the syncing user in all three
	 * roles.
	 */
	public static void setCredentialsForProduct(User user, ProductBean pb) throws SynchronizationException{
		try {
			pb.setAccessKey(PmMvcHelper.getDefaultACLKeyForUserRole(user));
			pb.setOwnedBy(user.getUserKey());
			pb.setCreatedBy(user.getUserKey());
			pb.setUpdatedBy(user.getUserKey());
		} catch (ICCException e) {
			log.error("Synchronizatin Exception******",e);
		     throw new SynchronizationException(e);
		}
	}

	/**
	 * The header gets only creator and updater keys, with no access key or owner.
	 */
	public static void setCredentialsForSyncHeader(User user, ProductSyncHeaderBean syncBean)  throws SynchronizationException{
		try {
			syncBean.setCreatedBy(user.getUserKey());
			syncBean.setUpdatedBy(user.getUserKey());
		} catch (ICCException e) {
			log.error("Synchronizatin Exception******",e);
		     throw new SynchronizationException(e);
		}
	}	
}
