/*
 * Wraps a servlet RequestDispatcher so that forward and include report failures as
 * ControllerException instead of ServletException.
 */
package com.selnolia.dcm.core;

import com.selnolia.dcm.caf.RequestDispatcherWrapper;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Request dispatcher whose servlet failures reach controllers as ControllerException.
 */
public class SelnoliaDispatcher extends RequestDispatcherWrapper {

  public SelnoliaDispatcher(RequestDispatcher requestDispatcher) {
    super(requestDispatcher);
  }

  public void forward(ServletRequest request, ServletResponse response)
      throws IOException, ControllerException {
    try {
      super.forward(request, response);
    } catch (ControllerException e) {
      throw e;
    } catch (ServletException e) {
      throw new ControllerException(e);
    }
  }

  public void include(ServletRequest request, ServletResponse response)
      throws IOException, ControllerException {
    // Same rules as forward: IOException passes through untouched, and servlet failures become
    // ControllerException.
    try {
      super.include(request, response);
    } catch (ControllerException e) {
      throw e;
    } catch (ServletException e) {
      throw new ControllerException(e);
    }
  }
}
