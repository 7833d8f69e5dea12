package com.selnolia.reference.dcm.entitlement;

import com.selnolia.api.accessPolicy.PolicyManagerAccessService;
import com.selnolia.api.accessPolicy.PolicyManagerInvocationException;
import com.selnolia.api.accessPolicy.PolicyManagerQueryBuilder;
import com.selnolia.api.accessPolicy.PolicyManagerTraceBuffer;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.C3PrimaryRWBean;
import com.selnolia.bean.simple.IAccLightWeightPartner;
import com.selnolia.bean.simple.IDataUser;
import com.selnolia.dcm.entitlement.OwnerCache;
import com.selnolia.dcm.hosting.IStorefrontContext;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Access service that yields a single key, the root partner key of the user who owns the current
 * storefront's partner.
 */
public class StorefrontOwnersRootPartnerKeyService implements PolicyManagerAccessService
{
    private static final Logger log = LogManager.getLogger(StorefrontOwnersRootPartnerKeyService.class);

    private String m_serviceName = null;
    private boolean m_isUserAccessor = false;

    /**
     * Create a new instance of the class.
     */
    public StorefrontOwnersRootPartnerKeyService()
    {

    }

    /**
     * Gets the caller's storefront and finds the respective owner's root partner key,
     * falling back to the owner's partner key when no root partner key is set.
     *
     * @param resource handle to the resource being evaluated. Used only in the error messages.
     * @return Long - the owner's root partner key.
     *
     * @throws PolicyManagerInvocationException - if any internal exceptions occur
     */
    public Object evaluate(Object resource)
    {
        try {
            // Unlike the set-returning services, the context lookup sits inside the try block, so
            // its failures are wrapped too.
            IStorefrontContext context = StorefrontContext.getStorefrontContext();
            Long sfKey = context.getCurrentStorefrontPartnerKey();
            IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObject(IPartnerMgrAPI.class);
            IAccLightWeightPartner partner = iPartnerMgrAPI.getLightWeightPartner(sfKey, false);
            // The owner's key is resolved through OwnerCache rather than the partner manager.
            Long sfOwner = partner.getOwnedBy();
            IDataUser ub = OwnerCache.getCache().getCachedOwner(sfOwner);
            Long rootPartnerKey = ub.getRootPartnerKey();
            // For example, an owner with root partner key 7 yields 7, and an owner with none and
            // partner key 42 yields 42.
            if(rootPartnerKey == null) {
                rootPartnerKey = ub.getPartnerKey();
            }
            // A single Long rather than a set, matching getReturnedClass.
            return rootPartnerKey;
        } catch (ICCException e) {
            // Handled ahead of the generic catch so that ICCException gets a message naming this
            // service and the resource.
            throw new PolicyManagerInvocationException("Failure evaluating PolicyManager AccessService " + getServiceName() + "for resource " + resource, e);
        } catch (Exception e) {
            // Any other exception is wrapped with only the resource's class name.
            throw new PolicyManagerInvocationException("Evaluating resource of type: " + resource.getClass().getName(), e);
        }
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
