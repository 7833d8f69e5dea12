package com.selnolia.appservices.advisorServices;

import com.selnolia.api.appservices.productService.IBizFilter;
import com.selnolia.api.appservices.productService.IBizQueryPageXCondition;
import com.selnolia.api.appservices.productService.IBizQueryPageXConditionList;
import com.selnolia.api.objmgr.OMWrapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Decides where the advisor goes after a page: the next query page named by the answers given
 * (NextQueryPageKey of a picked answer; with several, the one of the question asked first on the
 * page). A page the path has already passed is not shown again. No next page (null) means the
 * advisor ends with the products found.
 */
public class Wizard
{
    private static final Logger log = LogManager.getLogger(Wizard.class);

    /**
     * The next query page after the state (the page just answered) on the path, or null. The
     * state's facts are filled from its answers when it has none.
     */
    public Long think(Path aPath, State aState)
    {
        if (aState == null) {
            return null;
        }
        if (aState.getFacts().isEmpty() && !aState.getFilters().isEmpty()) {
            aState.setFacts(WizardUtils.getFactsFromFilters(aState.getFilters()));
        }
        Map order = getConditionOrder(aState.getCurrQueryPageKey());
        Long next = null;
        long best = Long.MAX_VALUE;
        for (Iterator it = aState.getFilters().iterator(); it.hasNext();) {
            Object o = it.next();
            if (!(o instanceof IBizFilter)) {
                continue;
            }
            IBizFilter f = (IBizFilter) o;
            Long target = f.getNextQueryPageKey();
            if (target == null || visited(aPath, aState, target)) {
                continue;
            }
            Long seq = (Long) order.get(f.getConditionKey());
            long rank = (seq == null) ? Long.MAX_VALUE - 1 : seq.longValue();
            if (next == null || rank < best) {
                next = target;
                best = rank;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Wizard: after page " + aState.getCurrQueryPageKey() + " comes " + next);
        }
        return next;
    }

    /** condition key -> sequence of the question on the page. */
    private Map getConditionOrder(Long aQueryPageKey)
    {
        Map order = new HashMap();
        if (aQueryPageKey == null) {
            return order;
        }
        try {
            IBizQueryPageXConditionList list = (IBizQueryPageXConditionList) OMWrapper.getObjectByName(
                "com.selnolia.api.appservices.productService.IBizQueryPageXConditionList");
            list.restoreByQueryPageKey(aQueryPageKey);
            for (Iterator it = list.getIterator(); it.hasNext();) {
                IBizQueryPageXCondition qpc = (IBizQueryPageXCondition) it.next();
                order.put(qpc.getConditionKey(), qpc.getSequenceId());
            }
        } catch (Exception e) {
            log.warn("Cannot read the questions of query page " + aQueryPageKey + ": " + e);
        }
        return order;
    }

    /** True when the page is that of a state of the path before the state given. */
    private boolean visited(Path aPath, State aState, Long aPageKey)
    {
        if (aPath == null) {
            return false;
        }
        List states = aPath.getStates();
        for (int i = 0; i < states.size(); i++) {
            State s = (State) states.get(i);
            if (s == aState) {
                break;
            }
            if (aPageKey.equals(s.getCurrQueryPageKey())) {
                return true;
            }
        }
        return false;
    }
}
