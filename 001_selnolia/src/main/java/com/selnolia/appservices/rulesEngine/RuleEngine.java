package com.selnolia.appservices.rulesEngine;

import com.selnolia.api.appservices.rulesEngine.IRule;
import com.selnolia.api.appservices.rulesEngine.IRuleEngine;
import com.selnolia.api.appservices.rulesEngine.IRuleFilter;
import com.selnolia.api.appservices.rulesEngine.IState;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fires rules one after the other against a state. A rule runs when every filter accepts it and
 * the run's date lies in its date window (a 0 start or end is open). Each rule offered is first
 * marked not fired, so after a run getHasFired tells which rules fired in it. A rule that throws
 * marks the state in error and the run goes on; a stop action ends the run.
 */
public class RuleEngine implements IRuleEngine {

    private static final Logger log = LogManager.getLogger(RuleEngine.class);

    private HashMap m_functionHandlers = null;
    private ArrayList m_filters = new ArrayList();

    public RuleEngine() {
    }

    public void setFunctionHandlers(HashMap handlers) {
        m_functionHandlers = handlers;
    }

    public IState runRules(IState state, List rules) {
        return runRules(state, rules, new Date());
    }

    public IState runRules(IState state, List rules, Date effectiveDate) {
        long time = effectiveDate == null ? System.currentTimeMillis() : effectiveDate.getTime();
        HashMap handlers = m_functionHandlers != null ? m_functionHandlers : state.getFunctionHandlers();
        if (state.getFunctionHandlers() == null) {
            state.setFunctionHandlers(handlers);
        }
        state.setStopFiring(false);
        for (int i = 0; rules != null && i < rules.size(); i++) {
            if (rules.get(i) != null) {
                ((IRule) rules.get(i)).setHasFired(false);
            }
        }
        for (int i = 0; rules != null && i < rules.size() && !state.getStopFiring(); i++) {
            IRule rule = (IRule) rules.get(i);
            if (rule == null || !isAccepted(rule) || !isEffective(rule, time)) {
                continue;
            }
            rule.setHasFired(false);
            rule.setState(state);
            rule.setFunctionHandlers(handlers);
            try {
                if (rule.fire()) {
                    rule.setHasFired(true);
                }
            } catch (Exception e) {
                state.setIsError(true);
                log.error("Rule " + rule.getRuleName() + " failed", e);
                state.log("  rule " + rule.getRuleName() + " failed: " + e);
            }
        }
        return state;
    }

    private boolean isAccepted(IRule rule) {
        for (int i = 0; i < m_filters.size(); i++) {
            if (!((IRuleFilter) m_filters.get(i)).accept(rule)) {
                return false;
            }
        }
        return true;
    }

    private boolean isEffective(IRule rule, long time) {
        return (rule.getStartDate() <= 0 || rule.getStartDate() <= time)
            && (rule.getEndDate() <= 0 || time <= rule.getEndDate());
    }

    public void addFilter(IRuleFilter filter) {
        if (filter != null) {
            m_filters.add(filter);
        }
    }

    public void clearFilters() {
        m_filters.clear();
    }
}
