package com.selnolia.reference.dcm.entitlement;

import com.selnolia.api.accessPolicy.PolicyManagerAccessService;
import com.selnolia.api.accessPolicy.PolicyManagerInvocationException;
import com.selnolia.api.accessPolicy.PolicyManagerQueryBuilder;
import com.selnolia.api.accessPolicy.PolicyManagerTraceBuffer;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.C3PrimaryRWBean;
import com.selnolia.bean.simple.IRdLightWeightPartner;
import com.selnolia.dcm.hosting.IStorefront;
import com.selnolia.dcm.hosting.IStorefrontContext;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Policy manager access service that yields the root partner keys of the partners owning the
 * current storefront's descendant storefronts, plus the current storefront's own partner key.
 */
public class StorefrontDescendentOwnerRootPartnerKeysService implements PolicyManagerAccessService
{
    private static final Logger log = LogManager.getLogger(StorefrontDescendentOwnerRootPartnerKeysService.class);

    private String m_serviceName = null;
    private boolean m_isUserAccessor = false;

    /**
     * Create a new instance of the class.
     */
    public StorefrontDescendentOwnerRootPartnerKeysService()
    {

    }

    /**
     * Gets the caller's storefront and gets the descendant storefronts. Will
     * then get the root partner key for each descendant storefront's partner,
     * falling back to the partner key itself when no root partner key is set.
     * The current storefront's partner key is added as well.
     *
     * @param resource handle to the resource to be query against. Used only in the error message.
     *
     * @return Set - returns the partner keys as a Set of Long objects.
     *
     * @throws PolicyManagerInvocationException - if any internal exceptions occur
     */
    public Object evaluate(Object resource)
    {
        // A set, so descendants that share one root partner add a single key.
        Set toReturn = new HashSet();

        IStorefrontContext context = StorefrontContext.getStorefrontContext();
        // Read outside the try block, so a failure here is not wrapped in
        // PolicyManagerInvocationException.
        Long sfKey = context.getCurrentStorefrontPartnerKey();

        try {
            List storefronts = context.getDescendantStorefronts(context.getCurrentStorefrontKey());
            IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObject(IPartnerMgrAPI.class);
            // A null list counts as an empty one, and the result then holds only the current
            // storefront's partner key.
            for(int i=0; storefronts != null && i < storefronts.size(); i++) {
                IStorefront sf = (IStorefront) storefronts.get(i);
                Long currPartnerKey = sf.getPartner().getPartnerKey();
                IRdLightWeightPartner partner = iPartnerMgrAPI.getLightWeightPartner(currPartnerKey, false, true);
                Long rootPartnerKey = partner.getRootPartnerKey();
                // For example, a descendant owned by partner 42 whose root is 7 adds 7, and one
                // owned by partner 43 with no root adds 43.
                toReturn.add(rootPartnerKey != null ? rootPartnerKey : currPartnerKey);
            }
        } catch (Exception e) {
            // Any failure in the loop drops the keys gathered so far, and no partial set is
            // returned.
            throw new PolicyManagerInvocationException("Evaluating resource of type: " + resource.getClass().getName(), e);
        }

        // Added only after the loop succeeds, as the partner key itself and never replaced by its
        // root.
        toReturn.add(sfKey);
        return toReturn;
    }

    /**
     * Returns the class of resources accessed by this AccessService.
     *
     * @return Class of resources accessed
     */
    public Class getAccessedClass()
    {
        return C3PrimaryRWBean.class;
    }

    /**
     * Returns the name bound to this AccessService.
     * This is used to transform the AccessService name into the
     * policy manager permission and role type.
     * It must match the actual name in the OM Constant Values.
     *
     * @return Name of this AccessService
     */
    public String getServiceName()
    {
        // Null until initialize is called.
        return m_serviceName;
    }

    /**
     * @return whether the result of evaluation during
     * policy manager initialization is to be considered a user.
     */
    public boolean isUserAccessor( )
    {
        return m_isUserAccessor;
    }

    /**
     *  Returns Long - the class of the data to be evaluated returned by this access service.
     *
     * @return Class
     */
    public Class getReturnedClass()
    {
        // Describes each element of the set that evaluate returns, not the set itself.
        return Long.class;
    }

    /**
     * This required method of the PolicyManagerAccessService interface is not
     * implemented for this service, and will throw an UnsupportedOperationException
     * if called.
     */
    public PolicyManagerQueryBuilder createQueryBuilder(Class resourceClass, int queryOperator, List constantList, PolicyManagerTraceBuffer traceBuffer)
    {
        // Always throws, so no query builder comes from this service.
        throw new UnsupportedOperationException();
    }

    /**
     * Return false to indicate predictive access control evaluation is not supported by this access service.
     * @return boolean
     */
    public boolean isPredictiveAccessControlSupported(){
        return false;
    }

    /**
     * Initialize this class just after constructing it.
     *
     * @param serviceName The name of this PolicyManagerAccessService.  The
     *        name specified here must match the name used in the
     *        service constant association in OMCore.
     * @param isUserAccessor The user accessor indicator.
     *
     * This method is not for general use.
     */
    public void initialize(String serviceName, boolean isUserAccessor)
    {
        m_serviceName = serviceName;
        m_isUserAccessor = isUserAccessor;
    }

}
