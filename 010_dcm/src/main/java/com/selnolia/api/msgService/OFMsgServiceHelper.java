package com.selnolia.api.msgService;

/**
 * Builds the message contexts of calls to the fulfillment (OF) system's APIs and services. The
 * context names the API or service (attribute InteropApiName, which is also the context's queue
 * name) and says whether it is a service (attribute IsFlow "Y") or an API ("N"); FormPostMsgService
 * posts these as form parameters. Callers set the URL and the message category.
 */
public class OFMsgServiceHelper {

  private static final OFMsgServiceHelper s_instance = new OFMsgServiceHelper();

  private OFMsgServiceHelper() {
  }

  public static OFMsgServiceHelper getInstance() {
    return s_instance;
  }

  /**
   * The context of a call of the API.
   */
  public MsgContext getMsgContext(String apiName, String msgType) {
    return getMsgContext(apiName, msgType, false);
  }

  /**
   * @param name the API's or service's name; null for none (a queue named later)
   * @param isService true for a service (flow), false for an API
   */
  public MsgContext getMsgContext(String name, String msgType, boolean isService) {
    MsgContext context = new MsgContext();
    context.setMessageType(msgType);
    context.setQueueName(name);
    context.setAttribute("InteropApiName", name);
    context.setAttribute("IsFlow", isService ? "Y" : "N");
    return context;
  }
}
