package com.selnolia.apps.commerce.bizAPI;

import com.selnolia.api.apps.commerce.IPriceAvailability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects the answers of price-and-availability requests sent to several suppliers at once; each
 * request reports here when it ends, whether it succeeded or not.
 */
public class PriceAvailabilityResponses {

  private final List responses;
  private volatile int finished = 0;

  /** @param expected the number of requests that will report */
  public PriceAvailabilityResponses(int expected) {
    responses = Collections.synchronizedList(new ArrayList(expected));
  }

  /** Records the answer of one request and counts it as finished. */
  public synchronized void addResponse(IPriceAvailability response) {
    responses.add(response);
    finished++;
    notifyAll();
  }

  /** The answers received so far. */
  public List getResponses() {
    return responses;
  }

  /** How many requests have reported. */
  public int getFinished() {
    return finished;
  }
}
