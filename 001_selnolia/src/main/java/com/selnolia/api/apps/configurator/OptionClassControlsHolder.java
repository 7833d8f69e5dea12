package com.selnolia.api.apps.configurator;

import com.selnolia.api.caching.CacheFactory;
import com.selnolia.api.caching.ISelnoliaCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class file for OptionClassControls that holds per store controls info.
 */
public class OptionClassControlsHolder {

	/**
	 * OptionClassControls is shown only through its checkInit() call, in getInstance().
	 */
	private final static Logger log = LogManager
			.getLogger(OptionClassControlsHolder.class);

	private HashMap m_controlMap = new HashMap();

	private ArrayList m_controlNames = new ArrayList();

	private ArrayList m_controlPages = new ArrayList();

	private HashMap m_controlPageMap = new HashMap();

	private HashMap m_controlBehaviors = new HashMap();

	private HashMap m_controlHandlers = new HashMap();

	/**
	 * Every field is replaced by whatever the application cache holds under the fixed key. An
	 * absent attribute leaves that field null, so the empty defaults above never survive
	 * construction.
	 */
	private OptionClassControlsHolder() {
		ISelnoliaCache context = CacheFactory.getApplicationCache();
		m_controlMap = (HashMap) context
				.getAttribute("com.selnolia.apps.configurator.controlTypes");
		m_controlNames = (ArrayList) context
				.getAttribute("com.selnolia.apps.configurator.controlNames");
		m_controlPages = (ArrayList) context
				.getAttribute("com.selnolia.apps.configurator.controlPages");
		m_controlPageMap = (HashMap) context
				.getAttribute("com.selnolia.apps.configurator.controlPageMap");
		m_controlBehaviors = (HashMap) context
				.getAttribute("com.selnolia.apps.configurator.controlBehaviors");
		m_controlHandlers = (HashMap) context
				.getAttribute("com.selnolia.apps.configurator.controlHandlers");
	}

	/**
	 * Check to see if the provided OptionClassBean has the provided behavior
	 * available for use
	 *
	 * @param ocb
	 *            the optionclassbean to search on
	 * @param behavior
	 *            the behavior to check for, that is a value contained in the
	 *            return value of getControlBehavior(String)
	 * @return true if this behavior is available for the control represented by
	 *         this bean
	 */
	public boolean hasBehavior(IPresOptionClassBean ocb, String behavior) {
		String controlName = ocb.getControlName();
		String behaviors = getControlBehavior(controlName);
		boolean ret = false;
		// getControlBehavior never returns null, so this is a plain substring test. Any substring
		// counts, and an empty behavior returns true for every control.
		if (behaviors != null && behaviors.indexOf(behavior) >= 0) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Gets the behaviors for a given control name, or an empty string if none
	 * are found
	 *
	 */
	public String getControlBehavior(String control) {
		String ret = null;
		if (control == null) {
			log.error("control passed to getControlBehavior is null");
		} else if (m_controlBehaviors == null) {
			log.error("control behaviors map is not initialized correctly.");
		} else {
			ret = (String) m_controlBehaviors.get(control);
		}
		// A null control, a missing behaviors map and an unknown control all end up as the empty
		// string here.
		if (ret == null) {
			if (log.isDebugEnabled())
				log.debug("getBehavior(" + control + ") returned null");
			ret = "";
		}
		return ret;
	}

	/**
	 * Gets the control handler for a given control name
	 *
	 */
	public IControlHandler getControlHandler(String control) {
		IControlHandler ret = null;
		// Returns null for a control with no registered handler.
		ret = (IControlHandler) m_controlHandlers.get(control);
		return ret;
	}

	/**
	 * get all the unique control handlers that you currently have registered
	 *
	 * @return an unordered Vector of IControlHandlers
	 */
	public Vector getControlHandlers() {
		Vector ret = null;
		HashMap addedMap = new HashMap();
		Iterator i = m_controlHandlers.values().iterator();
		ret = new Vector();
		while (i.hasNext()) {
			IControlHandler handler = (IControlHandler) i.next();
			// Handlers are deduplicated by class name. Two instances of one class registered under
			// different controls appear once, and which instance is kept depends on HashMap
			// iteration order.
			String className = handler.getClass().getName();
			if (!addedMap.containsKey(className)) {
				ret.add(handler);
				addedMap.put(className, handler);
			}
		}
		return ret;
	}

	/**
	 * Gets all the Control-Behavior Keys for all Control Types
	 *
	 * return a HashMap containing all the properties loaded
	 */
	public HashMap getControlBehaviors() {
		// The field is returned without copying.
		return m_controlBehaviors;
	}

	/**
	 * Gets the Control Map for the application This map has all the
	 * control-to-class mappings
	 *
	 * @return returns the map of control-to-class mappings
	 */
	public HashMap getControlMap() {
		return m_controlMap;
	}

	/**
	 * Gets the Control Page Map for the application This map has all the
	 * control-to-page mappings
	 *
	 * @return returns the map of control-to-page mappings
	 */
	public HashMap getControlPageMap() {
		return m_controlPageMap;
	}

	/**
	 * Gets all the control class names
	 *
	 * @return returns the set of control class names
	 */
	public ArrayList getControlNames() {
		return m_controlNames;
	}

	/**
	 * Gets all the controls jsp pages
	 *
	 * @return returns the set of control pages
	 */
	public ArrayList getControlJspPages() {
		return m_controlPages;
	}

	/**
	 * OptionClassControls.checkInit() is called before the constructor reads the cache. A new
	 * holder is built on every call, so each one reflects the cache at that moment.
	 */
	public static OptionClassControlsHolder getInstance() {
		OptionClassControls.checkInit();
		return new OptionClassControlsHolder();
	}

}
