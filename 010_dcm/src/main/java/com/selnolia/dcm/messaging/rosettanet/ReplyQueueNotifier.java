package com.selnolia.dcm.messaging.rosettanet;

/**
 * A sender waiting for the reply to its request.
 */
public interface ReplyQueueNotifier {

  /**
   * The identifier of the request sent.
   */
  public String id();

  /**
   * Hands over the reply; null when none came in time.
   */
  public void doNotify(ReplyQueueObject reply);

  /**
   * True once the sender has waited the given number of seconds.
   */
  public boolean hasExpired(int seconds);
}
