package com.selnolia.reference.apps.productEntitlement.bean;

import com.selnolia.bean.simple.IRdPartnerProductEntitlement;

import java.io.Serializable;

/**
 * One product entitlement of a partner as the partner's entitlement page edits it: the
 * entitlement, how it is assigned (DIRECT to the partner or INHERITED from a parent partner that
 * shares it), its sequence, whether the partner shares it with its children, and whether the row
 * is checked on the page.
 */
public class ProductEntitlementExtBean implements Serializable
{
    /** AssignType of an entitlement given to the partner itself. */
    public static final Long DIRECT = new Long(1);

    /** AssignType of an entitlement shared by a parent partner. */
    public static final Long INHERITED = new Long(2);

    private Long productEntitlementKey;
    private Long assignType = DIRECT;
    private Long sequenceNo;
    private boolean sharable = false;
    private boolean checked = false;
    private IRdPartnerProductEntitlement row;

    public ProductEntitlementExtBean()
    {
    }

    /** The editable copy of a stored assignment row. */
    public ProductEntitlementExtBean(IRdPartnerProductEntitlement aRow)
    {
        row = aRow;
        productEntitlementKey = aRow.getProductEntitlementKey();
        assignType = (aRow.getAssignType() == null) ? DIRECT : aRow.getAssignType();
        sequenceNo = aRow.getSequenceId();
        sharable = Boolean.TRUE.equals(aRow.getSharable());
        checked = true;
    }

    /** The stored row, or null for a new assignment. */
    public IRdPartnerProductEntitlement getRow()
    {
        return row;
    }

    public Long getProductEntitlementKey()
    {
        return productEntitlementKey;
    }

    public void setProductEntitlementKey(Long key)
    {
        productEntitlementKey = key;
    }

    public Long getAssignType()
    {
        return assignType;
    }

    public void setAssignType(Long type)
    {
        assignType = type;
    }

    public boolean isInherited()
    {
        return INHERITED.equals(assignType);
    }

    public Long getSequenceNo()
    {
        return sequenceNo;
    }

    public void setSequenceNo(Long seq)
    {
        sequenceNo = seq;
    }

    public boolean isSharable()
    {
        return sharable;
    }

    public void setSharable(Boolean b)
    {
        sharable = (b != null) && b.booleanValue();
    }

    public boolean getChecked()
    {
        return checked;
    }

    public void setChecked(boolean b)
    {
        checked = b;
    }
}
