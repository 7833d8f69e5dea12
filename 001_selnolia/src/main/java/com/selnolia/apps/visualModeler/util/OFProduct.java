/*
 * Holds one product's values as plain strings behind IOFProduct: the item id, name, description
 * and unit are fixed when it is built, while the product key, parent key, kit code and both flags
 * are filled in afterwards through setters.
 */
package com.selnolia.apps.visualModeler.util;

import com.selnolia.api.apps.visualModeler.IOFProduct;

/**
 * A product as the catalog service returns it: its item id, name, description and unit, its key,
 * its parent's key and kit flags.
 */
public class OFProduct implements IOFProduct {

    /**
     * All nine fields are strings, the kit code and flags included, so nothing is parsed or
     * checked here.
     */
    private String m_itemId;
    private String m_name;
    private String m_description;
    private String m_uom;
    private String m_productId;
    private String m_parentProductId;
    private String m_kitCode;
    private String m_isConfigurable;
    private String m_isModelItem;

    /**
     * Leaves the product key, parent key, kit code and both flags null; a getter returns null
     * until its setter is called.
     */
    public OFProduct(String itemId, String name, String description, String uom) {
        m_itemId = itemId;
        m_name = name;
        m_description = description;
        m_uom = uom;
    }

    public String getItemID() { return m_itemId; }
    public String getName() { return m_name; }
    public String getDescription() { return m_description; }
    public String getUOM() { return m_uom; }

    public String getProductID() { return m_productId; }
    public void setProductID(String productId) { m_productId = productId; }

    public String getParentProductID() { return m_parentProductId; }
    public void setParentProductID(String parentProductId) { m_parentProductId = parentProductId; }

    public String getKitCode() { return m_kitCode; }
    public void setKitCode(String kitCode) { m_kitCode = kitCode; }

    /**
     * The flag is kept and returned as the string given, never turned into a boolean.
     */
    public String getIsConfigurable() { return m_isConfigurable; }
    public void setIsConfigurable(String isConfigurable) { m_isConfigurable = isConfigurable; }

    public String getIsModelItem() { return m_isModelItem; }
    public void setIsModelItem(String isModelItem) { m_isModelItem = isModelItem; }
}
