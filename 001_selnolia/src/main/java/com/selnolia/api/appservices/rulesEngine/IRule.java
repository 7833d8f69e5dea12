package com.selnolia.api.appservices.rulesEngine;

import java.util.HashMap;

/**
 * A rule the rules engine fires: it tests its condition against the state given by setState and
 * performs its actions when it triggers.
 */
public interface IRule {

    String getRuleName();

    boolean getHasFired();

    void setHasFired(boolean hasFired);

    void setState(IState state);

    IState getState();

    void setFunctionHandlers(HashMap handlers);

    /**
     * Start of the rule's date window in milliseconds; 0 means none.
     */
    long getStartDate();

    /**
     * End of the rule's date window in milliseconds; 0 means none.
     */
    long getEndDate();

    /**
     * Tests the rule and performs its actions when it triggers.
     * @return true when the actions were performed
     */
    boolean fire() throws Exception;

    Object clone();
}
