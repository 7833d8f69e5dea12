package com.selnolia.api.apps.commerce;

import com.selnolia.api.exception.ICCException;
import com.selnolia.apps.commerce.bizAPI.PriceAvailabilityResponses;
import com.selnolia.bean.simple.IAccPriceAvailability;

/**
 * Asks a remote distributor for prices and availability. The answer is a PriceAvailability bean
 * with one PaLineItem per line asked about; each line's StatusCode is 0 or 2001 when priced, 2002
 * when the price must be confirmed, another code on error.
 */
public interface IPriceAvailability {

  /** Sends the request and waits for the answer. */
  void doPriceAvailability(IRemotePriceAvailabilityInput input) throws ICCException;

  /** Sends the request on its own thread; the answer is added to the responses set before. */
  void doPriceAvailabilityThreaded(IRemotePriceAvailabilityInput input) throws ICCException;

  /** Where a threaded request reports its answer. */
  void setResponse(PriceAvailabilityResponses responses);

  boolean getIsSuccessful();

  /** The reason a request failed, or null. */
  Exception getException();

  IAccPriceAvailability getDataBean();

  IRemotePriceAvailabilityInput getRemotePriceAvailabilityInput();

  /** The text of a line status code. */
  String getLineLevelErrorMessage(Long statusCode);
}
