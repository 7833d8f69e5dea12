package com.selnolia.dcm.messaging.soap;

import com.selnolia.dcm.messaging.MessagingException;

import org.w3c.dom.Document;

/**
 * Gives the SOAP header to send with messages of a category and type.
 */
public interface SoapMsgHeaderFactory {

  /**
   * The header, or null when the messages carry none.
   */
  public Document getSoapMessageHeader(String msgCategory, String msgType) throws MessagingException;
}
