/*
 * Lets a container HttpSession be held in serializable state: each HttpSession method passes
 * straight to the wrapped session, and getHttpSession gives the session back. The old value
 * methods getValue, putValue and removeValue go through this wrapper's attribute methods, while
 * getValueNames calls the session directly.
 */
package com.selnolia.dcm.caf;

import java.io.Serializable;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * Wrapper class for HttpSession. All calls are delegated to the wrapped session, which is not
 * serialized with the wrapper.
 *
 * @see ServletContextWrapper
 */
public class HttpSessionWrapper implements HttpSession, Serializable {

   /**
    * Transient: after deserialization the wrapper holds no container session.
    */
   protected transient HttpSession httpSession;

   public HttpSessionWrapper(HttpSession httpSession) {
      this.httpSession = httpSession;
   }

   public HttpSession getHttpSession() {
      return httpSession;
   }

   public long getCreationTime() {
      return httpSession.getCreationTime();
   }

   public String getId() {
      return httpSession.getId();
   }

   public long getLastAccessedTime() {
      return httpSession.getLastAccessedTime();
   }

   public ServletContext getServletContext() {
      return httpSession.getServletContext();
   }

   /**
    * Interval in seconds; under the Servlet API a value of zero or less means the session never
    * times out.
    */
   public void setMaxInactiveInterval(int interval) {
      httpSession.setMaxInactiveInterval(interval);
   }

   public int getMaxInactiveInterval() {
      return httpSession.getMaxInactiveInterval();
   }

   public HttpSessionContext getSessionContext() {
      return httpSession.getSessionContext();
   }

   public Object getAttribute(String name) {
      return httpSession.getAttribute(name);
   }

   /**
    * Routed through getAttribute, so a subclass that overrides getAttribute also changes getValue.
    */
   public Object getValue(String name) {
      return getAttribute(name);
   }

   public Enumeration getAttributeNames() {
      return httpSession.getAttributeNames();
   }

   /**
    * Unlike the other old value methods, this one calls the session directly, so attribute
    * overrides do not affect it.
    */
   public String[] getValueNames() {
      return httpSession.getValueNames();
   }

   public void setAttribute(String name, Object value) {
      httpSession.setAttribute(name, value);
   }

   public void putValue(String name, Object value) {
      setAttribute(name, value);
   }

   public void removeAttribute(String name) {
      httpSession.removeAttribute(name);
   }

   public void removeValue(String name) {
      removeAttribute(name);
   }

   /**
    * Ends the wrapped container session itself, not only this wrapper.
    */
   public void invalidate() {
      httpSession.invalidate();
   }

   public boolean isNew() {
      return httpSession.isNew();
   }
}
