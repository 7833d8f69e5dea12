package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.api.authentication.CredentialCollection;
import com.selnolia.api.authentication.ThreadCredentialCollectionFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A thread of an import or export run. It works with the credentials (the user) of the thread
 * that made it, so that data access and the user fields written are those of the user who
 * started the run; its run registers the request that made it (mRequest), whose session the
 * pricing lookups read.
 */
public abstract class DataSyndThread extends Thread
{
    private static final Logger log = LogManager.getLogger(DataSyndThread.class);

    protected final SelnoliaRequest mRequest = SelnoliaRequest.getCurrentRequest();

    protected DataSyndThread(String aName)
    {
        super(aName);
        setDaemon(true);
        try {
            ThreadCredentialCollectionFactory factory = ThreadCredentialCollectionFactory.getInstance();
            CredentialCollection credentials = factory.getCollection();
            if (credentials != null) {
                factory.setCollection(this, credentials);
            }
        } catch (Throwable t) {
            log.warn("The credentials of " + Thread.currentThread().getName() + " are not passed on to " + aName + ": " + t);
        }
    }
}
