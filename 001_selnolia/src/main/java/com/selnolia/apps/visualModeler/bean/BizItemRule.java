package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizItemRule;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.apps.visualModeler.IBizRule;
import com.selnolia.api.apps.visualModeler.IBizVersion;
import com.selnolia.api.apps.visualModeler.IPresItem;
import com.selnolia.api.apps.visualModeler.IPresRule;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.visualModeler.util.ConflictResolver;
import com.selnolia.apps.visualModeler.util.VMConstants;
import com.selnolia.bean.simple.IAccItemRule;
import com.selnolia.bean.simple.IRdItemRule;
import com.selnolia.bean.simple.ItemRuleBean;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A stateful bean used to manage rule assignments to model items.  
 * See <code>IBizItemRule</code> for more business method details.
 * @see com.selnolia.api.apps.visualModeler.IBizItemRule
 */
public class BizItemRule extends BizCmgtElement 
	implements IBizItemRule {

	private static final Logger   log         = LogManager.getLogger(BizItemRule.class);
		
		private ItemRuleBean m_itemRuleBean;

		/**
		 * Returns an empty rule assignment object.  This is for create.
		 * @exception ICCException
		 * @see #create()
		 */
		public BizItemRule () 
			throws ICCException {

			// The bean starts empty; nothing is stored until the fields are set and create() is
			// called.
			m_itemRuleBean = (ItemRuleBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ItemRuleBean");
		}


		/**
		 * Loads the specified rule assignment.
		 * @param id the rule assignment id.
		 * @exception ICCException
		 */
		public BizItemRule (Long id) 
			throws ICCException {

			m_itemRuleBean = (ItemRuleBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ItemRuleBean");
		  load (id);
		}


		/**
		 * Creates a new assignment object from the specified arguments.
		 * @param versionId the version id.
		 * @param itemId the item id.
		 * @param ruleId the rule id.
		 * @exception ICCException
		 */
		public BizItemRule(Long versionId, Long itemId, Long ruleId)
			throws ICCException {

			// This constructor stores the assignment at once. Calling create() afterwards would
			// persist it again.
			m_itemRuleBean = (ItemRuleBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ItemRuleBean");
			m_itemRuleBean.setVersionKey(versionId);
			m_itemRuleBean.setItemKey(itemId);
			m_itemRuleBean.setRuleKey(ruleId);
			DataContext dc = new DataContext();
			m_itemRuleBean.persist(dc);
		}


		/**
		 * Creates a new assignment object from the specifed arguments.  See
		 * <code>ItemRuleBean</code> for more parameter details.
		 * @see com.selnolia.bean.simple.ItemRuleBean
		 * @param versionId the version id.
		 * @param itemId the item id.
		 * @param ruleId the rule id.
		 * @param checkpoint the checkpoint number.
		 * @param sequenceNo the sequence number.
		 * @param startDate the start date of the rule assignment.
		 * @param endDate the end date of the rule assignment.
		 * @exception ICCException
		 */
		public BizItemRule(Long versionId, 
											 Long itemId, 
											 Long ruleId, 
											 Long checkpoint, 
											 Long sequenceNo, 
											 Timestamp startDate,
											 Timestamp endDate) 
		throws ICCException {

			m_itemRuleBean = (ItemRuleBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ItemRuleBean");
			// New keys are generated before persisting so the row gets its own id. The
			// three-argument constructor does not call this.
			m_itemRuleBean.generateKeys();
			m_itemRuleBean.setVersionKey(versionId);
			m_itemRuleBean.setItemKey(itemId);
			m_itemRuleBean.setRuleKey(ruleId);
			m_itemRuleBean.setCheckPoint(checkpoint);
			m_itemRuleBean.setSequenceNumber(sequenceNo);
			m_itemRuleBean.setStartDate(startDate);
			m_itemRuleBean.setEndDate(endDate);
			
			DataContext dc = new DataContext();
			m_itemRuleBean.persist(dc);
		}

		/**
		 * See <code>IBizCmgtElement</code> interface.
		 */
		public int create ()
			throws ICCException {
			
			DataContext dc = new DataContext();
			m_itemRuleBean.persist(dc);
			return 0;
		}
		/**
		 * See <code>IBizCmgtElement</code> interface.
		 */
		public int load (Long id) 
			throws ICCException {

			// A null id fails on unboxing here. An id of zero or below loads nothing, returns -1
			// and leaves the bean as it was.
			if (id > 0L) {
				m_itemRuleBean.setItemRuleKey(id);
				try {
					DataContext dc = new DataContext();
					m_itemRuleBean.restore(dc, null);
				}
				catch (InvalidBizobjException e) {
					throw new ICCException(e);
				}
				return 0;
			}
			return -1;
		}

		/**
		 * See <code>IBizCmgtElement</code> interface.
		 */
		public int update ()
			throws ICCException {

			m_itemRuleBean.persist();
			return 0;
		}

		/**
		 * See <code>IBizCmgtElement</code> interface.
		 */
		public int remove ()
			throws ICCException {

			// erase followed by persist deletes the stored row. A fresh empty bean then replaces
			// it, so later getters read an unloaded bean rather than the deleted values.
			DataContext dc = new DataContext();
			m_itemRuleBean.erase();
			m_itemRuleBean.persist(dc);
			m_itemRuleBean = (ItemRuleBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ItemRuleBean");
			return 0;
		}

		/**
		 * Returns the element type of an item rule.
		 * @return the item rule element type.
		 */
		public int getElementType() {
			
			return 8;
		}

		/**
		 * See <code>IRdItemRule</code> interface.
		 */
		public Long getId() {

			return m_itemRuleBean.getItemRuleKey();
		}

		/**
		 * See <code>IRdItemRule</code> interface.
		 */
		public Long getVersionId() {

			return m_itemRuleBean.getVersionKey();
		}

		/**
		 * See <code>IRdItemRule</code> interface.
		 */
		public Long getCheckPoint() {
			
			return m_itemRuleBean.getCheckPoint();
		}

		/**
		 * See <code>IRdItemRule</code> interface.
		 */
		public Timestamp getEndDate() {
			return m_itemRuleBean.getEndDate();
		}

		/**
		 * See <code>IRdItemRule</code> interface.
		 */
		public Timestamp getStartDate() {

			return m_itemRuleBean.getStartDate();
		}

		/**
		 * See <code>IRdItemRule</code> interface.
		 */
		public Long getItemId() {

			return m_itemRuleBean.getItemKey();
		}

		/**
		 * See <code>IRdItemRule</code> interface.
		 */
		public Long getRuleId() {

			return m_itemRuleBean.getRuleKey();
		}

		/**
		 * See <code>IRdItemRule</code> interface.
		 */
		public Long getSequenceNo() {

			return m_itemRuleBean.getSequenceNumber();
		}

		/**
		 * Get the resident persistable object.
		 * @return the resident persistable object.
		 */
		public IRdItemRule getItemRuleBean() {

			return ((IRdItemRule)m_itemRuleBean);
		}

		/**
		 * Gets the Rule assigned.
		 * @return the BizRule bean object.
		 */
		public IPresRule getRule () 
			throws ICCException {
		    // The rule is fetched once by rule key and then cached. setRuleId does not clear this
		    // cache, so getRule keeps returning the earlier rule until setRule replaces it.
		    if (m_ruleBean == null) 
				m_ruleBean = (IBizRule)OMWrapper.getObject(IBizRule.class, m_itemRuleBean.getRuleKey());
			return m_ruleBean;
		}

		public void setRule (IPresRule rule) {
		    m_ruleBean = rule;
		}

		/**
		 * Gets the Item to which the rule is being assigned.
		 * @return the BizItem bean for the item.
		 */
		public IPresItem getItem() 
			throws ICCException {
				
				IBizItem i = (IBizItem)OMWrapper.getObject(IBizItem.class, m_itemRuleBean.getItemKey());
				
			return i;
		}

		/**
		 * Gets the model name associated with this rule assignment.
		 * @return the model name.
		 * @exception ICCException
		 */
		public String getModelName () 
			throws ICCException {

				IBizVersion v = (IBizVersion)OMWrapper.getObject(IBizVersion.class, getVersionId());
			String result = v.getModelName();
			return result;
		}

		/**
		 * Gets the modle group name associated with this rule assignment.
		 * @return the model group name.
		 * @exception ICCException
		 */
		public String getModelGroupName () 
			throws ICCException {
				// The group path is reached through the item's model, so it takes two lookups.
				IBizItem i = (IBizItem)getItem();
				IBizModel m = (IBizModel)i.getModel();

				String result = m.getRelativeModelGroupPath();

				return result;
		}

		/**
		 * Gets the path to the rule assignment in a model.
		 * @return the path in which the rule was assigned.
		 * @exception ICCException
		 */
		public String getAttachPoint () 
			throws ICCException {
				IBizItem i = (IBizItem)getItem();
				String result = i.getPath ();
			return result;
		}


		/**
		 * See <code>IBizCmgtElement</code> interface.
		 */
		public int delete () 
			throws ICCException {

			int retval = 0;
			retval = remove ();
			return retval;
		}
		/**
		 * See <code>IRdItemRule</code> interface.
		 */
		public void setId(Long key) 
			throws ICCException {

			m_itemRuleBean.setItemRuleKey(key);
		}

		/**
		 * See <code>IRdItemRule</code> interface.
		 */
		public void setVersionId(Long key)
			throws ICCException {

			m_itemRuleBean.setVersionKey(key);
		}

		/**
		 * See <code>IRdItemRule</code> interface.
		 */
		public void setCheckPoint(Long checkPnt)
			throws ICCException {
			
			m_itemRuleBean.setCheckPoint(checkPnt);
		}

		/**
		 * See <code>IRdItemRule</code> interface.
		 */
		public void setEndDate(Timestamp date)
			throws ICCException {

			m_itemRuleBean.setEndDate(date);
		}

		/**
		 * See <code>IRdItemRule</code> interface.
		 */
		public void setStartDate(Timestamp date)
			throws ICCException {

			m_itemRuleBean.setStartDate(date);
		}

		/**
		 * See <code>IRdItemRule</code> interface.
		 */
		public void setItemId(Long key)
			throws ICCException {

			m_itemRuleBean.setItemKey(key);
		}

		/**
		 * See <code>IRdItemRule</code> interface.
		 */
		public void setRuleId(Long key)
			throws ICCException {

			m_itemRuleBean.setRuleKey(key);
		}

		/**
		 * See <code>IRdItemRule</code> interface.
		 */
		public void setSequenceNo(Long seq)
			throws ICCException {

			m_itemRuleBean.setSequenceNumber(seq);
		}

		/**
		 * Sets the resident persistable object.
		 * @param irb the persistable object.
		 */
		public void setItemRuleBean(IAccItemRule irb) {

			// Any implementation other than ItemRuleBean throws ClassCastException here.
			m_itemRuleBean = (ItemRuleBean)irb;
		}

		/**
		 * Clones the rule assignment.
		 * @param parentId the parent id.
		 * @param destRulesInScope the destination rules in scope.
		 * @param conflicts a hashtable of conflicts encountered.
		 * @exception ICCException
		 */
		public void clone (Long parentId, ArrayList destRulesInScope, Hashtable conflicts) 
			throws ICCException {
				// The copy attaches to item parentId. Its rule is the destination rule with the
				// same name, or a fresh copy of the source rule when no such rule exists.
				IBizItemRule clone = (IBizItemRule)OMWrapper.getObject(IBizItemRule.class);

				IBizRule srcRule = (IBizRule)getRule ();
				IBizRule destRule = getMatchingRuleFromList (destRulesInScope, srcRule);
				IBizItem item = (IBizItem) OMWrapper.getObject(IBizItem.class, parentId);

				if (destRule == null) {
			
						IBizModel m = (IBizModel)item.getModel();
				    Long id = m.getId();
						int destType = 2;
				    // When the item's model has a type other than 1, the rule copy goes to the
				    // model's parent model group instead of the model itself.
				    if (m.getType().intValue () != 1) {
								IBizModelGroup mg = (IBizModelGroup)OMWrapper.getObject(IBizModelGroup.class, m.getParentId());
					  id = mg.getId(); // we got a model group object
						destType = 1;
					}
					destRule = srcRule.clone(id);

  				ConflictResolver cr = new ConflictResolver (srcRule.getId(), "RULE_CREATED", destRule.getParentKey(), "RULE_CREATED", false);
		  		// This uses a fixed key, so each created rule replaces any earlier entry under
		  		// "RULE_CREATED" in the table.
		  		conflicts.put("RULE_CREATED", cr);
					// Adding the new rule to the caller's list lets later clones in the same pass
					// find it by name and reuse it instead of copying the rule again.
					destRulesInScope.add(destRule);
				}
				if (destRule != null) {
						clone.setItemId(parentId);
					clone.setRuleId(destRule.getId());
					clone.setCheckPoint(getCheckPoint());
					clone.setStartDate(getStartDate()); 
					clone.setEndDate(getEndDate());
					clone.setSequenceNo(getSequenceNo());
					// The copy takes the version of the destination item, not the version of this
					// assignment.
					clone.setVersionId(item.getVersionId());
					// The priority is resolved through the default chain, so the copy stores a
					// concrete value even when this assignment stored none.
					clone.setRulePriority(getRulePriority());
					clone.create();
				}
		}

		/**
		 * Get a persisted rule assignment in XML format that can be imported.
		 * @param outBuffer the  string buffer in which the persisted assignment
		 * must be written.
		 * @param aIndent the indent level for formating output.
		 * @exception ICCException
		 */
		public void toXML(StringBuffer outBuffer, int aIndent) 
			throws ICCException {
			
			IBizRule theRule = (IBizRule)getRule();

			outBuffer.append("\n").append(getIndentation(aIndent));
			outBuffer.append("<rule name=\"")
				.append(escapeXML(theRule.getName(), true)).append("\" ");
			
			outBuffer.append("begindate=\"")
				.append(formatTS(getStartDate())).append("\" ");
			
			outBuffer.append("enddate=\"")
				.append(formatTS(getEndDate())).append("\" ");
			
			// The trigger value is used as an array index, so a value outside RULE_TRIGGER_TEXT
			// throws ArrayIndexOutOfBoundsException.
			outBuffer.append("trigger=\"")
				.append(escapeXML(VMConstants.RULE_TRIGGER_TEXT[theRule.getTrigger().intValue()], true)).append("\" ");
			
			String firingPhasesString = theRule.getFiringPhasesString();
			
			outBuffer.append("firingphase=\"")
				.append(escapeXML(firingPhasesString)).append("\" ");
			
			outBuffer.append("classification=\"")
				.append(escapeXML(theRule.getRuleClassificationName(),true)).append("\" ");
				
			// The priority attribute comes from getRulePriority, so it is never empty. It also
			// closes the start tag.
			outBuffer.append("priority=\"")
				.append(getRulePriority().toString()).append("\">");
			// The rule body is nested one indent level deeper than the enclosing rule element.
			theRule.toXML(outBuffer, aIndent+1);
			
			outBuffer.append("\n").append(getIndentation(aIndent));
			outBuffer.append("</rule>");
		}

		// use to match a rule of a given model group to another model group
		//
		private IBizRule getMatchingRuleFromList (ArrayList list, IBizRule rule) {

				String ruleName = rule.getName();
				int len = list.size();
		IBizRule r = null;
		for (int i = 0; i < len; i++) {
			r = (IBizRule)list.get(i);
			if (r.getName().equals(ruleName))
				return r;
		}
		return null;
		}
		
    private IPresRule m_ruleBean = null;
		public void setRulePriority (Long value) 
			throws ICCException {
		  m_itemRuleBean.setRulePriority(value);
		}
		public Long getRulePriority () 
			throws ICCException {
		  // The fallback order is: the stored priority, then the rule's default priority, then 50.
		  // For example, a null stored value with a rule default of 20 gives 20, and both null
		  // gives 50.
		  Long priority =  m_itemRuleBean.getRulePriority();
			if (priority == null)
				priority = getRule().getDefaultPriority();
			if (priority == null)
				priority = new Long (50L);
			return  priority;
		}
}
