package com.selnolia.api.appservices.sync;

import java.util.Map;

/**
 * Names the record a synchronization event is about: identifier name to value.
 */
public interface ISyncRecordIdentifier
{
    Map getIdentifiers();
}
