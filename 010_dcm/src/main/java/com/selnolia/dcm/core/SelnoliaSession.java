/*
 * Keeps per-request session state in SelnoliaSessionData objects, stored in a map held in one
 * HttpSession attribute and keyed by Domain, so one HttpSession can carry separate data for each
 * domain. findSession looks up or creates the data for a domain, and nearly every accessor here
 * delegates to that object. The class-level helpers read, write and remove map entries under the
 * class monitor. storeSession and getStoredSession move a data object through the global cache
 * under its own id, flagging it in transit. The constructors then refuse to reuse flagged data. An
 * optional debug preference makes caching and saving serialize values to log their approximate
 * size.
 */
package com.selnolia.dcm.core;

import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.CredentialCollection;
import com.selnolia.api.authentication.ThreadCredentialCollectionFactory;
import com.selnolia.api.context.IUser;
import com.selnolia.api.dispatchAuthorization.Domain;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.globalcache.GlobalCache;
import com.selnolia.api.globalcache.GlobalCacheManager;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.dcm.caf.HttpSessionWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.dgc.VMID;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * 
 * Selnolia's implementation of the session state
 *
 */
public class SelnoliaSession extends HttpSessionWrapper implements Serializable,
                                                                    DCMSessionData,
                                                                    PartnerSessionData {
  private static final Logger log = Logger.getLogger(SelnoliaSession.class);    

  /** Name of the session data map attribute in HttpSession */
  private static final String SESSION_NAME = "selnoliaSessionData";

  /**
   * Entry point value
   */
  public static final String ANONYMOUS_ENTRY = "adirect";

  /**
   * Entry point value
   */
  public static final String DIRECT_ENTRY = "direct";

  /**
   * Entry point value
   */
  public static final String PARTNER_ENTRY = "partnerMkt";

  /**
   * Entry point value
   */
  public static final String ENTERPRISE_ENTRY = "enterpriseMgr";

  /**
   * Entry point value
   */
  public static final String PROCUREMENT_ENTRY = "procurement";


  /** String used to store the Session ID */
  static final String savedSessionID = "ssid";

  /** Session data */
  SelnoliaSessionData m_sessionData;

  /**
   * Registered listeners; transient, so they are not written when this object is serialized.
   */
  protected transient Vector listeners = new Vector(0);
  /**
   * Static and shared by every instance: -1 means not yet captured, and the first constructor to
   * run copies that HttpSession's max inactive interval here, which later constructors leave
   * unchanged.
   */
  protected static int sessionTimeOut = -1 ;
  /**
   * Set by invalidate(); storeSession reads it to decide where the last-accessed time comes from.
   */
  protected boolean invalidated = false;
  
  /**
   * Create the SelnoliaSession from existing session data without attaching it to the HttpSession.
   */
  public SelnoliaSession(HttpSession httpSession, SelnoliaSessionData sessionData) {
	  this(httpSession, sessionData, false);
  }

  /**
   * When attachData is false, non-transit data is used as given without being put into the
   * HttpSession map, which suits data that was just read from that map.
   */
  public SelnoliaSession(HttpSession httpSession, SelnoliaSessionData sessionData, boolean attachData) {
	  super(httpSession);

	  if (sessionTimeOut == -1) {
		  sessionTimeOut = httpSession.getMaxInactiveInterval();
      }

      // Data still flagged in transit (set by storeSession, cleared by getStoredSession) is not
      // adopted; a fresh data object for the same domain is built and saved into the map instead,
      // whatever attachData says.
      boolean inTransit = sessionData.isInTransit();
      Domain domain = sessionData.getDomain();

      if (inTransit) {
    	  this.m_sessionData = new SelnoliaSessionData(httpSession, domain);
          saveSelnoliaSessionData( httpSession, this.m_sessionData);
      }
      else {
          this.m_sessionData = sessionData;
          if (attachData) {
        	  saveSelnoliaSessionData( httpSession, this.m_sessionData);
          }
      }

      this.invalidated = false;  
  }

  /**
   *  Create a new SelnoliaSession for this Domain
   */
  public SelnoliaSession(HttpSession httpSession, Domain domain) {
      super(httpSession);
      if (sessionTimeOut == -1) {
          sessionTimeOut = httpSession.getMaxInactiveInterval();
        }
      // A new session always gets fresh data, registered in the map at once so later findSession
      // calls for this domain find it.
      m_sessionData = new SelnoliaSessionData(httpSession, domain);
      saveSelnoliaSessionData(httpSession, m_sessionData);
      this.invalidated = false;       
    }
  
  public int getNumOfLoginTrials() { return m_sessionData.getNumOfLoginTrials(); }
  public String getHttpId() { return getHttpSession().getId(); }
  /**
   * Returns the id of the session data, which is the key storeSession uses in the global cache,
   * not the HttpSession id; null when no data is held.
   */
  public String getId() { if (m_sessionData != null) return m_sessionData.getId();
                          else return null; }

  /**
   * set number of login trials
   */
  public void setNumOfLoginTrials(int numOfLoginTrials) {
    m_sessionData.setNumOfLoginTrials(numOfLoginTrials);
  }

  /** increment and return number of login trials */
  public int incrementNumOfLoginTrials() {return m_sessionData.incrementNumOfLoginTrials(); }

  public void setLocale(Locale locale) {m_sessionData.setLocale(locale); }
  public Locale getLocale() {return m_sessionData.getLocale();}

  public void setPresentationLocale(Locale locale) {
    m_sessionData.setPresentationLocale(locale);
  }

  public Locale getPresentationLocale() {return m_sessionData.getPresentationLocale(); }

  /**
   * get the collection of Credentials of this session
   */
  public synchronized CredentialCollection getCredentials() {
    return m_sessionData.getCredentials();
  }

  /**
   * Get the user for this session
   */
  public IUser getUser() {
	  return getIUser();
  }
  
  /**
   * The user comes from the credential collection bound to the current thread, not from this
   * session's stored credentials, so it reflects whichever request thread calls it.
   */
  public IUser getIUser() {
    ThreadCredentialCollectionFactory threadFactory = ThreadCredentialCollectionFactory.getInstance();
    CredentialCollection collection = threadFactory.getCollection();
    return (IUser)collection.getBestIdentity(IUser.class);
  }

  public void logout() {
    invalidate();
  }
  
  public void reset() {
    // The domain is read before the data is replaced, because getDomain reads from m_sessionData;
    // the new data is then saved back under that same domain key and the thread's credentials are
    // cleared.
    Domain old_domain = getDomain();
    removeSessionData();
    m_sessionData = new SelnoliaSessionData(getHttpSession(), old_domain);
    ThreadCredentialCollectionFactory threadFactory = ThreadCredentialCollectionFactory.getInstance();
    CredentialCollection collection = threadFactory.getCollection();
    collection.reset();
    saveSelnoliaSessionData();
  }

  /**
  * Whether the present user is associated by a "direct" relationship
  */
  public boolean isDirect() { return m_sessionData.isDirect(); }

  /** Sets whether or not the user is associated by a "direct" relationship
    */
  public void setDirect(boolean isDirect) { m_sessionData.setDirect(isDirect); }

  /** is user anonymous */
  public boolean isAnonymous() { return m_sessionData.isAnonymous(); }

  /** is user registered */
  public boolean isRegistered() { return m_sessionData.isRegistered(); }
	
  public void setPartnerType(boolean isRegistered, boolean isAnonymous) {
    m_sessionData.setPartnerType(isRegistered, isAnonymous);
  }

  /**
   *
   * Set the name of the partner
   *
   */
  public void setPartnerName (String partnerName) {m_sessionData.setPartnerName(partnerName); }
  public String getPartnerName() { return m_sessionData.getPartnerName(); }

  /**
   * Hosted partner
   */
  public String getHostedPartner() {return m_sessionData.getHostedPartner();}
  
  /**
   * Set the hosted partner
   * @param partnerName
   */
  public void setHostedPartner(String partnerName) throws ICCException {m_sessionData.setHostedPartner(partnerName);}
  public String getHostedPartnerURLName() {
    return m_sessionData.getHostedPartnerURLName();
  }

  /**
   * Set Name used in the URL to refer to the hosted partner
   * @param name
   */
  public void setHostedPartnerURLName(String name) {
    m_sessionData.setHostedPartnerURLName(name);
  }


  /** add a session listener */
  public void addSessionListener(SessionListener listener) {
    listeners.add(listener);
  }

  /** remove a session listener */
  public void removeSessionListener(SessionListener listener) {
    listeners.remove(listener);
  }

  /**
   * get all remote sessions
   */
  public ListIterator remoteSessions() {
      return m_sessionData.remoteSessions();
  }

  /**
   * Add a remote session
   */
  public void addRemoteSession(RemoteSession remoteSession) {
      m_sessionData.addRemoteSession(remoteSession);
  }

  /**
   * remove a remote session
   */
  public void removeRemoteSession(RemoteSession remoteSession) {
      m_sessionData.removeRemoteSession(remoteSession);
  }

  /**  Put an object into the cache of this session with an arbitrary key specification
    * @param id String specifing the key
  * @param obj Object
  */
  public void cache(String id, Object obj) {
    // The preference is read on every call. With it on, a Serializable object is serialized to log
    // its size; a non-Serializable object is warned about whether or not the preference is on; a
    // Serializable object with the preference off is cached without logging.
    boolean testSerializability = LegacyPreferences.getBoolean("Debug.testSerializability", false);
    if (testSerializability && obj instanceof Serializable) {
      if (obj != null) {
        long size = testSerializability(obj);
        log.info("caching [" + id + "] of type [" + obj.getClass().getName() +
                     "] with an approximate size of [" + size + "]");
        }
      }
    else if (obj != null && !(obj instanceof Serializable)) {
      log.warn("caching non-serializable object [" +
                   id + "] of type [" + obj.getClass().getName() + "]");       
      }
    m_sessionData.cache(id, obj);
  }

  /**  Stores an object in session cache.
   */
  public String cache(Object obj) {
    // Same checks as the keyed variant; the key is chosen by the session data and returned so the
    // caller can retrieve the object later.
    boolean testSerializability = LegacyPreferences.getBoolean("Debug.testSerializability", false);
    if (testSerializability && obj instanceof Serializable) {
      if (obj != null) {
        long size = testSerializability(obj);
        log.info("caching object of type [" + obj.getClass().getName() +
                     "] with an approximate size of [" + size + "]");
        }
      }
    else if (obj != null && !(obj instanceof Serializable)) {
      log.warn("caching non-serializable object of type [" +
                   obj.getClass().getName() + "]");
      }
    return m_sessionData.cache(obj);
  }

  /**
    * Retrieve an object from the cache.
    * Returns null if no object is found with the given Id
    */
  public Object retrieve(String id) {
    return m_sessionData.retrieve(id);
  }

  /**
    * Removes an object from the cache.
    * Returns null if no object is found with the given id.
    */
  public Object removeFromCache(String id) {
    return m_sessionData.removeFromCache(id);
  }

  /**
   * generate a unique id
   * @return a unique identifier
   */
  public static String generateID() {
    // Uses java.rmi.dgc.VMID, whose string form is meant to be unique across virtual machines.
    return new VMID().toString();
  }

  public String getEntryPoint() { return m_sessionData.getEntryPoint(); }
  public void setEntryPoint(String entryPoint) { m_sessionData.setEntryPoint(entryPoint); }


  public boolean isValid() {return m_sessionData.isValid(); }

  /**
   * Attributes are read from the domain's session data, not from the wrapped HttpSession, so each
   * domain sees only its own attributes.
   */
  public Object getAttribute(String name) {
    return  m_sessionData.getAttribute(name);
  }
  
  public Enumeration getAttributeNames() {
    return m_sessionData.getAttributeNames();
  }
  public void removeAttribute(String name) throws IllegalStateException {
    m_sessionData.removeAttribute(name);
  }
  public void setAttribute(String name, Object value) throws IllegalStateException {
    // Unlike cache(), any non-null value is sized when the preference is on, without first
    // checking for Serializable.
    boolean testSerializability = LegacyPreferences.getBoolean("Debug.testSerializability", false);
    if (testSerializability && value != null) {
      long size = testSerializability(value);
      log.info("setAttribute [" + name + "] of type [" + value.getClass().getName() +
                  "] with an approximate size of [" + size + "]");
    }
    m_sessionData.setAttribute(name, value);
  }

  /**
   * Returns the byte count of the serialized value, or -1 when writing fails; a
   * NotSerializableException is logged with the value, while other IOExceptions only print a stack
   * trace.
   */
  private static long testSerializability(Object value) {
    long size = -1;
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ObjectOutputStream stream = new ObjectOutputStream(out);
      stream.writeObject(value);
      stream.flush();
      size = out.toByteArray().length;        
    }
    catch(NotSerializableException e) {
      log.error("Serialization Failure: " + value + "(" + value.getClass().getName() + ")");
      log.error(e, e);
    }
    catch (IOException ioe) {
      ioe.printStackTrace(); 
    }
    return size;
  }

  public void setMaxInactiveInterval(int secs) {
    // The interval is set on both the HttpSession and the session data, since storeSession derives
    // the global-cache lifetime from the copy in the session data.
    super.setMaxInactiveInterval(secs);
    m_sessionData.setMaxInactiveInterval(secs);
  }

  public int resetMaxInactiveInterval() {
    // The session data decides the interval, which is then pushed to the wrapped HttpSession and
    // returned.
    int interval = m_sessionData.resetMaxInactiveInterval();
    super.setMaxInactiveInterval(interval);
    return interval;
  }

  public final static SelnoliaSession findSession(HttpSession httpSession, Domain domain) {
      // With no entry for this domain a new data object is created and saved; otherwise the
      // existing entry is wrapped without saving it again, and the constructor still replaces it
      // when it is flagged in transit.
      SelnoliaSessionData sessionData = retrieveSelnoliaSessionData(httpSession, domain);
      if (sessionData == null)
        return new SelnoliaSession(httpSession, domain);
      return new SelnoliaSession(httpSession, sessionData, false);
  }


  /**
   * Retrieve a stored session data and remove it from the global cache
   * @param sid String representing stored session ID
   */
  static SelnoliaSessionData getStoredSession(String sid) {
	  // One-shot retrieval: the entry is removed right after being read, so a second call with the
	  // same sid returns null. The in-transit flag is cleared so the constructor will adopt the
	  // data, and any exception yields null.
	  try {
		  if (log.isDebugEnabled()) log.debug("Retrieving Storing Session ID:+" + sid);
	      SelnoliaSessionData csd = (SelnoliaSessionData)getCache().get(sid);
	      getCache().remove(sid);
	      if (csd != null) csd.setInTransit(false);
	      if (log.isDebugEnabled()) log.debug("Retrieved Session Data:+" + csd);
	      return csd;
	  } catch (Exception e) {
		  e.printStackTrace();
	      return null;
	  }
  }

  /** Save the session data of the given session in the global cache.
   * @param session SelnoliaSession whose data is stored.
   */  
  public static boolean storeSession(SelnoliaSession session) {

	  try {
		  String sid = session.getId();
		  
		  if (log.isDebugEnabled()) log.debug("Storing data for session ID:+" + sid);

		  // Flagged before caching so that any constructor given this same object builds fresh
		  // data instead of sharing it.
		  session.m_sessionData.setInTransit(true);

		  // A live HttpSession records the sid under "ssid" and supplies its last-accessed time;
		  // after invalidation the servlet API no longer allows reading it, so the current time is
		  // used instead.
		  if (!session.isInvalidated()) {
			  session.getHttpSession().setAttribute(savedSessionID, sid);
			  session.m_sessionData.setLastAccessedTime(session.getLastAccessedTime());
		  }
    	  else {
    		  session.m_sessionData.setLastAccessedTime(System.currentTimeMillis());
    	  }
				  
		  // A negative interval keeps liveForMillis at -1; otherwise the lifetime is the interval
		  // plus five seconds, e.g. 1800 s gives (1800 + 5) * 1000 = 1805000 ms.
		  long s = session.m_sessionData.getMaxInactiveInterval();
		  long liveForMillis = -1 ;  //Infinite

		  // The cached session data lives for the duration of the session.
		  
		  if (s >= 0) {
			  liveForMillis = (s + 5) * 1000;  // Max Inactive Interval plus five seconds
		  }

		  // Returns the cache's own result; any Throwable on the way is printed and reported as
		  // false.
		  return getCache().cache(sid, session.m_sessionData, liveForMillis);
	  }catch(Throwable e) {
		  e.printStackTrace();
		  return false;
	  }
  }

  static void removeSession(String sid) {
      getCache().remove(sid);
  }


  static final GlobalCache getCache() {
	  return GlobalCacheManager.getGlobalCache();
  }

  /**
   * Serializes this whole wrapper, so transient fields such as the listeners are not counted.
   */
  public int calculateSessionSize() {
    //  Dump of whole session data 
    return calculateObjectSize(this);
  }

  /**
   * Returns the serialized length in bytes, or -1 if an IOException occurs.
   */
  public int calculateObjectSize(Object obj) {
    int size = -1;
    try { 
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      ObjectOutputStream   out = new ObjectOutputStream(bOut );
      out.writeObject(obj);
      out.flush();
      byte b[] = bOut.toByteArray();
      size = b.length;
      out.close(); out = null;
      bOut.close(); bOut = null;
    } catch (IOException ioe) { ioe.printStackTrace(); }
    return size;
  }

  public void dumpSessionData() {
    dumpSessionData(1);
  }
  /** Dump whole session data to the log */
  public void dumpSessionData(int dumpLevel) {

    Enumeration enumeration = null;
    String key = null;
    Object    value = null;
    enumeration = m_sessionData.getAttributeNames();
    while (enumeration.hasMoreElements()) {
      key = (String)enumeration.nextElement();
      value = m_sessionData.getAttribute(key);
      if(dumpLevel == 1)
        log.info("- dumpSessionSize " + calculateObjectSize(value) + " " + key);
      else
       log.info("- dumpSessionSize " + calculateObjectSize(value) + " " + key + "=" + value);
    }
  }
  public Domain getDomain() {
    return m_sessionData.getDomain();
  }

  public void setDomain(Domain domain) {
    m_sessionData.setDomain(domain);
  }

  /**
   * The instance lock is taken first, then the class monitor shared with the static map helpers,
   * so removal cannot interleave with a save; only this domain's entry is removed.
   */
  synchronized void removeSessionData() {
    HttpSession httpSession = getHttpSession();
    Domain domain = getDomain();
    synchronized (SelnoliaSession.class) {
      Map map = (Map) httpSession.getAttribute(SESSION_NAME);
      if (map != null)
        map.remove(domain);
    }
  }

  /**
   * Being static synchronized, this locks the same class monitor as the synchronized blocks in the
   * instance methods.
   */
  static synchronized void removeSessionData(HttpSession httpSession, Domain domain) {
    Map map = (Map) httpSession.getAttribute(SESSION_NAME);
    if (map != null)
      map.remove(domain);
  }

  synchronized void saveSelnoliaSessionData() {
	// With the preference on, the whole data object is sized before saving.
	boolean testSerializability = LegacyPreferences.getBoolean("Debug.testSerializability", false);

    if (testSerializability) {  
      long dataSize = testSerializability(m_sessionData);
      log.info("SessionDataSize=" + dataSize);
    }
    
    HttpSession httpSession = getHttpSession();
    Domain domain = getDomain();
    synchronized (SelnoliaSession.class) {
      Map map = (Map) httpSession.getAttribute(SESSION_NAME);
      if (map == null) {
        map = new HashMap();
      }
      // setAttribute is called even when the map already existed, so the HttpSession is told about
      // the updated map.
      map.put(domain, m_sessionData);
      httpSession.setAttribute(SESSION_NAME, map);
    }
  }

  /**
   * Here the attribute is set only when the map is first created; later puts change the map in
   * place.
   */
  static synchronized void saveSelnoliaSessionData(HttpSession httpSession, SelnoliaSessionData sessionData) {
    Domain domain = sessionData.getDomain();
    Map map = (Map) httpSession.getAttribute(SESSION_NAME);
    if (map == null) {
      map = new HashMap();
      httpSession.setAttribute(SESSION_NAME, map);
    }
    map.put(domain, sessionData);
  }

  /**
   * Looks up the entry for this session's current domain; null when the map or entry is absent.
   */
  SelnoliaSessionData retrieveSelnoliaSessionData() {
    HttpSession httpSession = getHttpSession();
    Domain domain = getDomain();
    Map map = (Map) httpSession.getAttribute(SESSION_NAME);
    if (map == null)
      return null;
    return (SelnoliaSessionData) map.get(domain);
  }
  
  static SelnoliaSessionData retrieveSelnoliaSessionData(HttpSession httpSession, Domain domain) {
    Map map = (Map) httpSession.getAttribute(SESSION_NAME);
    if (map == null)
      return null;
    return (SelnoliaSessionData) map.get(domain);
  }

  /**
   * Returns -1 until the first SelnoliaSession has been constructed.
   */
  public static int getDefaultMaxInactiveInterval() { return sessionTimeOut; }

  /**
   * Mark this session invalidated and invalidate the wrapped HttpSession
   */
  public void invalidate() {
    // The flag is set before the HttpSession is invalidated so that a later storeSession sees it.
    this.invalidated = true;
    super.invalidate();
  }

  protected boolean isInvalidated() { return this.invalidated; }

  public void addCredential(Credential cred) {
    m_sessionData.addCredential(cred);
  }
  
  public void dropCredentialCollection() {
    m_sessionData.dropCredentialCollection();
  }

  public Iterator getCredentialIterator() {
    return m_sessionData.getCredentialIterator();
  }
  
  public static SelnoliaSession getCurrentSession() {
      // Null when no request is bound, in which case callers get no session.
      SelnoliaRequest cr = SelnoliaRequest.getCurrentRequest();
      if (cr == null) return null;
      return cr.getSelnoliaSession();
  }
    
  public static void saveSessionData() {
    
    SelnoliaSession cs = getCurrentSession();
    if (cs == null) return;
    // The existing entry is used only to check that this domain's data is still registered and to
    // size it; the save then writes the session's current m_sessionData over that entry.
    SelnoliaSessionData sd = cs.retrieveSelnoliaSessionData();
    if (sd == null)
      return;

    boolean testSerializability = LegacyPreferences.getBoolean("Debug.testSerializability", false);

    if (testSerializability) {
     long dataSize = testSerializability(sd);
     log.info("SessionDataSize=" + dataSize);
    }

     cs.saveSelnoliaSessionData();
   }
}
