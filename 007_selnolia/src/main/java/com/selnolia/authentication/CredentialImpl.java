package com.selnolia.authentication;

import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.CredentialerException;
import com.selnolia.api.authentication.PolicyCheckResult;
import com.selnolia.api.authentication.SPIIdentity;
import com.selnolia.api.authentication.SPIIdentityMapper;
import com.selnolia.api.authentication.SPIIdentityMapperFactory;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class for Credential classes.  CredentialImpl and subclasses are
 * returned by Credentialers, based on some means of authentication.  The
 * Credential object encapsulates an authentication event: the object to which
 * it was attached, the identity that was authenticated, the authority
 * credential under which it was created and the time of its creation.
 *
 * Client code should not attempt to rely on the actual class instance
 * returned, and should instead test for {@linkplain #isValid validity}, or
 * acquire the {@linkplain #getAuthorityCredential authority Credential}.
 */
public abstract class CredentialImpl implements Credential, Serializable
{

  private ArrayList m_notifications = null;
  static final Logger LOGGER = LogManager.getLogger(CredentialImpl.class);

  private boolean m_isValid;

  /**
   * The identity as returned by the authority.
   */
  private final SPIIdentity m_identifiedObject;

  /** The credential of the authority by which this credential was established. */
  private final Credential m_authorityCredential;

  /** The object to which this credential was attached. */
  private final Object m_credentialledObject;

  /** The time that the credential was attached to the object. */
  private final Date m_credentialTime;

  /**
   * Auxiliary implementation-specific data that may be used in a secure
   * fashion.
   */
  private final Map m_credentialArtifacts = new HashMap();

  /**
   * Creates a credential from the specified inputs.
   * @param authorityCredential 
   * 
   * @param credentialledObject attached to the credential
   * @param identifiedObject authenticated by the credentialer
   */
  protected CredentialImpl(Credential authorityCredential, Object credentialledObject, SPIIdentity identifiedObject)
  {
    this(authorityCredential, credentialledObject, identifiedObject, null);
  }

  protected CredentialImpl(Credential authorityCredential, Object credentialledObject,
                            SPIIdentity identifiedObject, PolicyCheckResult pcr)
  {
    m_authorityCredential = authorityCredential;
    m_credentialledObject = credentialledObject;
    m_identifiedObject = identifiedObject;
    m_credentialTime = new Date();
    
    if (pcr == null)
    {
      m_isValid = true;
    }
    else 
    {
      m_isValid = false;
      m_notifications = new ArrayList();
      m_notifications.add(pcr);
    }
  }

  /**
   * Binds a foreign attribute into this credential. This capability may be used to decorate a credential
   * for the caller.
   *
   * @param name identifier for the artifact. An existing artifact with the
   * same name is replaced.
   * @param value associated with <code>name</code>
   *
   * @see #getCredentialArtifact
   */
  @Override
  public void putCredentialArtifact(String name, Object value)
  {
    m_credentialArtifacts.put(name, value);
  }

  /**
   * Looks up the foreign attribute corresponding to the input name.
   *
   * @param name identifier for the artifact
   * @see #putCredentialArtifact
   */
  @Override
  public Object getCredentialArtifact(String name)
  {
    return m_credentialArtifacts.get(name);
  }

  /**
   * Provides the map of all this credential's attributes.
   */
  @Override
  public Map getCredentialArtifacts()
  {
    return m_credentialArtifacts;
  }

  /**
   * Returns the Credential of the authority under which this Credential was
   * created.
   */
  @Override
  public Credential getAuthorityCredential()
  {
    return m_authorityCredential;
  }

  /**
   * Returns the object to which this Credential was attached.
   */
  public Object getCredentialledObject()
  {
    return m_credentialledObject;
  }

  /**
   * Returns the time that the Credential was generated.
   */
  @Override
  public Date getCredentialTime()
  {
    return m_credentialTime;
  }

  /**
   * Given a desired class of object mapped to (or identified by) the identity
   * authenticated by this credential, returns an object of the input class 
   * as mapped by the identity mapper registered for that class.  For example,
   * given the Long.class, the Credential would return the key of the
   * identified user.
   *
   * @param identifiedObjectClass specifies the class of the object sought
   * @return an object identifying some Principal as mapped from the
   * identity, or <code>null</code> if no mapper exists for the class
   */
  @Override
  public Object getIdentifiedObject(Class identifiedObjectClass)
  {

    Object result = null;

    try
    {
      SPIIdentityMapperFactory identityMapperFactory = (SPIIdentityMapperFactory) OMWrapper.getObject(SPIIdentityMapperFactory.class);
      SPIIdentityMapper identityMapper = identityMapperFactory.getInstance(identifiedObjectClass);

      if (identityMapper != null)
      {
        result = identityMapper.getMappedObject(m_identifiedObject);
      }

      if (LOGGER.isDebugEnabled())
      {
        LOGGER.debug("Identified Object: " + m_identifiedObject +
                   " Mapped Object(" + identifiedObjectClass+"): " + result);
      }
      return result;

    }
    catch (ObjMgrException e)
    {
      // This is an internal problem.
      throw new CredentialerException(e);
    }

  }
 
  /**
   * Invalidates this credential.
   */
  @Override
  public synchronized void invalidate()
  {
    m_isValid = false;
  }

  @Override
  public synchronized boolean isValid(Object bearer)
  {
    return m_isValid && bearer.equals(m_credentialledObject);
  }

  /**
   * Returns the credential description.
   */
  @Override
  public String toString()
  {
    return this.getClass().getName() + "(" + m_credentialTime.getTime() +  ")";
  }
  
  @Override
  public boolean hasNotifications()
  {
    return (m_notifications != null);
  }

  @Override
  public ArrayList getNotifications()
  {
    return m_notifications;
  }
  
}
