/*
 * Reads catalog products by sending a MultiApi XML request that wraps one getItemList call and
 * turning the matching elements of the reply into EPOFProduct entries. Both public methods follow
 * the same path: getAPIInput builds the request with an output template, OFApiHelper sends it as
 * "multiApi", and extractProducts walks the reply. getChildProducts asks for the ChildItemList of
 * the item and reads ChildItem elements, while getProducts reads Item elements. No state is kept
 * between calls beyond the constants.
 */
package com.selnolia.apps.visualModeler.util;

import com.selnolia.api.apps.appUtils.OFUtil;
import com.selnolia.api.apps.visualModeler.IGetProducts;
import com.selnolia.api.apps.visualModeler.IOFProduct;
import com.selnolia.api.appservices.productService.PresentationEntity;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.appservices.appServiceUtils.OFApiHelper;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.appservices.productService.controller.EPOFProduct;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads products through the fulfilment system's getItemList API (the setup before the catalog's
 * REST service): the children of a product, or the products matching an item id.
 */
public class GetProductsPreOmni implements IGetProducts {
    private static final Logger _log = LogManager.getLogger(GetProductsPreOmni.class);
    private static final String GET_ITEM_LIST_API_NAME = "getItemList";
    private static final String GET_ITEM_LIST_MSG_TYPE = "";
    private static final String MULTI_API = "multiApi";

    /**
     * The child items of the product sku.
     */
    public List<PresentationEntity> getChildProducts(final String sku) throws ICCException {
        List<PresentationEntity> pe = new ArrayList<PresentationEntity>();
        try {
            // The inner template asks for each child's identifiers, unit and PrimaryInformation,
            // so extractProducts finds those attributes on ChildItem elements.
            Document inDoc = getAPIInput(sku, null,
                "<ChildItemList><ChildItem ItemGroupCode=\"\" ItemID=\"\" ItemKey=\"\" OrganizationCode=\"\" UnitOfMeasure=\"\">"
                + "<PrimaryInformation ExtendedDescription=\"\" ShortDescription=\"\" KitCode=\"\" IsModelItem=\"\" IsConfigurable=\"\" />"
                + "</ChildItem></ChildItemList>");
            Document outDoc = OFApiHelper.getInstance().invokeAPI(MULTI_API, GET_ITEM_LIST_MSG_TYPE, inDoc);
            extractProducts(outDoc, "ChildItem", pe);
        } catch (ICCException ex) {
            throw ex;
        } catch (Exception ex) {
            _log.error(ex.getMessage(), ex);
            throw new ICCException(ex);
        }
        return pe;
    }

    /**
     * The products whose item id is sku ("byId" or "byID"), or, for any other criteria, starts
     * with sku.
     */
    public List<PresentationEntity> getProducts(String sku, String criteria) throws ICCException {
        List<PresentationEntity> pe = new ArrayList<PresentationEntity>();
        try {
            // A criteria of "byId" in any case (for example "BYID") gives null, so no
            // ItemIDQryType is set; anything else, null included, gives "FLIKE".
            String qryType = "byId".equalsIgnoreCase(criteria) ? null : "FLIKE";
            Document inDoc = getAPIInput(sku, qryType,
                "<PrimaryInformation ExtendedDescription=\"\" ShortDescription=\"\" KitCode=\"\" IsModelItem=\"\" IsConfigurable=\"\" />");
            Document outDoc = OFApiHelper.getInstance().invokeAPI(MULTI_API, GET_ITEM_LIST_MSG_TYPE, inDoc);
            extractProducts(outDoc, "Item", pe);
        } catch (ICCException ex) {
            throw ex;
        } catch (Exception ex) {
            _log.error(ex.getMessage(), ex);
            throw new ICCException(ex);
        }
        return pe;
    }

    /**
     * Turns each element named tagName into a product, with the PrimaryInformation among its
     * direct children.
     */
    private void extractProducts(Document outDoc, String tagName, List<PresentationEntity> pe) throws ICCException {
        // getElementsByTagName matches elements at any depth below the root, in document order, so
        // every matching element of the reply ends up in the one list.
        NodeList nodeElemList = outDoc.getDocumentElement().getElementsByTagName(tagName);
        for (int i = 0; i < nodeElemList.getLength(); i++) {
            Element itemElem = (Element) nodeElemList.item(i);
            String name = null;
            String description = null;
            String kitCode = null;
            String isModelItem = null;
            String isConfigurable = null;
            NodeList childnodes = itemElem.getChildNodes();
            // Only direct children are searched. If there are several PrimaryInformation elements,
            // the last one's values are kept. If there is none, the five fields stay null and the
            // product is built without them.
            for (int j = 0; j < childnodes.getLength(); j++) {
                Node childNode = childnodes.item(j);
                if (childNode instanceof Element && "PrimaryInformation".equals(((Element) childNode).getTagName())) {
                    Element childElem = (Element) childNode;
                    name = childElem.getAttribute("ShortDescription");
                    description = childElem.getAttribute("ExtendedDescription");
                    kitCode = childElem.getAttribute("KitCode");
                    isModelItem = childElem.getAttribute("IsModelItem");
                    isConfigurable = childElem.getAttribute("IsConfigurable");
                }
            }
            // The product is built from the element's ItemID, names and UnitOfMeasure. ItemKey is
            // set afterwards as the product id.
            IOFProduct p = (IOFProduct) OMWrapper.getObject(IOFProduct.class, itemElem.getAttribute("ItemID"), name,
                description, itemElem.getAttribute("UnitOfMeasure"));
            p.setIsConfigurable(isConfigurable);
            p.setKitCode(kitCode);
            p.setIsModelItem(isModelItem);
            p.setProductID(itemElem.getAttribute("ItemKey"));
            pe.add(new EPOFProduct(p));
        }
    }

    /**
     * A getItemList request for the item id sku (compared as qryType when given) whose template
     * asks for the item's key, unit and the given inner elements.
     */
    private Document getAPIInput(String sku, String qryType, String innerTemplate) throws Exception {
        Document inDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element multiApiElem = inDoc.createElement("MultiApi");
        inDoc.appendChild(multiApiElem);
        Element apiElem = inDoc.createElement("API");
        multiApiElem.appendChild(apiElem);
        apiElem.setAttribute("Name", GET_ITEM_LIST_API_NAME);
        Element apiInputElem = inDoc.createElement("Input");
        apiElem.appendChild(apiInputElem);
        Element itemElem = inDoc.createElement("Item");
        // The calling organization is the partner id of the current storefront, so a storefront
        // context must be current when these methods run.
        String faceId = OFUtil.getPartnerID(StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey());
        itemElem.setAttribute("CallingOrganizationCode", faceId);
        Locale currLocale = SelnoliaI18N.getSelnoliaLocale();
        // The locale is sent as language_country, for example "en_US"; a locale without a country
        // gives "en_".
        itemElem.setAttribute("DisplayLocalizedFieldInLocale", currLocale.getLanguage() + "_" + currLocale.getCountry());
        itemElem.setAttribute("GetUnpublishedItems", "N");
        // ItemID is sku as given. With no qryType the request carries ItemID alone.
        itemElem.setAttribute("ItemID", sku);
        if (qryType != null) {
            itemElem.setAttribute("ItemIDQryType", qryType);
        }
        apiInputElem.appendChild(itemElem);
        // The template is parsed as its own document. Nodes of another Document cannot be appended
        // directly under DOM rules, so importNode with deep=true copies it into inDoc.
        // innerTemplate is spliced in as raw text and must be well-formed XML.
        Document templateDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
            "<Template><ItemList CallingOrganizationCode=\"\" ><Item ItemID=\"\" ItemKey=\"\" UnitOfMeasure=\"\">"
            + innerTemplate + "</Item></ItemList></Template>")));
        apiElem.appendChild(inDoc.importNode(templateDoc.getDocumentElement(), true));
        // The check avoids serializing the whole request when debug logging is off.
        if (_log.isDebugEnabled()) {
            _log.debug("input XML to getItemList is :" + XMLUtils.DOMtoString(inDoc));
        }
        return inDoc;
    }
}
