package com.selnolia.apps.configurator.main;

import com.selnolia.api.appservices.rulesEngine.IRule;
import com.selnolia.api.appservices.rulesEngine.IRuleFilter;
import com.selnolia.apps.configurator.modelloader.RuleProxy;
import com.selnolia.apps.configurator.rules.AbstractConfigRule;

import java.util.StringTokenizer;

/**
 * Lets through the rules of one firing phase. A rule names its phases as a comma separated list;
 * a rule that names none fires in every phase.
 */
public class FilterRulePhases implements IRuleFilter {

    private FireRules m_firer;
    private String m_phase;

    public FilterRulePhases(FireRules firer, String phase) {
        m_firer = firer;
        m_phase = phase;
    }

    public boolean accept(IRule rule) {
        String phases = null;
        if (rule instanceof RuleProxy) {
            phases = ((RuleProxy) rule).getFiringPhase();
        } else if (rule instanceof AbstractConfigRule) {
            phases = ((AbstractConfigRule) rule).getFiringPhase();
        }
        if (phases == null || phases.trim().length() == 0) {
            return true;
        }
        StringTokenizer st = new StringTokenizer(phases, ",");
        while (st.hasMoreTokens()) {
            if (st.nextToken().trim().equalsIgnoreCase(m_phase)) {
                return true;
            }
        }
        return false;
    }
}
