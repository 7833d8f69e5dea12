package com.selnolia.dcm.authentication;

import com.selnolia.api.context.IUser;
import com.selnolia.api.context.IUserManager;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.AuthenticationUserContactBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Finds the users of the program (object map: IUserManager): the authentication identity of a user
 * (AuthenticationUserContact.IdentityKey) leads to its user row (UserKey) and so to the User.
 */
public class UserManager implements IUserManager {

    private static final Logger log = LogManager.getLogger(UserManager.class);

    public UserManager() {
    }

    public IUser getUserByIdentity(Long identityKey) {
        if (identityKey == null) {
            return null;
        }
        IDsQuery query = QueryHelper.newWhereClause("IdentityKey", 3, identityKey);
        try {
            AuthenticationUserContactBean contact = (AuthenticationUserContactBean) OMWrapper.getObjectByName(
                    "com.selnolia.bean.simple.AuthenticationUserContactBean");
            DataContext context = new DataContext();
            context.disableAccessCheck();
            contact.restore(context, query);
            Long userKey = contact.getUserKey();
            if (userKey == null) {
                return null;
            }
            return User.getInstance(userKey);
        } catch (NoDataFoundException e) {
            return null;
        } catch (ICCException e) {
            log.warn("No user for identity " + identityKey + ": " + e.getMessage());
            return null;
        } finally {
            QueryHelper.freeQuery(query);
        }
    }
}
