package com.selnolia.apps.visualModeler.util;

import com.selnolia.api.apps.appUtils.OFUtil;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.appservices.appServiceUtils.OFApiHelper;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * StoreFrontCatalogOrgPreOmni necessary to get the store front catalog org.
 * The catalog org is read through the getOrganizationHierarchy API and cached per storefront partner.
 */
public class StoreFrontCatalogOrgPreOmni {

    private static final Logger _log = LogManager.getLogger(StoreFrontCatalogOrgPreOmni.class);
    private static final String GET_ORG_HIERARCHY_API_NAME = "getOrganizationHierarchy";
    private static final String GET_MSG_TYPE = "";
    private static final String MULTI_API = "multiApi";
    private static final String ORG_ELEMENT = "Organization";
    private static final String CATALOG_ORG_CODE_ATTR = "CatalogOrganizationCode";
    private static final String STOREFRONT_CATALOG_ORG_CODE = "STOREFRONT_CATALOG_ORG_CODE";

    /**
     * Result is cached per storefront partner in an application variable and reused on later
     * calls.
     */
    public String getStoreFrontCatalogOrgCode() throws ICCException {
        String catalogOrg = null;
        Long SFPartnerKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey();
        Document outDoc = null;
        try {
            // The cache key joins the constant and the partner key, e.g. key 42 gives
            // "STOREFRONT_CATALOG_ORG_CODE42". A null key gives the suffix "null".
            catalogOrg = (String) SelnoliaAppEnv.getAppVariable(STOREFRONT_CATALOG_ORG_CODE + SFPartnerKey);
            if (catalogOrg != null) {
                return catalogOrg;
            }
            /*
             * Get the Input to the API
             */
            Document inDoc = getAPIInput();
            /*
             * Invoke the API
             */
            outDoc = OFApiHelper.getInstance().invokeAPI(MULTI_API, GET_MSG_TYPE, inDoc);
            if (_log.isDebugEnabled()) {
                _log.debug("output XML from getOrganizationHierarchy is :" + XMLUtils.DOMtoString(outDoc));
            }
        } catch (Exception ex) {
            // Cache read, input building and the API call all surface as ICCException.
            _log.error(ex);
            throw new ICCException(ex);
        }

        // Runs outside the try block, so exceptions thrown while reading outDoc propagate without
        // wrapping.
        catalogOrg = extractCatalogOrg(outDoc);
        // Only non-null codes are cached, so a response without an Organization element is
        // requested again on the next call.
        if (catalogOrg != null) {
            /*
             * Cache the Application Variable
             */
            SelnoliaAppEnv.setAppVariable(STOREFRONT_CATALOG_ORG_CODE + SFPartnerKey, catalogOrg);
        }
        return catalogOrg;
    }

    /**
     * Returns the input that needs to be passed to the API.
     * 
     * @return Document
     */
    private Document getAPIInput() throws ParserConfigurationException, SAXException, IOException {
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
        apiElem.setAttribute("Name", GET_ORG_HIERARCHY_API_NAME);
        Element apiInputElem = inDoc.createElement("Input");
        apiElem.appendChild(apiInputElem);
        Element orgElem = inDoc.createElement(ORG_ELEMENT);
        /*
         * Use the store front Partner key to obtain
         * the Organization code to be used
         */
        String sfPartnerId = OFUtil.getPartnerID(StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey());
        // The current storefront partner ID selects the organization to look up.
        orgElem.setAttribute("OrganizationCode", sfPartnerId);
        apiInputElem.appendChild(orgElem);
        Document templateDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                new InputSource(new StringReader(
                                "<Template>"
                                    + "<Organization CatalogOrganizationCode=\"\" OrganizationCode=\"\"/>"
                                    + "</Template>")));
        // Import is required before appending a node parsed into another Document.
        Node templateElem = inDoc.importNode(templateDoc.getDocumentElement(), true);
        apiElem.appendChild(templateElem);

        if (_log.isDebugEnabled()) {
            _log.debug("input XML to getOrganizationHierarchy is :" + XMLUtils.DOMtoString(inDoc));
        }
        return inDoc;
    }

    /**
     * Extracts the catalog organization code from the document.
     * 
     * @param document
     *            The Document
     * @return String catalog organization code
     */
    private String extractCatalogOrg(Document outDoc) {
        String catalogOrgCode = null;
        /*
         * Extract the information from the output.
         */
        NodeList nodeList = outDoc.getDocumentElement().getElementsByTagName(ORG_ELEMENT);
        // Only the first Organization element is read. An element lacking the attribute yields an
        // empty string, which counts as non-null and is cached.
        if (nodeList.getLength() > 0) {
            Element orgElem = (Element) nodeList.item(0);
            catalogOrgCode = orgElem.getAttribute(CATALOG_ORG_CODE_ATTR);
        }
        return catalogOrgCode;
    }
}
