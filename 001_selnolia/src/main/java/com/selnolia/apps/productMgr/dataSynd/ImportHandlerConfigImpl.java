/*
 * Turns the single element inside a product's Configuration child into a line item container and
 * saves, replaces or removes the product's stored configuration with it.
 * parseConfigurationSelnoliaElement serializes that element back to XML text with toXML and hands
 * the text to the configured item parser. The action methods then act on the product, where a null
 * container means the element had no configuration.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.appservices.configuredItem.IConfiguredItem;
import com.selnolia.api.appservices.configuredItem.ILineItemContainer;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.objmgr.OMWrapper;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The stored configuration of an imported (configurable) product: the configuration XML inside
 * its &lt;Configuration&gt; element, as the export writes it.
 */
public class ImportHandlerConfigImpl extends ImportHandlerAdapter
{
    /** The configuration of the element, or null when it has none. */
    public ILineItemContainer parseConfigurationSelnoliaElement(Element aElement) throws Exception
    {
        Element config = getChildElement(aElement, "Configuration");
        if (config == null) {
            return null;
        }
        Element root = null;
        // Only the first child element becomes the configuration root; text, comments and later
        // elements are ignored, and a Configuration with no child element yields null like a
        // missing one.
        for (Node child = config.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                root = (Element) child;
                break;
            }
        }
        if (root == null) {
            return null;
        }
        IConfiguredItem ci = (IConfiguredItem) OMWrapper.getObjectByName("com.selnolia.api.appservices.configuredItem.IConfiguredItem");
        return ci.parse(toXML(root));
    }

    public void insertConfig(IBizProduct aProduct, ILineItemContainer aConfig) throws Exception
    {
        if (aConfig != null) {
            aProduct.saveConfiguration(aConfig);
        }
    }

    /** The configuration given replaces the stored one; none given removes it. */
    public void fullUpdateConfig(IBizProduct aProduct, ILineItemContainer aConfig) throws Exception
    {
        if (aConfig != null) {
            aProduct.saveConfiguration(aConfig);
        } else if (aProduct.restoreConfiguration() != null) {
            aProduct.removeConfiguration();
        }
    }

    public void incUpdateConfig(IBizProduct aProduct, ILineItemContainer aConfig) throws Exception
    {
        // Incremental actions never remove a configuration; a null container leaves the stored one
        // as it is.
        insertConfig(aProduct, aConfig);
    }

    public void fullUpdateOrInsertConfig(IBizProduct aProduct, ILineItemContainer aConfig) throws Exception
    {
        fullUpdateConfig(aProduct, aConfig);
    }

    public void incUpdateOrInsertConfig(IBizProduct aProduct, ILineItemContainer aConfig) throws Exception
    {
        insertConfig(aProduct, aConfig);
    }

    /** A Configuration element in a ProductDelete removes the stored configuration. */
    public void deleteConfig(IBizProduct aProduct, ILineItemContainer aConfig) throws Exception
    {
        // The parsed contents are not compared with the stored configuration; any Configuration
        // element with a root element causes removal.
        if (aConfig != null) {
            aProduct.removeConfiguration();
        }
    }

    /** The element as XML text without declaration. */
    static String toXML(Element aElement) throws Exception
    {
        // An identity transform writes the element and its subtree as text; the omitted
        // declaration keeps the text starting at the root element.
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter sw = new StringWriter();
        t.transform(new DOMSource(aElement), new StreamResult(sw));
        return sw.toString();
    }
}
