package com.selnolia.reference.appservices.productService.bizlet;

import com.selnolia.api.appservices.sync.SynchronizationException;
import com.selnolia.bean.simple.ProductSyncBean;
import com.selnolia.bean.simple.SyncCronMsgBean;
import com.selnolia.dcm.bizlet.Bizlet;

/**
 * The product synchronization bizlet: sends the pending product changes, and applies the product
 * creations, changes and deletions the remote system sends. ProductSyncBizletImpl is the
 * implementation.
 */
public interface ProductSyncBizlet extends Bizlet
{
    void syncProducts(SyncCronMsgBean syncCronMsgBean) throws SynchronizationException;

    void prodCreateSyncRequestInbound(ProductSyncBean syncBean) throws SynchronizationException;

    void prodModifySyncRequestInbound(ProductSyncBean syncBean) throws SynchronizationException;

    void prodDeleteSyncRequestInbound(ProductSyncBean syncBean) throws SynchronizationException;

    void productSyncInbound(ProductSyncBean syncBean) throws SynchronizationException;
}
