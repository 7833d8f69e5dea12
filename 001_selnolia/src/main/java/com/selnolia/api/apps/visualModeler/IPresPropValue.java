package com.selnolia.api.apps.visualModeler;

/**
 * Read view of a property value.
 */
public interface IPresPropValue {

  String getPropertyName();
}
