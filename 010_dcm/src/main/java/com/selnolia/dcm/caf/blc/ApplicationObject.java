package com.selnolia.dcm.caf.blc;

import com.selnolia.api.exception.ICCException;
import com.selnolia.dcm.core.BizObjTable;

import java.io.OutputStream;

/**
 * An application object (business logic component) run for a message type: init, prolog with the
 * request's beans and output, service, destroy.
 */
public interface ApplicationObject {

  public void init();

  public void reset();

  public void prolog(BizObjTable list, OutputStream os) throws ICCException;

  public BizObjTable service() throws ICCException;

  public void destroy();
}
