package com.selnolia.apps.commerce.bizAPI;

import com.selnolia.api.apps.commerce.IPriceAvailability;
import com.selnolia.api.apps.commerce.IRemotePriceAvailabilityInput;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccPriceAvailability;
import com.selnolia.bean.simple.PaLineItemBean;
import com.selnolia.bean.simple.PriceAvailabilityBean;

import java.util.MissingResourceException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stand-in for the remote price-and-availability service of remote distributors, which this
 * installation does not reach: every request is answered as failed (status 3003, no price, no
 * availability) for each line asked about, so remote prices show as not available.
 */
public class StandInPriceAvailability implements IPriceAvailability {

  private static final Logger log = LogManager.getLogger(StandInPriceAvailability.class);

  /** Status code of a line the service could not price. */
  public static final String STATUS_NOT_AVAILABLE = "3003";

  private IRemotePriceAvailabilityInput input;
  private PriceAvailabilityResponses responses;
  private IAccPriceAvailability answer;
  private Exception exception;

  @Override
  public void doPriceAvailability(IRemotePriceAvailabilityInput input) throws ICCException {
    this.input = input;
    PriceAvailabilityBean pa = (PriceAvailabilityBean) OMWrapper.getObjectByName(
        "com.selnolia.bean.simple.PriceAvailabilityBean");
    pa.setStatusCode(STATUS_NOT_AVAILABLE);
    PaLineItemBean[] lines = input.getPaLineItemBeans();
    for (int i = 0; lines != null && i < lines.length; i++) {
      PaLineItemBean reply = (PaLineItemBean) OMWrapper.getObjectByName(
          "com.selnolia.bean.simple.PaLineItemBean");
      reply.setLineKey(lines[i].getLineKey());
      reply.setParentLineKey(lines[i].getParentLineKey());
      reply.setBuyerSKU(lines[i].getBuyerSKU());
      reply.setQuantity(lines[i].getQuantity());
      reply.setStatusCode(STATUS_NOT_AVAILABLE);
      pa.addPaLineItem(reply);
    }
    answer = pa;
    Long distributor = input.getRemoteDistributorInfo() == null ? null
        : input.getRemoteDistributorInfo().getDistributorKey();
    exception = new ICCException(message("CMGT_E_REMOTE_PA_NOT_AVAILABLE",
        "Prices and availability of remote distributor " + distributor + " are not available"));
    log.info("Price and availability request for distributor " + distributor + " answered by the stand-in");
  }

  @Override
  public void doPriceAvailabilityThreaded(final IRemotePriceAvailabilityInput input) throws ICCException {
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          doPriceAvailability(input);
        } catch (Exception e) {
          exception = e;
        } finally {
          if (responses != null) {
            responses.addResponse(StandInPriceAvailability.this);
          }
        }
      }
    }, "PriceAvailability");
    t.setDaemon(true);
    t.start();
  }

  @Override
  public void setResponse(PriceAvailabilityResponses responses) {
    this.responses = responses;
  }

  @Override
  public boolean getIsSuccessful() {
    return false;
  }

  @Override
  public Exception getException() {
    return exception;
  }

  @Override
  public IAccPriceAvailability getDataBean() {
    return answer;
  }

  @Override
  public IRemotePriceAvailabilityInput getRemotePriceAvailabilityInput() {
    return input;
  }

  @Override
  public String getLineLevelErrorMessage(Long statusCode) {
    return message("CMGT_PA_STATUS_" + statusCode, "Status " + statusCode);
  }

  private static String message(String key, String fallback) {
    try {
      return SelnoliaI18N.getBundle("com.selnolia.reference.apps.commerce.CommerceResourceBundle").getString(key);
    } catch (MissingResourceException e) {
      return fallback;
    }
  }
}
