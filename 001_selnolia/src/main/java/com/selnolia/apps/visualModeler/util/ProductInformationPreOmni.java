package com.selnolia.apps.visualModeler.util;

import com.selnolia.api.apps.appUtils.OFUtil;
import com.selnolia.api.apps.visualModeler.IProductInfoContainer;
import com.selnolia.api.apps.visualModeler.IProductInformation;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.appservices.appServiceUtils.OFApiHelper;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Extracts item details from the Sterling Foundation
 * The product information objects are instantiated through the OMWrapper.
 */
public class ProductInformationPreOmni implements IProductInformation {
    /*
     * Constants
     */
    private static final Logger _log = LogManager.getLogger(ProductInformationPreOmni.class);
    /**
     * Name of the inner API wrapped by the multiApi call that getAPIInput builds.
     */
    private static final String ITEM_LIST_API_NAME = "getItemList";
    private static final String ITEM_LIST_FOR_ORDERING_MSG_TYPE = "";
    private static final String MULTI_API = "multiApi";

    /**
     * Obtains the product information for the list of SKU passed in. Based on the Visual Model setup the type information will be available.
     * 
     * @param List
     *            of SKUs to get the product information
     * @return Hash Map of product SKU and product information object
     */
    @Override
    public Map getProductInformation(List skuList) throws ICCException {
        // Keeps only the first container per SKU, in the order the Item elements appear in the
        // response. SKUs the response does not return are absent from the map.
        Map<String, IProductInfoContainer> oProdInfoMap = new HashMap<String, IProductInfoContainer>();
        Map<String, List<IProductInfoContainer>> oMultiUomProdInfoMap = getMultiUOMProductInformation(skuList);
        /*
         * Extract only the first of the UOMS
         */
        Iterator<String> iter = oMultiUomProdInfoMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            List<IProductInfoContainer> productInfoList = oMultiUomProdInfoMap.get(key);
            // Empty lists are skipped, so every value in the result is non-null.
            if (!productInfoList.isEmpty()) {
                oProdInfoMap.put(key, productInfoList.get(0));
            }
        }

        return oProdInfoMap;
    }

    /**
     * Obtains the multi unit of measure product information for the list of SKU passed in. Based on the Visual Model setup the type information will be available.
     * 
     * @param List
     *            of SKUs to get the product information
     * @return Hash Map of product SKU and product information object
     */
    public Map<String, List<IProductInfoContainer>> getMultiUOMProductInformation(List<String> skuList) throws ICCException {
        Map<String, List<IProductInfoContainer>> oProdInfoMap = new HashMap<String, List<IProductInfoContainer>>();
        // A null or empty list returns an empty map without calling the API.
        if (skuList == null || skuList.size() == 0) {
            return oProdInfoMap;
        }
        try {
            /*
             * Make the list lean
             */
            Set<String> distinctSkuSet = new HashSet<String>(skuList);

            /*
             * Get the Input to the API
             */
            Document inDoc = getAPIInput(distinctSkuSet);

            // Null only when every SKU was null, e.g. [null, null]. The result is again an empty
            // map.
            if (inDoc == null) {
                return new HashMap<String, List<IProductInfoContainer>>();
            }

            Document outDoc = null;
            try {
                // A failed API call is logged and yields an empty map. Failures while building the
                // input or reading the output are wrapped in ICCException below.
                outDoc = OFApiHelper.getInstance().invokeAPI(MULTI_API, ITEM_LIST_FOR_ORDERING_MSG_TYPE, inDoc);
            } catch (Exception ex) {
                _log.error("Error retrieving product details from Foundation", ex);

                /*
                 * TODO: Need to decide on the exception or non-fatal cases.
                 */
                return oProdInfoMap;
            }

            // The guard avoids serializing the whole document when debug is off.
            if (_log.isDebugEnabled()) {
                _log.debug("ouput XML of Sterling getItemListForOrdering is :" + XMLUtils.DOMtoString(outDoc));
            }
            oProdInfoMap = extractOutput(outDoc);
        } catch (Exception ex) {
            throw new ICCException(ex);
        }
        return oProdInfoMap;
    }

    /**
     * Extracts the product information from the Document.
     * 
     * @param document
     *            The Document
     * @return Map of products
     */
    private Map<String, List<IProductInfoContainer>> extractOutput(Document outDoc) throws ObjMgrException {
        Map<String, List<IProductInfoContainer>> oProdInfoMap = new HashMap<String, List<IProductInfoContainer>>();

        /*
         * Extract the information from the output.
         */
        NodeList nodeElemList = outDoc.getDocumentElement().getElementsByTagName("Item");
        /*
         * Create a Map of product SKU and their description.
         */
        for (int i = 0; i < nodeElemList.getLength(); i++) {
            // Matches Item elements at any depth, in document order. That order decides which unit
            // of measure getProductInformation treats as first.
            Element itemElem = (Element) nodeElemList.item(i);
            // DOM getAttribute returns an empty string, never null, when the attribute is missing.
            // An Item without ItemID is grouped under an empty key.
            String itemId = itemElem.getAttribute("ItemID");
            String uom = itemElem.getAttribute("UnitOfMeasure");
            String name = null;
            String description = null;

            // Only direct children are scanned. If several PrimaryInformation elements exist the
            // last one wins; if none exists, name and description stay null.
            NodeList childnodes = itemElem.getChildNodes();
            for (int j = 0; j < childnodes.getLength(); j++) {
                Node childNode = childnodes.item(j);
                if (childNode instanceof Element) {
                    Element childElem = (Element) childNode;
                    if ("PrimaryInformation".equals(childElem.getTagName())) {
                        name = childElem.getAttribute("ShortDescription");
                        description = childElem.getAttribute("Description");
                        // A blank Description, e.g. "  ", falls back to ShortDescription.
                        if (description == null || description.trim().length() == 0) {
                            description = name;
                        }
                    }
                }
            }
            // One list per ItemID. Each Item element appends one container, so a SKU returned with
            // two units of measure gets two entries.
            List<IProductInfoContainer> productInfoList = oProdInfoMap.get(itemId);
            if (productInfoList == null) {
                productInfoList = new ArrayList<IProductInfoContainer>();
                oProdInfoMap.put(itemId, productInfoList);
            }
            IProductInfoContainer container = (IProductInfoContainer) OMWrapper.getObject(IProductInfoContainer.class, name, description, uom);

            productInfoList.add(container);
        }
        return oProdInfoMap;
    }

    /**
     * Returns the input that needs to be passed to the API.
     * 
     * @param Set
     *            SkuList
     * @return Document, or null when no SKU is left
     */
    private Document getAPIInput(Set<String> skuList) throws Exception {

        // Mutates only the distinct set built by the caller, not the caller's list. HashSet holds
        // at most one null, so a single remove clears it.
        skuList.remove(null);
        if (skuList.size() == 0) {
            return null;
        }

        /*
         * Construct the input document
         */

        DocumentBuilder oDocBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document inDoc = oDocBuilder.newDocument();

        // Get all the parent elements and attributes required to invoke the call
        Element multiApiElem = inDoc.createElement("MultiApi");
        inDoc.appendChild(multiApiElem);
        Element apiElem = inDoc.createElement("API");
        multiApiElem.appendChild(apiElem);
        apiElem.setAttribute("Name", ITEM_LIST_API_NAME);
        Element apiInputElem = inDoc.createElement("Input");
        apiElem.appendChild(apiInputElem);
        Element itemElem = inDoc.createElement("Item");

        // The storefront partner ID is sent as the calling organization.
        String faceId = OFUtil.getPartnerID(StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey());
        itemElem.setAttribute("CallingOrganizationCode", faceId);

        Locale currLocale = SelnoliaI18N.getSelnoliaLocale();
        // For language "en" and country "US" this gives "en_US". A locale without a country gives
        // "en_".
        String localeCode = currLocale.getLanguage() + "_" + currLocale.getCountry();
        itemElem.setAttribute("DisplayLocalizedFieldInLocale", localeCode);

        Element complexQueryElem = inDoc.createElement("ComplexQuery");
        // Every SKU becomes an Exp under one Or, so items matching any of the SKUs are returned.
        // Set iteration order makes the Exp order unspecified.
        Element nodeORNodeElem = inDoc.createElement("Or");

        apiInputElem.appendChild(itemElem);
        itemElem.appendChild(complexQueryElem);
        complexQueryElem.appendChild(nodeORNodeElem);

        /*
         * Set each product information
         */
        Iterator<String> skuIter = skuList.iterator();
        while (skuIter.hasNext()) {
            String sku = skuIter.next();
            Element expressionElem = inDoc.createElement("Exp");
            nodeORNodeElem.appendChild(expressionElem);
            expressionElem.setAttribute("Name", "ItemID");
            expressionElem.setAttribute("Value", sku);
        }

        // The template restricts the response to the attributes listed here.
        Document templateDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                new InputSource(new StringReader(
                                "<Template>"
                                    + "<ItemList CallingOrganizationCode=\"\" >"
                                    + "<Item ItemID=\"\" UnitOfMeasure=\"\">"
                                    + "<PrimaryInformation Description=\"\" ExtendedDescription=\"\" ShortDescription=\"\" />"
                                    + "</Item>"
                                    + "</ItemList>" + "</Template>")));
        // Nodes from another Document cannot be appended directly; DOM raises WRONG_DOCUMENT_ERR
        // without importNode.
        Node templateElem = inDoc.importNode(templateDoc.getDocumentElement(), true);
        apiElem.appendChild(templateElem);

        if (_log.isDebugEnabled()) {
            _log.debug("input XML to Yantra to getItemListForOrdering is :" + XMLUtils.DOMtoString(inDoc));
        }
        return inDoc;

    }

    /**
     * Obtains the information for the specified product. Based on the Visual Model setup the type information will be available.
     * 
     * @param Product
     *            SKU
     * @return Product Information
     */
    @Override
    public IProductInfoContainer getProductInformation(String sku) throws ICCException {
        // Returns the first unit-of-measure entry, or null when the SKU was not found.
        List<IProductInfoContainer> productInfoList = getMultiUOMProductInformation(sku);
        return (!productInfoList.isEmpty()) ? productInfoList.get(0) : null;
    }

    /**
     * Obtains the multi unit of measure product information for the specified product. Based on the Visual Model setup the type information will be available.
     * 
     * @param Product
     *            SKU
     * @return Product Information
     */
    @Override
    public List<IProductInfoContainer> getMultiUOMProductInformation(String sku) throws ICCException {
        List<IProductInfoContainer> productInfoList = getProductInformationWithUom(sku);
        return productInfoList;
    }

    /**
     * Obtains the product information for the specified product. Based on the Visual Model setup the type information will be available.
     * 
     * @param Product
     *            SKU
     * @return List of Product Information marked for each unit of measure
     */
    private List<IProductInfoContainer> getProductInformationWithUom(String sku) throws ICCException {
        ArrayList<IProductInfoContainer> productInfoList = new ArrayList<IProductInfoContainer>();
        // A null or empty SKU returns an empty list without calling the API.
        if (sku != null && sku.length() > 0) {
            ArrayList<String> skuList = new ArrayList<String>();
            skuList.add(sku);
            Map<String, List<IProductInfoContainer>> oInfoMap = getMultiUOMProductInformation(skuList);
            // The lookup needs the response ItemID to equal the requested SKU exactly; otherwise
            // the result is an empty list.
            List<IProductInfoContainer> plist = oInfoMap.get(sku);
            if (plist != null) {
                productInfoList.addAll(plist);
            }
        }
        return productInfoList;
    }
}
