package com.selnolia.reference.apps.productEntitlement.bean;

import com.selnolia.bean.simple.IRdPartnerProductEntitlement;
import com.selnolia.bean.simple.PartnerProductEntitlementListBean;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

/**
 * The product entitlements of a partner as the partner's entitlement page edits them
 * (ProductEntitlementExtBean rows, in the order of the stored assignments).
 */
public class ProductEntitlementListExtBean implements Serializable
{
    private Vector productEntitlements = new Vector();

    public ProductEntitlementListExtBean()
    {
    }

    /** The editable copies of the stored assignments of the list. */
    public ProductEntitlementListExtBean(PartnerProductEntitlementListBean aList)
    {
        if (aList != null) {
            for (Iterator it = aList.getIterator(); it != null && it.hasNext();) {
                productEntitlements.add(new ProductEntitlementExtBean((IRdPartnerProductEntitlement) it.next()));
            }
        }
    }

    public void add(ProductEntitlementExtBean bean)
    {
        productEntitlements.add(bean);
    }

    /** The rows (ProductEntitlementExtBean); the vector itself. */
    public Vector getProductEntitlementVector()
    {
        return productEntitlements;
    }

    public int getSize()
    {
        return productEntitlements.size();
    }

    public ProductEntitlementExtBean get(int i)
    {
        return (ProductEntitlementExtBean) productEntitlements.get(i);
    }
}
