package com.selnolia.dcm.entitlement;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dcm.entitlement.ACLBuilder;
import com.selnolia.api.dcm.entitlement.ACLException;
import com.selnolia.api.dcm.entitlement.AccessControl;
import com.selnolia.api.dcm.entitlement.AccessControlList;
import com.selnolia.api.dcm.entitlement.EntitlementErrors;
import com.selnolia.api.dispatchAuthorization.InvalidUserException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.ACLBean;
import com.selnolia.bean.simple.IAccACL;
import com.selnolia.bean.simple.IAccC3PrimaryRW;
import com.selnolia.bean.simple.IAccUser;
import com.selnolia.bean.simple.IDataACL;
import com.selnolia.bean.simple.IDataC3PrimaryRW;
import com.selnolia.bean.simple.IDataUser;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;

import java.text.MessageFormat;
import java.util.List;
import java.util.ListIterator;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AccessControlAdapter implements EntitlementErrors, AccessControl, ACLBuilder
{
        private static final Logger log = LogManager.getLogger(AccessControlAdapter.class);
        private final DataContext ACL_DATA_CONTEXT = new DataContext();

    public AccessControlAdapter() {
        ACL_DATA_CONTEXT.disableAccessCheck();
    }

    /**
     * This method checks to see if the specified object is readable, according to the ACL information
     * described on the object.
     *
     * @param userID key of the user on whose behalf the evaluation is being done; it must be the
     * 			user of the current session.
     * @param object
     * The object that is used to extract the Entitlement information MUST be the latest
     * version of the object - otherwise, the results of the operation might be
     * unreliable.
     *
     * @return - true if the read permission is granted for the object.
     */
    public boolean isReadable(Long userID, IAccC3PrimaryRW object) throws ACLException {
        User user = getUserFromKey(userID);
        return (getPermissions(user, object) & 1) != 0;
    }

    /**
     * This method checks to see if the specified object is readable for the specified user,
     * according to the ACL information described on the object.
     *
     * @param object
     * The object that is used to extract the Entitlement information MUST be the latest
     * version of the object - otherwise, the results of the operation might be
     * unreliable.
     *
     * @return - true if the read permission is granted for the object; false if it is not or the
     * 			evaluation failed.
     */
    @Override
    public boolean isReadable(User user, IAccC3PrimaryRW object) {
        try {
            return (getPermissions(user, object) & 1) != 0;
        }
        catch (ACLException ex) {
            log.error(ex, ex);
            return false;
        }
    }

    /**
     * This method checks to see if the specified object is writable, according to the ACL information
     * described on the object.
     *
     * @param userID key of the user on whose behalf the evaluation is being done; it must be the
     * 			user of the current session.
     * @param object
     * The object that is used to extract the Entitlement information MUST be the latest
     * version of the object - otherwise, the results of the operation might be
     * unreliable.
     *
     * @return - true if the write permission is granted for the object.
     */
    public boolean isWritable(Long userID, IAccC3PrimaryRW object) throws ACLException {
        User user = getUserFromKey(userID);
        return (getPermissions(user, object) & 2) != 0;
    }

    /**
     * This method checks to see if the specified object is writable for the specified user,
     * according to the ACL information described on the object.
     *
     * @param object
     * The object that is used to extract the Entitlement information MUST be the latest
     * version of the object - otherwise, the results of the operation might be
     * unreliable.
     *
     * @return - true if the write permission is granted for the object; false if it is not or the
     * 			evaluation failed.
     */
    public boolean isWritable(User user, IAccC3PrimaryRW object) {
        try {
            return (getPermissions(user, object) & 2) != 0;
        }
        catch (ACLException ex) {
            log.error(ex, ex);
            return false;
        }
    }

    /**
     * This method checks to see if the specified object is insertable, according to the ACL
     * information described on the object.
     *
     * @param userID key of the user on whose behalf the evaluation is being done; it must be the
     * 			user of the current session.
     * @param object
     * The object that is used to extract the Entitlement information MUST be the latest
     * version of the object - otherwise, the results of the operation might be
     * unreliable.
     *
     * @return - true if the insert permission is granted for the object.
     */
    public boolean isInsertable(Long userID, IAccC3PrimaryRW object) throws ACLException {
        User user = getUserFromKey(userID);
        return (getPermissions(user, object) & 4) != 0;
    }

    /**
     * This method checks to see if the specified object is insertable for the specified user,
     * according to the ACL information described on the object.
     *
     * @param object
     * The object that is used to extract the Entitlement information MUST be the latest
     * version of the object - otherwise, the results of the operation might be
     * unreliable.
     *
     * @return - true if the insert permission is granted for the object; false if it is not or the
     * 			evaluation failed.
     */
    public boolean isInsertable(User user, IAccC3PrimaryRW object) {
        try {
            return (getPermissions(user, object) & 4) != 0;
        }
        catch (ACLException ex) {
            log.error(ex, ex);
            return false;
        }

    }

    /**
     * This method checks to see if the specified object is deletable, according to the ACL information
     * described on the object.
     *
     * @param userID key of the user on whose behalf the evaluation is being done; it must be the
     * 			user of the current session.
     * @param object
     * The object that is used to extract the Entitlement information MUST be the latest
     * version of the object - otherwise, the results of the operation might be
     * unreliable.
     *
     * @return - true if the delete permission is granted for the object.
     */
    public boolean isDeletable(Long userID, IAccC3PrimaryRW object) throws ACLException {
        User user = getUserFromKey(userID);
        return (getPermissions(user, object) & 8) != 0;
    }

    /**
     * This method checks to see if the specified object is deletable for the specified user,
     * according to the ACL information described on the object.
     *
     * @param object
     * The object that is used to extract the Entitlement information MUST be the latest
     * version of the object - otherwise, the results of the operation might be
     * unreliable.
     *
     * @return - true if the delete permission is granted for the object; false if it is not or the
     * 			evaluation failed.
     */
    public boolean isDeletable(User user, IAccC3PrimaryRW object) {
        try {
            return (getPermissions(user, object) & 8) != 0;
        }
        catch (ACLException ex) {
            log.error(ex, ex);
            return false;
        }
    }

    /**
     * This method generates the permissions information for the specified user and the specified
     * object. The object that is used to generate this information MUST be the latest
     * version of the object - otherwise, the results of the Permissions operation might be
     * unreliable.
     *
     * @param user
     * @param bean
     *
     * @return - permissions based on the PrimaryACL rules applicable for the object.
     */
    public int getPermissions(User user, IData bean) throws ACLException {
        if (bean instanceof IAccC3PrimaryRW) return getPermissions(user, (IAccC3PrimaryRW) bean);
        else {
            return 15; //If the object is not an instanceof IAccC3PrimaryRW, then set the default permissions to have access to all services,
        }
    }

    public void removeAccessDeniedFromList(Long userID, ListIterator iter, int permission)
    		throws ACLException {

    	User user = getUserFromKey(userID);

        while (iter.hasNext()) {
            IAccC3PrimaryRW headerElem = (IAccC3PrimaryRW) iter.next();
            if ((getPermissions(user, headerElem) & permission) == 0)
                iter.remove();
        }
    }

    boolean isObjectOwner(User user, IAccC3PrimaryRW object){

        final Long userKey = user.getUserKey();

        if (userKey == null) throw new InvalidUserException(user.getUserLogin());

        final Long objOwnerKey = object.getOwnedBy();

        if (objOwnerKey == null) {
            log.warn("Unable to resolve owner key for object of type: " + object.getClass().getName());
            return false;
        }
        return userKey.equals(objOwnerKey);
    }

    static IDataUser getObjectOwner(IAccC3PrimaryRW object) {

        final Long objOwnerKey = object.getOwnedBy();

        if (objOwnerKey == null) return null;

        // Access the owner by first fetching the bean from the Owner Cache
        final IDataUser ownerUser = OwnerCache.getCache().getCachedOwner(objOwnerKey);

        return ownerUser;
    }

            /**
             * This method allows a user to grant access to another user on an object.
             *
             * @param granterKey  this should be the userKey of the user who is trying to grant permissions to another user.
             * 			The operation fails unless the target has no owner or this key matches the owner of the target.
             * @param target IData object on which the Permissions is to be granted the specified userKey.
             * @param userKey userKey ID of the user to whom the Permissions is to be granted
             * @param groupKey the group to which the Permissions is to be granted
             * @param fixed passed on to each modified permission entry.
             * @param permission the permission requested as a @int (bit mask).
             *         the value can be :	1  ( read  )
             *  							2  ( write )
             *  							4  ( insert )
             *  							8  ( delete )
             * Clients may send the permission value as the logical OR of the above values.
             * Setting the value to from 1 to 15 grants the respective permissions.
             *
             * @throws ACLException
             */
            public void grantAccess(int granterKey,
                                    IDataC3PrimaryRW target, Long userKey, Long groupKey, int fixed, int permission) throws ACLException {

                //Basic check for validity.
                //1. Check to see if we have the appropriate rights to be able to grant the permission
                //		to another user.

                if (!validateUser(granterKey, target)) throw genException("ICC_E_UNAUTHORIZED_GRANT");

                AccessControlListImpl acl = null;
                if( target instanceof IDataACL )
                	acl = AccessControlListImpl.getACL((IDataACL)target, true);
                else{
                	IDataACL accessList = getObjectACL(target);
                	acl = AccessControlListImpl.getACL(accessList, false);
                }

                if ((permission & 1) != 0)
                    acl.modifyPermissionList(1, userKey, groupKey, fixed, true, null);
                if ((permission & 2) != 0)
                    acl.modifyPermissionList(2, userKey, groupKey, fixed, true, null);
                if ((permission & 4) != 0)
                    acl.modifyPermissionList(4, userKey, groupKey, fixed, true, null);
                if ((permission & 8) != 0)
                    acl.modifyPermissionList(8, userKey, groupKey, fixed, true, null);

                acl.save(granterKey);
                if( !( target instanceof IAccACL) ){
                	try {
                		target.setAccessKey(acl.getKey());
                		ACL_DATA_CONTEXT.disableAccessCheck();
                		target.persist(ACL_DATA_CONTEXT);
                	}
                	catch (DataServicesException e) {
                		throw new ACLException(e);
                	}
                }
            }

            /**
             * This method allows a user to deny another user access to an object.
             *
             * @param denierKey this should be the userKey of the user who is trying to deny permission to another user.
             *             The operation fails unless the target has no owner or this key matches the owner of the target.
             * @param target IDataC3PrimaryRW object on which the Permissions is to be denied the specified userKey
             * @param userKey user ID of the user to whom the Permissions is to be denied
             * @param groupKey the group to which the Permissions is to be denied
             * @param fixed passed on to each modified permission entry.
             * @param permission the permission requested as a @int (bit mask).
             *         the value can be :	1  ( read  )
             *  							2  ( write )
             *  							4  ( insert )
             *  							8  ( delete )
             * Clients may send the permission value as the logical OR of the above values. e.g.
             * Setting the value to from 1 to 15 denies the respective permissions.
             * @throws ACLException
             */
            public void denyAccess(int denierKey,
                                   IDataC3PrimaryRW target, Long userKey, Long groupKey, int fixed, int permission) throws ACLException {

                //Basic check for validity.
                //1. Check to see if we have the appropriate rights to be able to deny the permission
                //		to another user.

                if (!validateUser(denierKey, target)) throw genException("ICC_E_UNAUTHORIZED_DENY");

                AccessControlListImpl acl = null;
                if( target instanceof IDataACL )
                	acl = AccessControlListImpl.getACL((IDataACL)target, true);
                else{
                	IDataACL accessList = getObjectACL(target);
                	acl = AccessControlListImpl.getACL(accessList, false);
                }

                if ((permission & 1) != 0)
                    acl.modifyPermissionList(1, userKey, groupKey, fixed, false, null);
                if ((permission & 2) != 0)
                    acl.modifyPermissionList(2, userKey, groupKey, fixed, false, null);
                if ((permission & 4) != 0)
                    acl.modifyPermissionList(4, userKey, groupKey, fixed, false, null);
                if ((permission & 8) != 0)
                    acl.modifyPermissionList(8, userKey, groupKey, fixed, false, null);
                acl.save(denierKey);
                if( !( target instanceof IDataACL) ){
                	try {
                		target.setAccessKey(acl.getKey());
                		ACL_DATA_CONTEXT.disableAccessCheck();
                		target.persist(ACL_DATA_CONTEXT);
                	}
                	catch (DataServicesException e) {
                		throw new ACLException(e);
                	}
                }
            }

            /**
             * This method is used for setting the user roles which should have access to this
             * object.
             *
             * @param restricterKey this should be the userKey of the user who is trying to restrict the permissions.
             *             The operation fails unless the target has no owner or this key matches the owner of the target.
             * @param target IDataC3PrimaryRW object on which the Permissions is to be restricted
             * @param roleName name of the role which is to be granted this permission
             * @param permission the permission requested as a @int (bit mask).
             *         the value can be :	1  ( read  )
             *  							2  ( write )
             *  							4  ( insert )
             *  							8  ( delete )
             * Clients may send the permission value as the logical OR of the above values. Setting the
             * value to from 1 to 15 grants the respective permissions.
             *
             * @throws ACLException
             */
            public void restrictByRole(int restricterKey,
                                       IDataC3PrimaryRW target, String roleName, int permission) throws ACLException {

                //Basic check for validity.
                //1. Check to see if we have the appropriate rights to be able to restrict the permission.

            if (!validateUser(restricterKey, target)) throw genException("ICC_E_UNAUTHORIZED_RESTRICT");

                AccessControlListImpl acl = null;
                if( target instanceof IDataACL )
                	acl = AccessControlListImpl.getACL((IDataACL) target, true);
                else{
                	IDataACL accessList = getObjectACL(target);
                	acl = AccessControlListImpl.getACL(accessList, false);
                }

                if ((permission & 1) != 0)
                    acl.modifyPermissionList(1, null, null, 0, true, roleName);
                if ((permission & 2) != 0)
                    acl.modifyPermissionList(2, null, null, 0, true, roleName);
                if ((permission & 4) != 0)
                    acl.modifyPermissionList(4, null, null, 0, true, roleName);
                if ((permission & 8) != 0)
                    acl.modifyPermissionList(8, null, null, 0, true, roleName);

                acl.save(restricterKey);
                if( !( target instanceof IAccACL ) ){
                	try {
                		target.setAccessKey(acl.getKey());
                		ACL_DATA_CONTEXT.disableAccessCheck();
                		target.persist(ACL_DATA_CONTEXT);
                	}
                	catch (DataServicesException e) {
                		throw new ACLException(e);
                	}
                }
            }

            /**
             * This method is used to change the ownership of an object. The changer must be the
             * current owner, unless the object has no owner.
             *
             * @param changerKey userKey of the user who is trying to change the ownership.
             * @param newOwnerKey  userKey of the new owner of the object.
             * @param object Reference to the actual object
             * @throws ACLException
             */
            public void changeOwnership(int changerKey, int newOwnerKey, IDataC3PrimaryRW object) throws ACLException {

                changeOwnership(changerKey, newOwnerKey, object, true);
            }

            /**
             * This method is used to change the ownership of an object. The changer must be the
             * current owner, unless the object has no owner.
             *
             * @param changerKey userKey of the user who is trying to change the ownership.
             * @param newOwnerKey  userKey of the new owner of the object.
             * @param object Reference to the actual object
             * @param persist Determines whether the changes should be persisted to the DB immediately or not.
             * @throws ACLException
             */
            @Override
            public void changeOwnership(int changerKey, int newOwnerKey, IDataC3PrimaryRW object, boolean persist) throws ACLException {

                //Basic check for validity.
                //1. Check to see if we have the appropriate rights to be able to change the ownership.

		if (!validateUser(changerKey, object)) throw genException("ICC_E_UNAUTHORIZED_CHOWN");

                Long owner = object.getOwnedBy();
                int ownerKey = -1;

		if (owner != null) ownerKey = owner.intValue();

                if (ownerKey == newOwnerKey) {
                    return; //We are returning this call straight, since the new owner key is the same as the current owner key.
                }

                try {
                    object.setOwnedBy(new Long(newOwnerKey));
                    if (persist) {
                        ACL_DATA_CONTEXT.disableAccessCheck();
                        object.persist(ACL_DATA_CONTEXT);
                    }
                }
                catch (DataServicesException e) {
                    throw new ACLException(e);
                }
            }

            /**
             * This method is used to attach an acl to an object. The attacher must be the
             * current owner, unless the object has no owner.
             *
             * @param attacherKey userKey of the user who is trying to attach the ACL.
             * @param target Object to which the ACL has to be attached
             * @param attachableACL ACL which has to be attached
             * @throws ACLException
             */
            public void attachACL(int attacherKey,
                                  IDataC3PrimaryRW target, AccessControlList attachableACL) throws ACLException {
                this.attachACL(attacherKey, target, attachableACL, true);
            }

            /**
             * This method is used to attach an acl to an object. The attacher must be the
             * current owner, unless the object has no owner.
             *
             * @param attacherKey userKey of the user who is trying to attach the ACL.
             * @param target Object to which the ACL has to be attached
             * @param attachableACL ACL which has to be attached
             * @param persist Determines whether the changes should be persisted to the DB immediately or not.
             * @throws ACLException
             */
    @Override
    public void attachACL(int attacherKey,
                          IDataC3PrimaryRW target, AccessControlList attachableACL,
                          boolean persist) throws ACLException {

        //Basic check for validity.
        //1. Check to see if we have the appropriate rights to be able to
        //		attach the ACL.
        if (!validateUser(attacherKey, target))
            throw genException("ICC_E_UNAUTHORIZED_ACL_CHANGE");

        try {
            target.setAccessKey(attachableACL.getKey());
            if (persist) {
                ACL_DATA_CONTEXT.disableAccessCheck();
                target.persist(ACL_DATA_CONTEXT);
            }
        }
        catch (DataServicesException e) {
            throw new ACLException(e);
        }

    }

    /**
     * This method returns the user of the current session if it matches the specified user key.
     *
     * @param userKey key of the user.
     * @return user the current session user. NULL if the specified key is not the
     *  		key of the current session user.
     */
    public User getUserFromKey(Long userKey) {

        //1. First, we need to get the correct instance of the user from the system.
        SelnoliaAppEnv.getCurrentSession();

        User user = User.getCurrentUser();

        if (!userKey.equals(user.getUserKey())) {
            //If the user key is not same as the one specified, then we log an error and return null.
            log.error("Entitlment request specifying non-session user=" + userKey + " session user=" + user);

            return null;

        }
        else
            return user;
    }

    public abstract int getDefaultPermissions(Long target, Long groupKey) throws ACLException;

    public abstract int getDefaultPermissions(User user, Long groupKey) throws ACLException;

    /**
     * Parses the roles of the specified user into a list.
     *
     * @param user
     * @return list of the user's domain role names
     */
    protected List getUserRoles(IAccUser user) {
        final String roles = user.getRoles();
        return AccessList.parseDomainRoleNamesList(roles);
    }

    protected int getCustomPermissions(User user, IAccC3PrimaryRW target)
            throws ACLException {

        final AccessControlListImpl acl = AccessControlListImpl.getACL(target.getAccessKey(), true);

        int permission = 0;

        if (acl.eval(1, user, target)) permission |= 1;
        if (acl.eval(2, user, target)) permission |= 2;
        if (acl.eval(4, user, target)) permission |= 4;
        if (acl.eval(8, user, target)) permission |= 8;

        return permission;
    }

    protected IDataACL getObjectACL(IAccC3PrimaryRW object) throws ACLException {

        final Long accessKey = object.getAccessKey();

        try {
            IDataACL acl;
            acl = (IDataACL) OMWrapper.getObjectByName(ACLBean.class.getName());
            acl.setAccessKey(accessKey);
    	    ACL_DATA_CONTEXT.disableAccessCheck();
            acl.restore(ACL_DATA_CONTEXT, null);
            return acl;
        } catch (ObjMgrException e) {
            throw new ACLException(e);
        } catch (DataServicesException e) {
            throw new ACLException(e);
        }
    }

    /**
     * Checks whether the specified user may change the access settings of the target.
     * This is the case if the target has no owner or is owned by the user.
     * @param userKey
     * @param target
     * @return true if the user is allowed; false otherwise or if the target is null
     * @throws ACLException
     */
    protected boolean validateUser(int userKey, IAccC3PrimaryRW target) throws ACLException {
        if (target != null) {
            final Long ownedBy = target.getOwnedBy();
            if (ownedBy == null) {
                return true;
            }
            else if (ownedBy != null && ownedBy.intValue() == userKey) {
                return true;
            }
            return false;
        }
        else
            return false;
    }

    /**
     *
     * @param errorCode 	The code / key of the message in the resource bundle  to be
     * used in the error message.
     *
     * @return 	The ACLException instance after resolving the errorCode
     * 	    	to the corresponding message in the corresponding resource bundle.
     */
    protected ACLException genException(String errorCode) {
        return genException(errorCode, null);
    }

    /**
     *
     * @param errorCode 	The code / key of the message in the resource bundle  to be
     * used in the error message.
     *
     * @param args			Array of String objects, to be used by the resource bundle
     *
     * @return 	The ACLException instance after resolving the errorCode
     * 	    	to the corresponding message in the corresponding resource bundle and
     * adding the values of the dynamic parameters in the message.
     */
    protected ACLException genException(String errorCode, String[] args) {

        final ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.api.dcm.entitlement.EntitlementBundle");

        return new ACLException(MessageFormat.format(bundle.getString(errorCode), args));
    }
}
