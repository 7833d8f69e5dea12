/*
 * Lists a product's classification codes. ProdServListBean restores a SKUXDomainListBean data list
 * and wraps each row as a BizSKUXDomainBean through wrap.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizSKUXDomainList;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IDataSKUXDomain;

import java.util.List;

/**
 * The classification codes of a product.
 */
public class BizSKUXDomainListBean extends ProdServListBean implements IBizSKUXDomainList
{
    public BizSKUXDomainListBean() throws ICCException
    {
        super("com.selnolia.bean.simple.SKUXDomainListBean");
    }

    protected Object wrap(Object dataBean)
    {
        return new BizSKUXDomainBean((IDataSKUXDomain) dataBean);
    }

    public List getSKUXDomains()
    {
        return getItems();
    }

    /**
     * Reads the rows whose SKUName equals productID with the list's own data context, which reads
     * all rows unless setDataContext set another. The base restore then rewraps the rows into the
     * item list.
     */
    public void restoreBySKUName(String productID) throws DataServicesException
    {
        restore(getDataContext(), QueryHelper.newWhereClause("SKUName", DsQueryOperators.EQUALS, productID));
    }
}
