/*
 * Holds a boolean operator and an ordered list of child fragments, making one node of a rule's
 * condition tree. It also stores forEach, bind and everywhere settings, which this node only keeps
 * and hands back. Children are appended by addFragment and exposed as the live list, so changes to
 * the returned list change this node. printData logs the operator and then recurses into each
 * child in insertion order.
 */
package com.selnolia.apps.configurator.model;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BoolFragment implements Fragment {
    private static final Logger log = LogManager.getLogger(BoolFragment.class);
    /**
     * Raw list; printData casts every entry to Fragment, so only Fragment objects should be placed
     * in it, even through getFragments.
     */
    private ArrayList fragments = new ArrayList(10);
    private String boolop = null;
    private String m_forEach = null;
    private String m_bind = null;
    private boolean m_everywhere = false;

    public BoolFragment() {
    }

    public BoolFragment(String boolop) {
        this.boolop = boolop;
    }

    public void addFragment(Fragment frag) {
        this.fragments.add(frag);
    }

    public ArrayList getFragments() {
        return this.fragments;
    }

    public void setBoolOp(String boolop) {
        this.boolop = boolop;
    }

    public String getOperator() {
        return this.boolop;
    }

    public void setForeach(String forEach) {
        this.m_forEach = forEach;
    }

    public void setBind(String bind) {
        this.m_bind = bind;
    }

    public String getForeach() {
        return this.m_forEach;
    }

    public boolean getEverywhere() {
        return this.m_everywhere;
    }

    public void setEverywhere(boolean everywhere) {
        this.m_everywhere = everywhere;
    }

    public String getBind() {
        return this.m_bind;
    }

    /**
     * Fixed type code 0 for every boolean fragment.
     */
    public int getType() {
        return 0;
    }

    public void printData() {
        log.debug(" <BoolOp boolop=" + this.boolop + ">");

        for(int i = 0; i < this.fragments.size(); ++i) {
            ((Fragment)this.fragments.get(i)).printData();
        }

    }
}
