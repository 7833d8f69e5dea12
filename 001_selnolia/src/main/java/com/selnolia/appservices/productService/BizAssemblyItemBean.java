/*
 * Adapts an assembly item data bean to the business item interface. Nearly every getter and setter
 * forwards to m_iDataBean, which is either made fresh through OMWrapper or is the bean passed in.
 * The primary key is built from the parent SKU name and the item number, and setPrimaryKey writes
 * both back. The showable flag is kept only in this object and not in the bean. Items sort by item
 * number, with nulls first.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizAssemblyItem;
import com.selnolia.api.appservices.productService.IProdServKey;
import com.selnolia.api.appservices.productService.ProdServMultiColumnKey;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IRdRoot;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataAssemblyItem;

import java.sql.Timestamp;

/**
 * One item of a product's assembly. An item without a SKU is a text instruction. Showable is set by the list's checkShowable.
 */
public class BizAssemblyItemBean extends ProdServEffectiveResource implements IBizAssemblyItem
{
    /**
     * getIData and getIRdRoot both return this one bean, so the base class sees the same object
     * through two interfaces.
     */
    protected IDataAssemblyItem m_iDataBean;

    public BizAssemblyItemBean() throws ICCException
    {
        // If OMWrapper fails, the ICCException propagates out of the constructor.
        m_iDataBean = (IDataAssemblyItem) OMWrapper.getObjectByName("com.selnolia.bean.simple.AssemblyItemBean");
    }

    public BizAssemblyItemBean(IDataAssemblyItem aIDataBean)
    {
        // The bean is used as given; a null here only fails later, with a NullPointerException on
        // the first forwarded call.
        m_iDataBean = aIDataBean;
    }

    protected IData getIData()
    {
        return m_iDataBean;
    }

    protected IRdRoot getIRdRoot()
    {
        return m_iDataBean;
    }

    public IProdServKey getPrimaryKey()
    {
        // Position 0 is the parent SKU name and position 1 is the item number. setPrimaryKey reads
        // the same positions, so both methods must change together.
        return new ProdServMultiColumnKey(new Object[] { getParentSKUName(), getItemNumber() });
    }

    public void setPrimaryKey(IProdServKey aKey) throws ICCException
    {
        // The casts assume a String key first and a Long second; a key of another shape throws
        // ClassCastException.
        setParentSKUName((String) aKey.getKeyValue(0));
        setItemNumber((Long) aKey.getKeyValue(1));
    }

    public String getParentSKUName()
    {
        return m_iDataBean.getParentSKUName();
    }

    public void setParentSKUName(String value) throws DataServicesException
    {
        m_iDataBean.setParentSKUName(value);
    }

    public String getSKUName()
    {
        return m_iDataBean.getSKUName();
    }

    public void setSKUName(String value) throws DataServicesException
    {
        m_iDataBean.setSKUName(value);
    }

    public String getName()
    {
        return m_iDataBean.getName();
    }

    public void setName(String value) throws DataServicesException
    {
        m_iDataBean.setName(value);
    }

    public String getDescription()
    {
        return m_iDataBean.getDescription();
    }

    public void setDescription(String value) throws DataServicesException
    {
        m_iDataBean.setDescription(value);
    }

    public Long getItemNumber()
    {
        return m_iDataBean.getItemNumber();
    }

    public void setItemNumber(Long value) throws DataServicesException
    {
        m_iDataBean.setItemNumber(value);
    }

    public Long getQuantity()
    {
        return m_iDataBean.getQuantity();
    }

    public void setQuantity(Long value) throws DataServicesException
    {
        m_iDataBean.setQuantity(value);
    }

    public String getPartNumber()
    {
        return m_iDataBean.getPartNumber();
    }

    public void setPartNumber(String value) throws DataServicesException
    {
        m_iDataBean.setPartNumber(value);
    }

    public String getCoordinates()
    {
        return m_iDataBean.getCoordinates();
    }

    public void setCoordinates(String value) throws DataServicesException
    {
        m_iDataBean.setCoordinates(value);
    }

    public String getShape()
    {
        return m_iDataBean.getShape();
    }

    public void setShape(String value) throws DataServicesException
    {
        m_iDataBean.setShape(value);
    }

    public Timestamp getStartDate()
    {
        return m_iDataBean.getStartDate();
    }

    public void setStartDate(Timestamp value) throws DataServicesException
    {
        m_iDataBean.setStartDate(value);
    }

    public Timestamp getEndDate()
    {
        return m_iDataBean.getEndDate();
    }

    public void setEndDate(Timestamp value) throws DataServicesException
    {
        m_iDataBean.setEndDate(value);
    }

    /**
     * Defaults to true, so an item stays showable until setShowable(false) is called.
     */
    private boolean m_showable = true;

    public boolean getShowable()
    {
        return m_showable;
    }

    public void setShowable(boolean showable)
    {
        m_showable = showable;
    }

    public boolean isTextItem()
    {
        // A null, empty or blank SKU name all count as a text item; for example, "  " trims to
        // empty and counts as text.
        return getSKUName() == null || getSKUName().trim().length() == 0;
    }

    /** Removes the item without restoring it first. */
    public void deleteWoRestore() throws DataServicesException
    {
        m_iDataBean.deleteWoRestore();
        // Persists right after the delete call, using the default data context rather than one
        // from the caller.
        m_iDataBean.persist(getDefaultDataContext());
    }

    /** By item number. */
    public int compareTo(Object obj)
    {
        Long n1 = getItemNumber();
        Long n2 = ((BizAssemblyItemBean) obj).getItemNumber();
        // A null item number sorts before any number: null against 3 gives -1, 3 against null
        // gives 1, and two nulls are equal. obj must be a BizAssemblyItemBean, or a
        // ClassCastException is thrown.
        return (n1 == null) ? ((n2 == null) ? 0 : -1) : ((n2 == null) ? 1 : n1.compareTo(n2));
    }
}
