/*
 * Loads products in three ways (by category, by superseding product, or as the products with no
 * category) and wraps each one as a BizProductBean. The two loops at the end act on every loaded
 * element, so they follow a restore call. getProduct searches only what is already loaded.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizProductList;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IDataProduct;

import java.util.List;

/**
 * Products, as BizProductBean elements.
 */
public class BizProductListBean extends ProdServListBean implements IBizProductList
{
    public BizProductListBean() throws ICCException
    {
        super("com.selnolia.bean.simple.ProductListBean");
    }

    protected Object wrap(Object dataBean)
    {
        return new BizProductBean((IDataProduct) dataBean);
    }

    public List getProducts()
    {
        return getItems();
    }

    public void setProducts(List products)
    {
        setItems(products);
    }

    public int getProductCount()
    {
        return getItems().size();
    }

    /** The product of the list with the given ID, or null. */
    public IBizProduct getProduct(String productID)
    {
        for (int i = 0; i < getItems().size(); i++)
        {
            IBizProduct p = (IBizProduct) getItems().get(i);
            // productID must not be null, because equals is called on it. If the list holds the
            // same ID twice, the first match wins.
            if (productID.equals(p.getProductID()))
            {
                return p;
            }
        }
        return null;
    }

    public void restoreByProductCategory(Long productCategoryKey) throws ICCException
    {
        IDsQuery q = QueryHelper.newWhereClause("ProductCategoryKey", DsQueryOperators.EQUALS, productCategoryKey);
        // Turns the category filter into a subquery on ProductCategoryXProduct, so products are
        // matched by ProductID through their assignment rows.
        q = QueryHelper.newSubQuery("ProductID", "ProductCategoryXProduct", q);
        restore(getDataContext(), q);
    }

    /** The products that the given product supersedes. */
    public void restoreBySupersededProduct(String productID) throws ICCException
    {
        // Matches the products whose SupersedingProductID is the given ID.
        restore(getDataContext(), QueryHelper.newWhereClause("SupersedingProductID", DsQueryOperators.EQUALS, productID));
    }

    /** The products assigned to no category. */
    public void restoreUnassigned() throws ICCException
    {
        // A NOT IN subquery on ProductID against ProductCategoryXProduct leaves out every product
        // that has at least one assignment row.
        IDsQuery q = QueryHelper.newNotInSubQuery("ProductID", "ProductCategoryXProduct", "ProductID", null, false);
        restore(getDataContext(), q);
    }

    public void restorePromotions() throws ICCException
    {
        // Works through the elements one by one. If one product throws, the loop stops, and the
        // later products do not get their promotion restored.
        for (int i = 0; i < getItems().size(); i++)
        {
            ((IBizProduct) getItems().get(i)).restorePromotion();
        }
    }

    public void computePrices() throws ICCException
    {
        // Same pattern as above: an exception from one product leaves the prices of the later
        // products uncomputed.
        for (int i = 0; i < getItems().size(); i++)
        {
            ((IBizProduct) getItems().get(i)).computePrice();
        }
    }
}
