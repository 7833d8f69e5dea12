package com.selnolia.dcm.messaging.rosettanet;

/**
 * A reply that came in for an earlier request.
 */
public interface ReplyQueueObject {

  /**
   * The identifier of the request this reply answers.
   */
  public String id();

  public byte[] getContent();
}
