package com.selnolia.reference.appservices.synchserver;

import com.selnolia.api.exception.ICCException;

/**
 * Writes the rows of one data type of the offline data set that changed for a partner.
 * SimpleDataBuilder is the base of the implementations.
 */
public interface IOfflineSynchDataBuilder
{
    void init(String desc, String beanClassName, String stubClassName) throws Exception;

    int getDataType();

    String getDataDescription();

    boolean getCreateTable();

    /** The rows changed between the two times (milliseconds), under one node. */
    SynchNode getAllData(Long partnerKey, long lastModifiedTime, long lNow) throws ICCException;
}
