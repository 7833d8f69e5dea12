/*
 * Builds a message context from the distributor's partner profile, copies the input's lines into a
 * new request bean, sends it through the message service and keeps the reply bean as the answer. A
 * direct call fills the answer or throws. A threaded call sends on a daemon thread and reports
 * back through the PriceAvailabilityResponses given to setResponse, so setResponse must come
 * first. Afterwards getIsSuccessful, getException and getDataBean read the fields that the send
 * left behind.
 */
package com.selnolia.apps.commerce.bizAPI;

import com.selnolia.api.apps.commerce.IPriceAvailability;
import com.selnolia.api.apps.commerce.IRemotePriceAvailabilityInput;
import com.selnolia.api.apps.commerce.RemoteDistributorInfo;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.msgService.MsgContext;
import com.selnolia.api.msgService.MsgServiceFactory;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccPriceAvailability;
import com.selnolia.bean.simple.PaLineItemBean;
import com.selnolia.bean.simple.PriceAvailabilityBean;

import java.util.Objects;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Asks a remote distributor for prices and availability through the program's message service:
 * the request is the XML message PriceAvailability (a PriceAvailability bean with the lines asked
 * about, the currency and customer type as parameters CurrencyCode and CustomerType, the login of
 * the distributor info as remote user), sent to the distributor's message URL in its message
 * version (its partner profile, IAccPartnerHelper.getMsgContext); the PriceAvailability bean of the
 * reply is the answer.
 */
public class RemotePriceAvailability implements IPriceAvailability {

  private static final Logger log = LogManager.getLogger(RemotePriceAvailability.class);

  /** Message type of the request. */
  public static final String MESSAGE_TYPE = "PriceAvailability";

  private IRemotePriceAvailabilityInput input;
  private PriceAvailabilityResponses responses;
  /**
   * Set only when send returns normally; a failing send leaves it as it was, and getIsSuccessful
   * tests only this field.
   */
  private IAccPriceAvailability answer;
  /**
   * Holds the failure of a threaded call; the direct call throws instead and leaves this field
   * untouched.
   */
  private Exception exception;

  @Override
  public void doPriceAvailability(IRemotePriceAvailabilityInput input) throws ICCException {
    this.input = input;
    answer = send(getMsgContext(input), input);
  }

  @Override
  public void doPriceAvailabilityThreaded(final IRemotePriceAvailabilityInput input) throws ICCException {
    this.input = input;
    final MsgContext context;
    try {
      // the distributor's profile is read on the caller's thread, which has its storefront
      context = getMsgContext(input);
    } catch (ICCException e) {
      exception = e;
      responses.addResponse(this);
      return;
    }
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        // Any failure of send is stored rather than thrown, since no caller waits on this thread.
        try {
          answer = send(context, input);
        } catch (Exception e) {
          exception = e;
        } finally {
          // In finally so the responses hear from this instance whether send returned or threw.
          responses.addResponse(RemotePriceAvailability.this);
        }
      }
    }, "PriceAvailability");
    // A daemon thread does not keep the JVM running while a reply is still outstanding.
    t.setDaemon(true);
    t.start();
  }

  protected MsgContext getMsgContext(IRemotePriceAvailabilityInput input) throws ICCException {
    RemoteDistributorInfo distributor = input.getRemoteDistributorInfo();
    IPartnerMgrAPI partnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObject(IPartnerMgrAPI.class);
    // The context starts from the distributor's partner profile; the message type, remote login
    // and the two attributes are then set on it.
    MsgContext context = partnerMgrAPI.getPartnerHelper(distributor.getDistributorKey(), false).getMsgContext();
    context.setMessageType(MESSAGE_TYPE);
    context.setRemoteUserName(distributor.getUserLogin());
    context.setRemotePassword(distributor.getAuthenticator());
    // Objects.toString with a null default leaves an absent code as null rather than the text
    // "null"; a code of 5 becomes "5".
    context.setAttribute("CurrencyCode", Objects.toString(input.getCurrencyCode(), null));
    context.setAttribute("CustomerType", Objects.toString(input.getCustomerType(), null));
    return context;
  }

  protected IAccPriceAvailability send(MsgContext context, IRemotePriceAvailabilityInput input) throws ICCException {
    PriceAvailabilityBean request = (PriceAvailabilityBean) OMWrapper.getObject(PriceAvailabilityBean.class);
    PaLineItemBean[] lines = input.getPaLineItemBeans();
    // Lines go into the request in the input's order; an input with no lines still sends a
    // request.
    for (int i = 0; i < lines.length; i++) {
      request.addPaLineItem(lines[i]);
    }
    log.info("Price and availability request of " + lines.length + " lines to " + context.getMsgURL());
    IData reply = MsgServiceFactory.getMsgService(context).service(request, context);
    // A null reply also fails this test, so a caller of send never gets null back.
    if (!(reply instanceof IAccPriceAvailability)) {
      throw new ICCException("No price and availability in the reply of " + context.getMsgURL());
    }
    return (IAccPriceAvailability) reply;
  }

  @Override
  public void setResponse(PriceAvailabilityResponses responses) {
    this.responses = responses;
  }

  @Override
  public boolean getIsSuccessful() {
    return answer != null;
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
    // The key is built from the status code, so 3 gives "CMGT_PA_STATUS_3"; a code with no entry,
    // or a null code ("CMGT_PA_STATUS_null"), falls back to the general pricing error text.
    ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.commerce.CommerceResourceBundle");
    String key = "CMGT_PA_STATUS_" + statusCode;
    return rb.containsKey(key) ? rb.getString(key) : rb.getString("CMGT_E_PRICING_ERROR");
  }
}
