package com.selnolia.api.apps.configurator;

import com.selnolia.api.appservices.configuredItem.ILineItemContainer;
import com.selnolia.api.exception.SelnoliaException;

import java.util.ArrayList;
import java.util.Map;

/**
 * Turns a saved configuration (bill of material) back into its model and picks.
 */
public interface IXmlPickMapper {

    /**
     * Parses the configuration XML and maps its lines onto the model it names.
     * @return the model, taken from the configurator; the caller releases it
     */
    IModelBean parse(String xml) throws SelnoliaException;

    IModelBean parse(ILineItemContainer items) throws SelnoliaException;

    IModelBean getModel();

    String getModelName();

    /**
     * Picks: item id (String) to quantity (Integer), and "uev" + id to the entered value.
     */
    Map getPicks();

    ILineItemContainer getItems();

    /**
     * Full name of each line to its commerce item key.
     */
    Map getCommerceKeyMap();

    /**
     * Messages (String) for lines that match no item of the model, or null.
     */
    ArrayList getPunchinPickErrors();
}
