/*
 * Copies a product bean onto a sync node by hand instead of through the parent's reflective method
 * map. It adds derived flags and, for configurable products, the name and XML file path of the
 * linked model. Inactive products are dropped on a full build and carry their ActiveFlag
 * otherwise.
 */
package com.selnolia.reference.appservices.synchserver.databuilder;

import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.ModelBean;
import com.selnolia.bean.simple.ProductBean;
import com.selnolia.reference.appservices.synchserver.SynchNode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CMGT_PRODUCT extends SimpleUpdateDataBuilder
{
    private static final Logger log =  LogManager.getLogger(CMGT_PRODUCT.class);
    
    public CMGT_PRODUCT()
    {
    }

    public boolean copyDataBeanToNode(IData data, SynchNode prodNode) throws ICCException
    {
        ProductBean prodBean = (ProductBean)data;
        String active_flag = prodBean.getActiveFlag();
        // An ActiveFlag of null or "Y" counts as active and is not written to the node.
        if (active_flag != null && !active_flag.equals("Y"))
        {
            // getCreateTable is true when the last modified time is 0, so a full build returns
            // false and the product gets no node.
            if (super.getCreateTable()==true) return false;
            prodNode.setProperty("ActiveFlag",active_flag);
        }
        	
        prodNode.setProperty("ProductID",prodBean.getProductID());
        prodNode.setProperty("Name",prodBean.getName());
        prodNode.setProperty("Description",prodBean.getDescription());
        prodNode.setProperty("Image",prodBean.getImage());
        // Dates are stored as epoch milliseconds in string form, the same format the parent uses
        // for Timestamp values.
        prodNode.setProperty("StartDate",Long.toString(prodBean.getStartDate().getTime()));
        prodNode.setProperty("EndDate",Long.toString(prodBean.getEndDate().getTime()));
        
        // IsConfigurable is "true" only when the component type equals IBizProduct.CONFIGURABLE.
        Boolean tmpBoolean = prodBean.getComponentType().equals(IBizProduct.CONFIGURABLE) ? Boolean.TRUE : Boolean.FALSE;
        prodNode.setProperty("IsConfigurable",tmpBoolean.toString());
        
        Long tmpLong = prodBean.getSellableFlag();
        // A missing sellable flag is treated as 0 and sent as "false"; any nonzero value becomes
        // "true".
        if(tmpLong==null){
            tmpLong=new Long(0);
        }
        if (tmpLong.longValue() == 0)
            prodNode.setProperty("SellableFlag", Boolean.FALSE.toString());
        else
            prodNode.setProperty("SellableFlag", Boolean.TRUE.toString());
        
        if(tmpBoolean.equals(Boolean.TRUE)){
            Long modelKey=prodBean.getModelKey();
            if(modelKey!=null){
                ModelBean mb=(ModelBean) OMWrapper.getObject(ModelBean.class);
                mb.setModelKey(modelKey);
                try{
                    mb.restore();
                    String modelName=mb.getName();
                    String xmlFileLength=mb.getXMLFilePath();
                    prodNode.setProperty("ModelName", modelName);
                    prodNode.setProperty("XMLFilePath", xmlFileLength);
                }catch(Exception e){
                    e.printStackTrace();
                        log.debug("Continuing......");
                }
            }
        }
        
        return true;
    }
    
}
