package com.selnolia.api.appservices.productService.util;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.ManufacturerBean;

/**
 * Makes the product ID (SKU) of a product from its manufacturer and the manufacturer's SKU.
 */
public interface ISKUGenerator
{
    String generateSKU(Long mfgKey, String mfgSKU) throws ICCException;

    String generateSKU(ManufacturerBean mfgBean, String mfgSKU) throws ICCException;
}
