package com.selnolia.reference.apps.visualModeler;

import com.selnolia.api.apps.visualModeler.IBizItemRule;
import com.selnolia.api.apps.visualModeler.IBizProdRuleSet;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IRdConfigRule;
import com.selnolia.dcm.caf.controller.ForwardController;

import java.util.Comparator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Orders the rows of the rule pages by the column the page asked for (the controller's sortBy):
 * the attached rules (IBizItemRule) of the firing sequence page, the rules (IRdConfigRule) of the
 * rule list and the rule sets (IBizProdRuleSet) of the rule set list. "rulename" sorts by name,
 * "priority" by priority, "description", "classification", "sequence", "startdate" and "enddate"
 * by those; a sort name ending in "rev" sorts last first. Names compare ignoring case.
 */
public class CompareItems implements Comparator {

    private static final Logger log = LogManager.getLogger(CompareItems.class);

    private String m_sortBy;
    private boolean m_reverse;

    public CompareItems(ForwardController controller) {
        String sortBy = null;
        if (controller instanceof FiringSequenceController) sortBy = ((FiringSequenceController)controller).sortBy;
        else if (controller instanceof RuleDefinitionController) sortBy = ((RuleDefinitionController)controller).sortBy;
        else if (controller instanceof RuleSetDefinitionController) sortBy = ((RuleSetDefinitionController)controller).sortBy;
        if (sortBy == null) sortBy = "rulename";
        sortBy = sortBy.toLowerCase();
        m_reverse = sortBy.endsWith("rev");
        m_sortBy = m_reverse ? sortBy.substring(0, sortBy.length() - 3) : sortBy;
    }

    public int compare(Object o1, Object o2) {
        Comparable k1 = key(o1);
        Comparable k2 = key(o2);
        int c;
        if (k1 == null) c = k2 == null ? 0 : 1;
        else if (k2 == null) c = -1;
        else c = k1.compareTo(k2);
        return m_reverse ? -c : c;
    }

    private Comparable key(Object o) {
        try {
            if (o instanceof IBizItemRule) {
                IBizItemRule ir = (IBizItemRule)o;
                if (m_sortBy.equals("priority")) return ir.getRulePriority();
                if (m_sortBy.equals("sequence")) return ir.getSequenceNo();
                if (m_sortBy.equals("startdate")) return ir.getStartDate();
                if (m_sortBy.equals("enddate")) return ir.getEndDate();
                return lower(ir.getRule() == null ? null : ir.getRule().getName());
            }
            if (o instanceof IRdConfigRule) {
                IRdConfigRule r = (IRdConfigRule)o;
                if (m_sortBy.equals("priority")) return r.getDefaultPriority();
                if (m_sortBy.equals("description")) return lower(r.getDescription());
                if (m_sortBy.equals("classification")) return lower(r.getRuleClassificationName());
                return lower(r.getName());
            }
            if (o instanceof IBizProdRuleSet) {
                IBizProdRuleSet rs = (IBizProdRuleSet)o;
                if (m_sortBy.equals("description")) return lower(rs.getRuleSetDescription());
                if (m_sortBy.equals("startdate")) return rs.getRuleSetStartDate();
                if (m_sortBy.equals("enddate")) return rs.getRuleSetEndDate();
                return lower(rs.getRuleSetName());
            }
        } catch (ICCException e) {
            log.error("Cannot read the sort key: " + e.getMessage());
        }
        return null;
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase();
    }
}
