/*
 * Copies a product category onto a sync node through the inherited reflective mapping, then
 * applies the ActiveFlag rule again on the category bean itself.
 */
package com.selnolia.reference.appservices.synchserver.databuilder;

import com.selnolia.api.dataservices.IData;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.ProductCategoryBean;
import com.selnolia.reference.appservices.synchserver.SynchNode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CMGT_PRODUCT_CATEGORY extends SimpleUpdateDataBuilder 
{
    private static final Logger log =  LogManager.getLogger(CMGT_PRODUCT_CATEGORY.class);

    public CMGT_PRODUCT_CATEGORY()
    {
    }

    public boolean copyDataBeanToNode(IData data, SynchNode node) throws ICCException
    {
        // the parent copies the mapped properties; the ActiveFlag is checked again here
        boolean bResult = super.copyDataBeanToNode(data,node);
        // A false from the parent means the record was skipped as inactive during a full build, so
        // no node is added.
        if (!bResult) return false;
 
        ProductCategoryBean bean = (ProductCategoryBean)data;
        String active_flag = bean.getActiveFlag();
        // Inactive categories are dropped when the create-table check holds and otherwise keep
        // their ActiveFlag on the node.
        if (active_flag != null && !active_flag.equals("Y")){
            if (super.getCreateTable()==true) return false;
            node.setProperty("ActiveFlag",active_flag);
        }
       
        return true;
    }
}
