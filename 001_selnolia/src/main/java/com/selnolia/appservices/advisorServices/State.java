package com.selnolia.appservices.advisorServices;

import com.selnolia.api.appservices.productService.IBizFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The answers given on one page of the advisor: the page (query page key), the answers picked
 * (IBizFilter) and the facts they state, and the command the page was left with.
 */
public class State implements Serializable, Cloneable
{
    private Long m_currQueryPageKey;
    private List m_filters = new ArrayList();
    private List m_facts = new ArrayList();
    private String m_command;

    public Long getCurrQueryPageKey()
    {
        return m_currQueryPageKey;
    }

    public void setCurrQueryPageKey(Long aKey)
    {
        m_currQueryPageKey = aKey;
    }

    /** The answers picked (IBizFilter); never null. */
    public List getFilters()
    {
        return m_filters;
    }

    public void setFilters(List aFilters)
    {
        m_filters = (aFilters == null) ? new ArrayList() : aFilters;
    }

    /** The facts (Fact) of the answers; never null. */
    public List getFacts()
    {
        return m_facts;
    }

    public void setFacts(List aFacts)
    {
        m_facts = (aFacts == null) ? new ArrayList() : aFacts;
    }

    public String getCommand()
    {
        return m_command;
    }

    public void setCommand(String aCommand)
    {
        m_command = aCommand;
    }

    /**
     * Adds the answers and facts of another state (those not held yet); the page key is taken
     * when this state has none. A null state adds nothing.
     */
    public void addState(State aOther)
    {
        if (aOther == null) {
            return;
        }
        for (int i = 0; i < aOther.m_filters.size(); i++) {
            Object f = aOther.m_filters.get(i);
            if (!containsFilter(f)) {
                m_filters.add(f);
            }
        }
        for (int i = 0; i < aOther.m_facts.size(); i++) {
            Object f = aOther.m_facts.get(i);
            if (!m_facts.contains(f)) {
                m_facts.add(f);
            }
        }
        if (m_currQueryPageKey == null) {
            m_currQueryPageKey = aOther.m_currQueryPageKey;
        }
    }

    private boolean containsFilter(Object aFilter)
    {
        if (!(aFilter instanceof IBizFilter)) {
            return m_filters.contains(aFilter);
        }
        Long key = ((IBizFilter) aFilter).getFilterKey();
        for (int i = 0; i < m_filters.size(); i++) {
            Object f = m_filters.get(i);
            if (f instanceof IBizFilter && key != null && key.equals(((IBizFilter) f).getFilterKey())) {
                return true;
            }
        }
        return false;
    }

    /** A copy with its own lists (the answers themselves are shared). */
    public Object clone()
    {
        State s = new State();
        s.m_currQueryPageKey = m_currQueryPageKey;
        s.m_filters = new ArrayList(m_filters);
        s.m_facts = new ArrayList(m_facts);
        s.m_command = m_command;
        return s;
    }

    public String toString()
    {
        return "State[page " + m_currQueryPageKey + ", " + m_facts + "]";
    }
}
