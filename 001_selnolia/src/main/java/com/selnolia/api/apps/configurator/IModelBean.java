package com.selnolia.api.apps.configurator;

import com.selnolia.api.appservices.rulesEngine.BadTypeException;
import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.exception.SelnoliaException;

import java.util.ArrayList;
import java.util.Map;

/**
 * The root item of a configurator model; it finds its items by id, full name and SKU.
 */
public interface IModelBean extends IItemBean, IItemContainerBean, IPresModelBean {

    String getModelName() throws BadTypeException;

    void setModelName(String modelName);

    String getCacheKey() throws BadTypeException;

    void setCacheKey(String key);

    long getFileSize();

    void setFileSize(long size);

    IItemBean getObject(int itemId) throws SelnoliaException;

    IItemBean getParentObject(int itemId) throws SelnoliaException;

    ArrayList getItemsBySku(String sku) throws SelnoliaException;

    ArrayList getAllSkus() throws SelnoliaException;

    /**
     * Sets the quantity of the item of that full name and records the pick in the state.
     * @return the item, or null when there is none
     */
    IItemBean setPick(String pick, int qty, IState state) throws SelnoliaException;

    void addPropertyUsage(IItemBean item, String propName);

    /**
     * Ids (Integer) of the items that hold the property, or null.
     */
    ArrayList getPropertyUsage(String propName);

    /**
     * Input property names of the model mapped to their type codes, or null.
     */
    Map getInputProperties();

    /**
     * Output property names of the model mapped to their type codes, or null.
     */
    Map getOutputProperties();

    ArrayList getMessages();

    void setMessage(IMessageBean msg);

    boolean getHasErrors();

    void setHasErrors(boolean value);
}
