package com.selnolia.apps.profileMgr.partnerMgr.bizAPI;

import com.selnolia.api.apps.profileMgr.partnerMgr.IStorefrontFacadeHelper;
import com.selnolia.bean.simple.StoreFacadeBean;

import java.io.Serializable;

/**
 * Wraps a store facade (StoreFacade bean: the URL name a storefront is reached by and its logo) of a
 * storefront partner (object map: IStorefrontFacadeHelper, made with the bean).
 */
public class StorefrontFacadeHelper implements IStorefrontFacadeHelper, Serializable {

    private final StoreFacadeBean storeFacadeBean;

    public StorefrontFacadeHelper(StoreFacadeBean storeFacadeBean) {
        this.storeFacadeBean = storeFacadeBean;
    }

    public StoreFacadeBean getDataBean() {
        return storeFacadeBean;
    }
}
