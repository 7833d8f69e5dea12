/*
 * Turns a manufacturer and its own SKU into a product ID. The key overload loads the manufacturer
 * bean through the object manager and restores it by MfgKey with access checks disabled. It then
 * hands the bean to the second overload, which checks the inputs, picks the prefix and joins the
 * trimmed parts.
 */
package com.selnolia.appservices.productService.util;

import com.selnolia.api.appservices.productService.util.ISKUGenerator;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.ManufacturerBean;

/**
 * Product IDs of manufacturers' products: the manufacturer's SKU prefix (else its name), "-" and
 * the manufacturer's SKU; e.g. "HP-C4096A".
 */
public class SKUGenerator implements ISKUGenerator
{
    public String generateSKU(Long mfgKey, String mfgSKU) throws ICCException
    {
        ManufacturerBean mfg = (ManufacturerBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ManufacturerBean");
        DataContext dc = new DataContext();
        dc.disableAccessCheck();
        mfg.restore(dc, QueryHelper.newWhereClause("MfgKey", DsQueryOperators.EQUALS, mfgKey));
        return generateSKU(mfg, mfgSKU);
    }

    public String generateSKU(ManufacturerBean mfgBean, String mfgSKU) throws ICCException
    {
        // A null, empty or whitespace-only SKU fails before the manufacturer is read.
        if (mfgSKU == null || mfgSKU.trim().length() == 0)
        {
            throw new ICCException("Cannot make a product ID without the manufacturer's SKU");
        }
        String prefix = mfgBean.getMfgSKUPrefix();
        if (prefix == null || prefix.trim().length() == 0)
        {
            prefix = mfgBean.getMfgName();
        }
        // This is checked again after the fallback, so a manufacturer with a blank prefix and a
        // blank name is rejected.
        if (prefix == null || prefix.trim().length() == 0)
        {
            throw new ICCException("The manufacturer has neither a SKU prefix nor a name");
        }
        // For example, prefix " HP " and SKU "C4096A " give "HP-C4096A".
        return prefix.trim() + "-" + mfgSKU.trim();
    }
}
