/*
 * Stand-in, not project code: an in-memory JavaSpace for one JVM. Entries are kept as serialized
 * copies with a write lease; a template matches an entry of its class or a subclass whose public
 * fields equal the template's non-null fields (null matches anything). readIfExists and
 * takeIfExists answer at once; take is atomic. Only a null Transaction is accepted.
 */
package localjini;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.MarshalledObject;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.sun.jini.lookup.entry.LookupAttributes;

import net.jini.core.entry.Entry;
import net.jini.core.entry.UnusableEntryException;
import net.jini.core.event.EventRegistration;
import net.jini.core.event.RemoteEventListener;
import net.jini.core.lease.Lease;
import net.jini.core.lease.LeaseDeniedException;
import net.jini.core.lease.LeaseMap;
import net.jini.core.lease.UnknownLeaseException;
import net.jini.core.transaction.Transaction;
import net.jini.core.transaction.TransactionException;
import net.jini.space.JavaSpace;

public class LocalJavaSpace implements JavaSpace {

    private final List stored = new ArrayList();

    public Lease write(Entry entry, Transaction txn, long lease) throws TransactionException {
        // This stub refuses any non-null transaction with TransactionException, where a JavaSpace
        // takes part in it.
        checkTransaction(txn);
        if (lease < 0 && lease != Lease.ANY) {
            throw new IllegalArgumentException("negative lease: " + lease);
        }
        StoredEntry s = new StoredEntry(toBytes(entry), expiration(lease));
        synchronized (this) {
            stored.add(s);
        }
        return s;
    }

    public Entry readIfExists(Entry tmpl, Transaction txn, long timeout)
        throws UnusableEntryException, TransactionException {
        checkTransaction(txn);
        return find(tmpl, false);
    }

    public Entry takeIfExists(Entry tmpl, Transaction txn, long timeout)
        throws UnusableEntryException, TransactionException {
        checkTransaction(txn);
        return find(tmpl, true);
    }

    /**
     * This stub returns the entry itself, unlike a JavaSpace, whose snapshot gives a prepared form
     * of the entry for repeated use.
     */
    public Entry snapshot(Entry e) {
        return e;
    }

    private synchronized Entry find(Entry tmpl, boolean take) throws UnusableEntryException {
        long now = System.currentTimeMillis();
        for (Iterator it = stored.iterator(); it.hasNext();) {
            StoredEntry s = (StoredEntry) it.next();
            if (s.expiration <= now) {
                it.remove();
                continue;
            }
            Entry e = fromBytes(s.bytes);
            if (tmpl == null || LookupAttributes.matches(tmpl, e)) {
                if (take) {
                    it.remove();
                }
                return e;
            }
        }
        return null;
    }

    private static long expiration(long duration) {
        if (duration == Lease.ANY || duration == Lease.FOREVER) {
            return Lease.FOREVER;
        }
        long now = System.currentTimeMillis();
        return duration > Long.MAX_VALUE - now ? Lease.FOREVER : now + duration;
    }

    private static void checkTransaction(Transaction txn) throws TransactionException {
        if (txn != null) {
            throw new TransactionException("this space stand-in takes no transactions");
        }
    }

    private static byte[] toBytes(Entry entry) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(entry);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException("entry cannot be serialized: " + e);
        }
    }

    private static Entry fromBytes(byte[] bytes) throws UnusableEntryException {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
                protected Class resolveClass(java.io.ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException {
                    ClassLoader cl = Thread.currentThread().getContextClassLoader();
                    try {
                        return Class.forName(desc.getName(), false, cl);
                    } catch (ClassNotFoundException e) {
                        return super.resolveClass(desc);
                    }
                }
            };
            return (Entry) in.readObject();
        } catch (Exception e) {
            throw new UnusableEntryException(e);
        }
    }

    /** The write lease of one stored entry. */
    private class StoredEntry implements Lease {
        final byte[] bytes;
        long expiration;

        StoredEntry(byte[] bytes, long expiration) {
            this.bytes = bytes;
            this.expiration = expiration;
        }

        public long getExpiration() {
            synchronized (LocalJavaSpace.this) {
                return expiration;
            }
        }

        public void cancel() throws UnknownLeaseException {
            synchronized (LocalJavaSpace.this) {
                if (!stored.remove(this) || expiration <= System.currentTimeMillis()) {
                    throw new UnknownLeaseException();
                }
            }
        }

        public void renew(long duration) throws LeaseDeniedException, UnknownLeaseException {
            synchronized (LocalJavaSpace.this) {
                if (!stored.contains(this) || expiration <= System.currentTimeMillis()) {
                    throw new UnknownLeaseException();
                }
                expiration = expiration(duration);
            }
        }

        /**
         * This stub ignores the format, and getSerialFormat always answers DURATION, unlike a Jini
         * lease, which can be switched to ABSOLUTE.
         */
        public void setSerialFormat(int format) {
        }

        public int getSerialFormat() {
            return Lease.DURATION;
        }

        public LeaseMap createLeaseMap(long duration) {
            // This stub offers no lease maps and never batches, so each lease must be renewed or
            // cancelled on its own.
            throw new UnsupportedOperationException("lease maps: not in this stand-in");
        }

        public boolean canBatch(Lease lease) {
            return false;
        }
    }

    // Not used by the project: the blocking forms and events.

    public Entry read(Entry tmpl, Transaction txn, long timeout) {
        // read and take throw here instead of waiting up to the timeout for a match, as a
        // JavaSpace does; notify likewise registers no listener.
        throw new UnsupportedOperationException("read: not in this stand-in");
    }

    public Entry take(Entry tmpl, Transaction txn, long timeout) {
        throw new UnsupportedOperationException("take: not in this stand-in");
    }

    public EventRegistration notify(Entry tmpl, Transaction txn, RemoteEventListener listener, long lease,
                                    MarshalledObject handback) {
        throw new UnsupportedOperationException("notify: not in this stand-in");
    }
}
