/*
 * Wraps an IOFProductCategory for the entity picker tree. Its id is the category key, and its
 * display name falls back from the short description to the description and then to the category
 * id. Every category reports itself as openable. Its children, both sub-categories and products,
 * are fetched once through IGetProductCategoryAndProduct, using the category key, the parent key
 * and the path, and are then kept in m_children. The paging methods report one single page and
 * restoreList does nothing.
 */
package com.selnolia.reference.appservices.productService.controller;

import com.selnolia.api.apps.visualModeler.IGetProductCategoryAndProduct;
import com.selnolia.api.apps.visualModeler.IOFProductCategory;
import com.selnolia.api.appservices.productService.PresentationEntity;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A category of the order fulfilment (OF) catalog as the entity picker shows it (type
 * "ProductCategory"). Its id is the category key; opened it shows its sub-categories and products
 * (read through IGetProductCategoryAndProduct).
 */
public class EPOFProductCategory implements PresentationEntity, Serializable
{
    public static final String TYPE = "ProductCategory";

    /**
     * Must not be null: getID and every other accessor call it directly.
     */
    private IOFProductCategory m_category;
    private int m_expandLevel = 0;
    private boolean m_expandState = false;
    /**
     * Null until getChildren first runs; after that it is a separate ArrayList that later calls
     * return unchanged.
     */
    private List m_children = null;

    public EPOFProductCategory(IOFProductCategory aCategory)
    {
        m_category = aCategory;
    }

    public IOFProductCategory getCategory()
    {
        return m_category;
    }

    public String getType()
    {
        return TYPE;
    }

    public String getID()
    {
        return m_category.getCategoryKey();
    }

    /** Only the entity given to the constructor is shown. */
    public void setID(String aID) throws ICCException
    {
        // A null id or the category's own key is accepted and changes nothing; any other id
        // throws.
        if (aID != null && !aID.equals(getID())) {
            throw new ICCException("EPOFProductCategory " + getID() + " cannot be set to " + aID);
        }
    }

    public String getDisplayName()
    {
        // Each fallback triggers on null or empty; an empty short description with the description
        // "Lamps" shows "Lamps", and both empty shows the category id.
        String s = m_category.getShortDescription();
        if (s == null || s.length() == 0) {
            s = m_category.getDescription();
        }
        return (s == null || s.length() == 0) ? m_category.getCategoryID() : s;
    }

    public String getName()
    {
        // The name is the category id, which differs from the category key that getID returns.
        return m_category.getCategoryID();
    }

    public String getDescription()
    {
        return m_category.getDescription();
    }

    public String getUOM()
    {
        // A category has no unit of measure.
        return null;
    }

    /** The category path, domain key and organization code. */
    public String[] getAdditionalInfo()
    {
        return new String[] { m_category.getCategoryPath(), m_category.getCategoryDomainKey(), m_category.getOrganizationCode() };
    }

    public int getOpenable()
    {
        // Reported as openable even when the service returns no children; the tree then shows the
        // category open with nothing under it.
        return OPENABLE;
    }

    public boolean getSelectable()
    {
        return true;
    }

    public List getChildren() throws ICCException
    {
        if (m_children == null) {
            IGetProductCategoryAndProduct api = (IGetProductCategoryAndProduct) OMWrapper.getObject(IGetProductCategoryAndProduct.class);
            // The key, the parent key and the path are all passed along; a null answer becomes an
            // empty list, so callers never receive null.
            List l = api.getProductCategoryAndProduct(getID(), m_category.getParentCategoryKey(), m_category.getCategoryPath());
            m_children = (l == null) ? new ArrayList() : new ArrayList(l);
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

    /** The categories come from the OF catalog service, not from a query. */
    public void restoreList(DataContext dc, IDsQuery query, List sortCriteria, boolean ascending) throws ICCException
    {
    }
}
