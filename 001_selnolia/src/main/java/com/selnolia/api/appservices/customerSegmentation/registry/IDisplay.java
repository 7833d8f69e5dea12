package com.selnolia.api.appservices.customerSegmentation.registry;

/**
 * How an input is shown, e.g. singleSelectProductCategoryPicker, singleSelectProductPicker,
 * multiSelectFeaturePicker.
 */
public interface IDisplay {

  public String getType();
}
