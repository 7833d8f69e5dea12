package com.selnolia.dcm.core;

import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.CredentialCollection;
import com.selnolia.api.dispatchAuthorization.Domain;
import com.selnolia.api.exception.SelnoliaRuntimeException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;

import java.io.EOFException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * This class stores the various session data kept by the session wrapper
 * object: locale, hosted partner, partner type (anonymous or registered),
 * login trials, remote sessions, cached objects and credentials.
 *
 * It also stores data about the time of creation, last access, max inactivity
 * interval, attribute bindings and whether the session is still valid.
 */
class SelnoliaSessionData implements Serializable, DCMSessionData, PartnerSessionData {

    private static final Logger log = Logger.getLogger( SelnoliaSessionData.class );

    public static String ANONYMOUS_USER_PARTNER    = "AnonymousUserPartner";
    public static String REGISTERED_USER_PARTNER   = "RegisteredUserPartner";

    private Domain m_domain = null;

    /**
     * This flag indicates whether or not the request related to this session is "in transit".
     */
    protected boolean inTransit = false;

    /**
     * This will hold the locale for the user.
     */
    protected Locale locale   = null;
    protected Locale m_presentationLocale   = null;

    /**
     * This will hold the hosted partner for that this user is logged int
     * into.
     */
    protected String partner     = null;
    protected String partnerName = null;
    protected String partnerUrlName = null;

    /**
     * This will hold the remote webipoint sessions that are setup
     * for this user.
     */
    protected Vector remoteSessions;

    /**
     * Number of consecutive login trials by the end user.
     */
    protected int numOfLoginTrials;

    /**
     * This will hold the entry point, in case we are executing under
     * indirect execution mode.
     */
    protected String  entryPoint            =  null;

    long lastAccessedTime = 0;
    long creationTime = 0;
    int maxInactiveInt = 1800;

    /**
     * Attribute bindings of this session.
     */
    Hashtable attributes;

    /**
     * These two variables are used exclusively for manipulating the m_originalInterval
     * using the resetMaxInactiveInterval() method.
     */
    protected boolean m_fChangedOriginalInterval = false;
    /**
     * Stays 1800 when the container reports a zero or negative interval.
     */
    protected int     m_originalInterval   = 1800;

    private CredentialCollection credentialCollection = null;

    /**
     * Not written by defaultWriteObject; writeObject and readObject carry its Serializable entries
     * by hand.
     */
    protected transient Map serialMap;

    /**
     * This will indicate whether we are in direct or indirect mode.
     */
    protected boolean direct = true;

    private boolean isAnonymousUser = false;
    private boolean isRegisteredUser = false;

    private String selnoliaSid;


    /**
     * This is the constructor, initializes all the necessary structures
     * from the given http session and domain.
     */
    SelnoliaSessionData(HttpSession session, Domain domain) {
        // The creation time is copied from the container; maxInactiveInt is overwritten right
        // after, even with zero or negative values.
        creationTime = session.getCreationTime();
        maxInactiveInt = session.getMaxInactiveInterval();
        // Only a positive container interval replaces the 1800-second default kept for
        // resetMaxInactiveInterval.
        if (maxInactiveInt > 0) {
            m_originalInterval = maxInactiveInt;
        }

        // by deafult we are in direct mode
        this.direct = true;

        this.remoteSessions      = new Vector(2);
        // The synchronized wrapper makes each single put, get and remove atomic across threads
        // sharing this session.
        this.serialMap           = Collections.synchronizedMap(new SoftHashMap(3));
        this.numOfLoginTrials    = 0;
        this.attributes          = new Hashtable(5);
        setLocale(SelnoliaI18N.getDefaultLocale());
        setDomain(domain);

        // Appending the current millis makes two data objects built from the same HttpSession id
        // at different milliseconds get different ids.
        selnoliaSid = session.getId() + "-" + System.currentTimeMillis();
    }

    /**
     * Get the number of consecutive login trials.
     * @return the number of consecutive login trials.
     */
    public int getNumOfLoginTrials() {
        return numOfLoginTrials;
    }

    /**
     * Set the number of consecutive login trials.
     * @param trials the number of consecutive login trials.
     */
    public void setNumOfLoginTrials(int trials) {
        this.numOfLoginTrials = trials;
    }

    /**
     * Increment the number of consecutive login trials by 1.
     * @return the new number of consecutive login trials.
     */
    public int incrementNumOfLoginTrials() {
        // Returns the value after incrementing: 0 becomes 1 on the first failed trial.
        numOfLoginTrials++;
        return numOfLoginTrials;
    }

    /**
     * Set the locale that will be used for this session.
     *
     * @param locale The locale.
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
        if (log.isDebugEnabled()) log.debug("The session locale is : " + locale);
        // The presentation locale is always re-derived here, so an explicit setPresentationLocale
        // lasts only until the next setLocale.
        setPresentationLocale(SelnoliaI18N.findPresentationLocale(locale));
    }

    /**
     * Get the locale.
     *
     * @return Locale for this user's session.
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Set the presentation locale that will be used for this session.
     *
     * @param locale The locale.
     */
    public void setPresentationLocale(Locale locale) {
        this.m_presentationLocale = locale;
        if (log.isDebugEnabled()) log.debug("The session presentation locale is : " + m_presentationLocale);
    }

    /**
     * Get the presentation locale.
     *
     * @return Presentation Locale for this user's session.
     */
    public Locale getPresentationLocale() {
        return m_presentationLocale;
    }

    /**
     * Returns the credentials set for this user.
     *
     * @return The credentials for the partner
     * corresponding to a given user.
     */
    public synchronized CredentialCollection getCredentials() {

        // Returns null until addCredential or getCredentialIterator has created the collection,
        // and again after dropCredentialCollection.
        return credentialCollection;

    } // getCredentials()

    /**
     * This method returns the execution mode : direct or indirect.
     * @return the execution mode.
     */
    public boolean isDirect() {
        return this.direct;
    }

    /**
     * This method sets the execution mode : direct or indirect.
     * @param direct true for direct mode.
     */
    public void setDirect(boolean direct) {
        this.direct = direct;
    }

    /**
     * Returns whether or not the partner is Anonymous user.
     *
     * @return True if the logged in partner is an anonymous user.
     */
    public boolean isAnonymous() {

        return isAnonymousUser;

    } // isAnonymous()

    /**
     * Returns whether or not the logged in partner is registered.
     *
     * @return True if the logged in partner is a registered user.
     */
    public boolean isRegistered() {

        return isRegisteredUser;

    } // isRegistered()

    /**
     * Setup whether or not the logged in user is Anonymous or Registered.
     *
     * @param isRegistered True if the user is registered, false otherwise.
     * @param isAnonymous True if the user is anonymous, false otherwise.
     */
    public void setPartnerType(boolean isRegistered, boolean isAnonymous) {

        // Both flags are cleared first, so at most one ends up true. Registered wins when both
        // arguments are true, and false/false leaves neither set.
        isAnonymousUser = false;
        isRegisteredUser = false;
        if (isRegistered) {
            isRegisteredUser = isRegistered;
        } else if (isAnonymous) {
            isAnonymousUser = isAnonymous;
        }

    } // setPartnerType()

    /**
     * This method sets the partner name.
     */
    public void setPartnerName(String p)   {
        partnerName = p;
    }

    /**
     * This method returns the partner name.
     *
     * @return the partner name that was previously set.
     */
    public String getPartnerName()   {
        return  partnerName;
    }

    /**
     * This method returns the partner that we are hosting for.
     * @return the partner corresponding to this connector/session.
     */
    public String getHostedPartner() {
        return partner;
    }

    /**
     * This method should be called to register on which partner we are hosting.
     * @param partner the partner corresponding to this connector/session.
     */
    public void setHostedPartner(String partner) throws ICCException {
        this.partner = partner;
    }

    public String getHostedPartnerURLName() {
        return partnerUrlName;
    }

    public void setHostedPartnerURLName(String partnerUrlName) {
        this.partnerUrlName = partnerUrlName;
    }

    /**
     * Gets the remote sessions for the partner.
     * @return the list of remote sessions.
     */
    public ListIterator remoteSessions() {
        // The iterator walks the live Vector; Vector's list iterator is fail-fast, so adding or
        // removing sessions during iteration throws ConcurrentModificationException.
        return remoteSessions.listIterator();
    }

    /**
     * Add a remote session to the session.
     * @param session the remote session which will be added to the session.
     */
    public void addRemoteSession(RemoteSession session) {
        remoteSessions.add(session);
    }

    /**
     * Remove a remote session from the session.
     * @param session the remote session which will be removed.
     */
    public void removeRemoteSession(RemoteSession session) {
        remoteSessions.remove(session);
    }

////////////////////////////////////////////////////////////////////////
//                                                                    //
//  Methods that manipulate the cached objects for this sess.         //
//                                                                    //
////////////////////////////////////////////////////////////////////////

    /**
     * Add an object to the cached Serialization Map, by associating it
     * with a key.
     *
     * @param id The ID associated with the new object.
     * @param obj The object to be serialized.
     */
    public void cache(String id, Object obj) {

        serialMap.put(id, obj);

    } // cache()

    /**
     * Add an object to the cached Serialization Map, by generating an ID
     * for it.
     *
     * @param obj The object to be serialized.
     * @return The ID to be used for retrieval from the map.
     */
    public String cache(Object obj) {

        String id = SelnoliaSession.generateID();
        serialMap.put(id, obj);

        return id;

    } // cache()

    /**
     * Retrieves an object from the serialization cache map.
     *
     * @param id The ID associated with the new object.
     * @return The related object.
     */
    public Object retrieve(String id) {

        return serialMap.get(id);

    } // retrieve()

    /**
     * Removes an object from the cache.
     *
     * @param id The ID.
     * @return The removed object.
     */
    public Object removeFromCache(String id) {

        return serialMap.remove(id);

    } // removeFromCache()

    /**
     * This does the write serialization.
     */
    private void writeObject(java.io.ObjectOutputStream s) throws java.io.IOException {

        // writes out all non-transient fields to the outputstream
        s.defaultWriteObject();

        // for cached objects, only those which are seriazable will be written
        // out to the stream

        int serialMapSize = 0;
        // Cached values that are not Serializable are left out of the stream, so after
        // deserialization their ids retrieve null.
        Set keys = serialMap.keySet();
        Iterator it = keys.iterator();
        while (it.hasNext()) {
            Object key = it.next();
            Object value = serialMap.get(key);
            if (value instanceof Serializable) {
                serialMapSize++;
            }
        }

        s.writeInt(serialMapSize);
        it = keys.iterator();
        while (it.hasNext()) {
            Object key = it.next();
            Object value = serialMap.get(key);
            if (value instanceof Serializable) {
                s.writeObject(key);
                s.writeObject(value);
            }
        }

    } // writeObject()

    /**
     * This does the read serialization.
     */
    private void readObject(java.io.ObjectInputStream s) throws java.io.IOException {

        try {
            // loads in all non-transient fields
            s.defaultReadObject();

            // read in the serialMap
            int serialMapSize = s.readInt();

            // init the transient objects here
            if (serialMapSize == 0) {
                // serialMap is transient and holds no map after defaultReadObject, so a new map is
                // built even when no entries follow.
                this.serialMap           = Collections.synchronizedMap(new SoftHashMap(serialMapSize));
            } else {
                this.serialMap           = Collections.synchronizedMap(new SoftHashMap(serialMapSize));
                try {
                    for (int i=0; i<serialMapSize; i++) {
                        // Pairs are read in the order writeObject wrote them: key first, then
                        // value.
                        Object key = s.readObject();
                        Object value = s.readObject();
                        serialMap.put(key, value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (EOFException eof) {
            // we already check whether or not we have objects to read
            // so it will not make sence to throw EOF exception
            // however we can just ignore
            if (log.isDebugEnabled()) {
                log.debug(eof.getStackTrace());
            }
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }

    } // readObject()

    /**
     * This will get the entry point, in case we are executing under
     * indirect execution mode.
     * @return the entry point
     */
    public String getEntryPoint() {
        return this.entryPoint;
    }

    /**
     * This will set the entry point, in case we are executing under
     * indirect execution mode.
     * @param value the entry point to set
     */
    public void setEntryPoint(String value) {
        this.entryPoint = value;
    }

    /**
     * Should be used to get the session creation time.
     */
    long getCreationTime() {
        return creationTime;
    }

    /**
     * Should be used to set the session creation time.
     */
    void setCreationTime(long value) {
        this.creationTime = value;
    }

    /**
     * Returns the session max inactive interval.
     */
    public int getMaxInactiveInterval() {
        return maxInactiveInt;
    }

    /**
     * Set the session max inactive interval.
     */
    public void setMaxInactiveInterval(int interval) {
        // Marks the interval as overridden so resetMaxInactiveInterval restores m_originalInterval
        // later.
        m_fChangedOriginalInterval = true;
        maxInactiveInt = interval;
    }

    /**
     * Reset the session max inactive interval to its original value.
     * @return the resulting max inactive interval.
     */
    public int resetMaxInactiveInterval() {
        // Without a prior setMaxInactiveInterval call this returns the current interval unchanged,
        // which may be the container's value.
        if (m_fChangedOriginalInterval) {
            // setMaxInactiveInterval raises m_fChangedOriginalInterval, so the flag must be
            // cleared after this call, not before. Otherwise it stays true.
            setMaxInactiveInterval(m_originalInterval);
            m_fChangedOriginalInterval = false;
            return m_originalInterval;
        } else {
            return maxInactiveInt;
        }
    }

    /**
     * Returns an attribute binding.
     */
    public final Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * Returns the names of the attribute bindings.
     */
    public final Enumeration getAttributeNames()   {
        return attributes.keys();
    }

    /**
     * Clears the object reference.
     */
    public final void removeAttribute(String name) throws IllegalStateException {
        attributes.remove(name);
    }

    /**
     * Set an object reference.
     */
    public final void setAttribute(String name, Object value) throws IllegalStateException {
        // A null value removes the binding, since Hashtable rejects null values. Non-Serializable
        // values are refused so the attributes survive session serialization; a null name makes
        // Hashtable throw NullPointerException.
        if (value == null)
            attributes.remove(name);
        else if (value instanceof Serializable)
            attributes.put(name, value);
        else
            throw new IllegalStateException();
    }

    /**
     * Should be used to get last accessed time.
     */
    long getLastAccessedTime() {
        return lastAccessedTime;
    }

    /**
     * Set the last accessed time to this session.
     * @param time the time to be set.
     */
    void setLastAccessedTime(long time) {
        this.lastAccessedTime = time;
    }

    /**
     * Set whether or not the request into DispatchManager is being processed.
     */
    void setInTransit(boolean value) {
        inTransit = value;
    }

    /**
     * Is the request being processed.
     */
    boolean isInTransit() {
        return inTransit;
    }

    /**
     * Checks wether session is still valid.
     * @return true is still valid otherwise false.
     */
    public boolean isValid() {
        // Seconds to milliseconds in long arithmetic, so a large interval does not overflow int:
        // 1800 s gives 1,800,000 ms. A zero or negative interval means the session never
        // expires, and a lastAccessedTime still at 0 makes the inactive time span the whole epoch.
        long lifeInterval = getMaxInactiveInterval() * 1000L;
        if (lifeInterval <= 0) {
            return true;
        }
        long inactiveTime = System.currentTimeMillis() - getLastAccessedTime();
        return lifeInterval > inactiveTime;
    }

    /**
     * Returns the domain of this session.
     */
    public Domain getDomain() {
        return m_domain;
    }

    public void setDomain(Domain domain) {
        this.m_domain = domain;
    }

    public String getId() {
        return selnoliaSid;
    }

    public synchronized void addCredential(Credential credential) {
        try {
            // Created lazily from the object manager on first use; the synchronized method keeps
            // two threads from creating two collections.
            if (credentialCollection == null) {
                credentialCollection = (CredentialCollection) OMWrapper.getObject(CredentialCollection.class);
            }
            credentialCollection.add(credential);
        } catch (ObjMgrException ex) {
            // ObjMgrException is rethrown unchecked, so callers of this method declare no checked
            // exception.
            throw new SelnoliaRuntimeException(
                "Configuration Failure: Credential collection missing from ObjectMap", ex);
        }
    }

    public synchronized void dropCredentialCollection() {
        // The next addCredential or getCredentialIterator call obtains a new collection from
        // OMWrapper.
        credentialCollection = null;
    }

    public synchronized Iterator getCredentialIterator() {
        try {
            // Asking for an iterator also creates the collection, so getCredentials is non-null
            // afterwards.
            if (credentialCollection == null) {
                credentialCollection = (CredentialCollection) OMWrapper.getObject(CredentialCollection.class);
            }
            return credentialCollection.getIterator();
        } catch (ObjMgrException ex) {
            throw new SelnoliaRuntimeException(
                "Configuration Failure: Credential collection missing from ObjectMap", ex);
        }
    }
} // class
