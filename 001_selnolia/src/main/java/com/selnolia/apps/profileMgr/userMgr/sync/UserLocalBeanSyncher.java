package com.selnolia.apps.profileMgr.userMgr.sync;

import com.selnolia.api.apps.profileMgr.userMgr.IAccUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IAddressInfo;
import com.selnolia.api.apps.profileMgr.userMgr.sync.IUserLocalBeanSyncher;
import com.selnolia.api.appservices.sync.SynchronizationException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccUserContactAddress;
import com.selnolia.bean.simple.UserContactAddressBean;
import com.selnolia.bean.simple.UserContactBean;
import com.selnolia.bean.simple.UserContactPhoneBean;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Copies a user received from the remote (fulfillment) system onto the local user (object map:
 * IUserLocalBeanSyncher).
 * <p>
 * Copied: every simple field the remote user sets (names, login, email, user type, locale, job
 * title ...), but not the local keys and context (user, partner and storefront keys, access and
 * audit fields, roles, approval fields, statuses, flags of this system); the phones by type; the
 * addresses, each matched to a local address with the same fields (else added) and given the
 * remote address's fields and bill/ship/sold-to flags.
 */
public class UserLocalBeanSyncher implements IUserLocalBeanSyncher {

    /** Fields of the local user a remote user never changes. */
    private static final Set NOT_SYNCHED = new HashSet(Arrays.asList(new String[] {
        "UserKey", "UserSyncKey", "PartnerKey", "StorefrontKey", "RootPartnerKey", "AccessKey", "OwnedBy",
        "CreatedBy", "CreateDate", "UpdatedBy", "UpdateDate", "InCreation", "LocalUpdateFlag", "Roles",
        "Approver", "MappedApprover", "ProxyForList", "MappedProxyForList", "PartnerStatusCode",
        "InheritedPartnerStatusCode", "Storefront", "OrganizationType", "PlainTextUserAuthenticatorTransient",
        "RegeneratePassword", "NewPasswordFlag", "SecretAnswer", "SecretQuestion", "SecretQuestionCode",
        "RemoteLoginSessionAuthenticator", "RemoteLoginStatus", "RemoteLoginStatusMessage", "ActiveFlag"}));

    /** Fields of an address copied from the remote one. */
    private static final String[] ADDRESS_FIELDS = {
        "Address1", "Address2", "Address3", "MailStop", "City", "State", "StateCode", "PostalCode", "County",
        "Country", "CountryCode", "Description", "BillTo", "ShipTo", "SoldTo", "DefaultBillTo", "DefaultShipTo",
        "DefaultSoldTo", "OrigSystemRef"};

    public UserLocalBeanSyncher() {
    }

    public void synchLocalBean(IAccUserContactHelper localUserContact, UserContactBean remoteUserContact)
            throws SynchronizationException {
        if (localUserContact == null || remoteUserContact == null) {
            throw new SynchronizationException("No local or remote user to synchronize");
        }
        Object local = localUserContact.getIAccDataBean();
        try {
            copySimpleFields(remoteUserContact, local, NOT_SYNCHED, null);
            synchPhones(localUserContact, remoteUserContact);
            synchAddresses(localUserContact, remoteUserContact);
        } catch (SynchronizationException e) {
            throw e;
        } catch (ICCException e) {
            throw new SynchronizationException(e);
        }
    }

    protected void synchPhones(IAccUserContactHelper local, UserContactBean remote) throws ICCException {
        Iterator it = remote.getUserContactPhoneIterator();
        while (it != null && it.hasNext()) {
            UserContactPhoneBean phone = (UserContactPhoneBean) it.next();
            if (phone.getPhoneTypeCode() != null && phone.getPhoneNumber() != null) {
                local.setPhoneNumberByType(phone.getPhoneNumber(), phone.getPhoneTypeCode().intValue());
            }
        }
    }

    protected void synchAddresses(IAccUserContactHelper local, UserContactBean remote) throws ICCException {
        Iterator it = remote.getUserContactAddressIterator();
        while (it != null && it.hasNext()) {
            UserContactAddressBean remoteAddress = (UserContactAddressBean) it.next();
            IAddressInfo info = (IAddressInfo) OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.userMgr.IAddressInfo");
            info.reset();
            info.setField(0, remoteAddress.getAddress1());
            info.setField(1, remoteAddress.getAddress2());
            info.setField(2, remoteAddress.getAddress3());
            info.setField(3, remoteAddress.getMailStop());
            info.setField(4, remoteAddress.getCity());
            info.setField(5, remoteAddress.getState());
            info.setField(6, remoteAddress.getPostalCode());
            info.setField(7, remoteAddress.getCounty());
            info.setField(8, remoteAddress.getCountry());
            IAccUserContactAddress localAddress = local.getOrCreateIAccAddress(info);
            Set only = new HashSet(Arrays.asList(ADDRESS_FIELDS));
            copySimpleFields(remoteAddress, localAddress, null, only);
        }
    }

    /**
     * Copies each non-null simple value of a getter of from to the setter of the same name of to,
     * skipping the excluded names, or taking only the included names when given.
     */
    protected static void copySimpleFields(Object from, Object to, Set excluded, Set included) throws SynchronizationException {
        Method[] methods = to.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method setter = methods[i];
            if (!setter.getName().startsWith("set") || setter.getParameterTypes().length != 1) {
                continue;
            }
            String field = setter.getName().substring(3);
            if ((excluded != null && excluded.contains(field)) || (included != null && !included.contains(field))) {
                continue;
            }
            Class type = setter.getParameterTypes()[0];
            if (!(type == String.class || Number.class.isAssignableFrom(type) || type == Boolean.class
                    || java.util.Date.class.isAssignableFrom(type))) {
                continue;
            }
            Method getter;
            try {
                getter = from.getClass().getMethod("get" + field, new Class[0]);
            } catch (NoSuchMethodException e) {
                continue;
            }
            if (!type.isAssignableFrom(getter.getReturnType())) {
                continue;
            }
            try {
                Object value = getter.invoke(from, new Object[0]);
                if (value != null) {
                    setter.invoke(to, new Object[] {value});
                }
            } catch (IllegalAccessException e) {
                throw new SynchronizationException("Cannot synchronize " + field + ": " + e.getMessage());
            } catch (InvocationTargetException e) {
                Throwable t = e.getTargetException();
                throw new SynchronizationException("Cannot synchronize " + field + ": " + t);
            }
        }
    }
}
