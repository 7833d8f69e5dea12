/*
 * Builds the catalog searcher for the current request. createSessionContext first fixes the index
 * set, locale, currency, price lists and stop count. getSearcher then adds terms to a
 * CatalogSearcher: a MUST group matching the free text against product name and description, the
 * terms decoded from the last advanced-search bread crumb, a category key-path pattern from the
 * session, and a category refine filter from the request. Each term resolves its index field key
 * through the context's index set, so the context has to exist before any term is built. Page size
 * and stop count fall back to fixed numbers when their preferences cannot be read as integers.
 */
package com.selnolia.reference.appservices.productService.controller;

import com.selnolia.api.apps.pricingMgr.APIPriceListAttribute;
import com.selnolia.api.appservices.search.SearchTerm;
import com.selnolia.api.appservices.search.SessionContext;
import com.selnolia.api.appservices.search.configuration.SearchFieldConfiguration;
import com.selnolia.api.appservices.search.searcher.ICmgtSearcher;
import com.selnolia.api.appservices.uiComponent.IBreadCrumb;
import com.selnolia.api.appservices.productService.util.ProdMgrUtils;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.reference.appservices.productService.search.searcher.CatalogSearcher;
import com.selnolia.reference.appservices.productService.uiComponent.AdvancedSearchBreadCrumb;
import com.selnolia.reference.appservices.uiComponent.BreadCrumbHelper;
import com.selnolia.reference.appservices.uiComponent.IBreadCrumbType;

import java.util.List;

/**
 * Base of the catalog search pages: the searcher of the request. It searches the products of the
 * catalog index set (preference ProductMgr.SearchAdmin.indexSetName) that the shopper may buy for:
 * <ul>
 * <li>the text of parameter searchText (or domProductQueryName) in the product names and
 * descriptions;</li>
 * <li>the terms of the last advanced search bread crumb;</li>
 * <li>the category path of a category link (session catKeyPath) and the category refine filter
 * (parameters filterType productCategory and filter), as category key path patterns.</li>
 * </ul>
 */
public class CatalogSearchGeneralController extends ForwardController
{
    public static final String INDEX_SET_PREFERENCE = "ProductMgr.SearchAdmin.indexSetName";

    protected ICmgtSearcher getSearcher() throws SelnoliaException
    {
        // The context is built first because both term helpers read the index set from it to turn
        // logical field names into index field keys.
        SessionContext cntx = createSessionContext();
        CatalogSearcher searcher = new CatalogSearcher(true);
        searcher.init(cntx);

        // domProductQueryName is read only when searchText is missing or blank; for example,
        // searchText "  " with domProductQueryName "lamp" searches for "lamp".
        String text = request.getParameter("searchText");
        if (text == null || text.trim().length() == 0)
        {
            text = request.getParameter("domProductQueryName");
        }
        if (text != null && text.trim().length() > 0)
        {
            // The name and description clauses share one group whose condition is MUST, and the
            // whole group is added to the searcher as a single term; each clause gets the trimmed
            // text.
            SearchTerm group = new SearchTerm();
            group.setCondition(SearchTerm.CONDITION_MUST);
            group.addTerm(textTerm(cntx, "prodName", text));
            group.addTerm(textTerm(cntx, "prodDesc", text));
            searcher.addSearchTerm(group);
        }

        // Only the last bread crumb is considered, and only when its type is advanced search, so
        // earlier crumbs never add terms here.
        List crumbs = BreadCrumbHelper.getCurrentBreadCrumbs();
        if (crumbs.size() > 0)
        {
            IBreadCrumb last = (IBreadCrumb) crumbs.get(crumbs.size() - 1);
            if (IBreadCrumbType._BREAD_CRUMB_TYPE_ADVANCED_SEARCH_.equals(last.getType()))
            {
                List terms = ((AdvancedSearchBreadCrumb) last).decodeAllTerms(last.getValue());
                for (int i = 0; i < terms.size(); i++)
                {
                    searcher.addSearchTerm((SearchTerm) terms.get(i));
                }
            }
        }

        String catKeyPath = (String) session.getAttribute("catKeyPath");
        if (catKeyPath != null && catKeyPath.trim().length() > 0)
        {
            // A trailing * is appended unless it is already there, so the session path "/1/5"
            // becomes the pattern "/1/5*".
            searcher.addSearchTerm(categoryTerm(cntx, catKeyPath.endsWith("*") ? catKeyPath : catKeyPath + "*"));
        }
        String filter = request.getParameter("filter");
        // The refine filter applies only when filterType is the product-category crumb type; blank
        // values and "-1" are skipped, and unlike the session path no * is appended.
        if (IBreadCrumbType._BREAD_CRUMB_TYPE_PRODUCT_CATEGORY_.equals(request.getParameter("filterType"))
            && filter != null && filter.trim().length() > 0 && !filter.equals("-1"))
        {
            searcher.addSearchTerm(categoryTerm(cntx, filter.trim()));
        }
        return searcher;
    }

    private SearchTerm textTerm(SessionContext cntx, String field, String text)
    {
        SearchTerm st = new SearchTerm();
        // The term is matched against the configuration's key, not against the logical name passed
        // in.
        SearchFieldConfiguration conf = cntx.getIndexSet().getSearchFieldConfiguration(field);
        st.setFieldName(conf.getKey());
        st.setValue(text.trim());
        st.setNeedParsing(true);
        st.setType(SearchTerm.TYPE_CLAUSE);
        return st;
    }

    private SearchTerm categoryTerm(SessionContext cntx, String pattern)
    {
        SearchTerm st = new SearchTerm();
        st.setFieldName(cntx.getIndexSet().getSearchFieldConfiguration("AssignedPC").getKey());
        st.setValue(pattern);
        // Category terms are marked required, while the text terms are not; both kinds are parsed
        // clauses.
        st.setIsRequired(true);
        st.setNeedParsing(true);
        st.setType(SearchTerm.TYPE_CLAUSE);
        return st;
    }

    /**
     * The search context of the shopper: locale, currency, price lists and stop count (session
     * stopCount, else preference BusinessRule.C3_Advisor.searchStopCount, else 500).
     */
    protected SessionContext createSessionContext() throws SelnoliaException
    {
        // A missing preference gives a context with a null index set name; otherwise the name is
        // trimmed.
        String name = LegacyPreferences.getString(INDEX_SET_PREFERENCE);
        SessionContext cntx = new SessionContext((name == null) ? null : name.trim());
        cntx.setLocale(getLocale());
        cntx.setCurrency(getCurrency());
        cntx.setPriceListKeys(getPriceLists());
        // A session stopCount overrides the preference; a non-numeric value such as "abc" is
        // caught and the preference value, or 500, is kept.
        long stopCount = getSearchStopCount();
        String s = (String) session.getAttribute("stopCount");
        if (s != null)
        {
            try
            {
                stopCount = Long.parseLong(s.trim());
            }
            catch (Exception e)
            {
                // keep the preference
            }
        }
        cntx.setStopCount(new Long(stopCount));
        return cntx;
    }

    /** The most hits a search collects: preference BusinessRule.C3_Advisor.searchStopCount, else 500. */
    protected int getSearchStopCount()
    {
        try
        {
            // Any exception while reading or parsing the preference, including trim on a null
            // value, yields 500.
            return Integer.parseInt(LegacyPreferences.getProperty("BusinessRule.C3_Advisor.searchStopCount").trim());
        }
        catch (Exception e)
        {
            return 500;
        }
    }

    /** Products per result page: preference BusinessRule.C3_Advisor.searchPageSize, else 20. */
    protected int getPageSize()
    {
        try
        {
            // Any exception while reading or parsing the preference yields 20.
            return Integer.parseInt(LegacyPreferences.getProperty("BusinessRule.C3_Advisor.searchPageSize").trim());
        }
        catch (Exception e)
        {
            return 20;
        }
    }

    protected List getPriceLists() throws ICCException
    {
        return ProdMgrUtils.getPriceLists();
    }

    protected String getCurrency() throws ICCException
    {
        return APIPriceListAttribute.getCurrency(APIPriceListAttribute.getCurrentCurrencyCode());
    }

    protected String getLocale()
    {
        // The locale goes to the context as its string form, for example "en_US".
        return session.getLocale().toString();
    }
}
