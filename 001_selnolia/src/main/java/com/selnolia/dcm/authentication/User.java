/*
 * Wraps a data-layer user bean and derives the user's login, locale, roles, status and
 * entitlements from it. An instance either wraps an existing bean or, through getInstance, creates
 * a bean by class name and restores it by key; restoreByUserLogin instead restores by login,
 * limited to the current storefront's hosted partners. Role names are split from one comma- and
 * space-separated string into a set, which canRequest and getIsSiteAdministrator check against the
 * current session's domain. The hold and closed checks compare the highest of three status codes.
 * The static lookups read the thread's credential collection and fall back to cookie identities
 * when the current user is missing or anonymous.
 */
package com.selnolia.dcm.authentication;

import com.selnolia.api.apps.appUtils.LocaleNameHelper;
import com.selnolia.api.apps.mktAnalytics.identification.ICookieCredential;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.CredentialCollection;
import com.selnolia.api.authentication.ThreadCredentialCollectionFactory;
import com.selnolia.api.context.IUser;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.dispatchAuthorization.DispatchAuthorizationObjectFactory;
import com.selnolia.api.dispatchAuthorization.DomainRole;
import com.selnolia.api.dispatchAuthorization.EntitlementFactory;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.messageType.MessageType;
import com.selnolia.api.messageType.MessageTypeObjectFactory;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccUser;
import com.selnolia.bean.simple.IDataUser;
import com.selnolia.bean.simple.UserBean;
import com.selnolia.bean.simple.UserGroupBean;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wraps the user bean of the current login session and gives access to
 * the user's roles, status and entitlements.
 **/
public class User implements IUser, Serializable
{
  // -- STATIC FIELDS

  private static final Logger log = LogManager.getLogger(User.class);

 protected static final int INVALID_USER = 0;
 public static final int SERVER_DOWN = -2147483648;
 protected static final int USER_OK = 2;
 static final String DEFAULT_PARTNER_URL_NAME = "dispatch";
 
 /**
  * The codes ascend from open to closed, and getResultantStatus keeps the largest, so closed (40)
  * outranks credit hold (30), which outranks hold (20), which outranks open (10).
  */
 static final Long PARTNER_STATUS_OPEN = new Long(10);
 static final Long PARTNER_STATUS_ON_HOLD = new Long(20);
 static final Long PARTNER_STATUS_ON_CREDIT_HOLD = new Long(30);
 static final Long PARTNER_STATUS_CLOSED = new Long(40);

 /**
  * These share their values with the partner codes, so the status checks can compare a result
  * drawn from a partner code against these user constants.
  */
 static final Long USER_STATUS_OPEN = new Long(10);
 static final Long USER_STATUS_ON_HOLD = new Long(20);
 static final Long USER_STATUS_ON_CREDIT_HOLD = new Long(30);
 static final Long USER_STATUS_CLOSED = new Long(40);
  

  // -- INSTANCE FIELDS

  protected boolean passwordChecked = false;
  // the user bean
  IDataUser m_userBean = null;

 // --  METHODS

  public User(IDataUser user)
  {
     m_userBean = user;
  }
  

 /**
  * Reached only through getInstance. A new bean is obtained by class name, its key is set, and
  * restore is then called with a fresh context and no query.
  */
 private User(Long userKey) throws ICCException, InvalidBizobjException
    {
       m_userBean = (IDataUser) OMWrapper.getObjectByName(UserBean.class.getName());
       m_userBean.setUserKey(userKey);
       m_userBean.restore(new DataContext(), null);
    }
    

  public String toString()
  {
    Long userKey = m_userBean.getUserKey();
    if (userKey != null)
      return userKey.toString();
    else
      return "null";
  }

  public void restore() throws ICCException
  {
      // A null query is passed on, so the restore gets no extra where clause.
      restore(null);
  }
 
  public void restore(IDsQuery query) throws ICCException
  {
    // Each restore runs in a new DataContext, so no context is shared between calls.
    m_userBean.restore(new DataContext(), query);
  }

  public void persist(boolean b) throws ICCException
  {
     // The boolean argument is not used; the bean is always persisted with a null argument.
     m_userBean.persist(null);
  }

  public Long getUserKey() {

    return m_userBean.getUserKey();
  }

  public String getUserLogin() {

    return m_userBean.getUserLogin();
  }

  public Long getPartnerKey() {

    return m_userBean.getPartnerKey();
  }
  
  public Long getRootPartnerKey() {

    return m_userBean.getRootPartnerKey();
  }
  
      
    /**
     * Returns the current user's preferred locale name. 
     * If the user does not have a preferred locale name, 
     * then the session locale name is returned. If the session 
     * locale is not set, then the server locale name is returned,
     * and if that is not set either, "en_US".
     *  
     * @return the current user's locale name
     */
    public String getLocaleName() {
        String localeName = m_userBean.getLocaleName();
        if (localeName == null) {
            // Fallback order is the bean's own locale, then the session locale, then the server
            // locale, then the literal "en_US".
            if ( LocaleNameHelper.getSessionLocaleName() != null)
                localeName = LocaleNameHelper.getSessionLocaleName();
            else if ( LocaleNameHelper.getServerLocaleName() != null)
                localeName = LocaleNameHelper.getServerLocaleName();
            else     
                localeName = "en_US";
        }
        return localeName;
    }

  public IAccUser getUserBean()
  {
    return m_userBean;
  }
  
  public String getRoles()
  {
     return m_userBean.getRoles();
  }

  public void setRoles(String roles) throws ICCException
  {
     m_userBean.setRoles(roles);
  }
  
  public ListIterator getUserGroupIterator()
  {
    return m_userBean.getUserGroupIterator();
  }
  
      
   /**
    * Not supported; always throws UnsupportedOperationException.
    **/
    public final void restoreForAuthentication() throws ICCException
    {
      throw new UnsupportedOperationException();
    }

      
    public void restoreByUserLogin() throws ICCException 
    {
      // The login is escaped so that any '*' reaches the EQUALS clause as an escaped character
      // rather than a bare one.
      String userLogin = escapeWildcardChars(m_userBean.getUserLogin());  
      IDsQuery nameQuery     = QueryHelper.newWhereClause("UserLogin", DsQueryOperators.EQUALS, userLogin);

      IUserMgrAPI iUserMgrAPI = (IUserMgrAPI) OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI");
      // This clause restricts the search to partners hosted by the current storefront, so the same
      // login under another storefront is not matched.
      IDsQuery hostedPartnerQuery = iUserMgrAPI.getHostedPartnerLimitingQuery( StorefrontContext.getStorefrontContext().getCurrentStorefrontKey() );

      // Both conditions must hold, so the login must match within the hosted partners.
      IDsQuery finalQuery = QueryHelper.joinWhereClauses(nameQuery, DsQueryOperators.AND, hostedPartnerQuery);
  
      try {
          restore(finalQuery);
      } finally {
          // The joined query is freed in finally, so it is released even when restore throws.
          QueryHelper.freeQuery(finalQuery);
      }
    }
    
    /**
     * Escape wildcard characters in the input string.
     * 
     * @param source the String to be escaped
     * @return the escaped String
     */
    public static String escapeWildcardChars(String source){
        // Null comes back as null, and a string without '*' is returned unchanged without running
        // a regex.
        if( source == null || source.indexOf('*') == -1){ // No '*', short-circuit
            return source;
        }
        else {
            // The replacement text is a backslash followed by '*' in regex replacement syntax, so
            // "a*b" becomes "a\*b" and "**" becomes "\*\*".
            return source.replaceAll("\\*", "\\\\*");   // search for '*' and replace with '\\*'
        }
    }
    
    public String getUserFullName() 
    {
        String fn = m_userBean.getFirstName();
        String ln = m_userBean.getLastName();
        String ret = "";
        
        // The separating space is always added, so first " Ann " with a null last name gives "Ann
        // ", and two empty names give " ".
        if (fn != null && fn.length() > 0) ret += fn.trim();
        ret += " "; // add the space between
        if (ln != null && ln.length() > 0) ret += ln.trim();

        return ret;
    }

    public Long getGroupKey() 
    {
        Long groupKey = null;
        ListIterator iterator = m_userBean.getUserGroupIterator();
        // Only the first group in the iterator is used; a user with no groups gets null.
        if (iterator.hasNext()) {
           UserGroupBean ug = (UserGroupBean) iterator.next();
           groupKey = ug.getGroupKey();
        }
        
        return groupKey;
    }

    public Enumeration getRoleNameEnumeration() {
        String roles = m_userBean.getRoles();
        if (roles == null) 
            roles = "";

        // Commas and spaces are both delimiters and empty tokens are skipped, so "A, B" yields "A"
        // and "B"; null roles yield an empty enumeration.
        return new StringTokenizer( roles, ", ");
    }
    
   public Set getRoleNameSet() {
      // The tokenizing matches getRoleNameEnumeration, but duplicates collapse in the set, and
      // null roles give an empty set.
      Set set = new HashSet();
      String roles = m_userBean.getRoles();
      if (roles != null) {
         StringTokenizer tok = new StringTokenizer( roles, ", ");
    
         while (tok.hasMoreTokens()) {
            String name = tok.nextToken();
            set.add( name );
         }
      }
    
      return set;
   }
   
   public boolean canRequest(String messageType) {
       MessageTypeObjectFactory mfactory = MessageTypeObjectFactory.getMessageTypeObjectFactory(); 
       DispatchAuthorizationObjectFactory efactory = DispatchAuthorizationObjectFactory.getDispatchAuthorizationObjectFactory();
      
       MessageType mt = mfactory.getMessageType( messageType );
       // An unknown message type is never entitled; it is logged and answered false.
       if (mt == null) {
           log.warn("Attempt to test entitlement on unknown message type: \"" + messageType + "\". Returning false.");
           return false;
       }
      
       // Entitlement is decided from this user's role names within the current session's domain.
       boolean result = efactory.isEntitled( mt, getRoleNameSet().iterator(),
                                            SelnoliaSession.getCurrentSession().getDomain());
       log.debug("User(" + getUserKey() + ").canRequest(" + messageType + ") session=" + SelnoliaSession.getCurrentSession() + " result=" + result );
       return result; 
   }
   
     
      
    
    public static User getInstance(Long userKey) throws ICCException, InvalidBizobjException
    {
      return new User(userKey);
    }


 public Object getExternalID()
 {
    // The external ID is held in the current session, not the bean, so every User read in the same
    // session sees the same value.
    SelnoliaSession session = SelnoliaSession.getCurrentSession();
    return session.getAttribute("User.ExternalID");
 }

 
 public void setExternalID(Object externalID)
 {
    SelnoliaSession session = SelnoliaSession.getCurrentSession();
    session.setAttribute("User.ExternalID", externalID);
 }
 
 public Long getResultantStatus() {
     
     // A missing code counts as open (10), so null codes can never raise the result.
     Long userStatusCode = m_userBean.getUserStatusCode(),
          partnerStatusCode = m_userBean.getPartnerStatusCode(),
          inheritedPartnerStatusCode = m_userBean.getInheritedPartnerStatusCode();
     ArrayList statusCodes = new ArrayList();
     
     if (userStatusCode == null) userStatusCode = USER_STATUS_OPEN;
     if (partnerStatusCode == null) partnerStatusCode = PARTNER_STATUS_OPEN;
     if (inheritedPartnerStatusCode == null) inheritedPartnerStatusCode = PARTNER_STATUS_OPEN;
     
     statusCodes.add( userStatusCode );
     statusCodes.add( partnerStatusCode );
     statusCodes.add( inheritedPartnerStatusCode );
     
     // Sorting ascending puts the largest code last. For example, user 10, partner 20 and
     // inherited null (defaulted to 10) sort to [10, 10, 20], giving 20, which is on hold.
     Collections.sort(statusCodes);
     
     return (Long) statusCodes.get( statusCodes.size() - 1 );
 }
 
 /**
  * True only when the highest code is exactly on hold, so a user on hold under a closed partner
  * reports false here and true from isClosed.
  */
 public boolean isOnHold() {
     
     Long resultantStatus = this.getResultantStatus();
     if ((resultantStatus != null) && 
         resultantStatus.equals(USER_STATUS_ON_HOLD)) {
         return true;
     }
     return false;
 }
 
 /**
  * True only when credit hold is the highest of the three codes.
  */
 public boolean isOnCreditHold() {
     
     Long resultantStatus = this.getResultantStatus();
     if ((resultantStatus != null) && 
         resultantStatus.equals(USER_STATUS_ON_CREDIT_HOLD)) {
         return true;
     }
     return false;
 }
 
 /**
  * True when any of the three codes is closed, because closed is the largest value.
  */
 public boolean isClosed() {
     
     Long resultantStatus = this.getResultantStatus();
     if ((resultantStatus != null) && 
         resultantStatus.equals(USER_STATUS_CLOSED)) {
         return true;
     }
     return false;
 }

 public Boolean getManager()
 {
    return m_userBean.getManager();
 }
 

    
    public String getUserType() 
    {
        return m_userBean.getUserType();
    }
    
   public boolean canPunchIn() {
      // Punch-in rights come from the same entitlement check as any other request type.
      return canRequest("PunchInSetupRequest");
   }
 
   public static User getCurrentUser() {
       ThreadCredentialCollectionFactory factory = ThreadCredentialCollectionFactory.getInstance();
       CredentialCollection threadCollection = factory.getCollection();
       // Returns whatever identity of type User the thread's collection chooses as best, or null
       // if it has none.
       return (User) threadCollection.getBestIdentity(User.class);
   }
   
   public static User getIdentifiedUser(boolean returnNullWhenCookieNA) {
       User user = getCurrentUser();
       if (user != null) {
           Set roles = user.getRoleNameSet();
           // A user whose roles lack "Anonymous.User" counts as identified and is returned at
           // once.
           if (!roles.contains("Anonymous.User")) {
               return user;
           }
       }

       // The user is missing or anonymous: look for a cookie identity
       ThreadCredentialCollectionFactory factory = ThreadCredentialCollectionFactory.getInstance();
       CredentialCollection threadCollection = factory.getCollection();
       Iterator iter = threadCollection.getIterator();
       while (iter.hasNext()) {
           Credential credential = (Credential) iter.next();
           // Only cookie credentials are examined; one that yields no User identity is removed
           // from the thread's collection, so later lookups in this thread no longer see it.
           if (credential instanceof ICookieCredential) {
               ICookieCredential cookieCredential = (ICookieCredential) credential;
               User cookieUser = (User) cookieCredential.getCookieIdentity(User.class);
               if (cookieUser != null) {
                   return cookieUser;
               }
               else {
                   iter.remove();
               }
           }
       }
        
       // If no cookie yields a user, the caller chooses between null and the original user, which
       // may itself be anonymous or null.
       if (returnNullWhenCookieNA)
           return null;
       return user;
   }
   
   public boolean getIsSiteAdministrator() {
      // Role names are mapped to the domain roles of the current session's domain, and the loop
      // stops at the first one named "Site.Administrator".
      Collection roles = EntitlementFactory.getRepository().findDomainRoles( this.getRoleNameSet().iterator() , SelnoliaSession.getCurrentSession().getDomain() );
    
      // A match is found if one of roles association to this user is a "Site.Administrator".     
      Iterator iter = roles.iterator();
      while (iter.hasNext()) {
         DomainRole dr = (DomainRole) iter.next();
         if (dr.getDomainRoleName().equals("Site.Administrator")) {
            return true;
         }
      }
    
      return false;
   }


}
