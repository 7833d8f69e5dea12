package com.selnolia.api.appservices.customerSegmentation.registry;

/**
 * A category of a registry: a group of behaviour criteria, or the entities of one segment line
 * type.
 */
public interface ICategory extends IRegistryEntry {
}
