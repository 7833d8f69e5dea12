package com.selnolia.apps.commerce.configIntegration;

import com.selnolia.api.exception.ICCException;
import com.selnolia.apps.commerce.bizAPI.ShoppingCart;

import org.w3c.dom.Document;

/**
 * Puts a configuration document of one kind into a shopping cart.
 */
public interface ConfigIntegrator {

    /**
     * @param lineKey the cart line to reconfigure, or null for a new line
     */
    void addConfigToShoppingCart(ShoppingCart cart, Long lineKey, Long quantity, Document doc) throws ICCException;
}
