package com.selnolia.reference.appservices.availability.bizlet;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.AvailabilityBean;
import com.selnolia.dcm.bizlet.Bizlet;

/**
 * Service that takes real-time availability changes (warehouse and restock quantities of a SKU
 * at a storefront) from a synchronization message.
 */
public interface AvailabilitySyncBizlet extends Bizlet {

  void updateAvaialbilityChange(AvailabilityBean availabilityChangeRequest) throws ICCException;
}
