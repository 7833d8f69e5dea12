package com.selnolia.apps.profileMgr.partnerMgr.bizlet;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.AddressExListBean;
import com.selnolia.dcm.bizlet.Bizlet;

/**
 * The bizlet of AddressBizletImpl (its procedures, called by name through the bizlet invoker).
 */
public interface AddressBizlet extends Bizlet {

  public AddressExListBean updateAddress(AddressExListBean addressExListBean) throws ICCException;
}
