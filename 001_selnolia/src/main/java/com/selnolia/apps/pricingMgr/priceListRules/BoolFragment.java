/*
 * Stores one node of a parsed condition tree: a boolean operator, an ordered list of child
 * fragments that may themselves be BoolFragments, and optional foreach and bind strings.
 */
package com.selnolia.apps.pricingMgr.priceListRules;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Used to hold a boolean expression parsed from rules code: the operator and
 * its sub-fragments.
 */
public class BoolFragment implements Fragment {
	/** Logger for this class **/
	private static final Logger LOG = LogManager.getLogger(BoolFragment.class);
	
    /**
     * getFragments returns this same list, so changes made through it alter the node.
     */
    private ArrayList fragments = new ArrayList(10);
    private String boolop = null;
    private String m_forEach = null;
    private String m_bind = null;

    /** Default Constructor **/
    public BoolFragment() {
		//empty
	}
    
    public BoolFragment(String boolop) {
	this.boolop = boolop;
    }

    public void addFragment(Fragment frag) {
	fragments.add(frag);
    }

    public ArrayList getFragments() {
	return fragments;
    }

    public void setBoolOp(String boolop) {
	this.boolop = boolop;
    }

    public String getOperator() {
	return boolop;
    }

    public void setForeach(String forEach) {
	m_forEach = forEach;
    }

    public void setBind(String bind) {
	m_bind = bind;
    }

    public String getForeach() {
	return m_forEach;
    }

    public String getBind() {
	return m_bind;
    }

    public int getType() {
	return 0;
    }

    public void printData() {
	if (LOG.isDebugEnabled())
	    LOG.debug(" <BoolOp boolop=" + boolop + ">");

	// Children print in insertion order after the operator line, so nested nodes give a
	// depth-first dump.
	for (int i = 0; i < fragments.size(); i++) {
	    ((Fragment)fragments.get(i)).printData();
	}
    }
}
