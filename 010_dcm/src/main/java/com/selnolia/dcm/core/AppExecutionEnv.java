/*
 * Looks up the application object class that a message type's catalog entry names, gets it from
 * the object map by that name, and drives it through init, prolog, service and destroy for one
 * call. The prolog's output stream writes to the response registered as current on this thread.
 */
package com.selnolia.dcm.core;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.messageType.MTPropertyType;
import com.selnolia.api.messageType.MessageType;
import com.selnolia.api.messageType.MessageTypeObjectFactory;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.caf.blc.ApplicationObject;

import org.apache.log4j.Logger;

/**
 * Runs the application object (BLC) the catalog names for a message type
 * (attribute ApplicationObject): init, prolog with the table, service, destroy.
 */
public class AppExecutionEnv {

  private static final Logger log = Logger.getLogger(AppExecutionEnv.class);

  public static BizObjTable runAppObj(String messageType, BizObjTable table) throws ICCException {
    // Passes the running front servlet, which is null before its init or after its destroy.
    return runAppObj(messageType, table, Listener.getInstance());
  }

  /**
   * @return the table the application object's service returns
   */
  public static BizObjTable runAppObj(String messageType, BizObjTable table, Listener listener)
      throws ICCException {
    MessageType mt = MessageTypeObjectFactory.getMessageTypeObjectFactory().getMessageType(messageType);
    if (mt == null) {
      throw new ICCException("Unknown message type: " + messageType);
    }
    String className = (String) mt.getProperty(MTPropertyType.APPLICATION_OBJECT);
    if (className == null) {
      throw new ICCException("No application object for message type " + messageType);
    }
    ApplicationObject appObj = (ApplicationObject) OMWrapper.getObjectByName(className);
    if (log.isDebugEnabled()) {
      log.debug("Running " + className + " for " + messageType);
    }
    appObj.init();
    // destroy sits in finally so the object is released whether prolog or service throws; init is
    // outside the try, so a failing init skips destroy.
    try {
      appObj.prolog(table, new HttpResponseOutputStream(SelnoliaResponse.getCurrentResponse(), listener));
      return appObj.service();
    } finally {
      appObj.destroy();
    }
  }
}
