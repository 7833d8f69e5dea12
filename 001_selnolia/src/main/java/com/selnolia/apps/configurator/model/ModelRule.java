/*
 * Holds one configuration rule: its name, firing phase, trigger flag, date window, classification,
 * priority, a single root BoolFragment condition and its ModelActions. The phase is kept as a
 * string, while the class also defines the five phase names and public numeric codes 0 to 4.
 * printData logs the rule header, then the condition when present, then the actions.
 */
package com.selnolia.apps.configurator.model;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModelRule {
    private static final Logger log = LogManager.getLogger(ModelRule.class);
    private static final String ONENTRY_PHASE_STRING = "onentry";
    private static final String PREEXPAND_PHASE_STRING = "preexpansion";
    private static final String EXPAND_PHASE_STRING = "expansion";
    private static final String POSTEXPAND_PHASE_STRING = "postexpansion";
    private static final String INFERENCE_PHASE_STRING = "inference";
    public static final int ONENTRY_PHASE = 0;
    public static final int PREEXPAND_PHASE = 1;
    public static final int EXPAND_PHASE = 2;
    public static final int POSTEXPAND_PHASE = 3;
    public static final int INFERENCE_PHASE = 4;
    private ModelActions actions;
    private BoolFragment boolFragment;
    private String ruleName;
    private String firingPhase;
    private boolean trigger;
    /**
     * Both dates stay 0 when the no-argument constructor is used.
     */
    private long m_startDate = 0L;
    private long m_endDate = 0L;
    private long m_priority;
    private String m_classification;

    public ModelRule() {
    }

    public ModelRule(String name, String firingPhase, boolean trigger, long startDate, long endDate, String classification, long priority) {
        this.ruleName = name;
        this.firingPhase = firingPhase;
        this.trigger = trigger;
        this.m_startDate = startDate;
        this.m_endDate = endDate;
        this.m_classification = classification;
        this.m_priority = priority;
    }

    public String getFiringPhase() {
        return this.firingPhase;
    }

    /**
     * Exposes the constructor's trigger flag under this name.
     */
    public boolean getFiringOnSuccess() {
        return this.trigger;
    }

    public BoolFragment getBoolFragment() {
        return this.boolFragment;
    }

    public ModelActions getActions() {
        return this.actions;
    }

    public void setActions(ModelActions actions) {
        this.actions = actions;
    }

    public long getStartDate() {
        return this.m_startDate;
    }

    public long getEndDate() {
        return this.m_endDate;
    }

    public String getRuleName() {
        return this.ruleName;
    }

    public String getClassification() {
        return this.m_classification;
    }

    public long getPriority() {
        return this.m_priority;
    }

    /**
     * Replaces any earlier condition, so a rule keeps only the last fragment given.
     */
    public void addBoolFragment(BoolFragment boolFragment) {
        this.boolFragment = boolFragment;
    }

    public void printData() {
        log.debug(" <RULE " + this.ruleName + " : " + this.firingPhase + " : " + this.trigger + ">");
        if (null != this.boolFragment) {
            this.boolFragment.printData();
        }

        // actions has no default and is set only by setActions, so that call must come before
        // printData.
        this.actions.printData();
        log.debug("</RULE>");
    }
}
