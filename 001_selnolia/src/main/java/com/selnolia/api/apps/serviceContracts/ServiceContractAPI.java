package com.selnolia.api.apps.serviceContracts;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import com.selnolia.api.appservices.stateMachine.IStateMachineFactory;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.hosting.StorefrontContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is the API class for obtaining access to Service Contract factories,
 * state machines, etc.
 */
public class ServiceContractAPI
{
    /**
     * Not used; state machines are cached per storefront partner key in stateMachines.
     */
    private static IServiceContractStateMachine stateMachine = null;

    /**
     * State machines created lazily, one per storefront partner key. Guarded by itself.
     */
    private static final Map<Object, IServiceContractStateMachine> stateMachines = new HashMap<Object, IServiceContractStateMachine>();

    private static final Logger log = LogManager.getLogger(ServiceContractAPI.class);

    /**
     * Gets the ServiceContractFactory.
     * @return an instance of the IServiceContractFactory interface
     */
    public static IServiceContractFactory getFactory()
    {
        return (IServiceContractFactory)CommerceAPI.getFactory(120);
    }

    /**
     * Gets and initializes the ServiceContractStateMachine.
     * @return an instance of the IServiceContractStateMachine interface.
     */
    public static IServiceContractStateMachine getServiceContractStateMachine() throws ServiceContractAPIException
    {
        // The lookup and creation are synchronized, so each storefront gets exactly one machine.
        synchronized(stateMachines) {
            try {
                Object partnerKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey();
                IServiceContractStateMachine machine = stateMachines.get(partnerKey);
                if(machine == null) {
                    IStateMachineFactory smf = (IStateMachineFactory)OMWrapper.getObject(IStateMachineFactory.class);
                    // Only SelnoliaException is wrapped in ServiceContractAPIException; runtime
                    // exceptions such as a failed cast pass through unwrapped. After any failure
                    // nothing is cached, so a later call tries again.
                    machine =  (IServiceContractStateMachine)smf.getStateMachine("ServiceContractStateMachine", StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey());
                    stateMachines.put(partnerKey, machine);
                }
                return machine;
            }
            catch(SelnoliaException e) {
                throw new ServiceContractAPIException(e);
            }
        }
    }

    /**
     * Gets the ServiceContractFromOrderHelper associated with the passed in Order.
     * @param order an instance of IOrder which is used to fetch the ServiceContractFromOrderHelper instance.
     * @return an instance of IServiceContractFromOrderHelper.
     */
    public static IServiceContractFromOrderHelper getServiceContractFromOrderHelper(IOrder order) throws ServiceContractAPIException
    {
        try {
            // A new helper is requested from the Object Manager on every call; nothing is cached.
            IServiceContractFromOrderHelper  helper = (IServiceContractFromOrderHelper)
                OMWrapper.getObject(IServiceContractFromOrderHelper.class, order);
            return helper;
        }
        catch (ICCException e) {
            throw new ServiceContractAPIException(e);
        }
    }

    /**
     * Gets the ServiceContractComparator associated with the two passed in ServiceContracts.
     * @param oldServiceContract The old Service Contract
     * @param newServiceContract The new Service Contract
     * @return an instance of IServiceContractComparator which compares the contacts and fetches
     * a result set of changes made to the new Service Contract.
     */
    public static IServiceContractComparator getServiceContractComparator(IServiceContract oldServiceContract, IServiceContract newServiceContract) throws ServiceContractAPIException
    {
        try {
            // Argument order matters: the old contract is passed first and the new one second.
            IServiceContractComparator contractComparator = (IServiceContractComparator)
                OMWrapper.getObject(IServiceContractComparator.class, oldServiceContract, newServiceContract);
            return contractComparator;
        }
        catch (ICCException e) {
            throw new ServiceContractAPIException(e);
        }
    }
}
