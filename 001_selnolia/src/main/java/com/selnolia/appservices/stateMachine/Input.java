/*
 * Builds one transition of a state machine from an XML element and runs it against a domain
 * object. The constructor turns the input name and the target state name into numeric codes
 * through lookup tables, using -1 when a name cannot be resolved. It also collects allowed roles,
 * an evaluator name, handler names and event names from child elements. canPerformInput only
 * checks roles and the evaluator. performInput repeats those checks, runs the handlers in order,
 * verifies that the object reached the configured next state, and then fires the configured events
 * on the event bus.
 */
package com.selnolia.appservices.stateMachine;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.appservices.stateMachine.IActionHandler;
import com.selnolia.api.appservices.stateMachine.IEvaluator;
import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.IState;
import com.selnolia.api.appservices.stateMachine.IStateMachine;
import com.selnolia.api.appservices.stateMachine.InputFailedException;
import com.selnolia.api.dataservices.DsLookupHelper;
import com.selnolia.api.dataservices.ICodeAndStringLookUpObject;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.eventbus.EventBus;
import com.selnolia.api.eventbus.EventBusException;
import com.selnolia.api.eventbus.EventProducer;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.bean.simple.IRdUser;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents an Input that acts as an input that causes the object state to ...
 * ... a) change
 * ... b) remain the same
 */

public class Input implements IInput, EventProducer {
  private static final Logger log = LogManager.getLogger(Input.class);
  /**
   * Constructor for Input
   * @param child Node
   * @param state IState
   * @param sm IStateMachine
   */
  public Input(Node child, IState state, IStateMachine sm) {
    m_state = state;
    m_sm = sm;
    String lookupTypePrefix = m_sm.getLookupTypePrefix();
    // Inputs are looked up in the machine's prefix plus the input suffix, while State uses the
    // same prefix with the status suffix.
    m_lookupType = lookupTypePrefix + StateMachineConstants.INPUT_LOOKUP_TYPE_SUFFIX;
    Node nameNode = child.getAttributes().getNamedItem(StateMachineConstants.NAME);
    // The name attribute must be present, since a missing one leaves nameNode null.
    String inputName = nameNode.getNodeValue();
    try {
      ICodeAndStringLookUpObject dsLookupObject;
      dsLookupObject = DsLookupHelper.getInstance().
          getLookUpCodeObject(StateMachineConstants.DEFAULT_LOCALE,
                              m_lookupType,
                              inputName);
      // A null lookup result is sent into the same catch as a failed lookup, so both log and fall
      // back to -1.
      if (dsLookupObject == null) {
        throw new ICCException();
      }
      else {
        m_inputId = new Long(dsLookupObject.getLookUpCode());
      }
    }
    catch (ICCException e) {
      log.error("Invalid input " + inputName + " for lookupType " + m_lookupType +
          " for state " + state.getStateName() + " in " + sm.getName());
      // -1 marks an unresolved input; State.getInput matches ids with equals, so such an input is
      // found only when -1 is asked for.
      m_inputId = new Long( -1);
    }
    Node rolesNode = child.getAttributes().getNamedItem(StateMachineConstants.ROLES);
    if (rolesNode != null) {
      String roles = rolesNode.getNodeValue();
      // StringTokenizer yields no empty tokens, so "A,,B" with a comma separator gives just A and
      // B.
      StringTokenizer st = new StringTokenizer(roles, StateMachineConstants.SEPARATOR);
      while (st.hasMoreTokens()) {
        String s = st.nextToken();
        m_rolesList.add(s);
      }
    }
    // Only the four known element names are handled; text nodes and other children are skipped.
    NodeList nl = child.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      Node n = nl.item(i);
      String name = n.getNodeName();
      if (name.equals(StateMachineConstants.ACTION_HANDLER_LIST)) {
        loadActionHandlers(n);
      }
      else if (name.equals(StateMachineConstants.ACTION_EVENT_LIST)) {
        loadActionEvents(n);
      }
      else if (name.equals(StateMachineConstants.EVALUATOR)) {
        Element ce = (Element)n;
        m_evaluator = XMLUtils.getElementText(ce);
      }
      else if (name.equals(StateMachineConstants.NEXT_STATE)) {
        Element ce = (Element)n;
        String stateName = XMLUtils.getElementText(ce);
        // The target name is resolved in the owning state's lookup type, so it must be listed in
        // the same status table as the from-state.
        try {
          ICodeAndStringLookUpObject dsLookupObject;
          dsLookupObject = DsLookupHelper.getInstance().
              getLookUpCodeObject(StateMachineConstants.DEFAULT_LOCALE,
                                  m_state.getLookupType(),
                                  stateName);
          if (dsLookupObject == null) {
            throw new ICCException();
          }
          else {
            m_nextStateId = new Long(dsLookupObject.getLookUpCode());
          }
        }
        catch (ICCException e) {
          log.error("Invalid next state " + stateName + " for lookupType " +
              m_state.getLookupType() +
              " for input " + inputName + " in " + sm.getName());
          // An unresolved target leaves -1 here, and performInput compares the reached state
          // against that value.
          m_nextStateId = new Long( -1);
        }
      }
    }
  }

  private void loadActionHandlers(Node child) {
    NodeList nl = child.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      Node n = nl.item(i);
      String name = n.getNodeName();
      if (name.equals(StateMachineConstants.ACTION_HANDLER)) {
        Element ce = (Element)n;
        String handler = XMLUtils.getElementText(ce);
        m_actionHandlers.add(handler);
      }
    }
  }

  private void loadActionEvents(Node child) {
    NodeList nl = child.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      Node n = nl.item(i);
      String name = n.getNodeName();
      if (name.equals(StateMachineConstants.ACTION_EVENT)) {
        String event = XMLUtils.getElementText(n);
        m_actionEvents.add(event);
      }
    }
  }

  public Long getInputId() {
    return m_inputId;
  }

  public String getInputName() {
    try {
      // Maps the stored id back to its lookup description, returning "N/A" when the lookup fails.
      return AppsLookupHelper.getLookupDescription(m_lookupType, m_inputId.intValue());
    }
    catch (ICCException e) {
      e.printStackTrace();
      return "N/A";
    }
  }

  public ArrayList getRoles() {
    return m_rolesList;
  }

  public String getEvaluator() {
    return m_evaluator;
  }

  public Long getNextStateId() {
    return m_nextStateId;
  }

  public IState getFromState() {
    return m_state;
  }

  public ArrayList getActionHandlers() {
    return m_actionHandlers;
  }

  public ArrayList getActionEvents() {
    return m_actionEvents;
  }

  public String getLookupType() {
    return m_lookupType;
  }

  /**
   * A match must be a whole token: the characters on both sides must be absent or not a letter or
   * digit. For "ADMIN,USER" and role "USER", the hit at 6 follows ',' and ends at the string end,
   * so the result is true. For role "ADM", the hit at 0 is followed by 'I', so it fails and no
   * later hit exists. Characters such as '_' count as boundaries, so "USER" also matches in
   * "SUPER_USER".
   */
  private static boolean hasRole(String userRoles, String role) {
    if (userRoles == null || role == null || role.length() == 0) {
      return false;
    }
    int idx = userRoles.indexOf(role);
    while (idx > -1) {
      int end = idx + role.length();
      boolean startOk = idx == 0 || !Character.isLetterOrDigit(userRoles.charAt(idx - 1));
      boolean endOk = end == userRoles.length() || !Character.isLetterOrDigit(userRoles.charAt(end));
      if (startOk && endOk) {
        return true;
      }
      // The search restarts one past the last hit so that a later occurrence can still qualify.
      idx = userRoles.indexOf(role, idx + 1);
    }
    return false;
  }

  /**
   * An empty role list lets any user through; otherwise at least one listed role must match. The
   * evaluator, if named, then decides, and a failure to create it yields false.
   */
  public boolean canPerformInput(Object obj, IRdUser user) {
    String userRoles = user.getRoles();
    boolean roleMatches = false;
    // The loop does not stop at the first match; the result is an OR over all roles.
    for (int i = 0; i < m_rolesList.size(); i++) {
      String role = (String)m_rolesList.get(i);
      if (hasRole(userRoles, role)) {
        roleMatches = true;
      }
    }
    if (!roleMatches && m_rolesList.size() > 0) {
      return false;
    }

    if (m_evaluator != null) {
      try {
        IEvaluator ie = (IEvaluator) OMWrapper.getObjectByName(m_evaluator);
        // An empty Hashtable is passed because this check has no caller context, unlike
        // performInput.
        return ie.canPerformInput(this, obj, user, new Hashtable());
      }
      catch (ICCException ccEx) {
        return false;
      }
    }
    else {
      return true;
    }
  }

  /**
   * The order of steps matters. Role and evaluator checks come before any handler runs. The state
   * check follows the handlers, because they are what moves the object. Events fire only after the
   * object is verified to be in the target state.
   */
  public void performInput(Object obj, IRdUser user, Hashtable ht) throws
      InputFailedException {

    String userRoles = user.getRoles();
    boolean roleMatches = false;
    for (int i = 0; i < m_rolesList.size(); i++) {
      String role = (String) m_rolesList.get(i);
      if (hasRole(userRoles, role)) {
        roleMatches = true;
      }
    }
    if (!roleMatches && m_rolesList.size() > 0) {
      // These arguments fill placeholders {0} to {3} of the role-mismatch message in this order:
      // login, roles, input name and state name.
      Object[] args =  {
          user.getUserLogin(), user.getRoles(), getInputName(), m_state.getStateName()};
      String resourceString = StateMachineConstants.bundle.getString(StateMachineConstants.
          CMGT_E_ROLE_MISMATCH);
      String message = MessageFormat.format(resourceString, args);
      throw new InputFailedException(message);
    }

    if (m_evaluator != null) {
      try {
        IEvaluator ie = (IEvaluator) OMWrapper.getObjectByName(m_evaluator);
        // The evaluator receives the caller's ht here, so values placed in it are visible to the
        // handlers and events that follow.
        boolean performInput = ie.canPerformInput(this, obj, user, ht);
        if (!performInput) {
          String resourceString = StateMachineConstants.bundle.getString(
              StateMachineConstants.CMGT_E_CANNOT_PERFORM_INPUT);
          throw new InputFailedException(resourceString);
        }
      }
      catch (ICCException ccEx) {
        throw new InputFailedException(ccEx);
      }
    }

    // Handlers run in configured order. A handler that cannot be created stops the loop, and the
    // effects of earlier handlers are left in place.
    for (int i = 0; i < m_actionHandlers.size(); i++) {
      String actionHandler = (String) m_actionHandlers.get(i);
      try {
        IActionHandler iah = (IActionHandler) OMWrapper.getObjectByName(actionHandler);
        iah.performInputAction(this, obj, user, ht);
      }
      catch (ICCException ccEx) {
        throw new InputFailedException(ccEx);
      }
    }

    // The cast requires the machine to be the concrete StateMachine class.
    Long newStateId = ( (StateMachine) m_sm).getObjectState(obj);
    if (!newStateId.equals(m_nextStateId)) {
      String currentStateName = m_state.getStateName();
      String inputName = getInputName();
      String nextStateName = m_sm.getState(m_nextStateId).getStateName();
      String reachedStateName = ( (StateMachine) m_sm).getObjectStateName(obj);
      Object[] args = {currentStateName, inputName, nextStateName, reachedStateName};
      String resourceString = StateMachineConstants.bundle.getString(StateMachineConstants.
          CMGT_E_INVALID_NEXT_STATE);
      String message = MessageFormat.format(resourceString, args);
      throw new InputFailedException(message);
    }

    EventBus bus = EventBus.getInstance();
    // Event failures are only printed and the loop continues, so one bad event neither stops the
    // others nor fails the input.
    for (int j = 0; j < m_actionEvents.size(); j++) {
      String actionEvent = (String)m_actionEvents.get(j);
      SelnoliaEvent event = null;
      try {
        event = (SelnoliaEvent) OMWrapper.getObjectByName(actionEvent,
                                        new Object[] {actionEvent, this, obj, user, this, ht});
        bus.fireEvent(event);
      }
      catch (ICCException ccEx) {
        ccEx.printStackTrace();
      }
      catch (EventBusException busEx) {
        busEx.printStackTrace();
      }
    }
  }

  /**
   * -1 when the input name did not resolve.
   */
  protected Long m_inputId = null;
  protected Long m_nextStateId = null;
  /**
   * Role names from the roles attribute; an empty list means unrestricted.
   */
  protected ArrayList m_rolesList = new ArrayList();
  /**
   * Object manager name of an IEvaluator; null means no extra check.
   */
  protected String m_evaluator = null;
  protected ArrayList m_actionHandlers = new ArrayList();
  protected ArrayList m_actionEvents = new ArrayList();
  /**
   * The from-state that owns this input, used for its status lookup type.
   */
  protected IState m_state = null;
  protected IStateMachine m_sm = null;
  protected String m_lookupType = null;
}
