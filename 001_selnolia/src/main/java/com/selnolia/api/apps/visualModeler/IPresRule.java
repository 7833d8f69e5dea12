package com.selnolia.api.apps.visualModeler;

/**
 * Read view of a rule.
 */
public interface IPresRule {

  String getName();

  Long getDefaultPriority();
}
