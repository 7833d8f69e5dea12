package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataServicesException;

import java.sql.Timestamp;

/**
 * One item of a product's assembly: a component SKU with its quantity, position and drawing
 * coordinates, or a text-only instruction line.
 */
public interface IBizAssemblyItem
{
    IProdServKey getPrimaryKey();

    String getSKUName();

    String getName();

    String getDescription();

    Long getItemNumber();

    Long getQuantity();

    String getPartNumber();

    String getCoordinates();

    String getShape();

    Timestamp getStartDate();

    Timestamp getEndDate();

    boolean getShowable();

    boolean isTextItem();

    void deleteWoRestore() throws DataServicesException;
}
