package com.selnolia.reference.apps.catalog.controller;

import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizProductCategoryList;
import com.selnolia.api.appservices.productService.IBizProductList;
import com.selnolia.api.appservices.productService.IComparableBean;
import com.selnolia.api.appservices.productService.util.ProdMgrUtils;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.caf.controller.ForwardController;

import java.util.List;

/**
 * Base of the catalog pages that show the search console and a page of products: the products
 * of a query that are sellable, neither in creation nor blocked, and priced in the shopper's
 * price lists.
 * <p>Request: currPageNum (0 is the first page), sortBy (a product field, Name by default),
 * sortAscending ("false" for descending). Request attributes set: productList (the products of
 * the page), productListBean, currPageNum, pageType, and for the console searchCategories (the top
 * categories) and searchText.
 */
public class CatalogSearchConsoleNProductListController extends ForwardController
{
    protected static final Long ROOT_CATEGORY_KEY = new Long(-1);

    /** The keys of the price lists of the current shopper; empty when there are none. */
    protected List getPriceLists() throws ICCException
    {
        return ProdMgrUtils.getPriceLists();
    }

    /** The query narrowed to products priced in the price lists (see ProdMgrUtils.buildQuery). */
    protected IDsQuery buildQuery(IDsQuery query, List priceLists, boolean includeIneffective)
    {
        return ProdMgrUtils.buildQuery(query, priceLists, includeIneffective);
    }

    /**
     * Restores one page of the products of the query and puts it on the request.
     *
     * @param pageType the kind of page the list is for (business rules differ per page)
     * @param query the products to show, null for all
     * @param dc the data context; its page size pages the list
     */
    protected void serviceProductList(String pageType, IDsQuery query, DataContext dc) throws ICCException
    {
        IDsQuery q = QueryHelper.newWhereClause("SellableFlag", DsQueryOperators.EQUALS, IBizProduct.SEPARATELY_SELLABLE);
        q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "ProductStatusCode", DsQueryOperators.NOT_EQUALS, IBizProduct.IN_CREATION);
        q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "ProductStatusCode", DsQueryOperators.NOT_EQUALS, IBizProduct.BLOCKED);
        q = QueryHelper.joinWhereClauses(q, DsQueryOperators.AND, query);
        q = buildQuery(q, getPriceLists(), false);

        IBizProductList list = (IBizProductList) OMWrapper.getObjectByName(IBizProductList.class.getName());
        String sortBy = request.getParameter("sortBy");
        boolean ascending = !"false".equalsIgnoreCase(request.getParameter("sortAscending"));
        list.addSort((sortBy == null || sortBy.trim().length() == 0) ? "Name" : sortBy.trim(), ascending);
        list.restore(dc, q);

        int page = 0;
        String sPage = request.getParameter("currPageNum");
        if (sPage != null && sPage.trim().length() > 0 && !sPage.equals("null"))
        {
            page = Integer.parseInt(sPage.trim());
            if (page > 0 && !list.getPage(page))
            {
                page = 0;
                list.restore(dc, q);
            }
        }
        list.computePrices();

        request.setAttribute("productListBean", list);
        request.setAttribute("productList", list.getProducts());
        request.setAttribute("currPageNum", new Long(page));
        request.setAttribute("pageType", pageType);
    }

    /** Puts what the search console shows on the request: the top categories and the last search text. */
    protected void serviceSearchConsole() throws ICCException
    {
        IBizProductCategoryList categories = (IBizProductCategoryList)
            OMWrapper.getObjectByName(IBizProductCategoryList.class.getName());
        categories.restoreByParentCategoryKey(ROOT_CATEGORY_KEY);
        categories.sort(IComparableBean.SORT_BY_SEQUENCE_ID);
        request.setAttribute("searchCategories", categories.getProductCategories());
        String searchText = request.getParameter("searchText");
        if (searchText != null)
        {
            request.setAttribute("searchText", searchText);
        }
    }
}
