/*
 * Handles product synchronization in two directions. The scheduled run asks a product sync handler
 * to send outgoing sync events. The inbound methods pass a received product bean to the same kind
 * of handler to be checked and consumed, using an action that is either fixed per method or read
 * from the bean. Every public method gets a fresh IProductSyncHandler from OMWrapper on each call,
 * so calls share no state apart from the logger. When an inbound call fails, it logs the error
 * and, if a handler was obtained, has that handler send a failure email; it then ends with a
 * SynchronizationException. The scheduled run only logs and wraps its failures.
 */
package com.selnolia.reference.appservices.productService.bizlet;

import com.selnolia.api.appservices.productService.sync.IProductSyncHandler;
import com.selnolia.api.appservices.sync.SyncUtil;
import com.selnolia.api.appservices.sync.SynchronizationException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.ProductSyncBean;
import com.selnolia.bean.simple.SyncCronMsgBean;
import com.selnolia.dcm.bizlet.AbstractBizlet;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProductSyncBizletImpl extends AbstractBizlet implements
            ProductSyncBizlet
{
    /**
     * A logging object
     */
    private static final Logger log = LogManager.getLogger("SYNC."+ProductSyncBizletImpl.class);

    public ProductSyncBizletImpl()
    {
        super();
    }

    /**
     * @exception com.selnolia.api.appservices.sync.SynchronizationException  
     */
    public void syncProducts(SyncCronMsgBean syncCronMsgBean) throws SynchronizationException
    {
        IProductSyncHandler productSyncHandler     = null;

        try
        {
            log.info("Bizlet invoked from the Product CRON ");

            // This setting decides whether the scheduled run does anything. Any value other than
            // null, blank or exactly "OFF" lets it proceed, and the comparison is case-sensitive,
            // so "off" does not stop it.
            String syncOptionCfg = LegacyPreferences.getProperty("SterlingFulfillment.Synchronization.ProductSynchronization.SynchronizationOption");

            // Synchronization is skipped when the option is missing, empty or OFF
            if (syncOptionCfg == null || syncOptionCfg.trim().length() <= 0 || syncOptionCfg.equals("OFF"))
                return;

            productSyncHandler = (IProductSyncHandler) OMWrapper.getObject(
                    IProductSyncHandler.class);
            Map syncParams = new HashMap();
            
            // The batch size comes from the cron message under the key "NumProductsToBeSynched",
            // so syncCronMsgBean must be non-null. The parameters are set before
            // checkAndSendSyncEvents so that the send step can see them.
            syncParams.put("NumProductsToBeSynched", syncCronMsgBean.getNumRecordsToRetrieve());

            productSyncHandler.setSyncParameters(syncParams);

            productSyncHandler.checkAndSendSyncEvents();

        }
        catch (ICCException ie)
        {
            log.error("ProductSyncBizletImpl: Product Synchronization Exception" ,ie);

            // Unlike the inbound methods, this path sends no failure email; it only wraps the
            // ICCException.
            throw new SynchronizationException(ie);
        }

    }


    /**
     * @exception com.selnolia.api.appservices.sync.SynchronizationException  
     */
    public void prodCreateSyncRequestInbound(ProductSyncBean syncBean) throws SynchronizationException
    {
        // The handler starts as null so the catch blocks can tell whether OMWrapper.getObject
        // succeeded. If the lookup itself throws, no failure email is attempted.
        IProductSyncHandler productSyncHandler     = null;

        try
        {
            log.info("Bizlet invoked from the Incomming Product CREATE Request");

            productSyncHandler = (IProductSyncHandler) OMWrapper.getObject(
                    IProductSyncHandler.class);


            // A null bean is not an error: nothing is consumed and the method returns normally
            // after the first log line.
            if(syncBean != null)
            {
                boolean eventConsumed = productSyncHandler.checkAndConsumeSyncEvent(syncBean,"Create");

                // A false result is only logged at info level and does not raise an exception, so
                // callers cannot tell that the event was not consumed.
                if (eventConsumed)
                    log.info("CREATE Sync Request consumed successfully");
                else
                    log.info("CREATE Sync Request not Consumed : Look for any exceptions");
            }

        }
        catch (SynchronizationException se)
        {
            log.error("ProductSyncBizletImpl: Product Synchronization Exception" ,se);

            // The email is sent before rethrowing, so the caller still sees the failure. A
            // SynchronizationException is rethrown unchanged rather than wrapped a second time.
            if(productSyncHandler != null) sendFailureEmail(productSyncHandler, syncBean, se);

            throw se;
        }
        catch (ICCException ie)
        {
            log.error("ProductSyncBizletImpl: Product Synchronization Exception" ,ie);

            if(productSyncHandler != null) sendFailureEmail(productSyncHandler, syncBean, ie);

            // Any other ICCException is wrapped so that callers only have to handle
            // SynchronizationException.
            throw new SynchronizationException(ie);
        }

    }


    /**
     * @exception com.selnolia.api.appservices.sync.SynchronizationException  
     */
    public void prodModifySyncRequestInbound(ProductSyncBean syncBean) throws SynchronizationException
    {
        IProductSyncHandler productSyncHandler  = null;

        try
        {
            log.info("Bizlet invoked from the Incomming Product MODIFY Request");

            productSyncHandler = (IProductSyncHandler) OMWrapper.getObject(
                    IProductSyncHandler.class);
			if(syncBean != null)
            {
                // Same flow as the create path, but with the action string "Modify" passed to the
                // handler.
                boolean eventConsumed = productSyncHandler.checkAndConsumeSyncEvent(syncBean,"Modify");

                if (eventConsumed)
                    log.info("Modify Sync Request consumed successfully");
                else
                    log.info("Modify Sync Request not Consumed : Look for any exceptions");
            }

        }
        catch (SynchronizationException se)
        {
            log.error("ProductSyncBizletImpl: Product Synchronization Exception" ,se);

            if(productSyncHandler != null) sendFailureEmail(productSyncHandler, syncBean, se);

            throw se;
        }
        catch (ICCException ie)
        {
            log.error("ProductSyncBizletImpl: Product Synchronization Exception" ,ie);

            if(productSyncHandler != null) sendFailureEmail(productSyncHandler, syncBean, ie);

            throw new SynchronizationException(ie);
        }

    }

    /**
     * @exception com.selnolia.api.appservices.sync.SynchronizationException  
     */
    public void prodDeleteSyncRequestInbound(ProductSyncBean syncBean) throws SynchronizationException
  {
    IProductSyncHandler productSyncHandler  = null;

    try
    {
      log.info("Bizlet invoked from the Incomming Product Delete Request");

      productSyncHandler = (IProductSyncHandler) OMWrapper.getObject(
              IProductSyncHandler.class);
			if(syncBean != null)
            {
                // Same flow again, with the action string "Delete".
                boolean eventConsumed = productSyncHandler.checkAndConsumeSyncEvent(syncBean,"Delete");

                if (eventConsumed)
                    log.info("Delete Sync Request consumed successfully");
                else
                    log.info("Delete Sync Request not Consumed : Look for any exceptions");
            }

    }
    catch (SynchronizationException se)
    {
      log.error("ProductSyncBizletImpl: Product Synchronization Exception" ,se);

            if(productSyncHandler != null) sendFailureEmail(productSyncHandler, syncBean, se);

            throw se;
        }
        catch (ICCException ie)
        {
            log.error("ProductSyncBizletImpl: Product Synchronization Exception" ,ie);

            if(productSyncHandler != null) sendFailureEmail(productSyncHandler, syncBean, ie);

            throw new SynchronizationException(ie);
        }

    }

    /**
     * @exception com.selnolia.api.appservices.sync.SynchronizationException  
     */
    public void productSyncInbound(ProductSyncBean syncBean) throws SynchronizationException
    {
        IProductSyncHandler productSyncHandler  = null;

        try
        {
            // When the bean is null, the message contains the text "null" where the action would
            // be.
            log.info("Bizlet invoked from the Incomming Product" + (syncBean != null ? syncBean.getSyncAction() : null) + "Request");

            productSyncHandler = (IProductSyncHandler) OMWrapper.getObject(
                    IProductSyncHandler.class);
            if(syncBean != null)
            {
                // The action passed to the handler is read from the bean, so this single method
                // can stand in for the three fixed-action methods. It passes whatever string the
                // bean holds without checking it.
                boolean eventConsumed = productSyncHandler.checkAndConsumeSyncEvent(syncBean,syncBean.getSyncAction());

                if (eventConsumed)
                    log.info(syncBean.getSyncAction() + "  Sync Request consumed successfully");
                else
                    log.info(syncBean.getSyncAction() + "  Sync Request not Consumed : Look for any exceptions");
            }

        }
        catch (SynchronizationException se)
        {
            log.error("ProductSyncBizletImpl: Product Synchronization Exception" ,se);

            if(productSyncHandler != null) sendFailureEmail(productSyncHandler, syncBean, se);

            throw se;
        }
        catch (ICCException ie)
        {
            log.error("ProductSyncBizletImpl: Product Synchronization Exception" ,ie);

            if(productSyncHandler != null) sendFailureEmail(productSyncHandler, syncBean, ie);

            throw new SynchronizationException(ie);
        }

    }

    /**
     * Builds the email body with SyncUtil.getErrorText from the bean, the exception and the
     * context phrase "processing Input", then sends it through the same handler that failed. The
     * bean may be null here, for example when the lookup succeeded but a later step threw before
     * the bean was checked.
     */
    private void sendFailureEmail(IProductSyncHandler productSyncHandler, ProductSyncBean syncBean, Exception ex)
    {
        String  msgText      = SyncUtil.getErrorText(syncBean,ex,"processing Input");

        productSyncHandler.sendProcessingFailureEmail(msgText);
    }
}
