package com.selnolia.apps.visualModeler.util;

import com.selnolia.api.apps.visualModeler.IProductInfoContainer;

import java.util.Map;

/**
 * Name, description and unit of measure of one SKU as the catalog returned them, with the other
 * units the product is sold in and its attributes.
 */
public class ProductInfoContainer implements IProductInfoContainer {

    private String m_name;
    private String m_description;
    private String m_uom;
    private String m_uomList;
    private Map<String, String> m_attributeMap;

    public ProductInfoContainer(String name, String description, String uom) {
        m_name = name;
        m_description = description;
        m_uom = uom;
    }

    public String getProductName() {
        return m_name;
    }

    public String getProductDescription() {
        return m_description;
    }

    public String getProductUOM() {
        return m_uom;
    }

    public void setProductUOMList(String uomList) {
        m_uomList = uomList;
    }

    public void setAttributeMap(Map<String, String> attributeMap) {
        m_attributeMap = attributeMap;
    }
}
