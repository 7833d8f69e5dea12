package com.selnolia.authentication;

import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.Credentialer;
import com.selnolia.api.authentication.PasswordCredentialer;
import com.selnolia.api.authentication.SPIIdentity;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A permissive password authorizer.
 *
 * This credentialer allows any password.
 */
public class PermissivePasswordCredentialer extends BasicCredentialer implements PasswordCredentialer
{
	/** Logger for this class. */
	private static final Logger LOGGER = LogManager.getLogger(PermissivePasswordCredentialer.class);

	@Override
	public Credential authenticate(Object authority, Credential authorityCredential,
							 Object bearer, String namespace, String userName, String password)
	{
		Map map = new HashMap();
		map.put("NameSpace", namespace);
		map.put("UserName", userName);
		map.put("Password", password); // ignored!
		return authenticate(authority, authorityCredential, bearer, map);
	}

	/**
	 * Authenticates the bearer without checking the specified criteria.
	 *
	 * @param authority authorizes (authorizedObject) the creation of the
	 * Credential
	 * @param authorityCredential authorizes (authorizedObject) the creation of
	 * the Credential
	 * @param bearer the authenticable object
	 * @param credentialCriteria ignored
	 * @return an authentication credential
	 */
	@Override
	public Credential authenticate(Object authority, Credential authorityCredential,
							 Object bearer, Map credentialCriteria)
	{
		PermissiveCredential credential = new PermissiveCredential(authorityCredential, bearer, null);
		publishEvent( new CredentialCreateEventImpl(this, authorityCredential, credential));
		return credential;

	}

	private class PermissiveCredential extends CredentialImpl
	{
			/**
			 * Creates a credential from the specified inputs.
			 * @param credentialledObject attached to the credential
			 * @param identifiedObject authenticated by the credentialer
			 */
			public PermissiveCredential(Credential authorityCredential, Object credentialledObject, SPIIdentity identifiedObject)
			{
				super(authorityCredential, credentialledObject, identifiedObject);
			}

			/**
			 * Gets the credentialer that issued this credential.
			 * @return The Credentialer.
			 */
			@Override
			public Credentialer getCredentialer()
			{
				return PermissivePasswordCredentialer.this;
			}
	}
}
