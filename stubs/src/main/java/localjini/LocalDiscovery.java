/*
 * Stand-in, not project code: an in-process replacement for Jini lookup discovery. It "discovers"
 * at once the one LocalLookupService of this JVM (no multicast, no network, no security manager).
 * The project's LookupAccessor uses it when preference LookupAccessor.discoveryManagementClass
 * names this class.
 */
package localjini;

import java.util.ArrayList;
import java.util.List;

import net.jini.core.lookup.ServiceRegistrar;
import net.jini.discovery.DiscoveryEvent;
import net.jini.discovery.DiscoveryListener;
import net.jini.discovery.DiscoveryManagement;

public class LocalDiscovery implements DiscoveryManagement {

    private final List listeners = new ArrayList();
    private boolean discarded = false;

    public synchronized void addDiscoveryListener(DiscoveryListener listener) {
        listeners.add(listener);
        ServiceRegistrar[] regs = getRegistrars();
        if (regs.length > 0) {
            listener.discovered(new DiscoveryEvent(this, regs));
        }
    }

    public synchronized void removeDiscoveryListener(DiscoveryListener listener) {
        listeners.remove(listener);
    }

    public synchronized ServiceRegistrar[] getRegistrars() {
        if (discarded) {
            return new ServiceRegistrar[0];
        }
        return new ServiceRegistrar[] {LocalLookupService.getInstance()};
    }

    public synchronized void discard(ServiceRegistrar registrar) {
        if (registrar != LocalLookupService.getInstance() || discarded) {
            return;
        }
        discarded = true;
        DiscoveryEvent event = new DiscoveryEvent(this, new ServiceRegistrar[] {registrar});
        for (int i = 0; i < listeners.size(); i++) {
            ((DiscoveryListener) listeners.get(i)).discarded(event);
        }
    }

    public synchronized void terminate() {
        listeners.clear();
    }
}
