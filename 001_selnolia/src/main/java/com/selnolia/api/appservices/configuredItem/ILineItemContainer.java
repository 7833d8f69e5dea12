package com.selnolia.api.appservices.configuredItem;

import java.util.ArrayList;
import java.util.Map;

/**
 * A configured item's bill of material: the lines (the first is the major line), the messages
 * and the model they come from.
 */
public interface ILineItemContainer {

    String getModelName();

    void setModelName(String modelName);

    String getVersionNumber();

    void setVersionNumber(String versionNumber);

    boolean getHasErrors();

    void setHasErrors(boolean hasErrors);

    boolean getIsContainerOnly();

    void setIsContainerOnly(boolean isContainerOnly);

    ArrayList getMessages();

    void addMessage(IMessage message);

    ArrayList getLineItems();

    void addLineItem(ILineItem item);

    /**
     * Every line, parents before their children.
     */
    ArrayList getAllLineItems();

    ILineItem getMajorLineItem();

    ILineItem findLineItem(Long commerceKey);

    /**
     * The lines of that SKU, or null.
     */
    ArrayList findLineItems(String sku);

    /**
     * Full name to line, or null when there is no line.
     */
    Map getLineItemMap();

    /**
     * Drops empty lines.
     */
    void compress();

    double getTotalPrice();

    ArrayList getTotalAuxPrices();

    double getLeadTime();

    void resetProperties();

    void dumpBom();

    Object clone();
}
