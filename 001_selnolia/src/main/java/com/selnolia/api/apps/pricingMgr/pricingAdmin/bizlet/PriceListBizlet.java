package com.selnolia.api.apps.pricingMgr.pricingAdmin.bizlet;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.PriceListImportBean;
import com.selnolia.dcm.bizlet.Bizlet;

/**
 * Price list service: imports price lists sent as messages.
 */
public interface PriceListBizlet extends Bizlet {

  public PriceListImportBean importPriceList(PriceListImportBean importBean) throws ICCException;
}
