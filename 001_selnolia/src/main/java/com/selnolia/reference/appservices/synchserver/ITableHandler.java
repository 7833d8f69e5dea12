package com.selnolia.reference.appservices.synchserver;

import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.dcm.core.SelnoliaResponse;

import java.io.Reader;
import java.util.Map;

/**
 * Synchronizes one table of the offline client; SynchTableHandler calls it for each "table" node
 * of a request and it adds its actions to the result node.
 */
public interface ITableHandler
{
    void handleRequest(String tableName, String handlerName, SynchNode request, SynchNode table, SynchNode result,
                       Reader extraContent, SelnoliaRequest selnoliaRequest, SelnoliaResponse selnoliaResponse,
                       Map arguments) throws Exception;
}
