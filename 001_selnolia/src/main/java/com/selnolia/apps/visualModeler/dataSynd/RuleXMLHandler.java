/*
 * Converts a rule between its business object and a RULE element. serializeToXML fills defaults
 * from VMConstants when classification, priority or disable flag are missing and inserts the
 * element as the parent's first child. importXML either builds a new rule or clears the actions
 * and fragments of an existing one, then applies the attributes with the same defaults and creates
 * it.
 */
package com.selnolia.apps.visualModeler.dataSynd;

import com.selnolia.api.apps.visualModeler.IBizRule;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.visualModeler.util.VMConstants;

import java.util.HashSet;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RuleXMLHandler {
	private static final Logger log = LogManager.getLogger(RuleXMLHandler.class);
	
	public static Element serializeToXML(Document doc, Element parent, IBizRule rule, HashSet supportedLangSet, boolean pathRequired) throws ICCException {
		Element elem = doc.createElement("RULE");
		elem.setAttribute("NAME", rule.getName());
		elem.setAttribute("DESCRIPTION", rule.getDescription());
		elem.setAttribute("COMMENT", rule.getComments());
		
		if (rule.getRuleClassificationName() == null)
			elem.setAttribute("RULECLASSIFICATION", VMConstants.DEFAULT_CLASSIFICATION);
		else
			elem.setAttribute("RULECLASSIFICATION", rule.getRuleClassificationName());
		
		if (rule.getDefaultPriority() == null)
			elem.setAttribute("DEFAULTPRIORITY", VMConstants.DEFAULT_PRIORITY.toString());
		else
			elem.setAttribute("DEFAULTPRIORITY", rule.getDefaultPriority().toString());
		
		if (rule.getDisableFlg() == null)
			elem.setAttribute("DISABLEFLG", VMConstants.DEFAULT_STATUS);
		else
			elem.setAttribute("DISABLEFLG", rule.getDisableFlg());
			
		// With pathRequired, PATH is the relative path with its last token replaced by the rule
		// name. The tokenizer returns the dots as tokens, so "a.b.c" splits into a . b . c, the
		// first four tokens give "a.b.", and PATH becomes "a.b." plus the name. A path without
		// dots gives an empty prefix.
		if(pathRequired){
			// The prefix is taken from this rule's current relative path each time.
			String relPath=rule.getRelativePath();
			StringTokenizer token=new StringTokenizer(relPath,".",true);
			int numberOfTokens=token.countTokens();
			StringBuffer parentPath=new StringBuffer();
			for(int i=0;i<numberOfTokens-1;i++){
				parentPath=parentPath.append(token.nextToken());
			}
			elem.setAttribute("PATH",parentPath.toString() + rule.getName());   //need relative path of this rule  
			elem.setAttribute("DefinedOutsideTree","true");
		}
		
		Long ltemp = rule.getTrigger();
		if(ltemp!=null) elem.setAttribute("TRIGGER", ltemp.toString());
		elem.setAttribute("FIRINGPHASE", rule.getFiringPhasesString());
		
		// add as first child
		parent.insertBefore(elem, parent.getFirstChild());
		return elem;
	}

	/**
	 * When ruleExistInDebs is given, its name and parent are kept and only the other attributes
	 * are overwritten. If create fails, the error is logged and null is returned.
	 */
	public static IBizRule importXML(Element elem, IBizRule ruleExistInDebs, Long parentId, int version) throws ICCException {
		IBizRule rule = ruleExistInDebs;
		if(rule==null){
			rule = (IBizRule)OMWrapper.getObject(IBizRule.class);
			rule.setParentKey(parentId);
			final String ruleName = elem.getAttribute("NAME");
			rule.setName(ruleName);
		}else{
			rule.removeActions(); //clean up the rule by removing set actions and rule fragments
			rule.removeFragments();
		}
		if (elem.getAttribute("COMMENT") != null)
			rule.setComments(elem.getAttribute("COMMENT"));

		rule.setDescription(elem.getAttribute("DESCRIPTION"));
		// TRIGGER must parse as a Long. A missing attribute yields an empty string, and the
		// resulting NumberFormatException is not caught here.
		rule.setTrigger(new Long(elem.getAttribute("TRIGGER")));
		
		if (elem.getAttribute("RULECLASSIFICATION") == null || elem.getAttribute("RULECLASSIFICATION").length() == 0)
			rule.setRuleClassificationName(VMConstants.DEFAULT_CLASSIFICATION);
		else
			rule.setRuleClassificationName(elem.getAttribute("RULECLASSIFICATION"));
		
		if (elem.getAttribute("DEFAULTPRIORITY") == null || elem.getAttribute("DEFAULTPRIORITY").length() == 0)
			rule.setDefaultPriority(VMConstants.DEFAULT_PRIORITY);
		else {
			// A priority that fails to parse is logged and replaced by 50, not by
			// VMConstants.DEFAULT_PRIORITY.
			Long priority= new Long("50");
			try {
				priority = new Long(elem.getAttribute("DEFAULTPRIORITY"));
			} catch(Exception e) {
				log.error(e.getMessage());
			}
			rule.setDefaultPriority(priority);
		}
		
		if (elem.getAttribute("DISABLEFLG") == null || elem.getAttribute("DISABLEFLG").length() == 0)
			rule.setDisableFlg(VMConstants.DEFAULT_STATUS);
		else
			rule.setDisableFlg(elem.getAttribute("DISABLEFLG"));
		
		try {
			rule.create(); 
		}
		catch (ICCException ex) {
			log.error(ex.getMessage());
			return null;
		}
		// Firing phases are assigned only after create succeeds, so a rule whose create failed
		// never receives them.
		String assignedPhases = elem.getAttribute("FIRINGPHASE");
		if(assignedPhases != null) rule.setAssignedFiringPhases(assignedPhases);

		return rule;
	}

}
