/*
 * Pairs a source message category and a converted category with the URL of their map file. The
 * constructor loads the MessageMap from that URL at once, so each entry carries its loaded map in
 * msgMap. It then logs the two categories that the loaded map reports, rather than the constructor
 * arguments.
 */
package com.selnolia.converter;

import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

 class ConverterEntry {

    private static final Logger log = LogManager.getLogger(ConverterEntry.class);
   public String      msgCategory;
   public String      convMsgCategory;
   public URL         mapFileURL;
   public MessageMap  msgMap;

   ConverterEntry(String msgCategory,String convMsgCategory,URL mapFileURL)
    {
       this.msgCategory       = msgCategory;
       this.convMsgCategory   = convMsgCategory;
       this.mapFileURL        = mapFileURL;

       // Create the message map for this converter entry
       this.msgMap            = MessageMap.newMessageMapFromURL(mapFileURL);
       if ( log.isDebugEnabled())
          log.debug("Created new message map for msgCategory="+msgMap.getMessageCategory()+"; and convertedMsgCategory="+msgMap.getConvertedMessageCategory());

    }

}
