/*
 * Looks up authentication service objects from the object manager, one static method per
 * interface. Each method asks OMWrapper for the object registered under that interface class and
 * casts it. An ObjMgrException becomes a CredentialerException whose message names the interface.
 * Nothing is cached here, so every call repeats the lookup.
 */
package com.selnolia.authentication;

import com.selnolia.api.authentication.AuthenticationAPI;
import com.selnolia.api.authentication.CredentialerException;
import com.selnolia.api.authentication.IAuthenticationUser;
import com.selnolia.api.authentication.SPIAuthenticationLogFactory;
import com.selnolia.api.authentication.SPICredentialAuthorizer;
import com.selnolia.api.authentication.SPIIdentityMapperFactory;
import com.selnolia.api.authentication.SPINamespaceFactory;
import com.selnolia.api.authentication.SPIPasswordPolicyFactory;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;

/**
 * Internal factory that obtains the authentication SPI objects from the object manager.
 */
public class InternalObjectFactory
{

	/**
	 * NoPasswordCredentialerImpl uses this to find the namespace that resolves a user name.
	 */
	static SPINamespaceFactory getNamespaceFactory()
	{
		SPINamespaceFactory factory = null;
		try
		{
			factory = (SPINamespaceFactory)OMWrapper.getObject(SPINamespaceFactory.class);
			return factory;
		}
		catch (ObjMgrException e)
		{
			// The exception text is appended to the message, but the original exception is not
			// passed along as an argument.
			throw new CredentialerException("Configuration failure: cannot obtain SPINamespaceFactory: " + e);
		}
	}

	/**
	 * CredentialImpl and CredentialCreateEventImpl perform this same lookup directly through
	 * OMWrapper.
	 */
	static SPIIdentityMapperFactory getIdentityMapperFactory()
	{
		SPIIdentityMapperFactory factory = null;
		try
		{
			factory = (SPIIdentityMapperFactory)OMWrapper.getObject(SPIIdentityMapperFactory.class);
			return factory;

		}
		catch (ObjMgrException e)
		{
			throw new CredentialerException("Configuration failure: cannot obtain SPIIdentityMapperFactory: " + e);
		}
	}

	/**
	 * This is used before a credential is issued, to check that the authority may perform the
	 * "create" action on a credentialer.
	 */
	static SPICredentialAuthorizer getCredentialAuthorizer()
	{
		try
		{
			SPICredentialAuthorizer spiCredentialAuthorizer = (SPICredentialAuthorizer)OMWrapper.getObject(SPICredentialAuthorizer.class);
			return spiCredentialAuthorizer;
		}
		catch (ObjMgrException e)
		{
			throw new CredentialerException("Configuration failure: cannot obtain CredentialAuthorizer");
		}
	}
    
  /**
   * CredentialCreateEventImpl.logEvent calls this, so a failure here surfaces while an event is
   * being constructed.
   */
  static SPIAuthenticationLogFactory getAuthenticationLogFactory()
  {
		SPIAuthenticationLogFactory factory = null;
		try
		{
			factory = (SPIAuthenticationLogFactory)OMWrapper.getObject(SPIAuthenticationLogFactory.class);
			return factory;
		}
		catch (ObjMgrException e)
		{
			throw new CredentialerException("Configuration failure: cannot obtain SPIAuthenticationLogFactory: " + e);
		}
    
  }
  
  static IAuthenticationUser getAuthenticationUser()
  {
    IAuthenticationUser factory = null;
    try
    {
      factory = (IAuthenticationUser) OMWrapper.getObject(IAuthenticationUser.class);
      return factory;
    }
    catch (ObjMgrException e)
    {
      throw new CredentialerException("Configuration failure: cannot obtain AuthenticationUser: " + e);
    }
    
  }
  
   /**
    * This method and getAuthenticationAPIImpl are public, while the other lookups are
    * package-private.
    */
   public static SPIPasswordPolicyFactory getPasswordPolicyFactory ()
  {
		SPIPasswordPolicyFactory factory = null;
		try
		{
			factory = (SPIPasswordPolicyFactory)OMWrapper.getObject(SPIPasswordPolicyFactory.class);
			return factory;
		}
		catch (ObjMgrException e)
		{
			throw new CredentialerException("Configuration failure: cannot obtain SPIPasswordPolicyFactory: " + e);
		}
  }
  
  public static AuthenticationAPI getAuthenticationAPIImpl() 

  {
		AuthenticationAPI factory = null;
		try
		{
			factory = (AuthenticationAPI)OMWrapper.getObject(AuthenticationAPI.class);
			return factory;
		}
		catch (ObjMgrException e)
		{
			throw new CredentialerException("Configuration failure: cannot obtain AuthenticationAPI: " + e);
		}
  } 
}
