/*
 * Handles a price list's assignment rule page. Depending on the op parameter, it enables or
 * disables rules in bulk, deletes one rule, or updates a rule's fields and conditions, then has
 * the price list's rule file rewritten. Each request that gets past its action ends in
 * setRuleListBean, which loads the price list's rules, sorts them with CompareItems, and puts them
 * in the request with their count and sort key. The update path first pushes negations on AND/OR
 * condition nodes down the condition tree, then applies the form fields and updates the rule and
 * each condition node. The fields m_curRule and sortBy carry state between these methods during a
 * request.
 */
package com.selnolia.reference.apps.pricingMgr.pricingAdmin.controller;

import com.selnolia.api.apps.appUtils.FormattingUtilities;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignment;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignmentCondition;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceList;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.IRdPriceListAssignment;
import com.selnolia.bean.simple.IRdPriceListAssignmentList;
import com.selnolia.bean.simple.PriceListAssignmentBean;
import com.selnolia.bean.simple.PriceListAssignmentListBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PricingRuleDefinitionController extends ForwardController {
	private static final Logger log = LogManager
			.getLogger(PricingRuleDefinitionController.class);

	// Attribute names used for the rules retrieved
	public static final String RULE_DEFS = "RuleDefinitions";

	public static final String RULE_DEFS_COUNT = "RuleDefinitionsCount";

	public static final String RULE_PARENT = "RuleParentId";

	public static final String RULE_ITEMRULES = "RuleItemRules";

	// Condition type and boolean operator codes of assignment conditions
	public static final int RULEFRAG_TYPE_OP = 0;

	/**
	 * ANDNOT and ORNOT are AND and OR plus 2; convertConditions relies on this when it subtracts 2
	 * to drop the negation.
	 */
	public static final int RULEFRAG_OP_ANDNOT = 2;

	public static final int RULEFRAG_OP_ORNOT = 3;

	public static final int RULEFRAG_OP_OR = 1;

	public static final int RULEFRAG_OP_AND = 0;

	/**
	 * notChildFragments sets or clears this code only on leaf conditions.
	 */
	public static final int RULEFRAG_OP_NOT = 4;

	/**
	 * Sort key sent to the JSP. setRuleListBean assigns it on each request before sorting.
	 */
	String sortBy = "rulename";

	/**
	 * Rule being updated. getCurrentRule sets it in updateRule and setOtherChanges reads it; it is
	 * null if ruleId is missing or not positive.
	 */
	IBizPriceListAssignment m_curRule = null;

	@SuppressWarnings("unchecked")
	public void execute() throws ControllerException, ICCException, IOException {
		// Only save, delete and update perform an action, but any non-null op still triggers the
		// rule file rewrite below.
		String op = request.getParameter("op");

		if (op != null) {
			if (op.equals("save")) {
				try {
					doSave();
				} catch (Exception e) {
					log.error("could not save rule statuses", e);
					// A failed save is logged and rethrown wrapped, so the rule file rewrite and
					// the list reload are not reached.
					throw new ICCException(e);
				}

			} else if (op.equals("delete")) {
				deleteRule();
			} else if (op.equals("update")) {
				updateRule();
			}
		}
		// The rewrite follows the action and comes before the list reload. priceListKey must parse
		// as a Long, or a NumberFormatException is thrown.
		if (op != null) {
			// the price list's rule file, which the pricing engine compiles, follows its stored rules
			((IPriceList) OMWrapper.getObject(IPriceList.class)).writeRulesFile(new Long(request.getParameter("priceListKey")));
		}
		setRuleListBean();

		callJSP();
	}

	private void doSave() throws ICCException {
		editExistingItemRules();
	}

	/**
	 * editSequence holds the keys of the rules to update, converted to Longs by cvtToLongArrayList
	 * and handled in order. A missing or empty value changes nothing.
	 */
	private void editExistingItemRules() throws ICCException {
		String editSequence = request.getParameter("editSequence");
		if (editSequence != null && editSequence.length() > 0) {
			ArrayList al = FormattingUtilities.cvtToLongArrayList(editSequence);
			int size = al.size();
			Long itemRuleId = null;
			for (int i = 0; i < size; i++) {
				itemRuleId = (Long) al.get(i);
				editRule(itemRuleId);
			}
		}
	}

	/**
	 * Any value other than "1", including a missing parameter, gives status 1. For example, key 42
	 * with disableCheckPoint42=1 ends at status 2. The rule is restored with a new DataContext and
	 * persisted with oDc, whose access check is disabled.
	 */
	private void editRule(Long RuleId) throws ICCException {
		PriceListAssignmentBean ir = null;
		String irId = RuleId.toString();
		String cp = request.getParameter("disableCheckPoint" + irId);
		DataContext oDc = new DataContext();
		oDc.disableAccessCheck();
		try {
			ir = (PriceListAssignmentBean) OMWrapper
					.getObjectByName("com.selnolia.bean.simple.PriceListAssignmentBean");
			ir.restore(new DataContext(), QueryHelper
					.newWhereClause("PLAKey",
							DsQueryOperators.EQUALS, irId));
			if (cp != null && cp.equals("1")) { // checked checkpoint=disable
												// selnolia status code 2
				ir.setPrStatus(new Long(2L));
			} else { // not checked checkpoint=enable selnolia status code 1
				ir.setPrStatus(new Long(1L));
			}
		} catch (NumberFormatException e) {
			throw new ICCException(e);
		}
		ir.persist(oDc);
	}

	@SuppressWarnings("unchecked")
	private void setRuleListBean() throws ControllerException, ICCException,
			IOException {
		// priceListKey is required here: a missing or non-numeric value throws
		// NumberFormatException before anything is loaded.
		Long priceListKey = new Long(request.getParameter("priceListKey"));

		IRdPriceListAssignmentList ruleList = getAssignedRuleList(priceListKey);
		// getAssignedRuleList returns null after a failed instantiation or restore; that null is
		// turned into an ICCException here.
		if (ruleList == null) {
			throw new ICCException("could not load assigned rule list");
		}

		ListIterator li = ruleList.getIterator();

		ArrayList ruleIDs = new ArrayList();
		// Need to use the Iterator, so the Rule must be added to a List to use
		// the Java sort
		ArrayList ruleDefs = new ArrayList();
		while (li.hasNext()) {
			IRdPriceListAssignment r = (IRdPriceListAssignment) li.next();
			ruleIDs.add(r.getPLAKey());
			ruleDefs.add(r);
		}

		Integer ruleDefsCount = new Integer(ruleDefs.size());

		// Place the total rule count into the request scope for use by JSTL
		// c:forEach loop or JSP
		String sortType = request.getParameter("sortType");
		if (sortType == null || sortType.length() == 0) {
			sortBy = "rulename";
		} else {
			sortBy = sortType;
		}
		// The order comes from CompareItems, which is given this controller. sortBy is assigned
		// just before, so it holds the request's sortType or "rulename".
		Collections.sort(ruleDefs, new CompareItems(this));
		request.setAttribute(RULE_DEFS, ruleDefs);
		request.setAttribute(RULE_DEFS_COUNT, ruleDefsCount);
		request.setAttribute("sortBy", sortBy);
		request.setAttribute("priceListKey", priceListKey);
	}

	private IRdPriceListAssignmentList getAssignedRuleList(Long priceListKey) {
		PriceListAssignmentListBean ruleListBean = null;

		try {

			ruleListBean = (PriceListAssignmentListBean) OMWrapper
					.getObjectByName("com.selnolia.bean.simple.PriceListAssignmentListBean");
			// Both failure paths return null: an instantiation failure happens before ruleListBean
			// is assigned, and a restore failure clears it.
			ruleListBean.restore(null, QueryHelper.newWhereClause(
					"PriceListKey", DsQueryOperators.EQUALS, priceListKey));
		} catch (ObjMgrException ex) {
			log.error("could not instantiate ruleListBean");
			ex.printStackTrace();
		} catch (DataServicesException ex1) {
			log.error("could not restore rule list");
			ex1.printStackTrace();
			ruleListBean = null;
		}
		return ruleListBean;
	}

	/**
	 * Does nothing when ruleId is absent; a non-numeric ruleId makes Long.valueOf throw
	 * NumberFormatException.
	 */
	private void deleteRule() throws ICCException {
		String ruleId = request.getParameter("ruleId");

		if (ruleId != null) {
			IBizPriceListAssignment aRule = (IBizPriceListAssignment) OMWrapper
					.getObject(IBizPriceListAssignment.class, Long
							.valueOf(ruleId));

			aRule.remove();
		}
	}

	/**
	 * getCurrentRule normalises the conditions while loading the rule. The form fields are then
	 * applied, the rule is updated, and each condition node is updated, parents before children.
	 */
	private void updateRule() throws ControllerException, ICCException,
			IOException {

		m_curRule = getCurrentRule();

		setOtherChanges();

		m_curRule.update();

		IBizPriceListAssignmentCondition root = (IBizPriceListAssignmentCondition) m_curRule
				.getRootCondition();
		if (root != null) {
			updateFragments(root);
		}
	}

	/**
	 * The name changes only if the trimmed value is non-empty, and a missing description or
	 * comments becomes "". trigger, priceListKey and the six date fields must be numeric strings,
	 * or NumberFormatException is thrown.
	 */
	private void setOtherChanges() throws ICCException {
		String name = request.getParameter("NewName");
		if (name != null) {
			name = name.trim();
			if (name.length() > 0) {
				m_curRule.setName(name);
			}
		}

		String descr = request.getParameter("NewDescription");
		if (descr == null) {
			descr = "";
		}
		m_curRule.setDescription(descr);

		String comments = request.getParameter("NewComments");
		if (comments == null) {
			comments = "";
		}
		m_curRule.setComments(comments);

		String trigger = request.getParameter("trigger");
		m_curRule.setTrigger(new Long(trigger));

		// This is the pricelistkey set in URL
		String priceListKey = request.getParameter("priceListKey");
		m_curRule.setPriceListKey(new Long(priceListKey));

		int month = new Integer(request.getParameter("EffectiveMonth"))
				.intValue();
		int day = new Integer(request.getParameter("EffectiveDate"))
				.intValue();
		int year = new Integer(request.getParameter("EffectiveYear"))
				.intValue();
		// GregorianCalendar months count from zero and the form value is passed as is. For
		// example, EffectiveMonth 2 with EffectiveDate 15 gives the 15th of March at 00:00:00 in
		// the default time zone.
		Timestamp effective = new Timestamp(new GregorianCalendar(year, month,
				day, 0, 0, 0).getTime().getTime());
		m_curRule.setStartDate(effective);

		month = new Integer(request.getParameter("ExpirationMonth")).intValue();
		day = new Integer(request.getParameter("ExpirationDate")).intValue();
		year = new Integer(request.getParameter("ExpirationYear")).intValue();
		// Expiration is set to 23:59:59 so the whole expiration day falls inside the range.
		Timestamp expiration = new Timestamp(new GregorianCalendar(year, month,
				day, 23, 59, 59).getTime().getTime());
		m_curRule.setEndDate(expiration);

		User user = User.getCurrentUser();
		String op = request.getParameter("op");
		// "saveNewRuleandReturn" gives status 0 and fills the creator and creation date. Any other
		// op gives status 1 and sets only the updated-by fields.
		if (op.equals("saveNewRuleandReturn")) {
			m_curRule.setStatus(new Long(0));
			m_curRule.setCreatedBy(user.getUserKey());
			m_curRule.setUpdatedBy(user.getUserKey());
			m_curRule.setCreationDate(new Timestamp(System.currentTimeMillis()));
			m_curRule.setUpdateDate(new Timestamp(System.currentTimeMillis()));

		} else {
			m_curRule.setStatus(new Long(1));
			m_curRule.setUpdatedBy(user.getUserKey());
			m_curRule.setUpdateDate(new Timestamp(System.currentTimeMillis()));

		}
	}

	/**
	 * Pre-order walk: each node is updated before its children, through the whole tree below
	 * parent.
	 */
	private void updateFragments(IBizPriceListAssignmentCondition parent)
			throws ICCException {
		parent.update();
		ArrayList children = parent.getChildren();
		Iterator i = children.iterator();

		while (i.hasNext()) {
			IBizPriceListAssignmentCondition child = (IBizPriceListAssignmentCondition) i
					.next();
			updateFragments(child);
		}
	}

	/**
	 * Returns null when ruleId is missing or not greater than zero, and turns a non-numeric ruleId
	 * into an ICCException. A loaded rule has its conditions normalised straight away.
	 */
	private IBizPriceListAssignment getCurrentRule() throws ICCException {
		String ruleId = request.getParameter("ruleId");
		IBizPriceListAssignment ir = null;
		try {
			if (ruleId != null) {
				Long rId = new Long(ruleId);
				if (rId > 0) {

					ir = (IBizPriceListAssignment) OMWrapper.getObject(
							IBizPriceListAssignment.class, rId);
					IBizPriceListAssignmentCondition root = (IBizPriceListAssignmentCondition) ir
							.getRootCondition();
					if (root != null) {
						convertConditions(root);
					}
				}

			}
		} catch (NumberFormatException e) {
			throw new ICCException("ruleId NumberFormatException");
		}
		return ir;
	}

	/**
	 * Walks down operator nodes. The first ANDNOT or ORNOT met on a path becomes AND or OR and its
	 * children are negated; notChildFragments then handles everything beneath it, so this walk
	 * stops there. For example, ANDNOT over leaf X and an OR node over leaves Y and Z becomes AND
	 * over NOT X and an AND node over NOT Y and NOT Z.
	 */
	private void convertConditions(IBizPriceListAssignmentCondition parent)
			throws ICCException {
		if (parent.getConditionType().intValue() != RULEFRAG_TYPE_OP) {
			return; // This is a rule so leave handling of this to it's fragment
		}

		if (parent.getBooleanOperator().intValue() == RULEFRAG_OP_ANDNOT
				|| parent.getBooleanOperator().intValue() == RULEFRAG_OP_ORNOT) {
			parent.setBooleanOperator(new Long(parent.getBooleanOperator()
					.intValue() - 2));
			notChildFragments(parent, true);
			return;
		}

		ArrayList children = parent.getChildren();
		Iterator i = children.iterator();

		while (i.hasNext()) {
			IBizPriceListAssignmentCondition child = (IBizPriceListAssignmentCondition) i
					.next();
			if (child.getConditionType().intValue() == RULEFRAG_TYPE_OP) {
				convertConditions(child);
			}
		}
	}

	/**
	 * When flip is true, negates each child by De Morgan's laws: AND and OR nodes swap, and leaves
	 * toggle NOT. ORNOT and ANDNOT children always lose their NOT part. When flip is false, AND
	 * and OR nodes and leaves stay as they are, but the walk still goes down to convert nested
	 * negated operators.
	 */
	public void notChildFragments(IBizPriceListAssignmentCondition parent,
			boolean flip) throws ICCException {
		ArrayList children = parent.getChildren();
		Iterator i = children.iterator();

		while (i.hasNext()) {
			IBizPriceListAssignmentCondition child = (IBizPriceListAssignmentCondition) i
					.next();
			if (child.getConditionType().intValue() == RULEFRAG_TYPE_OP) {
				Long opCode = child.getBooleanOperator();
				boolean childFlip = flip;
				if (opCode.intValue() == RULEFRAG_OP_OR) {
					if (flip) { // swap
						child.setBooleanOperator(new Long(RULEFRAG_OP_AND));
					}
				} else if (opCode.intValue() == RULEFRAG_OP_AND) {
					if (flip) { // swap
						child.setBooleanOperator(new Long(RULEFRAG_OP_OR));
					}
				} else if (opCode.intValue() == RULEFRAG_OP_ORNOT) {
					if (flip) // convert to AND
					{
						child.setBooleanOperator(new Long(RULEFRAG_OP_AND));
					} else // convert to OR
					{
						child.setBooleanOperator(new Long(RULEFRAG_OP_OR));
					}
					// Negating an ORNOT cancels its own negation, so its children get the opposite
					// of the parent's flip.
					childFlip = !flip;
				} else if (opCode.intValue() == RULEFRAG_OP_ANDNOT) {
					if (flip) // convert to OR
					{
						child.setBooleanOperator(new Long(RULEFRAG_OP_OR));
					} else // convert to AND
					{
						child.setBooleanOperator(new Long(RULEFRAG_OP_AND));
					}
					childFlip = !flip;
				}

				// Operator codes outside AND, OR, ANDNOT and ORNOT keep their value, but their
				// children are still visited with the same flip.
				notChildFragments(child, childFlip);
			} else {
				// A flipped leaf whose operator is null or anything other than NOT gets NOT; a
				// leaf already marked NOT has its operator cleared to null.
				if (flip) {
					if (child.getBooleanOperator() != null
							&& child.getBooleanOperator().intValue() == RULEFRAG_OP_NOT) {
						child.setBooleanOperator(null);
					} else {
						child.setBooleanOperator(new Long(RULEFRAG_OP_NOT));
					}
				}
			}
		}
	}
}
