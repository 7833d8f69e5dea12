package com.selnolia.api.dispatchAuthorization;

import com.selnolia.api.messageType.MTPropertyType;
import com.selnolia.api.messageType.MessageType;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Decides who may request a message type. The catalog's Roles of a message type is a list of
 * entries separated by commas: "role" allows that role in every domain, "Domain:role" only in
 * the named domain. A message type without Roles may be requested by anyone, logged in or not.
 */
public class DispatchAuthorizationObjectFactory {

  private static final DispatchAuthorizationObjectFactory s_factory = new DispatchAuthorizationObjectFactory();

  public static DispatchAuthorizationObjectFactory getDispatchAuthorizationObjectFactory() {
    return s_factory;
  }

  /**
   * Whether any of the roles may request the message type in the domain.
   *
   * @param roleNames Iterator of role names (Strings)
   * @param domain the domain of the session; null matches only entries without a domain
   */
  public boolean isEntitled(MessageType messageType, Iterator roleNames, Domain domain) {
    String roles = (String) messageType.getProperty(MTPropertyType.ROLES);
    if (roles == null || roles.trim().length() == 0) {
      return true;
    }
    Set allowed = new HashSet();
    StringTokenizer st = new StringTokenizer(roles, ",");
    while (st.hasMoreTokens()) {
      String entry = st.nextToken().trim();
      int ix = entry.indexOf(':');
      if (ix < 0) {
        allowed.add(entry);
      } else if (domain != null && entry.substring(0, ix).trim().equals(domain.getName())) {
        allowed.add(entry.substring(ix + 1).trim());
      }
    }
    while (roleNames != null && roleNames.hasNext()) {
      if (allowed.contains(roleNames.next())) {
        return true;
      }
    }
    return false;
  }
}
