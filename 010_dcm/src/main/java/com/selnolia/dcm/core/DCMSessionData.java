/*
 * Declares the per-domain session contract the framework uses: identity and domain, login-trial
 * counting, a data locale and a presentation locale, the user's credentials, remote sessions, an
 * id-keyed object cache, named attributes and the inactivity timeout. It has only signatures, so
 * every rule about storage, defaults or threads lies with the implementing class.
 */
package com.selnolia.dcm.core;

import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.CredentialCollection;
import com.selnolia.api.dispatchAuthorization.Domain;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;

/**
 * Session state kept by the framework for one domain: locale, login trials, credentials, remote
 * sessions, cached objects, attributes and timeouts.
 */
public interface DCMSessionData {

  public String getId();

  public Domain getDomain();

  public void setDomain(Domain domain);

  public int getNumOfLoginTrials();

  public void setNumOfLoginTrials(int trials);

  public int incrementNumOfLoginTrials();

  public Locale getLocale();

  public void setLocale(Locale locale);

  public Locale getPresentationLocale();

  public void setPresentationLocale(Locale locale);

  public CredentialCollection getCredentials();

  public void addCredential(Credential credential);

  public void dropCredentialCollection();

  public Iterator getCredentialIterator();

  public boolean isDirect();

  public void setDirect(boolean direct);

  public String getEntryPoint();

  public void setEntryPoint(String entryPoint);

  public ListIterator remoteSessions();

  public void addRemoteSession(RemoteSession remoteSession);

  public void removeRemoteSession(RemoteSession remoteSession);

  public void cache(String id, Object obj);

  /**
   * Unlike cache(id, obj), this overload is given no id and returns a String.
   */
  public String cache(Object obj);

  public Object retrieve(String id);

  public Object removeFromCache(String id);

  public Object getAttribute(String name);

  public Enumeration getAttributeNames();

  /**
   * Declares the unchecked IllegalStateException, so callers are not forced to catch it.
   */
  public void setAttribute(String name, Object value) throws IllegalStateException;

  public void removeAttribute(String name) throws IllegalStateException;

  public int getMaxInactiveInterval();

  public void setMaxInactiveInterval(int interval);

  public int resetMaxInactiveInterval();

  public boolean isValid();
}
