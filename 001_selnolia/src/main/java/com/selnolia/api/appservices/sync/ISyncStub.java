package com.selnolia.api.appservices.sync;

import com.selnolia.api.dataservices.IData;

/**
 * Sends synchronization events to the remote system, waiting for its answer or through a queue.
 * SyncStubImpl is the implementation.
 */
public interface ISyncStub
{
    /** Sends the event and returns the remote system's answer. */
    IData sendSyncEvent(IData bean, String msgType, String serviceName) throws SynchronizationException;

    /** Puts the event in a queue; true when it was queued. */
    boolean placeSyncEventInQueue(IData bean, String msgType, String queueName) throws SynchronizationException;
}
