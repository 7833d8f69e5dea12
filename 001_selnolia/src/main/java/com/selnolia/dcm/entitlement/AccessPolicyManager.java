/*
 * The constructor reads the policy file once, and load fills three structures: access services by
 * name, principal qualifiers by principal type, and the policies in file order. Nothing changes
 * them afterwards. isActionPermitted judges one object by walking the policies that cover its
 * class and action, trying each permit until one holds. supportsPredictiveAccessControl and
 * computeWhereClause use the same permits before any object is read: each Match permit becomes a
 * query condition, and a qualifying Principal permit leaves the query unrestricted.
 */
package com.selnolia.dcm.entitlement;

import com.selnolia.api.accessPolicy.EntitlementContext;
import com.selnolia.api.accessPolicy.PolicyManager;
import com.selnolia.api.accessPolicy.PolicyManagerAccessService;
import com.selnolia.api.accessPolicy.PolicyManagerConfigurationException;
import com.selnolia.api.accessPolicy.PolicyManagerPrincipalQualifier;
import com.selnolia.api.accessPolicy.PolicyManagerQueryBuilder;
import com.selnolia.api.accessPolicy.PolicyManagerTraceBuffer;
import com.selnolia.api.accessPolicy.Principal;
import com.selnolia.api.accessPolicy.PrincipalType;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.preferences.Preferences;
import com.selnolia.api.resourceLocator.ResourceEntry;
import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.dcm.authentication.User;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The policy manager of the object map: reads the access policies from the file named by the
 * preference AccessPolicy.PolicyFile (default WEB-INF/properties/AccessPolicies.xml, through the
 * resource locator):
 * <pre>
 * &lt;AccessPolicies&gt;
 *   &lt;Service Name="FormalRole" Class="...FormalRoleService" UserAccessor="true" PrincipalType="FormalRole"/&gt;
 *   &lt;Service Name="ResourceAncestors" Class="...PartnerAncestorsService"/&gt;
 *   &lt;Policy ResourceClass="com.selnolia.bean.simple.PartnerRelationshipBean" Actions="Restore"&gt;
 *     &lt;Principal Type="FormalRole" Name="Enterprise.Administrator"/&gt;
 *     &lt;Match ResourceService="ResourceAncestors" UserService="UserRootPartner"/&gt;
 *   &lt;/Policy&gt;
 * &lt;/AccessPolicies&gt;
 * </pre>
 * A policy covers the objects of its class (and subclasses) for the listed actions. An action is
 * permitted when one permit of one covering policy holds for the current user: a Principal permit
 * when the qualifier service of its type qualifies the user, a Match permit when the values of the
 * resource service on the object and of the user service on the user have one in common.
 */
public class AccessPolicyManager implements PolicyManager {

  private static final Logger log = LogManager.getLogger(AccessPolicyManager.class);

  public static final String POLICY_FILE_PREFERENCE = "AccessPolicy.PolicyFile";
  public static final String DEFAULT_POLICY_FILE = "WEB-INF/properties/AccessPolicies.xml";

  /** One permit of a policy. */
  static class Permit {
    /**
     * Either principal is set (from a Principal element) or both services are (from a Match
     * element); holds and computeWhereClause choose the kind by testing principal for null.
     */
    Principal principal;
    PolicyManagerAccessService resourceService;
    PolicyManagerAccessService userService;
  }

  /** The permits of one resource class for some actions. */
  static class Policy {
    Class resourceClass;
    List actions = new ArrayList();
    List permits = new ArrayList();

    /**
     * A null action matches whatever actions the policy lists, which is how inScope asks for any
     * policy on a class. isAssignableFrom makes a policy on a base class cover its subclasses too.
     */
    boolean covers(String action, Class cls) {
      return resourceClass.isAssignableFrom(cls) && (action == null || actions.contains(action));
    }
  }

  /**
   * Service name -> access service, filled from the Service elements.
   */
  private final Map m_services = new HashMap();
  private final Map m_qualifiers = new HashMap();
  private final List m_policies = new ArrayList();

  public AccessPolicyManager() {
    String fileName = Preferences.getPreferences().getString(POLICY_FILE_PREFERENCE, DEFAULT_POLICY_FILE);
    ResourceEntry entry = ResourceLocator.getDefaultResourceLocator().getResourceEntry(fileName);
    // Without the file no policy is loaded, so inScope is false for every object and
    // isActionPermitted permits every action.
    if (entry == null) {
      log.warn("No access policy file " + fileName + ": no object is in the scope of access policies");
      return;
    }
    try {
      InputStream in = entry.getUrl().openStream();
      try {
        // load may throw partway through; the catch below only logs, so the services and policies
        // read before the failure stay in effect.
        load(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
      } finally {
        in.close();
      }
    } catch (Exception e) {
      log.error("Cannot read the access policies from " + fileName, e);
    }
  }

  void load(Document doc) throws PolicyManagerConfigurationException {
    // All Service elements are read before any Policy, because Principal permits look up
    // qualifiers and Match permits look up services; where they sit in the file does not matter.
    NodeList services = doc.getDocumentElement().getElementsByTagName("Service");
    for (int i = 0; i < services.getLength(); i++) {
      Element el = (Element) services.item(i);
      String name = el.getAttribute("Name");
      Object service;
      try {
        // A class that cannot be loaded or instantiated with a no-argument constructor aborts the
        // whole load.
        service = Class.forName(el.getAttribute("Class")).newInstance();
      } catch (Exception e) {
        throw new PolicyManagerConfigurationException("Cannot create access service " + name, e);
      }
      if (service instanceof PolicyManagerAccessService) {
        ((PolicyManagerAccessService) service).initialize(name, "true".equals(el.getAttribute("UserAccessor")));
        m_services.put(name, service);
      }
      // getAttribute gives an empty string for an absent attribute, so only services with a
      // PrincipalType become qualifiers; one service may be registered both by name and by type.
      if (el.getAttribute("PrincipalType").length() > 0 && service instanceof PolicyManagerPrincipalQualifier) {
        PrincipalType type = new PrincipalType(el.getAttribute("PrincipalType"));
        ((PolicyManagerPrincipalQualifier) service).setPrincipalType(type);
        m_qualifiers.put(type, service);
      }
    }
    NodeList policies = doc.getDocumentElement().getElementsByTagName("Policy");
    for (int i = 0; i < policies.getLength(); i++) {
      Element el = (Element) policies.item(i);
      Policy policy = new Policy();
      try {
        policy.resourceClass = Class.forName(el.getAttribute("ResourceClass"));
      } catch (ClassNotFoundException e) {
        // An unknown resource class only skips this policy, unlike an unknown service, principal
        // type or permit element, each of which aborts the load.
        log.warn("Access policy for unknown class " + el.getAttribute("ResourceClass") + " ignored");
        continue;
      }
      // Commas and spaces both separate, so "Restore, Update" gives Restore and Update. An empty
      // Actions attribute leaves the list empty; the policy then counts for inScope but never for
      // a named action.
      StringTokenizer st = new StringTokenizer(el.getAttribute("Actions"), ", ");
      while (st.hasMoreTokens()) {
        policy.actions.add(st.nextToken());
      }
      // Only direct children are permits; text and comment nodes between them are skipped.
      NodeList children = el.getChildNodes();
      for (int j = 0; j < children.getLength(); j++) {
        Node node = children.item(j);
        if (node.getNodeType() != Node.ELEMENT_NODE) {
          continue;
        }
        Element pe = (Element) node;
        Permit permit = new Permit();
        if ("Principal".equals(pe.getTagName())) {
          PrincipalType type = new PrincipalType(pe.getAttribute("Type"));
          if (!m_qualifiers.containsKey(type)) {
            throw new PolicyManagerConfigurationException("No qualifier service for principal type " + type);
          }
          permit.principal = new Principal(pe.getAttribute("Name"), type);
        } else if ("Match".equals(pe.getTagName())) {
          permit.resourceService = getService(pe.getAttribute("ResourceService"));
          permit.userService = getService(pe.getAttribute("UserService"));
        } else {
          throw new PolicyManagerConfigurationException("Unknown permit " + pe.getTagName());
        }
        policy.permits.add(permit);
      }
      m_policies.add(policy);
    }
    log.info("Loaded " + m_policies.size() + " access policies with " + m_services.size() + " services");
  }

  private PolicyManagerAccessService getService(String name) throws PolicyManagerConfigurationException {
    PolicyManagerAccessService service = (PolicyManagerAccessService) m_services.get(name);
    if (service == null) {
      throw new PolicyManagerConfigurationException("Unknown access service " + name);
    }
    return service;
  }

  private List findPolicies(String action, Class cls) {
    List found = new ArrayList();
    for (Iterator it = m_policies.iterator(); it.hasNext();) {
      Policy policy = (Policy) it.next();
      if (policy.covers(action, cls)) {
        found.add(policy);
      }
    }
    return found;
  }

  /**
   * The null action makes any policy on the object's class count, whatever its actions.
   */
  public boolean inScope(Object resource) {
    return resource != null && !findPolicies(null, resource.getClass()).isEmpty();
  }

  public boolean isActionPermitted(String action, Object resource) {
    List policies = findPolicies(action, resource.getClass());
    // An object that no policy covers for this action is not restricted here.
    if (policies.isEmpty()) {
      return true;
    }
    User user = User.getCurrentUser();
    // Covered objects need a current user; without one the action is refused.
    if (user == null) {
      return false;
    }
    EntitlementContext context = new EntitlementContext(user, action, resource);
    PolicyManagerTraceBuffer trace = new PolicyManagerTraceBuffer();
    // The first permit that holds wins; the trace is logged at debug level on both outcomes.
    for (Iterator it = policies.iterator(); it.hasNext();) {
      Policy policy = (Policy) it.next();
      for (Iterator pit = policy.permits.iterator(); pit.hasNext();) {
        if (holds((Permit) pit.next(), context, trace)) {
          log.debug(trace);
          return true;
        }
      }
    }
    trace.trace(action + " refused");
    log.debug(trace);
    return false;
  }

  private boolean holds(Permit permit, EntitlementContext context, PolicyManagerTraceBuffer trace) {
    if (permit.principal != null) {
      boolean result = qualifies(permit.principal, context);
      trace.trace("principal " + permit.principal + ": " + result);
      return result;
    }
    // A Match permit holds when the two value sets share an element: resource values [10, 20] and
    // user values [20] hold, while an empty set on either side never does. Here the user values
    // come from context.getActor().
    Collection resourceValues = toCollection(permit.resourceService.evaluate(context.getResource()));
    Collection userValues = toCollection(permit.userService.evaluate(context.getActor()));
    trace.trace(permit.resourceService.getServiceName() + "=" + resourceValues + " "
        + permit.userService.getServiceName() + "=" + userValues);
    for (Iterator it = userValues.iterator(); it.hasNext();) {
      if (resourceValues.contains(it.next())) {
        return true;
      }
    }
    return false;
  }

  private boolean qualifies(Principal principal, EntitlementContext context) {
    PolicyManagerPrincipalQualifier qualifier =
        (PolicyManagerPrincipalQualifier) m_qualifiers.get(principal.getPrincipalType());
    return qualifier.qualify(context, principal);
  }

  /**
   * A value as a collection: a collection as it is, null as empty, a single value as one.
   */
  static Collection toCollection(Object value) {
    if (value instanceof Collection) {
      // The returned list is a copy, and removeAll takes out every null, so a null can never be
      // the shared element in holds.
      List list = new ArrayList((Collection) value);
      list.removeAll(Collections.singleton(null));
      return list;
    }
    List list = new ArrayList();
    if (value != null) {
      list.add(value);
    }
    return list;
  }

  public boolean supportsPredictiveAccessControl(String action, Class resourceClass) {
    List policies = findPolicies(action, resourceClass);
    if (policies.isEmpty()) {
      return false;
    }
    for (Iterator it = policies.iterator(); it.hasNext();) {
      Policy policy = (Policy) it.next();
      for (Iterator pit = policy.permits.iterator(); pit.hasNext();) {
        Permit permit = (Permit) pit.next();
        // Principal permits never block, as computeWhereClause settles them against the user
        // alone; a single Match permit whose resource service cannot build a query makes the whole
        // answer false.
        if (permit.principal == null && !permit.resourceService.isPredictiveAccessControlSupported()) {
          return false;
        }
      }
    }
    return true;
  }

  public IDsQuery computeWhereClause(IDsQuery query, String action, Class resourceClass) {
    User user = User.getCurrentUser();
    if (user == null) {
      return null;
    }
    EntitlementContext context = new EntitlementContext(user, action, null);
    PolicyManagerTraceBuffer trace = new PolicyManagerTraceBuffer();
    List conditions = new ArrayList();
    for (Iterator it = findPolicies(action, resourceClass).iterator(); it.hasNext();) {
      Policy policy = (Policy) it.next();
      for (Iterator pit = policy.permits.iterator(); pit.hasNext();) {
        Permit permit = (Permit) pit.next();
        // A qualifying Principal permit returns the query unchanged, so every row the query
        // selects is allowed; a Principal permit that does not qualify adds no condition.
        if (permit.principal != null) {
          if (qualifies(permit.principal, context)) {
            // the user may act on every object of the class
            return query;
          }
          continue;
        }
        // The user service's values become the constants the resource service's builder compares
        // with EQUALS for this class.
        List constants = new ArrayList(toCollection(permit.userService.evaluate(user)));
        PolicyManagerQueryBuilder builder =
            permit.resourceService.createQueryBuilder(resourceClass, DsQueryOperators.EQUALS, constants, trace);
        // A null builder, or a null built query, leaves this permit out of the result.
        IDsQuery condition = (builder == null) ? null : builder.buildQuery();
        trace.trace(permit.resourceService.getServiceName() + " " + constants + ": " + builder);
        if (condition != null) {
          conditions.add(condition);
        }
      }
    }
    log.debug(trace);
    // With no condition and no qualifying principal, the method returns null rather than the
    // query.
    if (conditions.isEmpty()) {
      return null;
    }
    // Conditions are ORed in order and then ANDed with the caller's query: conditions A, B and C
    // give query AND ((A OR B) OR C).
    IDsQuery condition = (IDsQuery) conditions.get(0);
    for (int i = 1; i < conditions.size(); i++) {
      condition = QueryHelper.joinWhereClauses(condition, DsQueryOperators.OR, (IDsQuery) conditions.get(i));
    }
    return QueryHelper.joinWhereClauses(query, DsQueryOperators.AND, condition);
  }
}
