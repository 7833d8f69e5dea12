package com.selnolia.apps.profileMgr.partnerMgr.bizAPI;

import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IAccPartnerHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccPartner;
import com.selnolia.bean.simple.PartnerBean;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Handles a PartnerChange request (PartnerMgrBizAPI.processPartnerChangeMessage): the partner of the
 * request names a stored partner by its PartnerKey, or else by its PartnerID; every simple field
 * the request sets (non-null) is copied onto the stored partner, which is then saved with the checks
 * of the partner persister (PartnerUpdateEvent). Keys, the parent and the audit fields are not
 * copied; child lists (addresses, contracts ...) are left as stored.
 */
public class PartnerChangeRequestProcessor {

    /** Fields a change request never overwrites. */
    private static final Set NOT_COPIED = new HashSet(Arrays.asList(new String[] {
        "PartnerKey", "ParentKey", "RootPartnerKey", "AccessKey", "OwnedBy", "CreateDate", "CreatedBy", "UpdateDate"}));

    protected final PartnerBean partner;

    public PartnerChangeRequestProcessor(PartnerBean partner) {
        this.partner = partner;
    }

    public void processRequest() throws ProfileMgrException {
        if (partner == null) {
            throw new ProfileMgrException("PartnerChange request without a partner");
        }
        try {
            IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObjectByName(
                    "com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
            Long partnerKey = partner.getPartnerKey();
            if (partnerKey == null && partner.getPartnerID() != null) {
                partnerKey = iPartnerMgrAPI.getPartnerKeyForPartnerID(partner.getPartnerID());
            }
            if (partnerKey == null) {
                throw new ProfileMgrException("PartnerChange request names no stored partner (PartnerKey "
                        + partner.getPartnerKey() + ", PartnerID " + partner.getPartnerID() + ")");
            }
            IAccPartnerHelper stored = iPartnerMgrAPI.getPartnerHelper(partnerKey, false);
            copySetFields(partner, stored.getIAccDataBean());
            iPartnerMgrAPI.savePartnerHelper(stored);
        } catch (ProfileMgrException e) {
            throw e;
        } catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
    }

    /**
     * Copies each non-null simple value (String, number, Boolean, date) read by a getter of the
     * request onto the setter of the same name of the stored partner.
     */
    protected void copySetFields(PartnerBean from, IAccPartner to) throws ProfileMgrException {
        Method[] methods = IAccPartner.class.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method setter = methods[i];
            if (!setter.getName().startsWith("set") || setter.getParameterTypes().length != 1) {
                continue;
            }
            String field = setter.getName().substring(3);
            Class type = setter.getParameterTypes()[0];
            if (NOT_COPIED.contains(field) || !isSimple(type)) {
                continue;
            }
            try {
                Method getter = from.getClass().getMethod("get" + field, new Class[0]);
                if (!type.isAssignableFrom(getter.getReturnType())) {
                    continue;
                }
                Object value = getter.invoke(from, new Object[0]);
                if (value != null) {
                    setter.invoke(to, new Object[] {value});
                }
            } catch (NoSuchMethodException e) {
                // no such field on the request
            } catch (IllegalAccessException e) {
                throw new ProfileMgrException("Cannot copy " + field + ": " + e.getMessage());
            } catch (InvocationTargetException e) {
                Throwable t = e.getTargetException();
                throw new ProfileMgrException("Cannot copy " + field + ": " + t.getMessage(),
                        t instanceof Exception ? (Exception) t : e);
            }
        }
    }

    private static boolean isSimple(Class type) {
        return type == String.class || Number.class.isAssignableFrom(type) || type == Boolean.class
                || java.util.Date.class.isAssignableFrom(type);
    }
}
