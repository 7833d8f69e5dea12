/*
 * Holds a set of states read from XML and moves objects between them in response to numbered
 * inputs. A machine is built from a validated file or from an already-parsed document. Both paths
 * read the root's name attribute, an optional lookup-type prefix and a state list whose elements
 * become IState objects in document order. Queries such as getState, getInput and
 * getStatesSupportingInput scan that list linearly. The object's current state always comes from
 * getObjectState; performInput delegates to the current State and, when the object lands in a
 * transitional state, asks that state's input guide for a follow-up input and applies it
 * recursively.
 */
package com.selnolia.appservices.stateMachine;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.IInputGuide;
import com.selnolia.api.appservices.stateMachine.IState;
import com.selnolia.api.appservices.stateMachine.IStateMachine;
import com.selnolia.api.appservices.stateMachine.InputFailedException;
import com.selnolia.api.appservices.stateMachine.StateMachineException;
import com.selnolia.api.appservices.stateMachine.StateMachineLoadException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.xml.SelnoliaParserException;
import com.selnolia.api.xml.XMLParser;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.bean.simple.IRdUser;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StateMachine implements IStateMachine {


	/**
	 * Always throws, so a machine can only be created from a file name or a parsed document.
	 */
	protected StateMachine() {
		String resourceString = StateMachineConstants.bundle.getString(StateMachineConstants.CMGT_E_INVALID_CONSTRUCTOR);
		throw new RuntimeException(resourceString);
	}


	public StateMachine(String fileName) throws StateMachineLoadException {
		initialize(fileName);
	}


	/**
	 * Mirrors the reading done in initialize but takes a document the caller already parsed, so no
	 * validation happens here. Only Element children named for the lookup type or state list are
	 * used. A second state list would append its states after the first.
	 */
	public StateMachine(Document doc) throws StateMachineLoadException {
		Element root = doc.getDocumentElement();
		m_name = root.getAttribute(StateMachineConstants.NAME);

		Node child = root.getFirstChild();
		while (child != null) {
			String name = child.getNodeName();
			if (name.equals(StateMachineConstants.LOOKUP_TYPE) && child instanceof Element) {
				m_lookupTypePrefix = XMLUtils.getElementText(child);
			}
			else if (name.equals(StateMachineConstants.STATE_LIST) && child instanceof Element) {
				loadStates(child);
			}
			child = child.getNextSibling();
		}
	}


	/**
	 * The file is parsed with validation on, and any parser failure is wrapped in
	 * StateMachineLoadException so callers see one load error type.
	 */
	private void initialize(String fileName) throws StateMachineLoadException {

		try {
			XMLParser parser = new XMLParser();
			parser.setValidation(true);
			Document doc = parser.parse(fileName);

			Element root = doc.getDocumentElement();
			m_name = root.getAttribute(StateMachineConstants.NAME);

			Node child = root.getFirstChild();
			while (child != null) {
				String name = child.getNodeName();
				if (name.equals(StateMachineConstants.LOOKUP_TYPE) && child instanceof Element) {
					m_lookupTypePrefix = XMLUtils.getElementText(child);
				}
				else if (name.equals(StateMachineConstants.STATE_LIST) && child instanceof Element) {
					loadStates(child);
				}
				child = child.getNextSibling();
			}
		}
		catch(SelnoliaParserException cpe) {
			throw new StateMachineLoadException(cpe);
		}
	}


	/**
	 * Each state element is built through OMWrapper with this machine passed along, and any build
	 * failure aborts the whole load.
	 */
	private void loadStates(Node child) throws StateMachineLoadException {
		NodeList nl = child.getChildNodes();
		for (int i=0; i<nl.getLength(); i++) {
			Node n = nl.item(i);
			String name = n.getNodeName();
			if (name.equals(StateMachineConstants.STATE) && n instanceof Element) {
				try {
					IState is = (IState)OMWrapper.getObject(IState.class, n, this);
					m_states.add(is);
				}
				catch (ICCException iccex) {
					throw new StateMachineLoadException(iccex);
				}
			}
		}
	}


	public String getName() {
		return m_name;
	}


	public String getLookupTypePrefix() {
		return m_lookupTypePrefix;
	}


	/**
	 * Returns the live list, not a copy, so changes made by a caller alter this machine.
	 */
	public ArrayList getStates() {
		return m_states;
	}


	/**
	 * Builds a fresh list on each call in load order; it is empty when no state is flagged as a
	 * start state.
	 */
	public ArrayList getStartStates() {
		ArrayList startStates = new ArrayList();
		for (int i=0; i<m_states.size(); i++) {
			IState state = (IState)m_states.get(i);
			if (state.isStartState()) {
				startStates.add(state);
			}
		}
		return startStates;
	}


	/**
	 * Gives null both when the state id is unknown and when that state has no such input.
	 */
	public IInput getInput(Long stateId, Long inputId) {
		IState state = getState(stateId);
		IInput input = null;
		if (state != null) {
			input = state.getInput(inputId);
		}
		return input;
	}


	/**
	 * Linear scan in load order; with duplicate ids the first match wins, and an unknown id gives
	 * null.
	 */
	public IState getState(Long stateId) {
		for (int i=0; i<m_states.size(); i++) {
			IState state = (IState)m_states.get(i);
			if (state.getStateId().equals(stateId)) {
				return state;
			}
		}
		return null;
	}


	public boolean isValidInput(Long stateId, Long inputId) {
		IInput input = getInput(stateId, inputId);
		return (input != null);
	}


	/**
	 * Each state is tested by id through isValidInput, so a state sharing its id with an earlier
	 * one is judged by that earlier state's inputs.
	 */
	public ArrayList getStatesSupportingInput(Long inputId) {
		ArrayList validStates = new ArrayList();

		for (int i=0; i<m_states.size(); i++) {
			IState state = (IState)m_states.get(i);
			Long stateId = state.getStateId();
			if (isValidInput(stateId, inputId)) {
				validStates.add(state);
			}
		}

		return validStates;
	}


	/**
	 * Filters the current state's inputs through canPerformInput, which rereads the object's state
	 * for each input. The current state must resolve, as its input list is read without a null
	 * check.
	 */
	public ArrayList getValidInputs(Object obj, IRdUser user) {
		Long curStateId = getObjectState(obj);
		IState curState = getState(curStateId);
		ArrayList inputs = curState.getInputs();
		ArrayList validInputs = new ArrayList();
		for (int i=0; i<inputs.size(); i++) {
			IInput input = (IInput)inputs.get(i);
			if (canPerformInput(input.getInputId(), obj, user)) {
				validInputs.add(input);
			}
		}
		return validInputs;
	}


	/**
	 * Answers false without consulting any state when the object's current state is unknown or
	 * lacks this input. Otherwise the answer comes from State.canPerformInput, so the loaded state
	 * must be a State for the cast to hold.
	 */
	public boolean canPerformInput(Long inputId, Object obj, IRdUser user) {
		Long curStateId = getObjectState(obj);
		IState curState = getState(curStateId);
		IInput curInput = (curState == null) ? null : curState.getInput(inputId);
		if (curInput == null) {
			Object[] args = new Object[] {inputId, getObjectStateName(obj)};
			try {
				if (inputId != null) {
					String lookupType = m_lookupTypePrefix + StateMachineConstants.INPUT_LOOKUP_TYPE_SUFFIX;
					args[0] = AppsLookupHelper.getLookupDescription(lookupType, inputId.intValue());
				}
			}
			catch(ICCException ignore) {}

			return false;
		}
		return ((State)curState).canPerformInput(inputId, obj, user);
	}


	public void performInput(Long inputId, Object obj, IRdUser user, Hashtable ht) throws InputFailedException {
		Long curStateId = getObjectState(obj);
		IState curState = getState(curStateId);
		IInput curInput = (curState == null) ? null : curState.getInput(inputId);

		// A missing table is replaced by an empty one so the same table reaches the state, the
		// input guide and any chained inputs.
		if (ht == null) {
			ht = new Hashtable();
		}

		if (curInput == null) {
			// The error text uses the input id and the object's state name; the id is replaced by
			// its lookup description when the lookup succeeds, and a lookup failure keeps the raw
			// id.
			Object[] args = new Object[] {inputId, getObjectStateName(obj)};
			try {
				if (inputId != null) {
					// The lookup type is this machine's prefix followed by a fixed suffix.
					String lookupType = m_lookupTypePrefix + StateMachineConstants.INPUT_LOOKUP_TYPE_SUFFIX;
					args[0] = AppsLookupHelper.getLookupDescription(lookupType, inputId.intValue());
				}
			}
			catch(ICCException ignore) {}

			String resourceString = StateMachineConstants.bundle.getString(StateMachineConstants.CMGT_E_INVALID_INPUT_FOR_STATE);
			String message = MessageFormat.format(resourceString, args);
			throw new InputFailedException(message);
		}
		((State)curState).performInput(inputId, obj, user, ht);

		// The state is reread after the input, since the input may have moved the object; the end
		// state must resolve, as it is used without a null check.
		Long endStateId = getObjectState(obj);
		IState endState = getState(endStateId);
		if (endState.isTransitional()) {
			IInputGuide iig = endState.getInputGuide();
			if (iig == null) {
				String resourceString = StateMachineConstants.bundle.getString(StateMachineConstants.CMGT_E_NO_INPUT_GUIDE);
				throw new InputFailedException(resourceString);
			}
			try {
				// The guide may choose a follow-up input but must leave the object in the end
				// state. For example, input A moves an object into transitional state T, the guide
				// returns input B, and B is then performed from T, possibly chaining further.
				Long nextInputId = iig.getNextInput(curInput, endState, obj, user, ht);
				Long postGuideStateId = getObjectState(obj);
				if (!endStateId.equals(postGuideStateId)) {
					IState postGuideState = getState(postGuideStateId);

					String resourceString = StateMachineConstants.bundle.getString(StateMachineConstants.CMGT_E_INVALID_STATE_CHANGE_BY_INPUT_GUIDE);

					Object[] args = new Object[] {endState.getStateName(), postGuideState.getStateName()};
					String message = MessageFormat.format(resourceString, args);
					throw new InputFailedException(message);
				}
				// Null or any negative id ends the chain; an id of 0 or more is performed
				// recursively with the same table.
				if (nextInputId != null && nextInputId > -1) {
					performInput(nextInputId, obj, user, ht);
				}
			}
			catch(StateMachineException smex) {
				// State-machine errors from the guide or the chained call are rewrapped as
				// InputFailedException.
				throw new InputFailedException(smex);
			}
		}
	}


	/**
	 * Logs the machine name, then writes one line per state to standard output listing the names
	 * of the states its inputs lead to. Each next-state id must resolve to a loaded state.
	 */
	public void print() {
		log.info("StateMachine: " + m_name);
		int numStates = m_states.size();
		for (int i=0; i<numStates; i++) {
			IState istate = (IState)m_states.get(i);
			System.out.print(istate.getStateName() + ": ");
			ArrayList inputs = istate.getInputs();
			int inputsLength = inputs.size();
			for (int j=0; j<inputsLength; j++) {
				IInput iinput = (IInput)inputs.get(j);
				Long nextStateId = iinput.getNextStateId();
				if (j > 0) {
					System.out.print(", ");
				}
				System.out.print(getState(nextStateId).getStateName());
			}
			System.out.println();
		}
	}


	//**********************************************************************
	// Methods subclasses will need to override
	//**********************************************************************
	public Long getObjectState(Object obj) {
		// The base version reports -1 for every object; subclasses supply the real state id, which
		// every state lookup in this class starts from.
		return new Long(-1);
	}


	public String getObjectStateName(Object obj) {
		// Used only to build error messages; the base version gives null.
		return null;
	}


	protected String m_name = null;
	protected String m_lookupTypePrefix = null;
	/**
	 * States in document order, filled during construction.
	 */
	protected ArrayList m_states = new ArrayList();

	private static final Logger log = LogManager.getLogger(StateMachine.class.getName());
}
