package com.selnolia.api.msgService;

import com.selnolia.api.dataservices.IData;

import org.w3c.dom.Document;

/**
 * Sends a message as its MsgContext says and returns the reply. MsgServiceFactory gives the
 * service of a message category.
 */
public interface MsgService {

  /**
   * Sends the data bean; returns the bean of the reply, or null when there is none.
   */
  public IData service(IData data, MsgContext context) throws MsgServiceException;

  /**
   * Sends the document; returns the reply document, or null when there is none.
   */
  public Document service(Document doc, MsgContext context) throws MsgServiceException;
}
