package com.selnolia.appservices.advisorServices;

import com.selnolia.api.appservices.productService.IBizQueryPage;
import com.selnolia.api.objmgr.OMWrapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The way through the advisor so far: one State per page answered, first page first. The names
 * of its pages are the breadcrumbs.
 */
public class Path implements Serializable, Cloneable
{
    private static final Logger log = LogManager.getLogger(Path.class);

    private List m_states = new ArrayList();

    public void addState(State aState)
    {
        if (aState != null) {
            m_states.add(aState);
        }
    }

    /** The states, first page first (the list itself). */
    public List getStates()
    {
        return m_states;
    }

    /** The state of the last page, or null. */
    public State getLastState()
    {
        return m_states.isEmpty() ? null : (State) m_states.get(m_states.size() - 1);
    }

    /** Replaces the state of the last page. */
    public void setLastState(State aState)
    {
        if (m_states.isEmpty()) {
            addState(aState);
        } else if (aState != null) {
            m_states.set(m_states.size() - 1, aState);
        }
    }

    /** The index of the last state; -1 for an empty path. */
    public int lastIndex()
    {
        return m_states.size() - 1;
    }

    public boolean isEmpty()
    {
        return m_states.isEmpty();
    }

    /** The names of the pages of all states. */
    public List getPageNames()
    {
        return getPageNames(lastIndex());
    }

    /** The names of the pages of the states 0 to aLastIndex. */
    public List getPageNames(int aLastIndex)
    {
        List names = new ArrayList();
        for (int i = 0; i <= aLastIndex && i < m_states.size(); i++) {
            names.add(getPageName(((State) m_states.get(i)).getCurrQueryPageKey()));
        }
        return names;
    }

    /** The path of the states 0 to aIndex (an empty path for a negative index). */
    public Path subPath(int aIndex)
    {
        Path p = new Path();
        for (int i = 0; i <= aIndex && i < m_states.size(); i++) {
            p.m_states.add(m_states.get(i));
        }
        return p;
    }

    /** A copy with its own list and states. */
    public Object clone()
    {
        Path p = new Path();
        for (int i = 0; i < m_states.size(); i++) {
            p.m_states.add(((State) m_states.get(i)).clone());
        }
        return p;
    }

    static String getPageName(Long aQueryPageKey)
    {
        if (aQueryPageKey == null) {
            return "";
        }
        try {
            IBizQueryPage qp = (IBizQueryPage) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizQueryPage");
            qp.setQueryPageKey(aQueryPageKey);
            if (qp.restoreAndReturnBoolean()) {
                return qp.getName();
            }
        } catch (Exception e) {
            log.debug("No query page " + aQueryPageKey + ": " + e);
        }
        return String.valueOf(aQueryPageKey);
    }

    public String toString()
    {
        return "Path" + m_states;
    }
}
