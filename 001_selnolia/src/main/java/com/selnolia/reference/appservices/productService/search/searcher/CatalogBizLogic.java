package com.selnolia.reference.appservices.productService.search.searcher;

import com.selnolia.api.appservices.search.SearchTerm;
import com.selnolia.api.appservices.search.SessionContext;
import com.selnolia.api.appservices.search.configuration.SearchFieldConfiguration;

import java.util.List;

/**
 * The catalog's rule on what a shopper may find: a product must have a price in one of the
 * shopper's price lists. A session without price lists is not restricted.
 */
public class CatalogBizLogic
{
    public static void applyLogic(CatalogSearcher searcher)
    {
        SessionContext cntx = searcher.getSessionContext();
        List priceLists = cntx.getPriceListKeys();
        SearchFieldConfiguration price = cntx.getIndexSet().getSearchFieldConfiguration("price");
        if (price == null || priceLists == null || priceLists.size() == 0)
        {
            return;
        }
        SearchTerm priced = new SearchTerm();
        for (int i = 0; i < priceLists.size(); i++)
        {
            SearchTerm st = new SearchTerm();
            st.setFieldName(price.getKey() + "_" + priceLists.get(i));
            st.setValue("*");
            st.setNeedParsing(true);
            st.setCondition(SearchTerm.CONDITION_PREFER);
            priced.addTerm(st);
        }
        searcher.addRequiredTerm(priced);
    }
}
