package com.selnolia.api.apps.visualModeler;

/**
 * Read view of a rule attached to an item.
 */
public interface IPresItemRule {
}
