package com.selnolia.api.apps.visualModeler;

/**
 * Common contract of the visual modeler elements.
 */
public interface IBizCmgtElement {

  Long getId();
}
