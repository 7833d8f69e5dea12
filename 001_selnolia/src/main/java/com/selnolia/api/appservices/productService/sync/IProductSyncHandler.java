package com.selnolia.api.appservices.productService.sync;

import com.selnolia.api.appservices.sync.SynchronizationException;
import com.selnolia.api.dataservices.IData;

import java.util.Map;

/**
 * Sends product changes to, and applies product changes from, the synchronized system.
 * ProductSynchronizationHandlerImpl is the implementation.
 */
public interface IProductSyncHandler
{
    void setSyncParameters(Map paramMap);

    boolean checkAndSendSyncEvents() throws SynchronizationException;

    boolean checkAndConsumeSyncEvent(IData syncBean, String syncModType) throws SynchronizationException;

    void sendProcessingFailureEmail(String text);
}
