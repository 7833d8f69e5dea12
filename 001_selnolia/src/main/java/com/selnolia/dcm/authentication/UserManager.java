/*
 * Maps an identity key to a User with two reads: the contact row selected by IdentityKey gives a
 * UserKey, and the user bean restored by that key is wrapped in a User. Each read uses a fresh
 * DataContext with access checks disabled. The User is stored as an attribute of the current
 * request, so later calls in the same request skip both reads; with no current request nothing is
 * stored. A null key, a missing row, a missing user key and a failed read all give null.
 */
package com.selnolia.dcm.authentication;

import com.selnolia.api.context.IUser;
import com.selnolia.api.context.IUserManager;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.AuthenticationUserContactBean;
import com.selnolia.bean.simple.IDataUser;
import com.selnolia.bean.simple.UserBean;
import com.selnolia.dcm.core.SelnoliaRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Finds the users of the program (object map: IUserManager): the authentication identity of a user
 * (AuthenticationUserContact.IdentityKey) leads to its user row (UserKey) and so to the User. The
 * rows are read without access checks, as the identity is mapped before any user is known (as
 * UserBeanIdentity does); within a request a user is read once.
 */
public class UserManager implements IUserManager {

    private static final Logger log = LogManager.getLogger(UserManager.class);

    private static final String REQUEST_CACHE_PREFIX = "UserManager.identity.";

    public UserManager() {
    }

    public IUser getUserByIdentity(Long identityKey) {
        if (identityKey == null) {
            return null;
        }
        SelnoliaRequest request = SelnoliaRequest.getCurrentRequest();
        String cacheName = REQUEST_CACHE_PREFIX + identityKey;
        // For identity key 42 the attribute is UserManager.identity.42. An absent attribute, or
        // one holding another type, fails the instanceof test, and the rows are read.
        if (request != null && request.getAttribute(cacheName) instanceof User) {
            return (User) request.getAttribute(cacheName);
        }
        IDsQuery query = QueryHelper.newWhereClause("IdentityKey", DsQueryOperators.EQUALS, identityKey);
        try {
            AuthenticationUserContactBean contact = (AuthenticationUserContactBean) OMWrapper.getObjectByName(
                    "com.selnolia.bean.simple.AuthenticationUserContactBean");
            DataContext context = new DataContext();
            context.disableAccessCheck();
            contact.restore(context, query);
            Long userKey = contact.getUserKey();
            // A contact row without a user key maps to no user.
            if (userKey == null) {
                return null;
            }
            IDataUser userBean = (IDataUser) OMWrapper.getObject(UserBean.class);
            userBean.setUserKey(userKey);
            DataContext userContext = new DataContext();
            userContext.disableAccessCheck();
            // The null query makes the bean restore by the user key set just before.
            userBean.restore(userContext, null);
            User user = new User(userBean);
            if (request != null) {
                request.setAttribute(cacheName, user);
            }
            return user;
        } catch (NoDataFoundException e) {
            return null;
        } catch (ICCException e) {
            log.warn("No user for identity " + identityKey + ": " + e.getMessage());
            return null;
        } finally {
            // The query is released on every path, including the early return for a null user key.
            QueryHelper.freeQuery(query);
        }
    }
}
