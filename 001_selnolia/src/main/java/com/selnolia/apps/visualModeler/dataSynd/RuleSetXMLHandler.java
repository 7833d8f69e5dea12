/*
 * Writes a product rule set as a RULESET element with one RULEITEM per rule item, naming each rule
 * by its name rather than its id, and reads such an element back into a new or an existing set. On
 * import the rule names are resolved against the rules being imported and then against the
 * database, and missing or unreadable dates fall back to dataSyndUtil's default start and end
 * dates. Dates are written with Timestamp.toString and read with Timestamp.valueOf, so the text
 * reads back to the same value.
 */
package com.selnolia.apps.visualModeler.dataSynd;

import com.selnolia.api.apps.visualModeler.IBizProdRuleItem;
import com.selnolia.api.apps.visualModeler.IBizProdRuleSet;
import com.selnolia.api.apps.visualModeler.IBizRule;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.bean.simple.ConfigRuleBean;
import com.selnolia.bean.simple.ConfigRuleListBean;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Converts product rule sets to and from RULESET elements. A RULESET holds NAME, DESCRIPTION,
 * BEGINDATE and ENDDATE (in Timestamp.toString form) and one RULEITEM per rule of the set, which
 * names its rule (RULE) and holds PRIORITY, SEQ, ENABLED, BEGINDATE and ENDDATE.
 */
public class RuleSetXMLHandler {

    private static final Logger log = LogManager.getLogger(RuleSetXMLHandler.class);

    /**
     * Appends a RULESET element for ruleSet to parent and returns it.
     */
    public static Element serializeToXML(Document doc, Element parent, IBizProdRuleSet ruleSet) throws ICCException {
        Element elem = doc.createElement("RULESET");
        elem.setAttribute("NAME", ruleSet.getRuleSetName());
        elem.setAttribute("DESCRIPTION", ruleSet.getRuleSetDescription());
        if (ruleSet.getRuleSetStartDate() != null) elem.setAttribute("BEGINDATE", ruleSet.getRuleSetStartDate().toString());
        if (ruleSet.getRuleSetEndDate() != null) elem.setAttribute("ENDDATE", ruleSet.getRuleSetEndDate().toString());
        ArrayList items = ruleSet.getValues();
        for (int i = 0; i < items.size(); i++) {
            IBizProdRuleItem item = (IBizProdRuleItem)items.get(i);
            // The rule is fetched by id only to write its name, which the import resolves back to
            // an id.
            IBizRule rule = (IBizRule)OMWrapper.getObject(IBizRule.class, item.getRuleId());
            Element itemElem = doc.createElement("RULEITEM");
            itemElem.setAttribute("RULE", rule.getName());
            if (item.getPriority() != null) itemElem.setAttribute("PRIORITY", item.getPriority().toString());
            if (item.getSequenceNumber() != null) itemElem.setAttribute("SEQ", item.getSequenceNumber().toString());
            // ENABLED is always written, as Y or N.
            itemElem.setAttribute("ENABLED", item.getIsEnabled() ? "Y" : "N");
            if (item.getRuleItemStartDate() != null) itemElem.setAttribute("BEGINDATE", item.getRuleItemStartDate().toString());
            if (item.getRuleItemEndDate() != null) itemElem.setAttribute("ENDDATE", item.getRuleItemEndDate().toString());
            // Items are appended to the RULESET before the RULESET is appended to parent.
            elem.appendChild(itemElem);
        }
        parent.appendChild(elem);
        return elem;
    }

    /**
     * Creates the rule set of elem, or, when ruleSetExistInDebs is given, replaces that set's
     * description, dates and rule items. A rule item's rule is looked up by name among
     * ruleDefinitions (IBizRule) first, then among all rules; an item whose rule is not found is
     * logged and left out. Returns null when the set has no name.
     */
    public static IBizProdRuleSet importXML(Element elem, IBizProdRuleSet ruleSetExistInDebs, ArrayList ruleDefinitions,
            int version) throws ICCException {
        String name = elem.getAttribute("NAME");
        // Null or empty NAME ends the import of this element before anything is created or
        // changed.
        if (!dataSyndUtil.exist(name)) {
            log.error("Rule set without a name not imported");
            return null;
        }
        IBizProdRuleSet ruleSet = ruleSetExistInDebs;
        // A set that is absent or has no id is created fresh under the file's name; an existing
        // set keeps its name.
        if (ruleSet == null || ruleSet.getId() == null) {
            ruleSet = (IBizProdRuleSet)OMWrapper.getObject(IBizProdRuleSet.class);
            ruleSet.setRuleSetName(name);
        } else {
            // An existing set loses all its rule items; the file's items replace them below.
            ArrayList old = ruleSet.getValues();
            for (int i = 0; i < old.size(); i++) {
                ((IBizProdRuleItem)old.get(i)).remove();
            }
        }
        ruleSet.setRuleSetDescription(elem.getAttribute("DESCRIPTION"));
        ruleSet.setRuleSetStartDate(date(elem.getAttribute("BEGINDATE"), true));
        ruleSet.setRuleSetEndDate(date(elem.getAttribute("ENDDATE"), false));
        // The set is written before its items, which are created with ruleSet.getId().
        ruleSet.update();

        // Only RULEITEM elements directly under the RULESET are read.
        List items = XMLUtils.getDirectChildElementsByTagName(elem, "RULEITEM");
        for (int i = 0; i < items.size(); i++) {
            Element itemElem = (Element)items.get(i);
            String ruleName = itemElem.getAttribute("RULE");
            Long ruleId = findRule(ruleName, ruleDefinitions);
            if (ruleId == null) {
                log.error("Rule \"" + ruleName + "\" of rule set \"" + name + "\" not found; rule item not imported");
                continue;
            }
            IBizProdRuleItem item = (IBizProdRuleItem)OMWrapper.getObject(IBizProdRuleItem.class);
            item.setRuleSetId(ruleSet.getId());
            item.setRuleId(ruleId);
            // Anything but N or n, including a missing attribute, enables the item.
            item.setIsEnabled(!"N".equalsIgnoreCase(itemElem.getAttribute("ENABLED")));
            String temp = itemElem.getAttribute("PRIORITY");
            // Missing PRIORITY gives 50; text that is not a decimal number makes new Long throw
            // NumberFormatException out of the method.
            item.setPriority(dataSyndUtil.exist(temp) ? new Long(temp) : new Long(50));
            temp = itemElem.getAttribute("SEQ");
            // Missing SEQ gives the element's 1-based position: the third RULEITEM gets 3, even
            // when an earlier item was skipped for an unknown rule.
            item.setSequenceNumber(dataSyndUtil.exist(temp) ? new Long(temp) : new Long(i + 1));
            item.setRuleItemStartDate(date(itemElem.getAttribute("BEGINDATE"), true));
            item.setRuleItemEndDate(date(itemElem.getAttribute("ENDDATE"), false));
            // A failed create is logged and the remaining items are still imported.
            try {
                item.create();
            } catch (ICCException e) {
                log.error(e.getMessage());
            }
        }
        return ruleSet;
    }

    private static Long findRule(String ruleName, ArrayList ruleDefinitions) throws ICCException {
        // A null or empty name resolves to no rule.
        if (!dataSyndUtil.exist(ruleName)) return null;
        if (ruleDefinitions != null) {
            for (int i = 0; i < ruleDefinitions.size(); i++) {
                IBizRule r = (IBizRule)ruleDefinitions.get(i);
                // Rules from the import are matched by exact name first, so they win over database
                // rules of the same name.
                if (ruleName.equals(r.getName())) return r.getId();
            }
        }
        ConfigRuleListBean rules = (ConfigRuleListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ConfigRuleListBean");
        // Only the first row of the name query is used; no match gives null.
        rules.restore(new DataContext(), QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS, ruleName));
        Iterator it = rules.getIterator();
        if (it.hasNext()) {
            return ((ConfigRuleBean)it.next()).getConfigRuleKey();
        }
        return null;
    }

    private static Timestamp date(String value, boolean start) {
        // Null, empty or text Timestamp.valueOf rejects gives now for a start date and the end of
        // the same day 100 years on for an end date.
        if (dataSyndUtil.exist(value)) {
            try {
                return Timestamp.valueOf(value);
            } catch (IllegalArgumentException e) {
                log.error("Bad date \"" + value + "\" in rule set, default used");
            }
        }
        return start ? dataSyndUtil.defaultStartDate() : dataSyndUtil.defaultEndDate();
    }
}
