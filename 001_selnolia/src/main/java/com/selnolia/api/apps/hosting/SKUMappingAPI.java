package com.selnolia.api.apps.hosting;

import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.SKUMappingBean;

/**
 * Maps SKUs to the SKUs a storefront sells them under (the SKU mappings a storefront keeps).
 */
public class SKUMappingAPI {

  /**
   * Fills in the mapped SKU of each element from the storefront's mapping of its SKU and SKU
   * authority; an element without a SKU or without a mapping keeps a null mapped SKU.
   */
  public static void find(SKUMapElement[] elements, Long storefrontKey) throws ICCException {
    for (int i = 0; i < elements.length; i++) {
      SKUMapElement element = elements[i];
      if (element == null || element.sku == null) {
        continue;
      }
      SKUMappingBean skuMapping = (SKUMappingBean) OMWrapper.getObjectByName(
          "com.selnolia.bean.simple.SKUMappingBean");
      skuMapping.setProductID(element.sku);
      skuMapping.setMappedSKUAuthority(element.skuAuthority);
      skuMapping.setStorefrontKey(storefrontKey);
      try {
        skuMapping.restore(-1, false);
        element.mappedSKU = skuMapping.getMappedSKU();
      } catch (NoDataFoundException e) {
        element.mappedSKU = null;
      }
    }
  }
}
