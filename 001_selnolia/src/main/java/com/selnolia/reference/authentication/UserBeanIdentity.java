/*
 * Presents a restored authentication user record as an identity. The constructor resolves the
 * linked User once, and getUser returns that same object. A user with a special password is mapped
 * through the anonymous user key of its namespace, and any other user through the record's own
 * user key. If a lookup fails, the User is left null and the failure is logged. Password checks
 * encrypt the candidate through one static bean and compare the result with the stored
 * authenticator.
 */
package com.selnolia.reference.authentication;

import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.authentication.SPIAuthenticationNamespace;
import com.selnolia.api.authentication.SPIIdentity;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.AuthenticationUserContactBean;
import com.selnolia.bean.simple.IDataAuthenticationUserContact;
import com.selnolia.bean.simple.UserBean;
import com.selnolia.dcm.authentication.User;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This implements the SPIIdentity interface using objects backed by database requests.
 * 
 */
public class UserBeanIdentity implements SPIIdentity, UserAwareIdentity
{
    private static final Logger LOGGER = LogManager.getLogger(UserBeanIdentity.class);

    private final IDataAuthenticationUserContact b_user;
    private final User                           m_user;
    /**
     * Shared by all instances and used only to encrypt candidate passwords. It stays null if
     * creation fails in the static block, and then every password check returns false.
     */
    private static AuthenticationUserContactBean encryptPasswordUser = null;
    private final SPIAuthenticationNamespace     m_namespace;
    private final boolean                        m_isAnonymous;
    
    static
    {
        try
        {
            encryptPasswordUser = (AuthenticationUserContactBean) OMWrapper.getObject(AuthenticationUserContactBean.class);
        }
        catch (Exception e)
        {
            LOGGER.error("UserBeanIdentity unable to create the encryptPasswordUser", e);
        }
    }

    /**
     * b_user must be assigned before constructDCMUser runs, because that method reads it.
     */
    public UserBeanIdentity(SPIAuthenticationNamespace namespace, IDataAuthenticationUserContact userBean, boolean isAnonymous)
    {
        m_namespace = namespace;
        b_user = userBean;
        m_isAnonymous = isAnonymous;
        m_user = constructDCMUser();
    }
    
    @Override
    public Object getAuthUserBean()
    {
        return b_user;
    }

    /**
     * Returns the internal primary key identifier for the identity. 
     *
     */
    @Override
    public Long getIdentityKey()
    {
        // Null-guarded so that an identity without a user record yields null instead of failing.
        return (b_user != null) ? b_user.getIdentityKey() : null;
    }

    /**
     * Returns the textual name for the identity. May be null for anonymous identities.
     *
     */
    @Override
    public String getLoginName()
    {
        return (b_user != null) ? b_user.getUserLogin() : null;
    }

    /**
     * Returns the namespace where this identity exists.
     *
     */
    @Override
    public SPIAuthenticationNamespace getNamespace()
    {
        return m_namespace;
    }

    /**
     * Returns true if the specified password is a match for the identity's current password.
     *
     * @param password A string representing the password for the user. Must be in clear text. Cannot be encrypted.
     * @return True if specified password is a match.
     */
    @Override
    public boolean isPasswordMatch(String password)
    {
        // Stays null unless encryption succeeds, which makes the comparison below fail closed.
        String encryptedPassword = null;
        try
        {
            if (encryptPasswordUser != null)
            {
                // The shared bean is written and then read, so both steps run under the class lock
                // to keep one thread from reading another thread's encrypted password.
                synchronized (UserBeanIdentity.class)
                {
                    encryptPasswordUser.setUserAuthenticator(password);
                    encryptedPassword = encryptPasswordUser.getUserAuthenticator();
                }
            }
            else
            {
                LOGGER.error("UserBeanIdentity(" + getLoginName() + ").isPasswordMatch(****) " 
                                    + "unable to filter password through encrypter because encryptPasswordUser is null.");
            }
        }
        catch (DataServicesException dse)
        {
            LOGGER.error("UserBeanIdentity(" + getLoginName() + ").isPasswordMatch(****): unable to filter password through encrypter.", dse);
        }
        // A null encrypted value gives false without reading the stored authenticator; otherwise
        // the stored value must equal the encrypted candidate exactly.
        final boolean isMatch = encryptedPassword != null && b_user.getUserAuthenticator().equals(encryptedPassword);
        // Only the login and the outcome are logged; the password is masked.
        LOGGER.debug("UserBeanIdentity(" + getLoginName() + ").isPasswordMatch(****):" + isMatch);
        return isMatch;
    }

    @Override
    public User getUser()
    {
        return m_user;
    }
    
    /**
     * A special-password user takes its key from the namespace's anonymous user. Either lookup
     * exception returns null directly instead of building a User.
     */
    private User constructDCMUser()
    {
        boolean specialUser = AuthenticationUtils.isSpecialPassword((AuthenticationUserContactBean)b_user);
        Long uk = null;
        if (specialUser)
        {
            try
            {
                IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObjectByName(IUserMgrAPI.class.getName());
                uk = iUserMgrAPI.getAnonymousUserKeyForAuthenticationNamespace(b_user.getNameSpace());
            }
            catch (ObjMgrException e1)
            {
                LOGGER.info("Exception in getting AU key for a given namespace - " + b_user.getNameSpace());
                return null;
            }
            catch (ProfileMgrException e2)
            {
                LOGGER.info("Exception in getting AU key for a given namespace - " + b_user.getNameSpace());
                return null;
            }
        }
        else
        {
            uk = b_user.getUserKey();
        }
        return constructDCMUserGivenKey(uk);
    }

    /**
     * Restores the UserBean by key with access checks disabled, then wraps it as a User. Either
     * failure is logged at info and leaves the result null.
     */
    private User constructDCMUserGivenKey(Long uk)
    {
        User localUser = null;
        try
        {
            UserBean ucb = (UserBean)OMWrapper.getObject(UserBean.class);
            ucb.setUserKey(uk);
            DataContext dataContext = new DataContext();
            dataContext.disableAccessCheck();
            ucb.restore(dataContext, null);
            localUser = (User)OMWrapper.getObject(User.class, ucb);
        }
        catch (ObjMgrException e)
        {
            LOGGER.info("Exception in mapping AuthUser to CommerceUser (UserKey = " + uk + ") - " + e);
            localUser = null;
        }
        catch (DataServicesException e)
        {
            LOGGER.info("Exception in mapping AuthUser to CommerceUser (UserKey = " + uk + ") - " + e);
            localUser = null;
        }
    
        return localUser;
    }    
    
    
    /**
     * Reports the flag given to the constructor; nothing else in the class derives it.
     */
    public boolean isAnonymous()
    {
        return m_isAnonymous;
    }

    @Override
    public String toString()
    {
        return "UserBeanIdentity(" + getLoginName() + ")";
    }
}
