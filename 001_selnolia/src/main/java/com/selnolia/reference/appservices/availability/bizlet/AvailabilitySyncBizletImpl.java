/*
 * Pushes a real-time availability change for one SKU into the availability manager, but only when
 * the request asks for it. The request must carry the update flag as the exact string "true", a
 * non-null storefront key and a SKU that is not blank; otherwise the call returns without doing
 * anything. Any exception raised while sending the update is logged with its stack trace and then
 * reaches the caller as a plain ICCException.
 */
package com.selnolia.reference.appservices.availability.bizlet;

import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.apps.hosting.IAvailabilityManager;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.AvailabilityBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.bizlet.AbstractBizlet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AvailabilitySyncBizletImpl extends AbstractBizlet implements
		AvailabilitySyncBizlet {
	
	private static final Logger log = LogManager.getLogger("SYNC." + AvailabilitySyncBizletImpl.class);

	@Override
	public void updateAvaialbilityChange(
			AvailabilityBean availabilityChangeRequest) throws ICCException {
		// The flag is a string compared case-sensitively, so values such as "TRUE" or "yes" skip
		// the update.
		if( availabilityChangeRequest.getAvailabilityUpdateFlag() != null
		&& availabilityChangeRequest.getAvailabilityUpdateFlag().equals("true")
		) {
			log.info("Bizlet invoked from the AvailabilitySyncRequest for Real time availability ");
			User user = User.getCurrentUser();
			IAvailabilityManager availabilityManager = (IAvailabilityManager)OMWrapper.getObjectByName( IAvailabilityManager.class.getName() );
			if( availabilityChangeRequest.getStorefrontKey()!=null)
			{	
				try {
				    if( availabilityChangeRequest.getSKU()!=null &&
				        availabilityChangeRequest.getSKU().trim().length() > 0 ) {
						log.debug("Real Time Availabilty Sync for the SKU="+availabilityChangeRequest.getSKU()+"Start:::");
						// The manager receives its arguments as strings in this order: user key,
						// SKU, warehouse location, warehouse quantity, formatted restock date,
						// restock quantity, a null, and the storefront key.
						availabilityManager.update(user.getUserKey(),  
								availabilityChangeRequest.getSKU().toString() ,
								availabilityChangeRequest.getWarehouseLocation().toString() ,
								availabilityChangeRequest.getWarehouseQuantity().toString() ,
								FormattingUtils.formatDate(availabilityChangeRequest.getRestockDate()),
								availabilityChangeRequest.getRestockQuantity().toString(),
								null,
								availabilityChangeRequest.getStorefrontKey());
						log.debug("Real Time Availabilty Sync for the SKU="+availabilityChangeRequest.getSKU()+"End :::");
					}
				} catch( Exception icc) {
					icc.printStackTrace();
					log.error("Real Time Availabilty Sync for the SKU="+availabilityChangeRequest.getSKU()+"Failed", icc);
					throw new ICCException();
				}
				
			}
		}
	}	

	
}
