package com.selnolia.api.apps.visualModeler;

/**
 * Read view of a node of the model group and model tree.
 */
public interface IPresModelGroupsAndModels {
}
