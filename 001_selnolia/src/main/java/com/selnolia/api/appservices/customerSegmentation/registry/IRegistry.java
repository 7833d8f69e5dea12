package com.selnolia.api.appservices.customerSegmentation.registry;

/**
 * A segmentation registry; its children are the categories.
 */
public interface IRegistry extends IRegistryEntry {
}
