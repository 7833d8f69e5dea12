package com.selnolia.api.msgService;

import com.selnolia.api.dataservices.IData;

import org.w3c.dom.Document;

/**
 * Sends each message through one of two services, by the context's mode: the asynchronous one
 * (a queue) when MsgContext.IsAsyncMode(), else the synchronous one (an HTTP post). The services
 * are set by the caller (SyncStubImpl loads them by the class names its preferences give).
 */
public class SynchronousAndAsynchronousMsgService implements MsgService {

  protected MsgService m_synchronousService = null;
  protected MsgService m_asynchronousService = null;

  public void setSynchronousService(MsgService service) {
    m_synchronousService = service;
  }

  public void setAsynchronousService(MsgService service) {
    m_asynchronousService = service;
  }

  public IData service(IData data, MsgContext context) throws MsgServiceException {
    return select(context).service(data, context);
  }

  public Document service(Document doc, MsgContext context) throws MsgServiceException {
    return select(context).service(doc, context);
  }

  protected MsgService select(MsgContext context) throws MsgServiceException {
    MsgService service = context.IsAsyncMode() ? m_asynchronousService : m_synchronousService;
    if (service == null) {
      throw new MsgServiceException("No " + (context.IsAsyncMode() ? "asynchronous" : "synchronous")
          + " service is set for " + context.getMessageType());
    }
    return service;
  }
}
