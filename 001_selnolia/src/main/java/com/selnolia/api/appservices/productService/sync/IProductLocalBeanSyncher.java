package com.selnolia.api.appservices.productService.sync;

import com.selnolia.api.appservices.sync.SynchronizationException;
import com.selnolia.bean.simple.ProductBean;

/**
 * Copies the values of a product received from the remote system onto the local product before
 * it is stored. ProductLocalBeanSyncher is the implementation.
 */
public interface IProductLocalBeanSyncher
{
    void synchLocalBean(ProductBean localBean, ProductBean remoteBean) throws SynchronizationException;
}
