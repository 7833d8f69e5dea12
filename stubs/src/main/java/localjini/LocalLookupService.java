/*
 * Stand-in, not project code: an in-process Jini lookup service (ServiceRegistrar). It holds one
 * in-memory JavaSpace (LocalJavaSpace) registered under the Name attribute "JavaSpace" and answers
 * lookups by Jini template matching: service id, service types, attribute templates.
 */
package localjini;

import java.rmi.MarshalledObject;
import java.util.ArrayList;
import java.util.List;

import com.sun.jini.lookup.entry.LookupAttributes;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.entry.Entry;
import net.jini.core.event.EventRegistration;
import net.jini.core.event.RemoteEventListener;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceMatches;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceRegistration;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.lookup.entry.Name;

public class LocalLookupService implements ServiceRegistrar {

    /** The name the JavaSpace is registered under (the usual name of a JavaSpace service). */
    public static final String SPACE_NAME = "JavaSpace";

    private static LocalLookupService instance = null;

    private final ServiceID serviceID = new ServiceID(0L, 1L);
    private final List items = new ArrayList();

    public static synchronized LocalLookupService getInstance() {
        if (instance == null) {
            instance = new LocalLookupService();
            instance.items.add(new ServiceItem(new ServiceID(0L, 2L),
                new LocalJavaSpace(), new Entry[] {new Name(SPACE_NAME)}));
        }
        return instance;
    }

    public synchronized ServiceMatches lookup(ServiceTemplate tmpl, int maxMatches) {
        List found = new ArrayList();
        for (int i = 0; i < items.size(); i++) {
            ServiceItem item = (ServiceItem) items.get(i);
            if (matches(tmpl, item)) {
                found.add(item);
            }
        }
        int n = Math.min(found.size(), Math.max(maxMatches, 0));
        ServiceItem[] result = new ServiceItem[n];
        for (int i = 0; i < n; i++) {
            ServiceItem item = (ServiceItem) found.get(i);
            result[i] = new ServiceItem(item.serviceID, item.service, item.attributeSets.clone());
        }
        return new ServiceMatches(result, found.size());
    }

    public Object lookup(ServiceTemplate tmpl) {
        ServiceMatches m = lookup(tmpl, 1);
        return m.items.length == 0 ? null : m.items[0].service;
    }

    private static boolean matches(ServiceTemplate tmpl, ServiceItem item) {
        if (tmpl.serviceID != null && !tmpl.serviceID.equals(item.serviceID)) {
            return false;
        }
        if (tmpl.serviceTypes != null) {
            for (int i = 0; i < tmpl.serviceTypes.length; i++) {
                if (!tmpl.serviceTypes[i].isInstance(item.service)) {
                    return false;
                }
            }
        }
        if (tmpl.attributeSetTemplates != null) {
            for (int i = 0; i < tmpl.attributeSetTemplates.length; i++) {
                Entry t = tmpl.attributeSetTemplates[i];
                boolean any = false;
                for (int j = 0; t != null && !any && j < item.attributeSets.length; j++) {
                    any = LookupAttributes.matches(t, item.attributeSets[j]);
                }
                if (t != null && !any) {
                    return false;
                }
            }
        }
        return true;
    }

    public ServiceID getServiceID() {
        return serviceID;
    }

    public String[] getGroups() {
        return new String[0];
    }

    // Not used by the project: registration and events of the real lookup service.

    public ServiceRegistration register(ServiceItem item, long leaseDuration) {
        // register throws, unlike a Jini lookup service, which adds the item and returns a leased
        // registration.
        throw new UnsupportedOperationException("register: not in this stand-in");
    }

    public EventRegistration notify(ServiceTemplate tmpl, int transitions, RemoteEventListener listener,
                                    MarshalledObject handback, long leaseDuration) {
        // notify and the browsing methods below throw UnsupportedOperationException in this stub,
        // rather than answering as a Jini lookup service does.
        throw new UnsupportedOperationException("notify: not in this stand-in");
    }

    public Class[] getEntryClasses(ServiceTemplate tmpl) {
        throw new UnsupportedOperationException("getEntryClasses: not in this stand-in");
    }

    public Object[] getFieldValues(ServiceTemplate tmpl, int setIndex, String field) {
        throw new UnsupportedOperationException("getFieldValues: not in this stand-in");
    }

    public Class[] getServiceTypes(ServiceTemplate tmpl, String prefix) {
        throw new UnsupportedOperationException("getServiceTypes: not in this stand-in");
    }

    public LookupLocator getLocator() {
        // No LookupLocator is given here, where a Jini lookup service returns the locator it can
        // be reached by.
        throw new UnsupportedOperationException("getLocator: not in this stand-in");
    }
}
