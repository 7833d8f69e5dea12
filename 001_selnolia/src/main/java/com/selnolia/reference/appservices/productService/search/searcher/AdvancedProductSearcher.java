package com.selnolia.reference.appservices.productService.search.searcher;

/**
 * The product searcher of the advisor: the catalog searcher whose business logic the caller
 * applies itself (CatalogBizLogic.applyLogic), so it can search again with relaxed terms.
 */
public class AdvancedProductSearcher extends CatalogSearcher
{
    public AdvancedProductSearcher()
    {
        super(false);
    }
}
