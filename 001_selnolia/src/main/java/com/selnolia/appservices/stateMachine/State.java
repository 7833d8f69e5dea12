/*
 * Builds one state of a state machine from an XML element. It resolves the state name to a numeric
 * id in the status lookup table, with -1 when the name is not found. It reads the optional start
 * and transitional flags and an input guide name, and creates one input object for each input
 * element through the object manager, passing itself and the machine. Input checks and actions
 * find the input by id and delegate to it.
 */
package com.selnolia.appservices.stateMachine;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.IInputGuide;
import com.selnolia.api.appservices.stateMachine.IState;
import com.selnolia.api.appservices.stateMachine.IStateMachine;
import com.selnolia.api.appservices.stateMachine.InputFailedException;
import com.selnolia.api.appservices.stateMachine.StateMachineLoadException;
import com.selnolia.api.dataservices.DsLookupHelper;
import com.selnolia.api.dataservices.ICodeAndStringLookUpObject;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.bean.simple.IRdUser;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents a State of a state machine and the inputs it accepts.
 */

public class State implements IState {
  private static final Logger log = LogManager.getLogger(State.class);

  /**
   * Constructor for State
   */
  public State(Node child, IStateMachine sm) throws StateMachineLoadException {
    m_sm = sm;
    String lookupTypePrefix = m_sm.getLookupTypePrefix();
    // This must be set before loadInputs runs, because each Input constructor reads it through
    // getLookupType to resolve its next state.
    m_lookupType = lookupTypePrefix + StateMachineConstants.STATUS_LOOKUP_TYPE_SUFFIX;
    Node nameNode = child.getAttributes().getNamedItem(StateMachineConstants.NAME);
    String stateName = nameNode.getNodeValue();
    try {
      ICodeAndStringLookUpObject dsLookupObject = DsLookupHelper.getInstance().
          getLookUpCodeObject(StateMachineConstants.DEFAULT_LOCALE,
                              m_lookupType,
                              stateName);
      if (dsLookupObject == null) {
        throw new ICCException();
      }
      else {
        m_stateId = new Long(dsLookupObject.getLookUpCode());
      }
    }
    catch (ICCException e) {
      log.error("Invalid State Name " + stateName + " for lookupType " + m_lookupType + " in " + sm.getName());
      // -1 marks a state whose name did not resolve.
      m_stateId = new Long(-1);
    }

    Node startNode = child.getAttributes().getNamedItem(StateMachineConstants.START);
    if (startNode != null) {
      String s = startNode.getNodeValue();
      // Boolean.valueOf is true only for "true" in any case, so "yes" or "1" give false; a missing
      // attribute keeps the default false.
      m_startState = Boolean.valueOf(s).booleanValue();
    }

    Node transNode = child.getAttributes().getNamedItem(StateMachineConstants.TRANSITIONAL);
    if (transNode != null) {
      String s = transNode.getNodeValue();
      m_transitional = Boolean.valueOf(s).booleanValue();
    }

    NodeList nl = child.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      Node n = nl.item(i);
      String name = n.getNodeName();
      if (name.equals(StateMachineConstants.INPUT_LIST)) {
        loadInputs(n);
      }
      else if (name.equals(StateMachineConstants.INPUT_GUIDE) && n instanceof Element) {
        Element ce = (Element)n;
        m_inputGuide = XMLUtils.getElementText(ce);
      }
    }
  }

  private void loadInputs(Node child) throws StateMachineLoadException {
    NodeList nl = child.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      Node n = nl.item(i);
      String name = n.getNodeName();
      if (name.equals(StateMachineConstants.INPUT)) {
        try {
          // Passes the node, this state and the machine, matching Input's constructor; the state
          // is handed over while still being built.
          IInput iip = (IInput)OMWrapper.getObject(IInput.class, n, this, m_sm);
          m_inputs.add(iip);
        }
        catch (ICCException ccEx) {
          // One input that cannot be created aborts loading the whole state.
          throw new StateMachineLoadException(ccEx);
        }
      }
    }
  }

  public Long getStateId() {
    return m_stateId;
  }

  public String getStateName() {
    try {
      return AppsLookupHelper.getLookupDescription(m_lookupType, m_stateId.intValue());
    }
    catch (ICCException e) {
      return "N/A";
    }
  }

  public boolean isStartState() {
    return m_startState;
  }

  public boolean isTransitional() {
    return m_transitional;
  }

  public ArrayList getInputs() {
    return m_inputs;
  }

  public String getInputGuideName() {
    return m_inputGuide;
  }

  /**
   * Returns null both when no guide is named and when its creation fails, logging the latter.
   */
  public IInputGuide getInputGuide() {
    try {
      if (m_inputGuide == null) {
        return null;
      }
      return (IInputGuide) OMWrapper.getObjectByName(m_inputGuide);
    }
    catch (ICCException ccEx) {
      log.error("Could not create input guide " + m_inputGuide + " for state " + m_stateId, ccEx);
      return null;
    }
  }

  /**
   * Linear scan by equals; with duplicate ids the first input wins, and null means no match.
   */
  public IInput getInput(Long inputId) {
    int numInputs = m_inputs.size();
    for (int i = 0; i < numInputs; i++) {
      IInput input = (IInput) m_inputs.get(i);
      if (input.getInputId().equals(inputId)) {
        return input;
      }
    }
    return null;
  }

  public String getLookupType() {
    return m_lookupType;
  }

  public boolean canPerformInput(Long inputId, Object obj, IRdUser user) {
    IInput input = getInput(inputId);
    // Delegates to the input, which must be of the concrete Input class.
    return ( (Input) input).canPerformInput(obj, user);
  }

  public void performInput(Long inputId, Object obj, IRdUser user, Hashtable ht) throws
      InputFailedException {
    IInput input = getInput(inputId);
    ( (Input) input).performInput(obj, user, ht);
  }

  protected Long m_stateId = null;
  protected boolean m_startState = false;
  protected boolean m_transitional = false;
  protected ArrayList m_inputs = new ArrayList();
  protected String m_inputGuide = null;
  protected IStateMachine m_sm = null;
  protected String m_lookupType = null;
}
