/*
 * Sets up Jini service discovery once and looks up remote services by their Name attribute.
 * register builds one shared ServiceDiscoveryManager, either around a DiscoveryManagement class
 * named in the preferences or around a LookupDiscoveryManager covering all groups. find then asks
 * that manager for a service whose Name entry equals the given string. SpaceAccessor and
 * TransactionManagerAccessor reach their servers through find.
 */
package com.selnolia.api.space;

import com.selnolia.api.preferences.LegacyPreferences;

import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;

import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.core.transaction.server.TransactionManager;
import net.jini.discovery.DiscoveryEvent;
import net.jini.discovery.DiscoveryListener;
import net.jini.discovery.DiscoveryManagement;
import net.jini.discovery.LookupDiscovery;
import net.jini.discovery.LookupDiscoveryManager;
import net.jini.lease.LeaseRenewalManager;
import net.jini.lookup.LookupCache;
import net.jini.lookup.ServiceDiscoveryManager;
import net.jini.lookup.entry.Name;
import net.jini.space.JavaSpace;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides access to the Lookup service
 * <pre>
 * Usage:
 *     Object service = LookupAccessor.find("JavaSpaces");
 *
 * </pre>
 */
public class LookupAccessor implements DiscoveryListener{
    private static final Logger log = LogManager.getLogger(LookupAccessor.class);
    
    private static LookupAccessor accessor = null;
    private static LookupDiscovery ld = null;
    private static ServiceRegistrar[] registrar = null;
    private static LookupCache cache = null;
    /**
     * Stays null while discovery setup has failed; find checks it and throws RemoteException in
     * that case.
     */
    private static ServiceDiscoveryManager clientMgr = null;
    
    static {
        // Runs discovery setup when the class is first initialised, so find can be called without
        // an explicit register call.
        register();
    }
    
    public static void register(){
        // A discovery class named by preference LookupAccessor.discoveryManagementClass finds the
        // lookup services itself: no security manager and no multicast. Otherwise a security
        // manager is installed if there is none yet. Calls after a successful setup do nothing.
        String discoveryClass = LegacyPreferences.getString("LookupAccessor.discoveryManagementClass", "");
        if(discoveryClass != null && !discoveryClass.equals("")) {
            if(clientMgr == null) {
                try {
                    DiscoveryManagement mgr = (DiscoveryManagement)Class.forName(discoveryClass).newInstance();
                    clientMgr = new ServiceDiscoveryManager(mgr,new LeaseRenewalManager());
                } catch(Exception e) {
                    // The failure is only printed; clientMgr stays null, so a later register call
                    // tries again.
                    e.printStackTrace(System.err);
                }
            }
        } else if(clientMgr == null) {
            if(System.getSecurityManager() == null) {
                System.setSecurityManager(new RMISecurityManager());
                log.info(" Registring new Security Manager :"+System.getSecurityManager());
            }
            try {
                LookupDiscoveryManager mgr = new LookupDiscoveryManager(LookupDiscovery.ALL_GROUPS,null,null);
                clientMgr = new ServiceDiscoveryManager(mgr,new LeaseRenewalManager());
                Class[] classes = new Class[] {JavaSpace.class, TransactionManager.class};
                ServiceTemplate tmpl = new ServiceTemplate(null, classes, null);
            } catch(Exception e) {
                e.printStackTrace(System.err);
            }
        }
    }
    
    private LookupAccessor(){}
    
    public void discarded(DiscoveryEvent event) {
        log.info("Lookup Service Discarded :"+event); 
    }
    
    public void discovered(DiscoveryEvent event) {
        log.info("Discovered lookup Service : "+event);
        // Keeps the registrars from the latest discovery event, replacing any earlier ones.
        registrar    = event.getRegistrars();
    }
    
    public static Object find(String name) 
        throws RemoteException{
        Entry[] attrs = new Entry[1];
        Name n = new Name();
        n.name = name;
        attrs[0] = n;
        // The null service ID and null type list match any service, so only the Name attribute
        // narrows the search.
        ServiceTemplate tmpl = new ServiceTemplate(null, null, attrs);
        if(clientMgr == null)
            throw new RemoteException("Lookup discovery manager is not available");
        // With a null filter this returns one matching item without waiting, or null when no
        // matching service is known yet.
        ServiceItem item = clientMgr.lookup(tmpl,null);
        if( item != null)
            return item.service;
        else
            return null;
    }
}
