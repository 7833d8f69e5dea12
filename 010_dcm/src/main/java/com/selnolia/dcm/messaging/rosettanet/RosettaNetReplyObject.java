/*
 * Wraps RosettaNet bytes as a reply-queue entry, returns them unchanged from getContent, and
 * derives an id from the header's InstanceIdentifier.
 */
package com.selnolia.dcm.messaging.rosettanet;

import com.selnolia.api.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RosettaNetReplyObject extends RosettaNetObject implements ReplyQueueObject {
  public static final String RESPONSE_BLOCK_TAG = "inResponseTo.ActionIdentity";
  public static final String RESPONSE_BLOCK_TAG2 = "inResponseTo";
  public static final String RESPONSE_BLOCK_TAG3 = "ProcessIdentity";  
  public static final String RESPONSE_TO_TAG    = "InstanceIdentifier";
  
  public RosettaNetReplyObject( RosettaNetObject rnObj ) { super( rnObj.getRNetObject() );   }
  public RosettaNetReplyObject( byte[] rnetObject ) { super( rnetObject );   }

  /**
   * Uses the first block found, searching inResponseTo.ActionIdentity, then inResponseTo, then
   * ProcessIdentity. It returns an empty string when no block or value is found, or when reading
   * the header throws, since id starts empty.
   */
  public String id() {
    String id = "";
    try{
      Document headerDoc = this.getHeaderXMLMessage(null);
      // Try inResponseTo.ActionIdentity
      Element elem = XMLUtils.getElementByName( headerDoc.getDocumentElement(), RESPONSE_BLOCK_TAG );
      if ( elem == null ) {
        // Try inResponseTo
        elem = XMLUtils.getElementByName( headerDoc.getDocumentElement(), RESPONSE_BLOCK_TAG2 );
      }
      if ( elem == null ) {
        // Try ProcessIdentity
        elem = XMLUtils.getElementByName( headerDoc.getDocumentElement(), RESPONSE_BLOCK_TAG3);
      }      
      if (elem == null) {
        return "";
      }
      id = XMLUtils.getValue( elem, RESPONSE_TO_TAG);
      if ( id == null ) id = "";
    } catch (Exception e )  {
      e.printStackTrace();
    }
    return id;
  }
  
  public byte[] getContent() {
    return m_rnetObject;
  }
}
