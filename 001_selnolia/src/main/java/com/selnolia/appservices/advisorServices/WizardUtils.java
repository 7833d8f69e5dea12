/*
 * Turns the answers given in the product advisor into lists of facts. getFactsFromFilters wraps
 * each IBizFilter of a list in a Fact, and getFactsOfPath gathers the facts of every state of a
 * path and leaves out no-preference answers. Both return a fresh list, empty on null input, and
 * drop repeats as Fact's equals decides.
 */
package com.selnolia.appservices.advisorServices;

import com.selnolia.api.appservices.productService.IBizFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers of the product advisor.
 */
public class WizardUtils
{
    private WizardUtils()
    {
    }

    /** The facts of the answers (IBizFilter) given; a new list. */
    public static List getFactsFromFilters(List aFilters)
    {
        List facts = new ArrayList();
        if (aFilters == null) {
            return facts;
        }
        for (Iterator it = aFilters.iterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof IBizFilter) {
                Fact f = new Fact((IBizFilter) o);
                if (!facts.contains(f)) {
                    facts.add(f);
                }
            }
        }
        return facts;
    }

    /** All facts of a path (the facts of every state, without repeats, modifier 1 left out). */
    public static List getFactsOfPath(Path aPath)
    {
        List facts = new ArrayList();
        if (aPath == null) {
            return facts;
        }
        for (Iterator it = aPath.getStates().iterator(); it.hasNext();) {
            State s = (State) it.next();
            // A state with no stored facts has them rebuilt from its filters, so both kinds of
            // state count.
            List stateFacts = s.getFacts().isEmpty() ? getFactsFromFilters(s.getFilters()) : s.getFacts();
            for (Iterator fit = stateFacts.iterator(); fit.hasNext();) {
                Fact f = (Fact) fit.next();
                if (f.getModifier().longValue() != WizardConst.WIZARD_MODIFIER_NO_PREFERENCE && !facts.contains(f)) {
                    facts.add(f);
                }
            }
        }
        return facts;
    }
}
