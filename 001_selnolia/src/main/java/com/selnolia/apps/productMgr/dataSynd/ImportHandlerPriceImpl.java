/*
 * Collects a product element's Prices children and passes each to the pricing ImportExportHelper
 * for the import context's price list. When there are none, it builds one Prices element from
 * UnitPrice. parsePriceSelnoliaElement wraps the children in a NodeList backed by a list, and
 * handlePriceRelationUpdate does inserts and updates. deletePrice sends attribute-only copies so
 * the helper clears the matching lines. The price list key and helper are looked up anew on each
 * call.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI.ImportExportHelper;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The prices of an imported product in the import set's price list (or the list a Prices element
 * names with PriceListName): its &lt;Prices&gt; elements as the pricing import/export writes them
 * (ImportExportHelper; each replaces the lines of its effectivity). Without Prices a
 * &lt;UnitPrice&gt; is imported as the product's list price.
 */
public class ImportHandlerPriceImpl extends ImportHandlerAdapter
{
    /** The Prices children of the element. */
    public NodeList parsePriceSelnoliaElement(Element aElement)
    {
        final List list = new ArrayList();
        for (Node child = aElement.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && ImportExportHelper.PRICES_ELEMENT.equals(child.getNodeName())) {
                list.add(child);
            }
        }
        // An index outside the list returns null, as the DOM NodeList contract requires, instead
        // of throwing.
        return new NodeList() {
            public Node item(int index)
            {
                return (index >= 0 && index < list.size()) ? (Node) list.get(index) : null;
            }

            public int getLength()
            {
                return list.size();
            }
        };
    }

    public void handlePriceRelationUpdate(IBizProduct aProduct, Element aElement) throws Exception
    {
        NodeList prices = parsePriceSelnoliaElement(aElement);
        Long priceListKey = getPriceListKey();
        ImportExportHelper helper = getHelper();
        if (prices.getLength() > 0) {
            for (int i = 0; i < prices.getLength(); i++) {
                Element p = (Element) prices.item(i);
                // Each Prices element needs a price list from the context or its own
                // PriceListName; elements before the first failing one are already applied.
                if (priceListKey == null && p.getAttribute(ImportExportHelper.PRICELIST_NAME).length() == 0) {
                    throw new Exception("No price list for the prices of " + aProduct.getProductID());
                }
                helper.updatePricesInCatalogXMLFormat(priceListKey, aProduct.getProductID(), p);
            }
            return;
        }
        String unitPrice = getElementValue(aElement, "UnitPrice");
        // The UnitPrice fallback runs only without Prices children and with a context price list,
        // otherwise UnitPrice is ignored. Example: UnitPrice 12.50 becomes a Prices element
        // holding one Price with list price 12.50; non-numeric text throws NumberFormatException
        // from BigDecimal.
        if (unitPrice != null && priceListKey != null) {
            Element p = aElement.getOwnerDocument().createElement(ImportExportHelper.PRICES_ELEMENT);
            Element price = aElement.getOwnerDocument().createElement(ImportExportHelper.PRICE_ELEMENT);
            price.setAttribute(ImportExportHelper.LIST_PRICE_ATTR, new java.math.BigDecimal(unitPrice).toString());
            p.appendChild(price);
            helper.updatePricesInCatalogXMLFormat(priceListKey, aProduct.getProductID(), p);
        }
    }

    /** Removes the price lines of the effectivities (dates, supplier) of the Prices elements. */
    public void deletePrice(IBizProduct aProduct, NodeList aPrices) throws Exception
    {
        if (aPrices == null || aPrices.getLength() == 0) {
            return;
        }
        Long priceListKey = getPriceListKey();
        ImportExportHelper helper = getHelper();
        for (int i = 0; i < aPrices.getLength(); i++) {
            // A shallow clone keeps the Prices element's attributes but none of its Price
            // children, so the helper receives an effectivity with no lines.
            Element empty = (Element) aPrices.item(i).cloneNode(false);
            helper.updatePricesInCatalogXMLFormat(priceListKey, aProduct.getProductID(), empty);
        }
    }

    protected Long getPriceListKey() throws Exception
    {
        return getImportContext() == null ? null : getImportContext().getPriceListKey();
    }

    protected ImportExportHelper getHelper() throws Exception
    {
        Object o = OMWrapper.getObjectByName("com.selnolia.api.apps.pricingMgr.pricingAdmin.IImportExportHelper");
        // Falls back to a new ImportExportHelper when the lookup gives null or an object of
        // another type.
        return (o instanceof ImportExportHelper) ? (ImportExportHelper) o : new ImportExportHelper();
    }
}
