/*
 * Adapts one export set row to the business bean API and reads the set's selections from its
 * ExportSetItem rows. getFeatureTypeKeys, getProductIDs and getCategories all go through one
 * private helper. The helper queries this set's items of a given ExportItemType and collects their
 * ItemValue strings into a HashSet, parsing them into Long values for feature types and
 * categories. Each call runs a fresh query; nothing is cached.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizExportSet;
import com.selnolia.api.appservices.productService.IProdServKey;
import com.selnolia.api.appservices.productService.ProdServOneColumnKey;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.IRdRoot;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataExportSet;

import java.util.HashSet;
import java.util.Iterator;

/**
 * A named catalog export definition; the feature types, products and categories it selects are its ExportSetItem rows (ExportItemType "FeatureType", "Product" or "Category", ItemValue).
 */
public class BizExportSetBean extends ProdServBeanRoot implements IBizExportSet
{
    protected IDataExportSet m_iDataBean;

    public BizExportSetBean() throws ICCException
    {
        m_iDataBean = (IDataExportSet) OMWrapper.getObjectByName("com.selnolia.bean.simple.ExportSetBean");
    }

    public BizExportSetBean(IDataExportSet aIDataBean)
    {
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
        return new ProdServOneColumnKey(getExportSetKey());
    }

    public void setPrimaryKey(IProdServKey aKey) throws ICCException
    {
        setExportSetKey((Long) aKey.getKeyValue(0));
    }

    public Long getExportSetKey()
    {
        return m_iDataBean.getExportSetKey();
    }

    public void setExportSetKey(Long value) throws DataServicesException
    {
        m_iDataBean.setExportSetKey(value);
    }

    public String getName()
    {
        return m_iDataBean.getName();
    }

    public void setName(String value) throws DataServicesException
    {
        m_iDataBean.setName(value);
    }

    public String getExportFormat()
    {
        return m_iDataBean.getExportFormat();
    }

    public void setExportFormat(String value) throws DataServicesException
    {
        m_iDataBean.setExportFormat(value);
    }

    public String getExportType()
    {
        return m_iDataBean.getExportType();
    }

    public void setExportType(String value) throws DataServicesException
    {
        m_iDataBean.setExportType(value);
    }

    public String getFilenamePrefix()
    {
        return m_iDataBean.getFilenamePrefix();
    }

    public void setFilenamePrefix(String value) throws DataServicesException
    {
        m_iDataBean.setFilenamePrefix(value);
    }

    public String getPunchOutURL()
    {
        return m_iDataBean.getPunchOutURL();
    }

    public void setPunchOutURL(String value) throws DataServicesException
    {
        m_iDataBean.setPunchOutURL(value);
    }

    public Long getPriceListKey()
    {
        return m_iDataBean.getPriceListKey();
    }

    public void setPriceListKey(Long value) throws DataServicesException
    {
        m_iDataBean.setPriceListKey(value);
    }

    /** The feature type keys (Long) the export set selects. */
    public HashSet getFeatureTypeKeys() throws ICCException
    {
        // The keys come back as Long objects, so lookups in the set must use Long values, not int
        // or String.
        return getItems("FeatureType", true);
    }

    /** The product IDs the export set selects. */
    public HashSet getProductIDs() throws ICCException
    {
        // Product IDs stay as strings and are not trimmed.
        return getItems("Product", false);
    }

    /** The category keys (Long) the export set selects. */
    public HashSet getCategories() throws ICCException
    {
        return getItems("Category", true);
    }

    private HashSet getItems(String itemType, boolean numeric) throws ICCException
    {
        // The HashSet collapses duplicate item values, so two rows with value 7 give one entry.
        HashSet result = new HashSet();
        com.selnolia.bean.simple.IDataExportSetItemList items = (com.selnolia.bean.simple.IDataExportSetItemList)
            OMWrapper.getObjectByName("com.selnolia.bean.simple.ExportSetItemListBean");
        // The item query runs in its own new DataContext, separate from this bean's, with max
        // results set to -1.
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        // getExportSetKey is read at query time, so the key must be set or restored before these
        // lookups.
        IDsQuery q = QueryHelper.newWhereClause("ExportSetKey", DsQueryOperators.EQUALS, getExportSetKey());
        // Both conditions must hold, so items of other types or of other export sets are excluded.
        q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "ExportItemType", DsQueryOperators.EQUALS, itemType);
        items.restore(dc, q);
        for (Iterator it = items.getExportSetItemIterator(); it.hasNext();)
        {
            String value = ((com.selnolia.bean.simple.IRdExportSetItem) it.next()).getItemValue();
            // Rows with a null ItemValue are skipped.
            if (value != null)
            {
                // For numeric types the value is trimmed and parsed, so " 42 " becomes Long 42. A
                // non-numeric value throws NumberFormatException, which is unchecked and passes
                // through the declared ICCException.
                result.add(numeric ? (Object) new Long(value.trim()) : value);
            }
        }
        return result;
    }
}
