package com.selnolia.api.appservices.search.indexBuilder;

/**
 * One entry of the updated-entity log: the ID of the changed entity and what happened to it
 * ("i" inserted, "u" updated, "d" deleted).
 */
public interface IUpdatedEntity
{
    String getMainEntityID();

    String getUpdateOperation();
}
