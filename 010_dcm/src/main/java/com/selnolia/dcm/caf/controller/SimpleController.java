package com.selnolia.dcm.caf.controller;

import com.selnolia.api.exception.ICCException;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;

/**
 * A controller that renders its message type's JSP once its execute has put the data on the
 * request.
 */
public class SimpleController extends Controller {

  public void execute() throws ControllerException, ICCException, IOException {
    callJSP();
  }
}
