/*
 * Answers product and child-product lookups for the visual modeler by choosing a back end on each
 * call. When OmniConfigUtils reports omni features disabled, both public methods forward to a
 * shared GetProductsPreOmni instance; otherwise they ask ConfiguratorAdapterUtil for entities
 * built from JSON product details. The private helpers build a getItemList MultiApi request for
 * one SKU and turn the ChildItem elements of such a response into product entities.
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
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.appservices.productService.controller.EPOFProduct;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GetProducts implements IGetProducts {
    private static final Logger _log = LogManager.getLogger(GetProducts.class);
    private static final String GET_ITEM_LIST_API_NAME = "getItemList";
    private static final String GET_ITEM_LIST_MSG_TYPE = "";
    private static final String MULTI_API = "multiApi";
    /**
     * Created lazily by the first call that finds omni features disabled, then shared by every
     * instance of this class because the field is static.
     */
    private static GetProductsPreOmni preOmniInst = null;

    @Override
    public List<PresentationEntity> getChildProducts(final String sku) throws ICCException {
        // The flag is read on every call, so a configuration change switches the back end without
        // recreating this object.
        if (OmniConfigUtils.disableOmniFeatures()) {
            if (preOmniInst == null) {
                preOmniInst = new GetProductsPreOmni();
            }
            return preOmniInst.getChildProducts(sku);
        } else {
            // Omni path: child product details come from ConfiguratorAdapterUtil, and its
            // exceptions are not wrapped here, unlike in getProducts.
            List<PresentationEntity> presentationEntityList = ConfiguratorAdapterUtil.getChildProductDetailsAsJSON(sku);
            return presentationEntityList;
        }
    }

    /**
     * Appends one product per ChildItem element to pe and returns that same list. Name,
     * description and flags come from the PrimaryInformation element nested inside each ChildItem,
     * matching the template built in getAPIInput.
     */
    private List<PresentationEntity> extractOutputForChildProducts(Document outDoc, List<PresentationEntity> pe) throws ICCException {
        IOFProduct p = null;
        String name = null;
        String description = null;
        String kitCode = null;
        String isModelItem = null;
        String isConfigurable = null;
        // ChildItem elements are matched at any depth, so the children of every returned Item land
        // in one flat list.
        NodeList nodeElemList = outDoc.getDocumentElement().getElementsByTagName("ChildItem");
        for (int i = 0; i < nodeElemList.getLength(); i++) {
            Element itemElem = (Element) nodeElemList.item(i);
            String itemId = itemElem.getAttribute("ItemID");
            String uom = itemElem.getAttribute("UnitOfMeasure");
            String itemKey = itemElem.getAttribute("ItemKey");
            NodeList childnodes = itemElem.getChildNodes();
            for (int j = 0; j < childnodes.getLength(); j++) {
                Node childNode = childnodes.item(j);
                if (childNode instanceof Element) {
                    Element childElem = (Element) childNode;
                    if ("PrimaryInformation".equals(childElem.getTagName())) {
                        name = childElem.getAttribute("ShortDescription");
                        description = childElem.getAttribute("ExtendedDescription");
                        kitCode = childElem.getAttribute("KitCode");
                        isModelItem = childElem.getAttribute("IsModelItem");
                        isConfigurable = childElem.getAttribute("IsConfigurable");
                    }
                }
            }
            p = (IOFProduct) OMWrapper.getObject(IOFProduct.class, itemId, name, name, uom);
            p.setIsConfigurable(isConfigurable);
            p.setKitCode(kitCode);
            p.setIsModelItem(isModelItem);
            p.setProductID(itemKey);
            pe.add(new EPOFProduct(p));
        }
        return pe;
    }

    /**
     * Builds a single-call MultiApi request for getItemList filtered by ItemID equal to sku, so
     * the response describes that item and its child items.
     */
    private Document getAPIInput(String sku) throws Exception {
        //** Construct input xml. Item to invoke api getItemList

        DocumentBuilder oDocBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document inDoc = oDocBuilder.newDocument();
        Element multiApiElem = inDoc.createElement("MultiApi");
        inDoc.appendChild(multiApiElem);

        //** Construct getItemList APIElement
        Element api2Elem = inDoc.createElement("API");
        multiApiElem.appendChild(api2Elem);
        api2Elem.setAttribute("Name", GET_ITEM_LIST_API_NAME);
        Element api2InputElem = inDoc.createElement("Input");
        api2Elem.appendChild(api2InputElem);
        Element itemElem = inDoc.createElement("Item");

        // The partner ID of the current storefront is sent as the calling organization.
        String faceId = OFUtil.getPartnerID(StorefrontContext.getStorefrontContext()
                .getCurrentStorefrontPartnerKey());
        itemElem.setAttribute("CallingOrganizationCode", faceId);
        Locale currLocale = SelnoliaI18N.getSelnoliaLocale();
        // Language and country joined with an underscore, so de and DE give "de_DE".
        String localeCode = currLocale.getLanguage() + "_" + currLocale.getCountry();
        itemElem.setAttribute("DisplayLocalizedFieldInLocale", localeCode);
        itemElem.setAttribute("GetUnpublishedItems", "N");
        itemElem.setAttribute("ItemID", sku);

        api2InputElem.appendChild(itemElem);
        //** Create full template to retrieve Item elements
        Document template2Doc =
            DocumentBuilderFactory
                .newInstance()
                .newDocumentBuilder()
                .parse(new InputSource(new StringReader("<Template>" + "<ItemList CallingOrganizationCode=\"\" >" +
                    "<Item ItemID=\"\" ItemKey=\"\" UnitOfMeasure=\"\">" + "<ChildItemList>" +
                    "<ChildItem ItemGroupCode=\"\" ItemID=\"\" ItemKey=\"\" OrganizationCode=\"\" UnitOfMeasure=\"\">" +
                    "<PrimaryInformation ExtendedDescription=\"\" ShortDescription=\"\" KitCode=\"\" IsModelItem=\"\" IsConfigurable=\"\" />" +
                    "</ChildItem>" + "</ChildItemList>" + "</Item>" + "</ItemList>" + "</Template>")));
        // The template asks for a ChildItemList with PrimaryInformation inside each ChildItem;
        // importNode copies it into inDoc because DOM nodes cannot be appended across documents.
        Node template2Elem = inDoc.importNode(template2Doc.getDocumentElement(), true);
        api2Elem.appendChild(template2Elem);

        _log.debug("input XML to Yantra to getItemList is :" + XMLUtils.DOMtoString(inDoc));
        return inDoc;
    }

    @Override
    public List<PresentationEntity> getProducts(String sku, String criteria) throws ICCException {
        if (OmniConfigUtils.disableOmniFeatures()) {
            if (preOmniInst == null) {
                preOmniInst = new GetProductsPreOmni();
            }
            return preOmniInst.getProducts(sku, criteria);
        } else {
            List<PresentationEntity> presentationEntityList = new ArrayList<PresentationEntity>();
            try {
                presentationEntityList = ConfiguratorAdapterUtil.getProductDetailsAsJSON(sku, criteria);

                return presentationEntityList;
            } catch (Exception ex) {
                throw new ICCException(ex);
            }
        }
    }
}
