package com.selnolia.dcm.caf;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * <p>
 * Wrapper class for RequestDispatcher. A RequestDispatcher is passed to its
 * constructor and all calls are delegated to it. Subclasses may override
 * <code>forward()</code> and <code>include()</code> to handle the
 * request/response in some other fashion.
 * </p>
 * 
 * <p>
 * This class does not need to be overridden if it is only being used as a
 * normal <code>RequestDispatcher</code>.
 * </p>
 * 
 * @see ServletContextWrapper
 * 
 */

public class RequestDispatcherWrapper implements RequestDispatcher {

   /**
    * Protected so that subclasses overriding forward or include can still delegate to the wrapped
    * dispatcher.
    */
   protected RequestDispatcher requestDispatcher;

   /**
    * There is no null check here. A null dispatcher fails with NullPointerException on the first
    * forward or include.
    */
   public RequestDispatcherWrapper(RequestDispatcher requestDispatcher) {
      this.requestDispatcher = requestDispatcher;
   }

   public void forward(ServletRequest request, ServletResponse response)
         throws ServletException, IOException {
      requestDispatcher.forward(request, response);
   }

   public void include(ServletRequest request, ServletResponse response)
         throws ServletException, IOException {
      requestDispatcher.include(request, response);
   }
}
