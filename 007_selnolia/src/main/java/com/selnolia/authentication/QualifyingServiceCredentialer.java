/*
 * Issues credentials only to objects whose exact runtime class is in a list of qualifying classes.
 * The list comes either from the whitespace-separated "authority-list" preference or from the
 * caller. Each authenticate call checks the bearer against the list, publishes a create event
 * carrying the new credential or a deny event, and returns the credential or null. Every
 * credential issued is accredited by a credential this credentialer obtains for itself from a
 * LenientServiceCredentialer.
 */
package com.selnolia.authentication;

import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.Credentialer;
import com.selnolia.api.authentication.SPIIdentity;
import com.selnolia.api.authentication.ServiceCredentialer;
import com.selnolia.api.preferences.Preferences;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QualifyingServiceCredentialer extends BasicCredentialer
  implements ServiceCredentialer {
  static final Logger LOGGER =
    LogManager.getLogger(QualifyingServiceCredentialer.class);

  /**
   * Credential type that reports the enclosing QualifyingServiceCredentialer instance as its
   * credentialer.
   */
  private class QualifyingServiceCredential extends CredentialImpl {

    public QualifyingServiceCredential(Credential accreditingCredential,
      Object credentialledObject, SPIIdentity spiIdentity) {
      super(accreditingCredential, credentialledObject, spiIdentity);
    }

    public Credentialer getCredentialer() {
      return QualifyingServiceCredentialer.this;
    }
  }

  private final List m_qualifiedClassList;
  /**
   * Obtained during construction, after the superclass constructor and before either constructor
   * body runs, so m_initialized is still false at that point.
   */
  private final Credential myCredential =
    new LenientServiceCredentialer().authenticate(this);
  private boolean m_initialized = false;

  /**
   * Names that cannot be loaded are logged and skipped, so "a.B x.Missing" yields a one-element
   * list; an empty preference leaves the list empty and every bearer is denied.
   */
  public QualifyingServiceCredentialer() {
    m_qualifiedClassList = new LinkedList();
    String authorityList =
      preferences.getString("authority-list", "");
    StringTokenizer tokenizer = new StringTokenizer(authorityList,
      " \t\n");
    while (tokenizer.hasMoreTokens()) {
      String authorityClassName = tokenizer.nextToken();
      try {
        Class authorityClass = Class.forName(authorityClassName);
	m_qualifiedClassList.add(authorityClass);
      } catch (ClassNotFoundException e) {
        LOGGER.error("Missing class: " + authorityClassName , e);
      }
    }
    m_initialized = true;
  }

  /**
   * Keeps the given list itself rather than a copy, so later changes to it change which bearers
   * qualify.
   */
  public QualifyingServiceCredentialer(List qualifiedClassList) {
    super ();
    m_qualifiedClassList = qualifiedClassList;
    m_initialized = true;
  }

  private static final Preferences preferences =
    Preferences.getPreferences("com.selnolia.authentication");

  /**
   * Factory method to get a credential for an object
   *
   * @param bearer java.lang.Object credential holder
   * @return the credential, or null if the bearer's class does not qualify
   */
  public Credential authenticate(Object bearer) {
    if (!m_initialized) {
      throw new IllegalStateException("Initialization not complete.");
    }
    // Matching is by exact class, so a subclass of a listed class does not qualify; a null bearer
    // fails here with a NullPointerException.
    if (m_qualifiedClassList.contains(bearer.getClass())) {
      CredentialImpl credential =
        new QualifyingServiceCredential(myCredential, bearer, null);
      publishEvent(new CredentialCreateEventImpl(this, null, credential));
      return credential;
    }
    else {
      publishEvent(new ServiceCredentialDenyEvent(this, null, bearer));
      LOGGER.warn("Authentication failed, bearer does not qualify: " +
        bearer.getClass().getName());
      return null;
    }
  }

  /**
   * The authority, its credential and the criteria are ignored; only the bearer's class decides.
   */
  public Credential authenticate(Object authority,
    Credential authorityCredential, Object bearer, Map credentialCriteria) {
    return authenticate(bearer);
  }
}
