/*
 * Exports one catalog. doExport expands the context's category keys into the full category tree
 * and writes each category through the category handler when one is configured. It then builds a
 * product ID set without duplicates from the explicit IDs and the category memberships, and writes
 * each restored product through the product handler. The product handler must be found and
 * initialized before anything is written. The counts of written and skipped products are fields
 * that accumulate over calls on the same instance.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdProductCategory;
import com.selnolia.bean.simple.IRdProductCategoryXProduct;
import com.selnolia.bean.simple.ProductCategoryListBean;
import com.selnolia.bean.simple.ProductCategoryXProductListBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes the catalog items of an export set (flat dXML): the categories it selects (with their
 * sub-categories), then every product it selects or that is in one of those categories, each with
 * the categories, feature types, features, domains and resource types it refers to written before
 * it. A product without a price in the export's price list is left out. The number of products
 * written is getExportedCount.
 */
public class CatalogItemsExportHandler extends ExportHandler
{
    private static final Logger log = LogManager.getLogger(CatalogItemsExportHandler.class);

    protected static final String IBIZ_PRODUCT = "com.selnolia.api.appservices.productService.IBizProduct";
    protected static final String IBIZ_PRODUCT_CATEGORY = "com.selnolia.api.appservices.productService.IBizProductCategory";

    /**
     * Neither counter is reset, so a second doExport on the same instance adds to the first run's
     * numbers, and its return value reflects both runs.
     */
    private int mExportedCount = 0;
    private int mSkippedCount = 0;

    public String getEntityNameHandled()
    {
        return "CatalogItems";
    }

    /** The handler that writes one product. */
    protected ExportHandler getProductHandler()
    {
        return getExportContext().getDataSyndicationConfig().getExportHandler(IBIZ_PRODUCT);
    }

    /** The argument is not used: the export set of the context says what is written. */
    public boolean Export(Object aEntity) throws Exception
    {
        return doExport(aEntity);
    }

    public boolean doExport(Object aEntity) throws Exception
    {
        ExportContext ctx = getExportContext();
        ExportHandler productHandler = getProductHandler();
        // A missing product handler aborts the export before any category is written, while a
        // missing category handler only skips the categories.
        if (productHandler == null) {
            throw new Exception("No export handler for " + IBIZ_PRODUCT);
        }
        productHandler.init(ctx);
        ExportHandler categoryHandler = ctx.getDataSyndicationConfig().getExportHandler(IBIZ_PRODUCT_CATEGORY);

        // Categories are collected even when they are not written, because their products are
        // still exported.
        Set categories = collectCategories(ctx.getCategories());
        if (categoryHandler != null && exportsCategories()) {
            for (Iterator it = categories.iterator(); it.hasNext();) {
                categoryHandler.Export(it.next());
            }
        }

        Set productIDs = new LinkedHashSet();
        if (ctx.getProductIDs() != null) {
            // Explicit product IDs come first in natural string order and category products
            // follow, while the LinkedHashSet drops repeats so that each product is written once.
            productIDs.addAll(new TreeSet(ctx.getProductIDs()));
        }
        productIDs.addAll(collectProducts(categories));

        for (Iterator it = productIDs.iterator(); it.hasNext();) {
            String productID = (String) it.next();
            IBizProduct pb = (IBizProduct) OMWrapper.getObjectByName(IBIZ_PRODUCT);
            pb.setProductID(productID);
            // A product that cannot be restored is logged and counted as skipped, and so is one
            // the product handler declines.
            if (!pb.restoreAndReturnBoolean()) {
                log.warn("Export: product " + productID + " not found");
                mSkippedCount++;
                continue;
            }
            if (productHandler.Export(pb)) {
                mExportedCount++;
            } else {
                mSkippedCount++;
            }
        }
        // True only when this instance has written at least one product so far.
        return mExportedCount > 0;
    }

    /** False for a format that has no category elements. */
    protected boolean exportsCategories()
    {
        return true;
    }

    public int getExportedCount()
    {
        return mExportedCount;
    }

    public int getSkippedCount()
    {
        return mSkippedCount;
    }

    /** The categories with all their sub-categories, parents before children. */
    protected Set collectCategories(Collection aCategoryKeys) throws Exception
    {
        Set result = new LinkedHashSet();
        if (aCategoryKeys == null) {
            return result;
        }
        // The TreeSet sorts the starting keys and drops duplicates, and the list then works as a
        // first-in first-out queue, so each category is added before its children. Example: keys
        // {5, 2}, where 2 has child 7, yield 2, 5, 7.
        List todo = new ArrayList(new TreeSet(aCategoryKeys));
        while (!todo.isEmpty()) {
            Long key = (Long) todo.remove(0);
            // A false result from add catches a key reached twice, which also stops cycles in the
            // parent links; null keys are dropped.
            if (key == null || !result.add(key)) {
                continue;
            }
            ProductCategoryListBean children = (ProductCategoryListBean) OMWrapper.getObject(ProductCategoryListBean.class);
            DataContext dc = new DataContext();
            dc.setMaxResults(-1);
            try {
                children.restore(dc, QueryHelper.newWhereClause("ParentCategoryKey", DsQueryOperators.EQUALS, key));
            } catch (NoDataFoundException e) {
                continue;
            }
            for (Iterator it = children.getIterator(); it.hasNext();) {
                Long child = ((IRdProductCategory) it.next()).getProductCategoryKey();
                if (child != null && !result.contains(child)) {
                    todo.add(child);
                }
            }
        }
        return result;
    }

    /** The products assigned to the categories, by category then sequence. */
    protected Set collectProducts(Set aCategoryKeys) throws Exception
    {
        Set result = new LinkedHashSet();
        for (Iterator it = aCategoryKeys.iterator(); it.hasNext();) {
            ProductCategoryXProductListBean list = (ProductCategoryXProductListBean) OMWrapper.getObject(
                ProductCategoryXProductListBean.class);
            DataContext dc = new DataContext();
            dc.setMaxResults(-1);
            // Sorting by SequenceId keeps each category's products in their assigned order, and a
            // product in several categories keeps the place of its first category.
            list.addSort("SequenceId", true);
            try {
                list.restore(dc, QueryHelper.newWhereClause("ProductCategoryKey", DsQueryOperators.EQUALS, it.next()));
            } catch (NoDataFoundException e) {
                continue;
            }
            for (Iterator pit = list.getIterator(); pit.hasNext();) {
                String id = ((IRdProductCategoryXProduct) pit.next()).getProductID();
                if (id != null) {
                    result.add(id);
                }
            }
        }
        return result;
    }
}
