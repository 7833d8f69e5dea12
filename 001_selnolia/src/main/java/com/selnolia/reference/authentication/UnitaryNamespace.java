package com.selnolia.reference.authentication;

import com.selnolia.api.authentication.SPIAuthenticationNamespace;
import com.selnolia.api.authentication.SPIIdentity;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.AuthenticationUserContactBean;
import com.selnolia.bean.simple.AuthenticationUserContactListBean;
import com.selnolia.bean.simple.IDataAuthenticationUserContact;
import com.selnolia.bean.simple.IDataAuthenticationUserContactList;
import com.selnolia.dcm.authentication.User;

import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is an authentication namespace class that returns SPIIdentity objects. This implementation is a non-multi-tenant
 * namespace. This means that it will throw an error if more than one user is returned for a given query.
 *
 * @see SPIAuthenticationNamespace
 */
public class UnitaryNamespace implements SPIAuthenticationNamespace
{
    private static final Logger  LOGGER = LogManager.getLogger(UnitaryNamespace.class);

    /**
     * Return the named identity or null if identity cannot be found.
     *
     */
    @Override
    public SPIIdentity getNamedIdentity(String userLogin)
    {
        // Null covers an unknown login and a failed data restore. Duplicate logins throw instead.
        IDataAuthenticationUserContact userBean = restoreUserBean(userLogin);
        
        if (userBean != null)
            return new UserBeanIdentity(this, userBean, false);

        return null;
    }

    /**
     * Access checks are off, so the restore is not limited by the current caller's permissions.
     */
    private IDataAuthenticationUserContact restoreUser(String userLogin) throws ObjMgrException, DataServicesException
    {
        IDataAuthenticationUserContact userBean = (IDataAuthenticationUserContact) OMWrapper.getObject(AuthenticationUserContactBean.class);
        userBean.setUserLogin(userLogin);
        DataContext context = new DataContext();
        context.disableAccessCheck();
        userBean.restore(context, null);
        return userBean;
    }

    /**
     * Returns an anonymous identity or null if no anonymous identity can be found.
     *
     */
    @Override
    public SPIIdentity getAnonymousIdentity()
    {
        return null;
    }

    /**
     * Returns a value indicating whether this namespace is managed by a password policy.
     *
     */
    @Override
    public boolean isManagedByPasswordPolicy()
    {
        return true;
    }

    /**
     * Walks the whole iterator. Because of the result limit set in restoreForAuthentication, it
     * sees at most two elements.
     */
    private int count(IDataAuthenticationUserContactList iDataUserList)
    {
        int count = 0;
        for (ListIterator iterator = iDataUserList.getIterator(); iterator.hasNext();)
        {
            iterator.next();
            ++count;
        }
        
        return count;
    }
    
    private IDataAuthenticationUserContact restoreUserBean(String id)
    {
        IDataAuthenticationUserContact userBean = null;
        try
        {
            IDataAuthenticationUserContactList iDataUserList = restoreForAuthentication(id);
            
            int numElements = count(iDataUserList);
            
            // A login that matches several users is an error; one of them is never picked.
            if (numElements > 1)
            {
                throw new MultiTenantNamespaceException("UserLogin not unique within namespace: " + id);
            }
            if (numElements < 1)
            {
                LOGGER.info("Authentication failed for unknown user: " + id);
            }
            else
            {
                // A fresh iterator is used because count consumed the earlier one.
                userBean = (IDataAuthenticationUserContact) iDataUserList.getIterator().next();
            }
        }
        catch (ObjMgrException e)
        {
            // Object-manager failures propagate unchecked, while DataServicesException is only
            // logged and yields null.
            throw new MultiTenantNamespaceException(e);
        }
        catch (DataServicesException e)
        {
            LOGGER.error("User restore failed", e);
        }
        return userBean;
    }
    
     public IDataAuthenticationUserContactList restoreForAuthentication(String userLogin) throws ObjMgrException, DataServicesException
    {
        // Wildcard characters in the login are escaped so the value is matched literally.
        IDsQuery nameQuery = QueryHelper.newWhereClause("UserLogin", DsQueryOperators.EQUALS, User.escapeWildcardChars(userLogin));
        IDsQuery finalQuery = nameQuery;
        
        DataContext dataContext = (DataContext) OMWrapper.getObject(DataContext.class);
        dataContext.disableAccessCheck();
        // Two results are enough to tell whether the login is unique.
        dataContext.setMaxResults(2);
        
        IDataAuthenticationUserContactList userList = (IDataAuthenticationUserContactList)OMWrapper.getObject(AuthenticationUserContactListBean.class);
        try
        {
            userList.restore(dataContext, finalQuery);
        }
        finally
        {
            // The query is freed whether or not restore succeeds.
            QueryHelper.freeQuery(finalQuery);
        }
        return userList;
    }

}
