/*
 * Declares the record of one search index build, keyed by index set key. It carries a name, the
 * folder path of the index files, a status, the ID of the server that built it and an update date.
 * It is written through insert in a transaction or persist in a context, and read back with
 * restoreAndReturnBoolean.
 */
package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.exception.ICCException;

import java.sql.Timestamp;

/**
 * One build of a search index set: its folder, name and status.
 */
public interface IBizIndexSet
{
    Long getIndexSetKey();

    void setIndexSetKey(Long indexSetKey) throws DataServicesException;

    String getName();

    String getIndexSetPath();

    void setName(String name) throws DataServicesException;

    void setIndexSetPath(String indexSetPath) throws DataServicesException;

    Long getIndexSetStatus();

    void setIndexSetStatus(Long status) throws DataServicesException;

    /**
     * With the name, this lets IBizIndexSetList.getLatestValidIndexSet choose among the builds
     * made on one server.
     */
    String getServerID();

    void setServerID(String serverID) throws DataServicesException;

    void insert(com.selnolia.api.dataservices.ITransaction transaction) throws DataServicesException;

    Timestamp getUpdateDate();

    void persist(DataContext context) throws DataServicesException;

    boolean restoreAndReturnBoolean() throws ICCException;
}
