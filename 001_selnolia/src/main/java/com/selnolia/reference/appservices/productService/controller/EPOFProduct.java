/*
 * Wraps an IOFProduct so the entity picker tree can show it, with the id, name and details read
 * straight from the product. Child products are fetched through the IGetProducts service the first
 * time they are asked for and kept in m_children. The kit code and model-item flag decide whether
 * a product can be opened. Products that cannot be opened get an empty child list without calling
 * the service. The paging methods report one single page and restoreList does nothing, so the
 * child list is all the entity offers; the tree view sets expand level and state for each row it
 * builds.
 */
package com.selnolia.reference.appservices.productService.controller;

import com.selnolia.api.apps.visualModeler.IGetProducts;
import com.selnolia.api.apps.visualModeler.IOFProduct;
import com.selnolia.api.appservices.productService.PresentationEntity;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A product of the order fulfilment (OF) catalog as the entity picker shows it (type "Product").
 * Its id is the item id; kits and model items can be opened to show their child products (read
 * through IGetProducts).
 */
public class EPOFProduct implements PresentationEntity, Serializable
{
    public static final String TYPE = "Product";

    /**
     * Must not be null: getID and every other accessor call it directly.
     */
    private IOFProduct m_product;
    private int m_expandLevel = 0;
    private boolean m_expandState = false;
    /**
     * Null until getChildren first runs; after that it is a separate ArrayList, so later changes
     * to the service's list do not reach it.
     */
    private List m_children = null;

    public EPOFProduct(IOFProduct aProduct)
    {
        m_product = aProduct;
    }

    public IOFProduct getProduct()
    {
        return m_product;
    }

    public String getType()
    {
        return TYPE;
    }

    public String getID()
    {
        return m_product.getItemID();
    }

    /** Only the entity given to the constructor is shown. */
    public void setID(String aID) throws ICCException
    {
        // A null id or the product's own id is accepted and changes nothing; any other id throws.
        if (aID != null && !aID.equals(getID())) {
            throw new ICCException("EPOFProduct " + getID() + " cannot be set to " + aID);
        }
    }

    public String getDisplayName()
    {
        String name = m_product.getName();
        // Falls back to the item id when the product name is null or empty.
        return (name == null || name.length() == 0) ? getID() : name;
    }

    public String getName()
    {
        return m_product.getName();
    }

    public String getDescription()
    {
        return m_product.getDescription();
    }

    public String getUOM()
    {
        return m_product.getUOM();
    }

    /** The product key, kit code, configurable and model item flags. */
    public String[] getAdditionalInfo()
    {
        return new String[] { m_product.getProductID(), m_product.getKitCode(), m_product.getIsConfigurable(), m_product.getIsModelItem() };
    }

    /** Kits and model items have child products. */
    public int getOpenable()
    {
        String kit = m_product.getKitCode();
        // A kit code makes the product openable only when it is non-empty and is neither "N" in
        // any case nor "0", so "K" opens and "n" does not; the model-item flag opens on "Y" or
        // "true" in any case.
        boolean hasChildren = (kit != null && kit.length() > 0 && !"N".equalsIgnoreCase(kit) && !"0".equals(kit))
            || "Y".equalsIgnoreCase(m_product.getIsModelItem()) || "true".equalsIgnoreCase(m_product.getIsModelItem());
        return hasChildren ? OPENABLE : NOT_OPENABLE;
    }

    public boolean getSelectable()
    {
        return true;
    }

    public List getChildren() throws ICCException
    {
        // The list is cached after the first call, so the service is asked at most once per
        // entity, even when the tree is redrawn.
        if (m_children == null) {
            if (getOpenable() == NOT_OPENABLE) {
                m_children = new ArrayList();
            } else {
                IGetProducts api = (IGetProducts) OMWrapper.getObject(IGetProducts.class);
                List l = api.getChildProducts(getID());
                // A null answer becomes an empty list, so callers never receive null.
                m_children = (l == null) ? new ArrayList() : new ArrayList(l);
            }
        }
        return m_children;
    }

    public int getExpandLevel()
    {
        return m_expandLevel;
    }

    public void setExpandLevel(int level)
    {
        m_expandLevel = level;
    }

    public boolean getExpandState()
    {
        return m_expandState;
    }

    public void setExpandState(boolean expand)
    {
        m_expandState = expand;
    }

    public boolean morePages() throws ICCException
    {
        return false;
    }

    public int getCurrPageIndex() throws ICCException
    {
        return 0;
    }

    public boolean getNextPage() throws ICCException
    {
        return false;
    }

    public boolean getPrevPage() throws ICCException
    {
        return false;
    }

    public List getCurrentEntityList() throws ICCException
    {
        // The current list is the whole child list, because this entity has only one page.
        return getChildren();
    }

    /** The products come from the OF catalog service, not from a query. */
    public void restoreList(DataContext dc, IDsQuery query, List sortCriteria, boolean ascending) throws ICCException
    {
    }
}
