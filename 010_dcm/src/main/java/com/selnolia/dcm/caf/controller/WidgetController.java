package com.selnolia.dcm.caf.controller;

import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;

import javax.servlet.ServletException;

import com.selnolia.dcm.caf.MessageTypeDispatcher;

/**
 * A controller for a part of a page: its JSP is included into the response rather than forwarded
 * to, so the page around it keeps its output.
 */
public class WidgetController extends ForwardController {

  protected void callJSP(String messageType) throws IOException, ControllerException {
    try {
      new MessageTypeDispatcher(messageType).include(request, response);
    } catch (ControllerException e) {
      throw e;
    } catch (ServletException e) {
      throw new ControllerException(e);
    }
  }
}
