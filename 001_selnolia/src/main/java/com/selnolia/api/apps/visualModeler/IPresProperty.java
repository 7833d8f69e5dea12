package com.selnolia.api.apps.visualModeler;

/**
 * Read view of a property definition.
 */
public interface IPresProperty {

  Long getId();

  Boolean getLocalizable();

  String getName();

  Long getType();

  String getPropertyTypeAsString();
}
