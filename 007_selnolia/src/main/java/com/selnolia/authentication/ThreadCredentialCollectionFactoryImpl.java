/*
 * Keeps one credential collection per thread, creating it lazily through the object manager on
 * first lookup and letting callers replace it. The no-argument methods act on the current thread
 * and delegate to the thread-taking overloads, which all share one map.
 */
package com.selnolia.authentication;

import com.selnolia.api.authentication.AuthenticationRuntimeException;
import com.selnolia.api.authentication.CredentialCollection;
import com.selnolia.api.authentication.ThreadCredentialCollectionFactory;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadCredentialCollectionFactoryImpl extends ThreadCredentialCollectionFactory {
  
  private static final Logger LOGGER = LogManager.getLogger(ThreadCredentialCollectionFactoryImpl.class);

  /**
   * Weak keys let an entry disappear once its thread is no longer strongly reachable; the
   * synchronized wrapper serializes individual get and put calls.
   */
  Map m_credentialCollectionMap = Collections.synchronizedMap(new WeakHashMap());

  public CredentialCollection getCollection() {
    return getCollection(Thread.currentThread());
  }

  public CredentialCollection getCollection(Thread thread) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Getting credential collection for thread: " + thread.getName());
    }
    try {
      CredentialCollection credentialCollection =
        (CredentialCollection) m_credentialCollectionMap.get(thread);
      // A missing entry, or one explicitly set to null, makes a new collection that is then stored
      // for the thread; an object-manager failure surfaces as an unchecked
      // AuthenticationRuntimeException.
      if (credentialCollection == null) {
        credentialCollection =
          (CredentialCollection) OMWrapper.getObject(CredentialCollection.class);
        setCollection(thread, credentialCollection);
      }
      return credentialCollection;
    }
    catch (ObjMgrException e) {
      throw new AuthenticationRuntimeException("Configuration Failure", e);
    }
  }

  public void setCollection(CredentialCollection collection){
    setCollection(Thread.currentThread(), collection);
  }

  public void setCollection(Thread thread, CredentialCollection collection) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Setting credential collection for thread: " + thread);
    }
    // Replaces any collection already stored for this thread.
    m_credentialCollectionMap.put(thread, collection);
  }
}
