package com.selnolia.api.authentication;

import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;

/**
 * Utilties for getting credentials.
 * <p>
 * The factory promises to provide valid credentials sets
 */
public abstract class ThreadCredentialCollectionFactory {
    /**
     * This field is set lazily by the synchronized getInstance() and is not volatile, so read it
     * only through that method.
     */
    static ThreadCredentialCollectionFactory instance = null;

    public static synchronized ThreadCredentialCollectionFactory getInstance() {
        if (instance == null) {
            try {
                // The implementation comes from the object manager's mapping for this class.
                instance = (ThreadCredentialCollectionFactory) OMWrapper.getObject(ThreadCredentialCollectionFactory.class);
            } catch (ObjMgrException e) {
                // The failure becomes an unchecked ConfigurationException. instance stays null, so
                // the next call tries the lookup again.
                throw new ConfigurationException("ThreadCredentialCollectionFactory unmapped", e);
            }
        }
        return instance;
    }

    /**
     * Gets the credential collection associated with the calling thread.  If
     * the collection is not found a ThreadLocal variable is used to initialize
     * the collection.
     * @return the credential collection if present or a collection initialized
     * with a ServiceCredential
     */
    public abstract CredentialCollection getCollection();

    /**
     * This variant takes an explicit thread, so another thread's collection can be read, for
     * example to copy it along.
     */
    public abstract CredentialCollection getCollection(Thread t);

    /** 
     * Sets the credential collection associated with the current thread.  This
     * method is intendend to be used to propagate a singular ThreadLocal based
     * instance.
     * @preconcition credCollection != null
     **/
    public abstract void setCollection(CredentialCollection credCollection);

    /** 
     * Sets the credential collection associated with the specified thread.  
     * This method is intendend to be used to propagate to all attached threads
     * the same credential set.
     * @preconcition collection != null
     **/

    public abstract void setCollection(Thread t, CredentialCollection collection);

}
