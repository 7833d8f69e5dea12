/*
 * Converts item-rule links between business objects and ITEMRULE XML elements, in both directions.
 * Export looks up the rule by id in the caller's rule map so it can write the rule's name. It
 * copies dates, sequence, checkpoint, priority and generated flag into attributes and appends the
 * element to the parent. Import gets a rule that is already resolved and fills a new item rule
 * from the attributes, with defaults for missing dates, checkpoint and priority. It then persists
 * the item rule with create(); the version argument decides how date strings are parsed.
 */
package com.selnolia.apps.visualModeler.dataSynd;

import com.selnolia.api.apps.visualModeler.IBizItemRule;
import com.selnolia.api.apps.visualModeler.IBizRule;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.visualModeler.util.VMConstants;
import com.selnolia.bean.simple.ItemRuleBean;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Exports ItemRule business objects to XML and imports them from XML.
 */
public class ItemRuleXMLHandler
{

    private final static Logger log = LogManager.getLogger(ItemRuleXMLHandler.class);

    /**
     * Writes the rule by NAME, not by id. Returns the appended element, or null with an error
     * logged when itemRule's rule id has no entry in ruleMap; nothing is appended in that case.
     */
    public static Element serializeToXML(
		Document doc,
        Element parent, 
        IBizItemRule itemRule, 
        HashSet supportedLangSet,
        HashMap ruleMap)
        throws ICCException
    {
        // ruleMap is keyed by rule id, and a missing key yields null, which selects the error
        // branch below.
        IBizRule rule = (IBizRule) ruleMap.get(itemRule.getRuleId());
        if (rule != null)
        {

            Element elem = doc.createElement("ITEMRULE");
            // The toString text is what importXML reads back, through Timestamp.valueOf when the
            // version is not 1.
            if (itemRule.getStartDate() != null) elem.setAttribute("BEGINDATE", itemRule.getStartDate().toString());
            if (itemRule.getEndDate() != null) elem.setAttribute("ENDDATE", itemRule.getEndDate().toString());

            // A null sequence leaves out the SEQ attribute, and import then leaves the sequence
            // unset.
            Long ltemp = itemRule.getSequenceNo();
            if (ltemp != null) elem.setAttribute("SEQ", ltemp.toString());

            // A null checkpoint leaves out CHECKPOINT, and import then sets it to 0.
            ltemp = itemRule.getCheckPoint();
            if (ltemp != null) elem.setAttribute("CHECKPOINT", ltemp.toString());

            elem.setAttribute("NAME", rule.getName());
            // A missing priority is written as VMConstants.DEFAULT_PRIORITY, so RULEPRIORITY is
            // present on every exported element.
            if (itemRule.getRulePriority() == null)
            	elem.setAttribute("RULEPRIORITY", VMConstants.DEFAULT_PRIORITY.toString());
            else
            	elem.setAttribute("RULEPRIORITY", itemRule.getRulePriority().toString());
            
            // The generated flag lives on the underlying bean rather than on the business object,
            // so the cast to ItemRuleBean is required.
            ItemRuleBean bean = (ItemRuleBean) itemRule.getItemRuleBean();
            if (bean.getGeneratedFlag() != null)
                elem.setAttribute("GENERATED", bean.getGeneratedFlag());

            parent.appendChild(elem);
            return elem;
        }
        else
        {
			log.error("Rule defined outside scope of item. Rule ID [" + itemRule.getRuleId() + "] Item ID [" + itemRule.getItemId() + "]");
        }

        return null;
    }

    /**
     * Creates an item rule from its XML element.
     * 
     * @param elem
     * @param rule
     * @param parentId
     * @param versionId
     * @param version
     * @return the created item rule, or null if it could not be created
     * @throws ICCException
     */
    public static IBizItemRule importXML(Element elem, IBizRule rule, Long parentId, Long versionId, int version) throws ICCException
    {
        // Stays null when rule is null, so the caller gets null both for an unknown rule and for
        // the failure returns below.
        IBizItemRule itemRule = null;
        if (rule != null)
        {
            // A fresh object from the object manager; version, item and rule ids must be set
            // before create() persists it.
            itemRule = (IBizItemRule) OMWrapper.getObject(IBizItemRule.class);
            itemRule.setVersionId(versionId);
            itemRule.setItemId(parentId);
            itemRule.setRuleId(rule.getId());
            // If dataSyndUtil.exist rejects the attribute, the checkpoint defaults to 0. A
            // non-numeric value throws NumberFormatException out of this method, unlike
            // RULEPRIORITY below, which is caught.
            if (dataSyndUtil.exist(elem.getAttribute("CHECKPOINT")))
                itemRule.setCheckPoint(new Long(elem.getAttribute("CHECKPOINT")));
            else
                itemRule.setCheckPoint(new Long(0));
            String sdate = elem.getAttribute("BEGINDATE");
            if (dataSyndUtil.exist(sdate))
            {
                // Version 1 files go through dataSyndUtil.parseDate. Every other version must use
                // the Timestamp.valueOf pattern yyyy-mm-dd hh:mm:ss[.fffffffff], or an
                // IllegalArgumentException escapes.
                if (version == 1)
                    itemRule.setStartDate(dataSyndUtil.parseDate(sdate));
                else
                    itemRule.setStartDate(Timestamp.valueOf(sdate));
            }
            else
                itemRule.setStartDate(dataSyndUtil.defaultStartDate());
            sdate = elem.getAttribute("ENDDATE");
            if (dataSyndUtil.exist(sdate))
            {
                if (version == 1)
                    itemRule.setEndDate(dataSyndUtil.parseDate(sdate));
                else
                    itemRule.setEndDate(Timestamp.valueOf(sdate));
            }
            else
                itemRule.setEndDate(dataSyndUtil.defaultEndDate());
            // DOM getAttribute returns an empty string for a missing attribute, so the length
            // check is what routes absent priorities to the default.
            if (elem.getAttribute("RULEPRIORITY")!= null && elem.getAttribute("RULEPRIORITY").length() != 0)
            {
            	Long priority = new Long("50");
            	// A non-numeric priority logs the error and returns null before create(), so no
            	// item rule is persisted for that element.
            	try
            	{
            		priority = new Long(elem.getAttribute("RULEPRIORITY"));
            	}catch(Exception e)
            	{
            		log.error(e.getMessage());
            		return null;
            	}
            	itemRule.setRulePriority(priority);
            }
            else
            	itemRule.setRulePriority(VMConstants.DEFAULT_PRIORITY);
            if (dataSyndUtil.exist(elem.getAttribute("SEQ")))
                itemRule.setSequenceNo(new Long(elem.getAttribute("SEQ")));

            ItemRuleBean bean = (ItemRuleBean) itemRule.getItemRuleBean();
            if (dataSyndUtil.exist(elem.getAttribute("GENERATED")))
                bean.setGeneratedFlag(elem.getAttribute("GENERATED"));

            // A failed create() is logged and reported as null rather than thrown to the caller.
            try
            {
                itemRule.create();
            }catch(ICCException e)
            {
        		log.error(e.getMessage());
                return null;
            }
            
        }else
        {
			log.error("Failed to import item rule \"" +elem.getAttribute("NAME")+ "\" because Rule defination not found in the system.");
        }
        return itemRule;
    }

}
