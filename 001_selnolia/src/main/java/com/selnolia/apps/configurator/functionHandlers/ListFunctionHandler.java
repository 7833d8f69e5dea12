/*
 * Implements the rule function named "list", which returns the named property from the rule state
 * only when that property is list-typed, and returns null otherwise.
 */
package com.selnolia.apps.configurator.functionHandlers;

import com.selnolia.api.appservices.rulesEngine.IListType;
import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.appservices.rulesEngine.IValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ListFunctionHandler extends AbstractRuleFunctionHandler {
	private static final Logger log = LogManager.getLogger(ListFunctionHandler.class);
	private static final String m_name = "list";

	public String getFuncName() {
		return m_name;
	}

	public int getType() {
		return 2;
	}

	public IValue handle(IState state, String prop) {
		try {
			IProperty p = state.getProperty(prop);
			// only list-typed properties (type 2) are handled
			if (p == null || p.getType() != 2)
				return null;
			// The cast also acts as a check. A type-2 property whose value is not an IListType
			// throws ClassCastException, which is logged and yields null, as does any failure in
			// the state lookup.
			IListType t = (IListType) p.getValue();
			log.debug("LIST(): " + t.toString());
			return p;
		}
		catch (Exception e) {
			log.error(" Error handling function "+getFuncName()+"Reason: "+e.toString());
			return null;
		}
	}

}
