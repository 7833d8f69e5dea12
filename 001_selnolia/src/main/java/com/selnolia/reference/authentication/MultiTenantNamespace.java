package com.selnolia.reference.authentication;

import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.authentication.AuthenticationConstants;
import com.selnolia.api.authentication.SPIAuthenticationNamespace;
import com.selnolia.api.authentication.SPIIdentity;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.AuthenticationUserContactBean;
import com.selnolia.bean.simple.AuthenticationUserContactListBean;
import com.selnolia.bean.simple.IDataAuthenticationUserContact;
import com.selnolia.bean.simple.IDataAuthenticationUserContactList;
import com.selnolia.dcm.authentication.User;

import java.io.Serializable;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements a SPIAuthenticationNamespace that gets its info from a UserBean
 * and supports multi-tenant applications
 */
public class MultiTenantNamespace implements SPIAuthenticationNamespace, Serializable {
    private static final Logger LOGGER = LogManager.getLogger(MultiTenantNamespace.class);

    private String m_NameSpace = null;

    public MultiTenantNamespace(String ns) {
        m_NameSpace = ns;
    }

    /**
     * Restores the UserBean for the (uid/@uidname), and if found return its
     * SPIIdentity, otherwise null;
     */
    @Override
    public SPIIdentity getNamedIdentity(String login) {
        LOGGER.debug("getNamedIdentity(" + login + ")");
        UserBeanIdentity userBeanIdentity = null;
        IDataAuthenticationUserContact userBean = restoreUserBean(login);
        if (userBean != null) {
            userBeanIdentity = new UserBeanIdentity(this, userBean, false);
        }
        LOGGER.debug("getNamedIdentity(" + login + "): " + userBeanIdentity);
        return userBeanIdentity;
    }

    /**
     * Restore user with the given uid
     * @param id login name
     * @return The user with that name, or null
     */
    private IDataAuthenticationUserContact restoreUserBean(String id) {
        IDataAuthenticationUserContact userBean = null;
        try {
            // restore the user
            // there might be more than one user record with a given login in case of Multi-Tenant clients
            // however we are restricted to only one user with a given login name within a namespace
            IDataAuthenticationUserContactList iDataUserList = restoreForAuthentication(id);
            int numElements = count(iDataUserList);
            if (numElements > 1) {
                IDsQuery dsq = QueryHelper.newWhereClause("NameSpace", DsQueryOperators.EQUALS, m_NameSpace);
                dsq.debugPrint("User not unique", System.out);
                throw new MultiTenantNamespaceException("UserLogin " + id + " not unique within namespace");
            }
            if (numElements < 1) {
                LOGGER.info("Authentication failed for unknown user: " + id);
            } else {
                userBean = (IDataAuthenticationUserContact) iDataUserList.getIterator().next();
            }
        } catch (ObjMgrException e) {
            throw new MultiTenantNamespaceException(e);
        } catch (DataServicesException e) {
            LOGGER.error("User restore failed", e);
        }
        return userBean;
    }

    /**
     * In a Database-based source of user data, it's convenient to allow
     * an Identity to be set up for an anonymous user.  This corresponds
     * to the case of an unauthenticated user with a valid session.
     */
    public SPIIdentity getAnonymousIdentity() {
        UserBeanIdentity userBeanIdentity = null;
        try {
            IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
            Long lAnonUserKey = iPartnerMgrAPI.getAnonymousUserKeyForStorefront(new Long(m_NameSpace));
            if (lAnonUserKey == null) { // Unable to determine correct anonymous user
                LOGGER.error("Error in MultiTenantNamespace: Unable to determine Anon User Key for Storefront " + m_NameSpace);
            } else { // Read AuthenticationUserContactBean for Anon User
                IDataAuthenticationUserContact userBean = (IDataAuthenticationUserContact) OMWrapper.getObject(AuthenticationUserContactBean.class);
                userBean.setUserKey(lAnonUserKey);
                DataContext dataContext = new DataContext();
                dataContext.disableAccessCheck();
                userBean.restore(dataContext, null);
                if (userBean != null) {
                    userBeanIdentity = new UserBeanIdentity(this, userBean, true);
                }
            }
        } catch (ICCException iE) {
            LOGGER.error(iE, iE);
        }
        return userBeanIdentity;
    }

    /**
     * Returns a flag indicating whether password should be managed by Password Policy.
     */
    public boolean isManagedByPasswordPolicy() {
        return true;
    }

    /**
     * The interface IDataAuthenticationUserContactList does not have a count method so we need to iterate over all
     * elements to determine the amount of restored elements
     * @param iDataUserList - list of restored IData_AuthenticationUserContact
     * @return - the number of restored elements
     */
    private int count(IDataAuthenticationUserContactList iDataUserList) {
        int count = 0;
        ListIterator iterator = iDataUserList.getIterator();
        while (iterator.hasNext()) {
            iterator.next(); // to force the iteration
            count++;
        }
        return count;
    }

    /**
     * Restore the active authentication user contacts with the given user login name in this namespace
     * @param userLogin the user login name
     * @return the corresponding user
     */
    private IDataAuthenticationUserContactList restoreForAuthentication(String userLogin) throws ObjMgrException,
            DataServicesException {
        final IDsQuery nameQuery = QueryHelper.newWhereClause(
                "UserLogin",
                DsQueryOperators.EQUALS,
                User.escapeWildcardChars(userLogin));
        final IDsQuery nsQuery = QueryHelper.newWhereClause(
                "NameSpace",
                DsQueryOperators.EQUALS,
                m_NameSpace);
        final IDsQuery statusQuery = QueryHelper.newWhereClause(
                "AuthUserStatus",
                DsQueryOperators.EQUALS,
                AuthenticationConstants.STATUS_ACTIVE);

        final IDsQuery oneQuery = QueryHelper.joinWhereClauses(nameQuery, DsQueryOperators.AND, nsQuery);
        final IDsQuery finalQuery = QueryHelper.joinWhereClauses(oneQuery, DsQueryOperators.AND, statusQuery);

        DataContext dataContext = (DataContext) OMWrapper.getObject(DataContext.class);
        dataContext.disableAccessCheck();
        dataContext.setMaxResults(2);
        IDataAuthenticationUserContactList userList = (IDataAuthenticationUserContactList) OMWrapper.getObject(AuthenticationUserContactListBean.class);
        try {
            userList.restore(dataContext, finalQuery);
        } finally {
            // The where clause is no longer needed
            QueryHelper.freeQuery(finalQuery);
        }
        return userList;
    }

    @Override
    public String toString() {
        return "MultiTenantNamespace(" + m_NameSpace + ")";
    }
}
