/*
 * Converts an authenticated identity into the form a caller asks for: its login name, its identity
 * key, the identity itself, its user-contact bean or a session user. getInstance picks one of five
 * shared, stateless mappers by testing the requested class, and the caller then passes each
 * identity to that mapper's mapIdentity. The bean and user forms come from a lookup keyed on the
 * identity key, while the others read the identity directly.
 */
package com.selnolia.reference.authentication;

import com.selnolia.api.authentication.AuthenticationException;
import com.selnolia.api.authentication.SPIIdentity;
import com.selnolia.api.authentication.SPIIdentityMapper;
import com.selnolia.api.authentication.SPIIdentityMapperFactory;
import com.selnolia.api.context.IUser;
import com.selnolia.api.context.SessionContext;
import com.selnolia.api.dataservices.Comparison;
import com.selnolia.api.dataservices.QueryObject;
import com.selnolia.bean.simple.AuthenticationUserContactBean;
import com.selnolia.bean.simple.IDataAuthenticationUserContact;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IdentityMapperFactory implements SPIIdentityMapperFactory {

  private static final Logger LOGGER = LogManager.getLogger(IdentityMapperFactory.class);

  static final SPIIdentityMapper USER_BEAN_MAPPER = new SPIIdentityMapper() {
    public Object mapIdentity(SPIIdentity identity) throws AuthenticationException {
      Long identityKey = identity.getIdentityKey();
      // Queries contact beans whose identity key equals this identity's key and returns the single
      // result from selectSingle.
      return new QueryObject(AuthenticationUserContactBean.class, IDataAuthenticationUserContact.IDENTITY_KEY, Comparison.EQ, identityKey)
        .selectSingle();
    }
  };
  static final SPIIdentityMapper USER_MAPPER = new SPIIdentityMapper() {
    public Object mapIdentity(SPIIdentity identity) throws AuthenticationException {
      Long identityKey = identity.getIdentityKey();
      // Resolves through the session's user manager rather than a direct query, so the result
      // depends on the current session context.
      IUser user = SessionContext.getUserManager().getUserByIdentity(identityKey);
      return user;
    }
  };
  static final SPIIdentityMapper STRING_MAPPER = new SPIIdentityMapper() {
    public Object mapIdentity(SPIIdentity identity) throws AuthenticationException {
      return identity.getLoginName();
    }
  };
  static final SPIIdentityMapper LONG_MAPPER = new SPIIdentityMapper() {
    public Object mapIdentity(SPIIdentity identity) throws AuthenticationException {
      return identity.getIdentityKey();
    }
  };
  static final SPIIdentityMapper IDENTITY_MAPPER = new SPIIdentityMapper() {
    public Object mapIdentity(SPIIdentity identity) throws AuthenticationException {
      return identity;
    }
  };

  /**
   * The tests run in order and the first match wins, so a class implementing both
   * IDataAuthenticationUserContact and SPIIdentity gets the bean mapper. A class that matches none
   * of them, such as Integer, yields null.
   */
  public SPIIdentityMapper getInstance(Class cl) {
    if (String.class.isAssignableFrom(cl)) {
      return STRING_MAPPER;
    } else if (IDataAuthenticationUserContact.class.isAssignableFrom(cl)) {
      return USER_BEAN_MAPPER;
    } else if (SPIIdentity.class.isAssignableFrom(cl)) {
      return IDENTITY_MAPPER;
    } else if (IUser.class.isAssignableFrom(cl)) {
      return USER_MAPPER;
    } else if (Long.class.isAssignableFrom(cl)) {
      return LONG_MAPPER;
    } else {
      return null;
    }
  }
}
