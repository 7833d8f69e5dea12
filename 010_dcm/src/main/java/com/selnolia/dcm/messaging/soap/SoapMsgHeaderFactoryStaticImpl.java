/*
 * Serves SOAP message headers from one SoapMsgHeaderMap shared by all instances and created on
 * first use.
 */
package com.selnolia.dcm.messaging.soap;

import com.selnolia.dcm.messaging.MessagingException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class SoapMsgHeaderFactoryStaticImpl implements SoapMsgHeaderFactory
{
  private static final Logger log = Logger.getLogger(SoapMsgHeaderFactoryStaticImpl.class);

  static SoapMsgHeaderMap msgHeaderMap = null;
  /**
   * Holding the class lock for both the check and the return means concurrent first calls build
   * only one map.
   */
  protected SoapMsgHeaderMap getSoapMsgHeaderMap()
  {
    synchronized (SoapMsgHeaderFactoryStaticImpl.class)
    {
      if (msgHeaderMap == null) msgHeaderMap = new SoapMsgHeaderMap();
        return msgHeaderMap;
    }
  }

  public Document getSoapMessageHeader( String msgCategory, String msgType )
      throws MessagingException
  {
    SoapMsgHeaderMap headerMap = getSoapMsgHeaderMap();
    if ( headerMap != null )
    {
      return headerMap.getSoapMessageHeader(msgCategory, msgType);
    }
    return null;
  }

}
