/*
 * Implements ServletContext by keeping another context and passing each call straight to it, so a
 * subclass can change how resources are found while dispatchers, attributes, logging and init
 * parameters still come from the wrapped context. The constructor sets the one field that every
 * method reads. Marking the other methods final keeps subclasses from altering anything but
 * resource lookup.
 */
package com.selnolia.dcm.caf;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * <p>
 * Wrapper class for ServletContext. A ServletContext is passed to its
 * constructor and stored; the delegation methods of this class simply pass
 * through to the corresponding methods of the wrapped context.
 * </p>
 * 
 * <p>
 * Only <code>getResource()</code>, <code>getResourceAsStream()</code> and
 * <code>getResourcePaths()</code> may be overridden by subclasses.
 * </p>
 * 
 * @see RequestDispatcherWrapper
 * 
 */
public class ServletContextWrapper implements ServletContext {

   /**
    * Protected so that subclasses overriding the resource methods can still fall back to the
    * wrapped context.
    */
   protected ServletContext servletContext;

   /**
    * Stores the reference as given without a check; a null context makes every later call throw
    * NullPointerException.
    */
   public ServletContextWrapper(ServletContext servletContext) {
      this.servletContext = servletContext;
   }

   public final ServletContext getContext(String uripath) {
      return servletContext.getContext(uripath);
   }

   public final int getMajorVersion() {
      return servletContext.getMajorVersion();
   }

   public final int getMinorVersion() {
      return servletContext.getMinorVersion();
   }

   public final String getMimeType(String file) {
      return servletContext.getMimeType(file);
   }

   /**
    * Any MalformedURLException raised by the wrapped context passes through unchanged.
    */
   public URL getResource(String path) throws MalformedURLException {
      return servletContext.getResource(path);
   }

   public InputStream getResourceAsStream(String path) {
      return servletContext.getResourceAsStream(path);
   }

   /**
    * Final and not routed through getResource, so a subclass that remaps resource paths does not
    * change what path a dispatcher resolves.
    */
   public final RequestDispatcher getRequestDispatcher(String path) {
      return servletContext.getRequestDispatcher(path);
   }

   public final RequestDispatcher getNamedDispatcher(String name) {
      return servletContext.getNamedDispatcher(name);
   }

   public final Servlet getServlet(String name) throws ServletException {
      return servletContext.getServlet(name);
   }

   public final Enumeration getServlets() {
      return servletContext.getServlets();
   }

   public final Enumeration getServletNames() {
      return servletContext.getServletNames();
   }

   public final void log(String msg) {
      servletContext.log(msg);
   }

   /**
    * Argument order is exception first, the reverse of the next overload; both forward unchanged.
    */
   public final void log(Exception exception, String msg) {
      servletContext.log(exception, msg);
   }

   public final void log(String message, Throwable throwable) {
      servletContext.log(message, throwable);
   }

   public final String getRealPath(String path) {
      return servletContext.getRealPath(path);
   }

   public final String getServerInfo() {
      return servletContext.getServerInfo();
   }

   public final String getInitParameter(String name) {
      return servletContext.getInitParameter(name);
   }

   public final Enumeration getInitParameterNames() {
      return servletContext.getInitParameterNames();
   }

   /**
    * Attributes live in the wrapped context, so the wrapper and the wrapped context share one
    * attribute set.
    */
   public final Object getAttribute(String name) {
      return servletContext.getAttribute(name);
   }

   public final Enumeration getAttributeNames() {
      return servletContext.getAttributeNames();
   }

   public final void setAttribute(String name, Object object) {
      servletContext.setAttribute(name, object);
   }

   public final void removeAttribute(String name) {
      servletContext.removeAttribute(name);
   }

/**
 * Left non-final so a subclass can list paths consistently with any remapping it does in
 * getResource.
 */
public Set getResourcePaths(String path) {
	return this.servletContext.getResourcePaths(path);
}

	public final String getServletContextName() {
		return servletContext.getServletContextName();
	}
	
	/**
	 * Returns the wrapped context's path, unaffected by subclass resource overrides.
	 */
	public final String getContextPath() {
		return servletContext.getContextPath();
	}
}
