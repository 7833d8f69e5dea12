package com.selnolia.apps.configurator.main;

import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.apps.configurator.IRuleFirer;
import com.selnolia.api.apps.configurator.WalkModel;
import com.selnolia.api.appservices.rulesEngine.BadTypeException;
import com.selnolia.api.appservices.rulesEngine.IListType;
import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.appservices.rulesEngine.IRule;
import com.selnolia.api.appservices.rulesEngine.IRuleEngine;
import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.appservices.rulesEngine.IStateEntry;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.configurator.bean.MessageBean;
import com.selnolia.apps.configurator.model.ConfigProperty;
import com.selnolia.apps.configurator.modelloader.RuleProxy;
import com.selnolia.apps.configurator.util.SortedRuleArrayList;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is derived from WalkModel, implemented the complicated logic for
 * firing the rules in model.
 * 
 */
public class FireRules extends WalkModel implements IRuleFirer {

	private static final Logger LOGGER = LogManager.getLogger(FireRules.class);
	/**
	 * Maximum number of firing passes.
	 */
	private static final int MAX_FIRES = 100;
	/**
	 * The time is captured once at construction, so every item in one walk is judged effective
	 * against the same instant.
	 */
	private Date m_date = new Date();
	private long m_time = m_date.getTime();
	private IState m_state = null;
	private IRuleEngine m_ruleEngine = null;
	private Map m_picks = null;
	private boolean m_usingXmlPicks = false;
	private ExpandPicks m_pickExpander = null;
	private String m_firingPhase = null;

	/**
	 * Hints are stored in a HashMap keyed by item name so that only one hint for a
	 * given item is kept. This way any existing item with tip/hint does not get
	 * double tips.
	 */
	private HashMap m_hints = new HashMap();
	/*
	 * List to hold messages from constraints.
	 */
	private ArrayList m_messages = new ArrayList();
	/*
	 * List to hold constraint tables
	 */
	private ArrayList m_tables = new ArrayList();
	/**
	 * List to hold picks that were not applied.
	 */
	private Map m_remainingPicks = null;
	/**
	 * Set to true when an error occurs during firing.
	 */
	private boolean m_hasErrors = false;

	/**
	 * A list of rules that exist in the IModelObject. This list is updated when
	 * onItemExit() is called for each item.
	 */
	private SortedRuleArrayList m_rulesList = new SortedRuleArrayList();

	/**
	 * The total number of rules in the model. Populated during firing.
	 */
	private int m_totalRuleCount = -1;
	/**
	 * The number of rules fired during model firing.
	 */
	private int m_firedRuleCount = -1;

	private String m_rootName = null;

	/**
	 * @param model     model
	 * @param state     state
	 * @param handlers  handlers
	 * @param picks     picks
	 * @param usingXml  usingXml
	 * @throws SelnoliaException SelnoliaException
	 */
	public FireRules(final IModelBean model, final IState state, final HashMap handlers, final Map picks,
			boolean usingXml) throws SelnoliaException {
		super(model);
		m_picks = picks;
		m_usingXmlPicks = usingXml;
		m_rootName = model.getName();
		m_ruleEngine = (IRuleEngine) OMWrapper.getObjectByName("com.selnolia.api.appservices.rulesEngine.IRuleEngine");
		m_ruleEngine.setFunctionHandlers(handlers);
		m_state = state;
		m_pickExpander = new ExpandPicks(model, state);
	}

	/**
	 * @param model         model
	 * @param state         state
	 * @param handlers      handlers
	 * @param picks         picks
	 * @param usingXml      usingXml
	 * @param remainingPick remainingPick
	 * @throws SelnoliaException SelnoliaException
	 */
	public FireRules(final IModelBean model, final IState state, final HashMap handlers, final Map picks,
			boolean usingXml, Map remainingPick) throws SelnoliaException {
		super(model);
		m_picks = picks;
		m_usingXmlPicks = usingXml;
		m_rootName = model.getName();
		m_ruleEngine = (IRuleEngine) OMWrapper.getObjectByName("com.selnolia.api.appservices.rulesEngine.IRuleEngine");
		m_ruleEngine.setFunctionHandlers(handlers);
		m_state = state;
		m_pickExpander = new ExpandPicks(model, state);
		m_remainingPicks = remainingPick;
	}

	/**
	 * Sets the name of the rule group to fire
	 * 
	 * @param phase phase
	 */
	public void setFiringPhase(String phase) {
		m_firingPhase = phase;
	}

	/**
	 * When item entry is called, the item's constraint tables are extracted and
	 * saved in a list. Only tables of items that are currently effective are saved.
	 */
	public int onItemEntry(IItemBean item) {
		ArrayList tables = item.getConstraintTables();
		// An item counts as effective only when it started strictly before that instant and its
		// end date is 0 (no end) or later than it. Tables of other items are never applied.
		if (m_time > item.getStartDate()
				&& (item.getEndDate() == 0 || item.getEndDate() > m_time)
				&& tables != null && tables.size() > 0) {
			/* go through tables associated with this item and keep them in a list */
			m_tables.addAll(tables);
		}
		return 0;
	}

	/**
	 * Collects the rules of currently effective items.
	 */
	public int onItemExit(IItemBean item) {
		ArrayList itemRules = item.getRulesList();
		if (m_time > item.getStartDate()
				&& (item.getEndDate() == 0 || item.getEndDate() > m_time) && itemRules != null
				&& itemRules.size() > 0) {
			// Only the first rule's binding is checked, so the rules of one item are rebound
			// together or not at all.
			RuleProxy rp = (RuleProxy) itemRules.get(0);
			// Rules may be shared by items that are duplicated in the model; when they
			// point to another item, rebind them to this item and its parent.
			if (rp.getCurrentItem() != item) {
				Iterator ri = itemRules.iterator();
				while (ri.hasNext()) {
					RuleProxy aRule = (RuleProxy) ri.next();
					// getParent() is the parent of the item being exited, so each rebound rule
					// points at this occurrence of the item.
					aRule.setParentItem(getParent());
					aRule.setCurrentItem(item);
				}
			}
			m_rulesList.addAll(itemRules);
		}
		return 0;
	}

	/**
	 * Applies picks, fires the collected rules, applies constraints and expands
	 * picks, repeating passes when repeat firing is enabled.
	 */
	public void onFinishTraversal() throws SelnoliaException {
		ConfigState configState = (ConfigState) m_state;
		IState newState = null;
		long firingStarted = System.currentTimeMillis();
		int index = 0;
		int count = 0;
		// Fired rules are removed from this copy, not from m_rulesList. Later passes only offer
		// rules that have not fired yet.
		ArrayList rulesList = new ArrayList(m_rulesList);
		ConfigProperty cp = new ConfigProperty("_sequence", new Double(count), 1);
		ApplyPicks applyPicks = null;
		boolean repeatFiring = false;
		boolean picksChanged = false;
		m_totalRuleCount = rulesList.size();
		m_firedRuleCount = 0;
		try {

			String repeatFiringString = null;
			/*
			 * If REPEAT FIRING is not found, firing should be non-repetitive
			 */
			if ((repeatFiringString = m_state
					.getStringProperty("CONFIG: REPEAT FIRING")) != null
					&& (repeatFiringString.equalsIgnoreCase("yes")
							|| repeatFiringString.equalsIgnoreCase("true")))
				repeatFiring = true;

		} catch (Exception e) {
			// ignored, firing stays non-repetitive
		}

		/*
		 * add the _sequence property to the state if it is not there yet
		 */
		if (m_state.getStateEntry(m_rootName, "_sequence") == null) {
			// An existing _sequence property is reused so that setting its value below changes the
			// entry already held in state.
			m_state.add(m_rootName, cp, 1);
		} else {
			cp = (ConfigProperty) m_state.getStateEntry(m_rootName, "_sequence").getProperty();
		}
		do {
			long start = System.currentTimeMillis();
			count = 0; // re-init at each cycle
			picksChanged = false; // re-init at each cycle
			// Picks are always applied on the first pass, because applyPicks is still null. Later
			// passes reapply them only while some picks are left over.
			if (applyPicks == null || (m_remainingPicks != null && m_remainingPicks.size() > 0)) {
				/*
				 * apply picks first...we may have added new picks. A new ApplyPicks object is
				 * created for each pass.
				 */
				applyPicks = new ApplyPicks(m_state, (IModelBean) getRoot(), m_picks, m_usingXmlPicks);
				if (m_remainingPicks != null) {
					applyPicks.setRemainingPicks(m_remainingPicks);
				}
				if (m_state.getLog() != null) {
					m_state.log("  Applying picks");
				}
				applyPicks.doWalk();
				if (index > 0) {
					if (m_state.getLog() != null) {
						m_state.log("  done");
					}
					/*
					 * Don't do this the first time as it will always be true and cause the firing to
					 * run a second time.
					 */
					if (applyPicks.getHasStateChanged()) {
						picksChanged = true;
					}
				}
				m_remainingPicks = applyPicks.getRemainingPicks();
			}
			if (m_state.getLog() != null) {
				m_state.log("Firing phase [" + index + "]:begin");
			}
			/*
			 * set _sequence to the current pass index.
			 */
			cp.setValue(new Double(index));
			/* also update the root item with the current value. */
			getRoot().set("_sequence", (double) index);
			// The phase filter is added before each run and cleared after it, so it limits only
			// this pass's runRules call. A blank phase adds no filter.
			if (m_firingPhase != null && m_firingPhase.trim().length() > 0) {
				m_ruleEngine.addFilter(new FilterRulePhases(this, m_firingPhase.trim()));
			}
			newState = m_ruleEngine.runRules(m_state, rulesList);
			if (m_firingPhase != null && m_firingPhase.trim().length() > 0) {
				m_ruleEngine.clearFilters();
			}
			// check the error.
			if (newState.getIsError()) {
				m_hasErrors = true;
			}
			if (m_state.getLog() != null) {
				long diff = System.currentTimeMillis() - start;
				m_state.log("took " + diff + "ms.");
			}
			/*
			 * Now go through last list of rules and remove all rules that have been called
			 * from list. Doing it in reverse order doesn't need to re-index
			 */
			if (m_state.getLog() != null) {
				m_state.log(" Summary of rules fired during this pass");
			}
			// Scanning stops as soon as stop firing is set. Fired rules not yet reached stay in
			// the list and are not counted in this pass.
			for (int i = rulesList.size() - 1; i >= 0 && !m_state.getStopFiring(); i--) {
				IRule aRule = (IRule) rulesList.get(i);
				if (aRule.getHasFired()) {
					if (m_state.getLog() != null) {
						m_state.log("  rule: " + aRule.getRuleName());
					}
					count++;
					rulesList.remove(i);
				}
			} // end of iteration through rule list to remove fired rules.

			/* apply any constraints */
			if (m_state.getLog() != null) {
				m_state.log("  Applying Constraints");
			}
			applyConstraints(false);
			/*
			 * don't resolve constraints as we are still firing rules...resolves are done on
			 * finish firing only.
			 */
			if (m_state.getLog() != null) {
				m_state.log("  done");
			}

			/*
			 * expand the picks that were added during this pass.
			 */
			if (m_state.getLog() != null) {
				m_state.log("  Expanding Picks");
			}
			m_pickExpander.doWalk();
			if (m_state.getLog() != null) {
				m_state.log("  done");
			}
			if (m_pickExpander.getHasStateChanged()) {
				picksChanged = true;
			}
			if (m_state.getLog() != null) {
				if (picksChanged) {
					m_state.log("Firing phase [" + index + "]:end (rules fired=" + count + ") picks were added");
				} else {
					m_state.log("Firing phase [" + index + "]:end (rules fired=" + count + ")");
				}
			}
			// index counts passes from 0, so at most MAX_FIRES (100) passes run. The loop also
			// ends when no rule fired and no pick was added, when stop firing is set, or when
			// every rule has fired.
			index++; // next pass
			/*
			 * keep firing if rules are fired OR picks were added and there are more rules to
			 * fire.
			 */
		} while (repeatFiring && (picksChanged || count > 0) && !m_state.getStopFiring() && rulesList.size() > 0
				&& index < MAX_FIRES);
		// Without repeat firing only one rule pass runs. This loop then applies picks, constraints
		// and pick expansion until the state settles. index carries over, so both loops together
		// stay under MAX_FIRES passes.
		if (!repeatFiring && (picksChanged || count > 0) && !m_state.getStopFiring()) {
			/*
			 * Rules fired or picks changed in the last pass. No rules are fired here; the
			 * remaining picks, constraints and expanded picks are applied until the state
			 * no longer changes.
			 */
			boolean hasStateChanged = false;
			if (m_state.getLog() != null) {
				m_state.log("Applying picks");
			}
			do {
				if (m_remainingPicks != null && m_remainingPicks.size() > 0) {
					applyPicks = new ApplyPicks(m_state, (IModelBean) getRoot(), m_picks, m_usingXmlPicks);
					if (m_remainingPicks != null) {
						applyPicks.setRemainingPicks(m_remainingPicks);
					}
					if (m_state.getLog() != null) {
						m_state.log("  Applying picks");
					}
					applyPicks.doWalk();
					if (index > 0) {
						if (m_state.getLog() != null) {
							m_state.log("  done");
						}
					}
					m_remainingPicks = applyPicks.getRemainingPicks();
					hasStateChanged = applyPicks.getHasStateChanged();
				}
				applyConstraints(false);
				m_pickExpander.doWalk();
				if (m_pickExpander.getHasStateChanged()) {
					hasStateChanged = true;
				}
				index++; // next pass
				/* if there's no state change then this loop will be done only once */
			} while (hasStateChanged && index < MAX_FIRES);
			if (m_state.getLog() != null) {
				m_state.log("done");
			}
		}
		/*
		 * Now, before we finish, resolve constraints if _model.resolveConstraints and
		 * _model.resolveItemName are set in state.
		 */
		applyConstraints(true);
		if (applyPicks != null) {
			applyPicks.handleSubConfigurations(configState);
		}

		applyMessages();

		// don't forget about expandPicks ( for certain type of Message Colllections)
		m_pickExpander.applyMessages();
		// record whether the model has errors.
		if (configState.getModel().getHasErrors()) {
			// _errorsInModel is written as 1 or 0 on every firing.
			configState.add(configState.getModel().getName(),
					new ConfigProperty("_errorsInModel", new Integer(1), 1),
					1);
		} else {
			configState.add(configState.getModel().getName(),
					new ConfigProperty("_errorsInModel", new Integer(0), 1),
					1);
		}
		if (m_state.getLog() != null) {
			long diff = System.currentTimeMillis() - firingStarted;
			m_state.log("took " + diff + "ms.");
		}
		// Rules still in the copy never fired. For example, 40 collected rules with 12 left gives
		// 28 fired rules.
		m_firedRuleCount = m_totalRuleCount - rulesList.size();
	}

	public boolean getHasErrors() {
		return m_hasErrors;
	}

	/**
	 * Attaches each collected constraint message to the model.
	 */
	public void applyMessages() {
		Iterator messageReferences = m_messages.iterator();
		IModelBean model = (IModelBean) getRoot();
		while (messageReferences.hasNext()) {
			ItemReference ref = (ItemReference) messageReferences.next();
			try {
				IItemBean messageItem = model.getObject(ref.getPickName());
				MessageBean msg = new MessageBean(messageItem, null, ref.getMessageType(), ref.getMessage());
				model.setMessage(msg);
			} catch (SelnoliaException e) {
				// ignore the exception here the target message pick
				// is obviously not in the tree anymore, so don't do anything.
			}
		}

	}

	/**
	 * Figures out whether there are any picks that match the hints we have put a
	 * aside. If so, hint and / or constraint flags and messages are set in the
	 * object model.
	 * 
	 * @param resolve if set to true, resolve the constraints if any exist. if false,
	 *                just look at existing picks.
	 * 
	 * @exception SelnoliaException thrown when a constraint table fails.
	 * 
	 * 
	 */
	void applyConstraints(boolean resolve) throws SelnoliaException {
		// With no constraint tables nothing happens, and earlier messages and hints stay in place.
		if (m_tables.size() > 0) {
			/* check to see if we are supposed to resolve constraints. */
			/* if these aren't present in state then don't even check */
			boolean resolveConstraints = false;
			String resolveItemName = null;
			if (resolve) {
				// Resolving needs both state entries, a property of type 0 and a value of exactly
				// "yes" or "true". Unlike REPEAT FIRING, this comparison is case-sensitive.
				if (m_state.exists("_model.resolveConstraints")
						&& m_state.exists("_model.resolveItemName")) {
					IStateEntry resolveConstraintsEntry = m_state.getStateEntry("_model.resolveConstraints");
					IStateEntry resolveItemNameEntry = m_state.getStateEntry("_model.resolveItemName");
					IProperty prop = resolveConstraintsEntry.getProperty();
					IProperty itemNameProp = resolveItemNameEntry.getProperty();
					String itemName = itemNameProp.getValue().toString();
					if (prop != null && prop.getType() == 0
							&& ((prop.getValue().toString()).equals("yes")
									|| (prop.getValue().toString()).equals("true"))
							&& itemName != null) {
						resolveConstraints = true;
						resolveItemName = itemName;
					}
				}
			}
			// Messages and hints are rebuilt from scratch on each call, so they reflect only the
			// current picks.
			m_messages.clear();
			m_hints.clear();

			ArrayList picks = getPicks();
			for (int i = 0; i < m_tables.size(); i++) {

				ConstraintTable table = (ConstraintTable) m_tables.get(i);
				int count = 0;
				table.setModel((IModelBean) getRoot());
				count = table.perform(picks);
				/*
				 * A table with at least one hit may be resolved.
				 */
				if (count > 0 && resolveConstraints && table.getMessageType() != 0) {
					// Tables with message type 0 are never resolved, and resolving happens only
					// when called with resolve set to true.
					table.resolve(picks, resolveItemName);
				}
				addHints(table.getHints());
				addMessages(table);
			}
			// mark each hinted item as constrained and set its constraint message.
			Iterator hintReferences = m_hints.values().iterator();
			IModelBean model = (IModelBean) getRoot();
			while (hintReferences.hasNext()) {
				ItemReference ref = (ItemReference) hintReferences.next();
				try {
					String n = ref.getPickName();
					IItemBean item = model.getObject(n);
					if (item != null) {
						item.setIsConstrained(true);
						item.setConstraintType(ref.getMessageType());
						item.setConstraintMessage(ref.getMessage());
						/* mark resolvable constraints with a transient property */
						if (ref.getMessageType() > 1) {
							ConfigProperty resolvableProperty = new ConfigProperty("_resolvableConstraint", "yes", 0);
							// Only message types above 1 get the transient _resolvableConstraint
							// flag. Any old flag is removed first so the item holds a single copy.
							item.getProperties().remove("_resolvableConstraint");
							resolvableProperty.setTransient();
							item.set(resolvableProperty);
						}
					}
				} catch (SelnoliaException e) {
					// ignore the exception here the target message pick
					// is obviously not in the tree anymore, so don't do anything.
				}
			}
		}

	}

	/*
	 * adds the passed in hints to the hint list.
	 */
	private void addHints(ArrayList newHints) {
		if (newHints != null) {
			for (int i = 0; i < newHints.size(); i++) {
				ItemReference ref = (ItemReference) newHints.get(i);
				ItemReference item = null;
				// Null references are skipped; the warning is written only when debug logging is
				// enabled.
				if (ref == null) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.warn("The ItemReference is null,"
								+ "  Skipping the step to avoid throwing an exception. " + "Should be reviewed for funtionality");
					}
				} else if ((item = (ItemReference) m_hints.get(ref.getPickName())) != null) {
					/*
					 * if two hints from different tables hit on the same item then get the one with
					 * the highest value.
					 */
					if (ref.getMessageType() > item.getMessageType()) {
						// For each item the hint with the highest message type wins. On a tie the
						// hint seen first is kept.
						m_hints.put(ref.getPickName(), ref);
					} // else toss the current hint.

				} else {
					m_hints.put(ref.getPickName(), ref);
				}
			}
		}
	}

	/*
	 * add messages to the message list from the constraint table.
	 */
	private void addMessages(ConstraintTable table) {
		ArrayList newMessages = table.getMessages();
		if (newMessages != null) {
			for (int i = 0; i < newMessages.size(); i++) {
				ItemReference ref = (ItemReference) newMessages.get(i);
				ItemReference item = null;
				// Messages are not deduplicated; each table's messages are appended in table
				// order.
				m_messages.add(ref);
			}
		}
	}

	/**
	 * isConstraintPick - returns true if an item is ultimately selectable. An item
	 * is selectable if it is a rule pick or if it and all parents in the path are
	 * viewable. Note that the item may not currently be a pick in the
	 * configuration.
	 * 
	 * @param itemName item name to be checked.
	 */
	public boolean isConstraintPick(String itemName) {
		boolean ret = true;
		IModelBean model;
		IItemBean item;
		try {
			ConfigState configState = (ConfigState) m_state;
			model = configState.getModel();
			item = model.getObject(itemName);
			IItemBean anItem = item;
			// A rule pick is selectable whether or not it or its parents are viewable.
			if (item.getIsRulePick()) {
				return true;
			}
			// Every item from the given one up to the root must be viewable, and the walk stops at
			// the first one that is not.
			do {
				if (!item.getIsViewable()) {
					ret = false;
				}
				// move to the parent; the loop terminates at the root.
				if (item.getId() == 0) {
					item = null;
				} else {
					item = model.getParentObject(item.getId());
				}
			} while (item != null && ret);
		} catch (SelnoliaException ce) {
			// Any lookup failure, such as an unknown item name, counts as not selectable.
			ret = false;
		}
		return ret;
	}

	/**
	 * Returns the picks of the model that are constraint picks.
	 */
	public ArrayList getPicks() {
		ArrayList picks = new ArrayList();
		IListType l = null;
		try {
			IModelBean m = (IModelBean) getRoot();
			l = m.getListProperty("_pickItems");
		} catch (BadTypeException e) { /*
										 * We don't really care about this exception...it just means we have no picks
										 * list on the model yet.
										 */

		}
		// Without a _pickItems list an empty list is returned, so constraint tables see no picks.
		if (l != null) {
			List list = l.getValues();
			// keep only the picks that are constraint picks
			picks = new ArrayList(list.size());
			for (int i = 0; i < list.size(); i++) {
				String aPick = (String) list.get(i);
				if (isConstraintPick(aPick)) {
					picks.add(aPick);
				}
			}
		}
		return picks;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selnolia.api.apps.configurator.IRuleFirer#getTotalNumberOfRules()
	 */
	public int getTotalNumberOfRules() {
		// Stays -1 until onFinishTraversal has run.
		return m_totalRuleCount;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selnolia.api.apps.configurator.IRuleFirer#getNumberOfFiredRules()
	 */
	public int getNumberOfFiredRules() {
		return m_firedRuleCount;
	}

	/**
	 * getMessages
	 * 
	 * @return ArrayList
	 */
	public ArrayList getMessages() {
		ConfigState configState = (ConfigState) m_state;
		IModelBean model = configState.getModel();
		// These are the model's messages, set by applyMessages, not the list collected from
		// constraint tables.
		return model.getMessages();
	}
}
