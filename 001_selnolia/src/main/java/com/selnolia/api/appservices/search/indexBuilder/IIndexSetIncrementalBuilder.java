package com.selnolia.api.appservices.search.indexBuilder;

/**
 * Updates an existing index set with the entities changed since a date, as the updated-entity
 * log lists them. CatalogIndexSetIncrementalBuilder is the implementation.
 */
public interface IIndexSetIncrementalBuilder extends IIndexSetBuilder
{
}
