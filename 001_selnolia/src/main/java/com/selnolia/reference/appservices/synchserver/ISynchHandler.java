package com.selnolia.reference.appservices.synchserver;

import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.dcm.core.SelnoliaResponse;

import java.io.Reader;

/**
 * Answers one kind of synchronization request of the offline client. The request's name (or its
 * "call" property) is the object name the handler is looked up under.
 */
public interface ISynchHandler
{
    SynchResponse handleRequest(SynchDocument request, Reader extraContent, SelnoliaRequest selnoliaRequest,
                                SelnoliaResponse selnoliaResponse) throws Exception;
}
