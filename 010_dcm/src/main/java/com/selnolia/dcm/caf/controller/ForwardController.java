package com.selnolia.dcm.caf.controller;

import com.selnolia.api.exception.ICCException;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;

/**
 * A controller that renders its message type's JSP; subclasses prepare the request first and
 * call super.execute() (or callJSP) last.
 */
public class ForwardController extends Controller {

  public void execute() throws ControllerException, ICCException, IOException {
    callJSP();
  }
}
