/*
 * Parses the document's root element into a line-item container and hands it to the cart with the
 * line key and quantity.
 */
package com.selnolia.apps.commerce.configIntegration;

import com.selnolia.api.appservices.configuredItem.ILineItemContainer;
import com.selnolia.api.exception.ICCException;
import com.selnolia.apps.commerce.bizAPI.ShoppingCart;
import com.selnolia.appservices.configuredItem.ConfiguredItem;

import org.w3c.dom.Document;

/**
 * Puts a configurator bill of material (a ConfiguratorBOM document) into a cart line.
 */
public class ConfiguratorBOMIntegrator implements ConfigIntegrator {

    public void addConfigToShoppingCart(ShoppingCart cart, Long lineKey, Long quantity, Document doc) throws ICCException {
        ILineItemContainer container = new ConfiguredItem().parse(doc.getDocumentElement());
        // A null parse result means the root element holds no configuration, so nothing reaches
        // the cart.
        if (container == null) {
            throw new ICCException("Not a configuration: " + doc.getDocumentElement().getNodeName());
        }
        // A null lineKey makes a new line, as the interface states.
        cart.reconfigure(lineKey, quantity, container);
    }
}
