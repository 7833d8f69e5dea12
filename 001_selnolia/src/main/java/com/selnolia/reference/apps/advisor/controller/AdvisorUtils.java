package com.selnolia.reference.apps.advisor.controller;

import com.selnolia.api.appservices.productService.IBizCondition;
import com.selnolia.api.appservices.productService.IBizFeature;
import com.selnolia.api.appservices.productService.IBizFilter;
import com.selnolia.api.appservices.productService.IBizFilterList;
import com.selnolia.api.appservices.productService.IBizQueryPage;
import com.selnolia.api.appservices.productService.IBizQueryPageList;
import com.selnolia.api.appservices.productService.IBizQueryPageXCondition;
import com.selnolia.api.appservices.productService.IBizQueryPageXConditionList;
import com.selnolia.api.appservices.search.SearchTerm;
import com.selnolia.api.appservices.search.SessionContext;
import com.selnolia.api.appservices.search.configuration.SearchFieldConfiguration;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.appservices.advisorServices.Fact;
import com.selnolia.appservices.advisorServices.Path;
import com.selnolia.appservices.advisorServices.State;
import com.selnolia.appservices.advisorServices.WizardConst;
import com.selnolia.appservices.advisorServices.WizardUtils;
import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.reference.apps.advisor.bean.PresConditionSetBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helpers of the product advisor pages (AdvisorController).
 * <p>Request parameters of an advisor page: advisorCondition_&lt;conditionKey&gt; (one value per
 * answer picked: the filter key), advisorFilter (filter keys of any question); a start state:
 * advisorStartFilters (comma-separated filter keys) and advisorStartPage (query page key).
 * <p>Preferences: BusinessRule.C3_Advisor.defaultTemplate (the page without a template of its
 * own, default /jsp/advisor/Advisor.jsp), BusinessRule.C3_Advisor.columnFactor (answers per row,
 * default 2).
 */
public class AdvisorUtils implements Serializable, WizardConst
{
    private static final Logger log = LogManager.getLogger(AdvisorUtils.class);

    public static final String CONDITION_PARAM_PREFIX = "advisorCondition_";
    public static final String FILTER_PARAM = "advisorFilter";
    public static final String START_FILTERS_PARAM = "advisorStartFilters";
    public static final String START_PAGE_PARAM = "advisorStartPage";
    public static final String DEFAULT_TEMPLATE = "/jsp/advisor/Advisor.jsp";

    /** The search field of the visible features assigned to products (SearchConfiguration.xml). */
    public static final String FEATURE_SEARCH_FIELD = "AssignedVisibleFtr";
    public static final String PRODUCT_ID_SEARCH_FIELD = "prodID";

    private static final String API = "com.selnolia.api.appservices.productService.";

    /** True for a path with at least one state. */
    public boolean notEmpty(Path aPath)
    {
        return aPath != null && aPath.lastIndex() >= 0;
    }

    /** The path of the states 0 to aIndex (an empty path for a negative index). */
    public Path goTo(Path aPath, int aIndex)
    {
        return (aPath == null) ? new Path() : aPath.subPath(aIndex);
    }

    public Path goTo(Path aPath, Integer aIndex)
    {
        return goTo(aPath, aIndex == null ? -1 : aIndex.intValue());
    }

    /** Makes the state the last state of the path, recording the command it was left with. */
    public void updateLastState(Path aPath, State aState, String aCommand)
    {
        if (aPath == null || aState == null) {
            return;
        }
        aState.setCommand(aCommand);
        if (aState.getFacts().isEmpty() && !aState.getFilters().isEmpty()) {
            aState.setFacts(WizardUtils.getFactsFromFilters(aState.getFilters()));
        }
        if (aPath.getLastState() != aState) {
            aPath.setLastState(aState);
        }
    }

    /** The key of the first query page: the start page, else the page with the lowest key. */
    public Long getFirstPage() throws ICCException
    {
        IBizQueryPageList list = (IBizQueryPageList) OMWrapper.getObjectByName(API + "IBizQueryPageList");
        list.restoreStartQueryPage();
        List pages = list.getQueryPages();
        if (pages == null || pages.isEmpty()) {
            list = (IBizQueryPageList) OMWrapper.getObjectByName(API + "IBizQueryPageList");
            list.addSort("QueryPageKey", true);
            list.restore();
            pages = list.getQueryPages();
        }
        return (pages == null || pages.isEmpty()) ? null : ((IBizQueryPage) pages.get(0)).getQueryPageKey();
    }

    /** The JSP of a query page: its own template, else the default advisor page. */
    public String getTemplate(SelnoliaSession aSession, IBizQueryPage aPage)
    {
        String t = (aPage == null) ? null : aPage.getTemplate();
        if (t == null || t.trim().length() == 0) {
            t = LegacyPreferences.getString("BusinessRule.C3_Advisor.defaultTemplate");
        }
        if (t == null || t.trim().length() == 0) {
            t = DEFAULT_TEMPLATE;
        }
        return SelnoliaI18N.getLocaleBasedResource(t.trim());
    }

    /** The answers (IBizFilter) picked on the page of the request, question by question. */
    public List getPicks(SelnoliaRequest aRequest) throws ICCException
    {
        List result = new ArrayList();
        for (Iterator it = getPickedFilterKeys(aRequest).iterator(); it.hasNext();) {
            IBizFilter f = loadFilter((Long) it.next());
            if (f != null) {
                result.add(f);
            }
        }
        return result;
    }

    /** filter key -> condition key of the answers picked on the page of the request. */
    public HashMap collectPickedConditionFilterPairs(SelnoliaRequest aRequest) throws ICCException
    {
        HashMap result = new LinkedHashMap();
        for (Iterator it = getPicks(aRequest).iterator(); it.hasNext();) {
            IBizFilter f = (IBizFilter) it.next();
            result.put(f.getFilterKey(), f.getConditionKey());
        }
        return result;
    }

    /** The start state the request names (advisorStartFilters, advisorStartPage), or null. */
    public State getStartState(SelnoliaRequest aRequest) throws ICCException
    {
        String filters = aRequest.getParameter(START_FILTERS_PARAM);
        String page = aRequest.getParameter(START_PAGE_PARAM);
        if ((filters == null || filters.trim().length() == 0) && (page == null || page.trim().length() == 0)) {
            return null;
        }
        State s = new State();
        List picks = new ArrayList();
        if (filters != null) {
            StringTokenizer st = new StringTokenizer(filters, ", ");
            while (st.hasMoreTokens()) {
                try {
                    IBizFilter f = loadFilter(new Long(st.nextToken()));
                    if (f != null) {
                        picks.add(f);
                    }
                } catch (NumberFormatException e) {
                    log.debug("Bad start filter in " + filters);
                }
            }
        }
        s.setFilters(picks);
        s.setFacts(WizardUtils.getFactsFromFilters(picks));
        if (page != null && page.trim().length() > 0) {
            try {
                s.setCurrQueryPageKey(new Long(page.trim()));
            } catch (NumberFormatException e) {
                log.debug("Bad start page " + page);
            }
        }
        return s;
    }

    /**
     * The answers of all states of the path (for the pages to show as picked); picksMod gets the
     * keys of those whose modifier is not 0 (no preference, exclude).
     */
    public IBizFilterList getConfigPicksFromPath(Path aPath, List picksMod) throws ICCException
    {
        IBizFilterList list = (IBizFilterList) OMWrapper.getObjectByName(API + "IBizFilterList");
        List all = new ArrayList();
        List keys = new ArrayList();
        if (aPath != null) {
            for (Iterator it = aPath.getStates().iterator(); it.hasNext();) {
                State s = (State) it.next();
                for (Iterator fit = s.getFilters().iterator(); fit.hasNext();) {
                    Object o = fit.next();
                    if (!(o instanceof IBizFilter)) {
                        continue;
                    }
                    IBizFilter f = (IBizFilter) o;
                    if (keys.contains(f.getFilterKey())) {
                        continue;
                    }
                    keys.add(f.getFilterKey());
                    all.add(f);
                    if (picksMod != null && f.getModifier() != null && f.getModifier().longValue() != WIZARD_MODIFIER_PREFER) {
                        picksMod.add(f.getFilterKey());
                    }
                }
            }
        }
        list.setFilters(all);
        return list;
    }

    /**
     * The questions of a query page (IBizCondition with their answers, in the page's order) for
     * the page at index aPathIndex of the path.
     */
    public PresConditionSetBean makePresConditionSetBean(IBizQueryPage aPage, Path aPath, int aPathIndex) throws ICCException
    {
        PresConditionSetBean csb = new PresConditionSetBean();
        csb.setQueryPageKey(aPage.getQueryPageKey());
        csb.setQueryPageName(aPage.getName());
        csb.setPathIndex(new Long(aPathIndex));
        long columns = 2;
        String c = LegacyPreferences.getString("BusinessRule.C3_Advisor.columnFactor");
        if (c != null) {
            try {
                columns = Long.parseLong(c.trim());
            } catch (NumberFormatException e) {
                log.debug("Bad BusinessRule.C3_Advisor.columnFactor " + c);
            }
        }
        csb.setColumnFactor(new Long(columns));
        List conditions = new ArrayList();
        IBizQueryPageXConditionList qpcl = (IBizQueryPageXConditionList) OMWrapper.getObjectByName(API + "IBizQueryPageXConditionList");
        qpcl.restoreByQueryPageKey(aPage.getQueryPageKey());
        for (Iterator it = qpcl.getIterator(); it.hasNext();) {
            IBizQueryPageXCondition qpc = (IBizQueryPageXCondition) it.next();
            IBizCondition cond = (IBizCondition) OMWrapper.getObjectByName(API + "IBizCondition");
            cond.setConditionKey(qpc.getConditionKey());
            if (!cond.restoreAndReturnBoolean()) {
                continue;
            }
            IBizFilterList fl = (IBizFilterList) OMWrapper.getObjectByName(API + "IBizFilterList");
            fl.restoreByConditionKey(qpc.getConditionKey());
            cond.setFilters(fl.getFilters());
            conditions.add(cond);
        }
        csb.setConditions(conditions);
        return csb;
    }

    /**
     * The search of the products the path's answers describe: one clause of all questions
     * (required), in it one clause per question (required) of its answers' features (any of
     * them; excluded features must not be there). Without answers, all products.
     */
    public SearchTerm makeSearchTerms(Path aPath, SessionContext aContext) throws ICCException
    {
        SearchTerm top = new SearchTerm();
        top.setType(SearchTerm.TYPE_CLAUSE);
        top.setCondition(SearchTerm.CONDITION_MUST);
        top.setIsRequired(true);
        String featureField = getFieldKey(aContext, FEATURE_SEARCH_FIELD);
        List facts = WizardUtils.getFactsOfPath(aPath);
        Map byCondition = new LinkedHashMap();
        for (Iterator it = facts.iterator(); it.hasNext();) {
            Fact f = (Fact) it.next();
            if (f.getFeatureKey() == null) {
                continue;
            }
            List l = (List) byCondition.get(f.getConditionKey());
            if (l == null) {
                l = new ArrayList();
                byCondition.put(f.getConditionKey(), l);
            }
            l.add(f);
        }
        if (byCondition.isEmpty() || featureField == null) {
            SearchTerm all = new SearchTerm();
            all.setType(SearchTerm.TYPE_TERM);
            all.setFieldName(getFieldKey(aContext, PRODUCT_ID_SEARCH_FIELD));
            all.setValue("*");
            all.setNeedParsing(true);
            all.setCondition(SearchTerm.CONDITION_MUST);
            if (all.getFieldName() != null) {
                top.addTerm(all);
            }
            return top;
        }
        SearchTerm questions = new SearchTerm();
        questions.setType(SearchTerm.TYPE_CLAUSE);
        questions.setCondition(SearchTerm.CONDITION_MUST);
        for (Iterator it = byCondition.values().iterator(); it.hasNext();) {
            List l = (List) it.next();
            SearchTerm question = new SearchTerm();
            question.setType(SearchTerm.TYPE_CLAUSE);
            question.setCondition(SearchTerm.CONDITION_MUST);
            boolean positive = false;
            for (Iterator fit = l.iterator(); fit.hasNext();) {
                Fact f = (Fact) fit.next();
                SearchTerm t = new SearchTerm();
                t.setType(SearchTerm.TYPE_TERM);
                t.setFieldName(featureField);
                t.setValue(getIndexedFeatureValue(f.getFeatureKey()));
                t.setNeedParsing(false);
                boolean exclude = f.getModifier().longValue() == WIZARD_MODIFIER_EXCLUDE;
                t.setCondition(exclude ? SearchTerm.CONDITION_MUST_NOT : SearchTerm.CONDITION_PREFER);
                positive |= !exclude;
                question.addTerm(t);
            }
            if (!positive) {
                // only exclusions: any product with features qualifies
                SearchTerm any = new SearchTerm();
                any.setType(SearchTerm.TYPE_TERM);
                any.setFieldName(featureField);
                any.setValue("*");
                any.setNeedParsing(true);
                any.setCondition(SearchTerm.CONDITION_PREFER);
                question.addTerm(any);
            }
            questions.addTerm(question);
        }
        top.addTerm(questions);
        return top;
    }

    /**
     * A feature as the products' index holds it: "ft_&lt;feature type key&gt;/f_&lt;feature key&gt;"
     * (ProductFeatureBuilder).
     */
    private String getIndexedFeatureValue(Long aFeatureKey) throws ICCException
    {
        IBizFeature feature = (IBizFeature) OMWrapper.getObjectByName(API + "IBizFeature");
        feature.setFeatureKey(aFeatureKey);
        feature.restoreAndReturnBoolean();
        return "ft_" + feature.getFeatureTypeKey() + "/f_" + aFeatureKey;
    }

    private static String getFieldKey(SessionContext aContext, String aSearchFieldName)
    {
        try {
            SearchFieldConfiguration sfc = aContext.getIndexSet().getSearchFieldConfiguration(aSearchFieldName);
            return sfc == null ? null : sfc.getKey();
        } catch (Exception e) {
            log.warn("No search field " + aSearchFieldName + ": " + e);
            return null;
        }
    }

    /** The filter keys picked on the page of the request, in parameter order, without repeats. */
    private List getPickedFilterKeys(SelnoliaRequest aRequest)
    {
        List keys = new ArrayList();
        for (Enumeration e = aRequest.getParameterNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            if (!name.startsWith(CONDITION_PARAM_PREFIX) && !name.equals(FILTER_PARAM)) {
                continue;
            }
            String[] values = aRequest.getParameterValues(name);
            for (int i = 0; values != null && i < values.length; i++) {
                try {
                    Long k = new Long(values[i].trim());
                    if (!keys.contains(k)) {
                        keys.add(k);
                    }
                } catch (NumberFormatException ex) {
                    // an answer without key (such as "none") picks nothing
                }
            }
        }
        return keys;
    }

    private IBizFilter loadFilter(Long aKey) throws ICCException
    {
        IBizFilter f = (IBizFilter) OMWrapper.getObjectByName(API + "IBizFilter");
        f.setFilterKey(aKey);
        return f.restoreAndReturnBoolean() ? f : null;
    }
}
