/*
 * Holds one price type, made up of a code, a description, a property name and a group code. The
 * fields are set through a constructor and exposed only by getters. It can be built from raw
 * values or copied from a PriceTypeBean. printPriceType writes each field to the debug log, and
 * clone returns a field-by-field copy.
 */
package com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI;

import com.selnolia.api.apps.pricingMgr.IPriceType;
import com.selnolia.bean.simple.PriceTypeBean;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PriceType implements IPriceType, Serializable, Cloneable{
    private static final Logger log = LogManager.getLogger (PriceType.class);

    protected Long priceTypeCode = null;
    protected String priceTypeDescription = null;
    protected String priceTypeProperty = null;
    protected Long priceTypeGroupCode = null;

    public PriceType () {   }


    public PriceType (Long typeCode, String description, String property, Long groupCode) {
        priceTypeCode = typeCode;
        priceTypeDescription = description;
        priceTypeProperty = property;
        priceTypeGroupCode = groupCode;
    }

    /**
     * Maps the bean's price type string to the description and its property name to the property.
     */
    public PriceType (PriceTypeBean bean) {
        priceTypeCode = bean.getPriceTypeCode();
        priceTypeDescription = bean.getPriceTypeString();
        priceTypeProperty = bean.getPriceTypePropertyName();
        priceTypeGroupCode = bean.getPriceTypeGroupCode();
    }

    public Long getPriceTypeCode () {
        return priceTypeCode;
    }


    public String getPriceTypeDescription () {
        return priceTypeDescription;
    }


    public String getPriceTypeProperty () {
        return priceTypeProperty;
    }


    public Long getPriceTypeGroupCode () {
        return priceTypeGroupCode;
    }

    public void printPriceType() {
        log.debug("priceTypeCode="+priceTypeCode);
        log.debug("priceTypeDescription="+priceTypeDescription);
        log.debug("priceTypeProperty="+priceTypeProperty);
        log.debug("priceTypeGroupCode="+priceTypeGroupCode);
    }
    /**
     * super.clone copies the four field references, which are immutable Long and String values.
     * Because the class implements Cloneable, the null-returning catch branch does not run.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch(CloneNotSupportedException cnse){
             cnse.printStackTrace();
             return null;
        }
    }
}
