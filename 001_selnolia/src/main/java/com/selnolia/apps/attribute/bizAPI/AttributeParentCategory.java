/*
 * Exposes a product category business object through the attribute-parent interface. Name and
 * description calls go straight to the wrapped category. Attributes and children are read fresh
 * from storage on every call, with no caching between calls. getChildren builds each child through
 * AttributeParentCategoryFactory.load, so every child is a newly restored category that wraps its
 * own business object. None of the writes reach storage here: persist and delete always throw, and
 * okToDelete always answers false.
 */
package com.selnolia.apps.attribute.bizAPI;

import com.selnolia.api.apps.attribute.AttributeHierarchyAPIException;
import com.selnolia.api.apps.attribute.IAttribute;
import com.selnolia.api.apps.attribute.IAttributeParent;
import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.AttribDefnBean;
import com.selnolia.bean.simple.AttribDefnListBean;
import com.selnolia.bean.simple.IRdProductCategory;
import com.selnolia.bean.simple.ProductCategoryListBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A product category as a parent of attributes (parent type 1): its attributes are the AttribDefn
 * rows with ParentType 1 and ParentKey the category key, its children the sub-categories. The
 * category itself is maintained by the product manager, so it is neither stored nor deleted here.
 */
public class AttributeParentCategory implements IAttributeParent, Serializable
{
    /**
     * Returned as the parent type and also matched against the ParentType column, so only
     * attribute rows filed under categories are selected.
     */
    public static final Long PARENT_TYPE = new Long(1);

    /**
     * Set once by the constructor without a null check; every method except the constant-returning
     * ones dereferences it, so a null category makes them throw NullPointerException.
     */
    private IBizProductCategory m_category;

    public AttributeParentCategory(IBizProductCategory aCategory)
    {
        m_category = aCategory;
    }

    public IBizProductCategory getCategory()
    {
        return m_category;
    }

    public Long getAttributeParentId()
    {
        // The category key serves as ParentKey in the attribute query and as ParentCategoryKey in
        // the child query.
        return m_category.getProductCategoryKey();
    }

    public Long getAttributeParentType()
    {
        return PARENT_TYPE;
    }

    public String getName()
    {
        return m_category.getName();
    }

    public void setName(String name)
    {
        try {
            // The setter's exception is turned into an unchecked IllegalStateException because
            // this method declares none; only its toString text is kept, not the cause.
            m_category.setName(name);
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public String getDescription()
    {
        return m_category.getDescription();
    }

    public void setDescription(String description)
    {
        try {
            m_category.setDescription(description);
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public ArrayList getAttributes() throws AttributeHierarchyAPIException
    {
        ArrayList result = new ArrayList();
        try {
            // A new list bean is taken for each call, so the sort and query below do not carry
            // over between calls.
            AttribDefnListBean list = (AttribDefnListBean) OMWrapper.getObject(AttribDefnListBean.class);
            IDsQuery q = QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, getAttributeParentId());
            q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "ParentType", DsQueryOperators.EQUALS, PARENT_TYPE);
            DataContext dc = new DataContext();
            dc.setMaxResults(-1);
            list.addSort("Name", true);
            try {
                // Restores every definition row whose ParentKey is this category's key and whose
                // ParentType is 1, ordered by Name.
                list.restore(dc, q);
            } catch (NoDataFoundException e) {
                // A category with no attributes is reported as an empty list, not as an error.
                return result;
            }
            for (Iterator it = list.getIterator(); it.hasNext();) {
                AttribDefnBean b = (AttribDefnBean) it.next();
                // The object manager builds each attribute from its definition row, which it
                // receives as data.
                result.add((IAttribute) OMWrapper.getObject(IAttribute.class, (IData) b));
            }
        } catch (Exception e) {
            // Any other failure, including a failed cast of a row, is wrapped so callers see only
            // AttributeHierarchyAPIException.
            throw new AttributeHierarchyAPIException(e);
        }
        return result;
    }

    public ArrayList getChildren() throws AttributeHierarchyAPIException
    {
        ArrayList result = new ArrayList();
        try {
            ProductCategoryListBean list = (ProductCategoryListBean) OMWrapper.getObject(ProductCategoryListBean.class);
            DataContext dc = new DataContext();
            dc.setMaxResults(-1);
            list.addSort("Name", true);
            try {
                // Only direct sub-categories match, because the query is on ParentCategoryKey
                // equal to this key.
                list.restore(dc, QueryHelper.newWhereClause("ParentCategoryKey", DsQueryOperators.EQUALS, getAttributeParentId()));
            } catch (NoDataFoundException e) {
                return result;
            }
            for (Iterator it = list.getIterator(); it.hasNext();) {
                Long key = ((IRdProductCategory) it.next()).getProductCategoryKey();
                // Each child costs one more restore; a key whose restore fails gives null and is
                // left out of the result, not reported.
                IAttributeParent child = AttributeParentCategoryFactory.load(key);
                if (child != null) {
                    result.add(child);
                }
            }
        } catch (AttributeHierarchyAPIException e) {
            // Factory errors are rethrown as they are, so they are not wrapped a second time by
            // the general catch below.
            throw e;
        } catch (Exception e) {
            throw new AttributeHierarchyAPIException(e);
        }
        return result;
    }

    /** Categories are deleted in the product manager only. */
    public boolean okToDelete()
    {
        return false;
    }

    public void persist() throws AttributeHierarchyAPIException
    {
        // Always throws; setName and setDescription change only the wrapped object, and nothing in
        // this class stores it.
        throw new AttributeHierarchyAPIException("Categories are maintained in the product manager");
    }

    public void delete() throws AttributeHierarchyAPIException
    {
        throw new AttributeHierarchyAPIException("Categories are maintained in the product manager");
    }
}
