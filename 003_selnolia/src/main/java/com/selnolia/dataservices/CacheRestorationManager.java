package com.selnolia.dataservices;

import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.CredentialCollection;
import com.selnolia.api.authentication.CredentialPropagator;
import com.selnolia.api.authentication.ServiceCredentialer;
import com.selnolia.api.authentication.ThreadCredentialCollectionFactory;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;

import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * handles restoring a query result to the cache in a background thread
 */
public class CacheRestorationManager {
    private static final Logger LOGGER = LogManager.getLogger(CacheRestorationManager.class);
    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance,
     * so all restorations share the fields below.
     */
    private static CacheRestorationManager instance = new CacheRestorationManager();
    /**
     * Filled on first use inside the synchronized propagateCredentials, then reused for every
     * later restoration.
     */
    CredentialPropagator m_propagator = null;
    Credential m_serviceCredential = null;
    
    /**
     * Private constructor.
     */
    private CacheRestorationManager() {
    }
    
    /**
     * used to get a reference to the singleton.
     * @return a reference to the singleton cacheRestorationManager
     */
    static CacheRestorationManager getInstance() {
        return instance;
    }

    /**
    * clones the context and the data object of the given context
    * and starts a ResultCacheThread that fills the cache with them
    */
    void restoreToCache(DsContext dsContext) {
    
         // work on a copy of the DsContext,
         // someone else might change the original in memory.
         
         DsContext context = (DsContext)dsContext.clone();
         SqlDataObject newDataObj = null;
         SqlDataObject oldDataObj = (SqlDataObject)dsContext.getDataBean().getDataObject();  
         // Any failure while cloning or taking over the query is logged and ends the restore: no
         // thread is started and the cache is not filled.
         try {
            // clone the data object
            newDataObj = (SqlDataObject) oldDataObj.cloneTemplate();
            //take Over the internal structure of the clone-ee
            newDataObj.takeOverQuery(oldDataObj);
         } catch(Exception ex) {
            LOGGER.error("DataManager ResultCacheThread.init Error", ex);
            return;
         }
                      
         // The thread gets only the copies, so later changes to the caller's context or data
         // object do not reach it.
         ResultCacheThread rsThread = new ResultCacheThread(context, newDataObj );
         
         //credentials must be propagated before the thread is started
         propagateCredentials(rsThread);
         
         // Starting only after propagation means the child begins work with its credential
         // collection already filled.
         rsThread.start();             
        
    }
    
    /**
     * copies the credentials of the current thread to the given child thread,
     * authenticated through the credential propagator.
     */
    private synchronized void propagateCredentials(Thread childThread) {
        // An ObjMgrException is logged and swallowed, so the thread is still started, possibly
        // with an empty credential collection.
        try {
            if (m_propagator == null)
                m_propagator = (CredentialPropagator)OMWrapper.getObject(CredentialPropagator.class);
            if (m_serviceCredential == null)
                m_serviceCredential = createServiceCredential( this);
            
            Thread parentThread = Thread.currentThread();
            ThreadCredentialCollectionFactory factory = ThreadCredentialCollectionFactory.getInstance();
            CredentialCollection oldThreadCollection = factory.getCollection();
            CredentialCollection newThreadCollection = factory.getCollection(childThread);
            // The child's collection is cleared first, so it holds only credentials propagated
            // here.
            newThreadCollection.reset();
            //iterate
            Credential credential;
            Credential threadCredential;
            Iterator credentialIterator = oldThreadCollection.getIterator();
            while(credentialIterator.hasNext()) {
                credential = (Credential)credentialIterator.next();
                threadCredential = m_propagator.authenticate(this, m_serviceCredential, childThread, credential, parentThread);
                if (LOGGER.isDebugEnabled() )
                    LOGGER.debug("Propagating request credential \"" + credential + 
                        "\" to cache creation thread credential \"" + threadCredential + "\"" );
                // The propagator may return null for a credential, which is then skipped, so the
                // child can hold fewer credentials than the parent; the debug line reports both
                // counts.
                if(threadCredential != null)
                    newThreadCollection.add(threadCredential);
            }//while
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Propagated " + oldThreadCollection.getSize() + " credentials(" + newThreadCollection.getSize() + ")");
        }catch(ObjMgrException e) {
            LOGGER.error( e, e );
        }
    }
    
    /**
     * creates a service credential for the given authority
     */
    static Credential createServiceCredential(Object authority) throws ObjMgrException {
        // Each call authenticates anew; the manager keeps the result in m_serviceCredential so
        // this runs once per instance.
        ServiceCredentialer credentialer = (ServiceCredentialer) OMWrapper.getObject(ServiceCredentialer.class);
        Credential myCredential = credentialer.authenticate(authority);
        return myCredential;
    }
    
    
}//class
