/*
 * Sends a RosettaNet message through the inherited local post and blocks the calling thread until
 * a reply comes back through doNotify. postRosettaNetObject saves the request header and the entry
 * time, then clears the reply state under m_notifyToken. It then registers with the shared
 * RosettaNet reply queue, posts the bytes and waits. id() reads the request's InstanceIdentifier
 * from the saved header, and hasExpired measures age from the entry time.
 */
package com.selnolia.dcm.messaging.rosettanet;

import com.selnolia.api.msgService.LocalPost;
import com.selnolia.api.xml.XMLUtils;

import crysec.KeyManagementException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RosettaNetLocalPost extends LocalPost implements ReplyQueueNotifier {
  private static final Logger log = Logger.getLogger(RosettaNetLocalPost.class );  

  /**
   * Holds the header of the last posted request, or null when it could not be built, in which case
   * id() returns an empty string.
   */
  Document m_requestHeader;
  boolean    m_hasResponse      = false;
  /**
   * Monitor for m_hasResponse; the waiting poster and doNotify both synchronize on it.
   */
  Object     m_notifyToken      = new Object();
  RosettaNetObject m_rnetReplyObject;
  Date m_timeEnteredQueue = null;
  
  public RosettaNetLocalPost( String urlString) 
    throws UnknownHostException, IOException, ClassNotFoundException, InstantiationException, IllegalAccessException, KeyManagementException
  {
    super(urlString);
  }
  
  public RosettaNetLocalPost( String urlString, String logFilename) 
      throws UnknownHostException, IOException, ClassNotFoundException, InstantiationException, IllegalAccessException, KeyManagementException {
    super(urlString, logFilename);
  }

  
  public RosettaNetObject postRosettaNetObject(RosettaNetObject rnet) throws FileNotFoundException, IOException {

    ReplyQueueManager replyQueue = ReplyQueueManager.getRosettaNetReplyQueueManager();

    try {
      m_requestHeader = rnet.getHeaderXMLMessage(null);
    } catch ( Exception e ) {
      e.printStackTrace();
      // A header failure does not stop the post; the request is still sent, but id() will be
      // empty.
      m_requestHeader = null;
    }

    m_timeEnteredQueue = new Date();
    // The reset happens before registering and posting, so a flag left true by an earlier reply
    // cannot end this wait at once.
    synchronized( m_notifyToken ) {
      m_hasResponse = false;
      m_rnetReplyObject = null;
    }

    // A request was sent. Register with the notifiedQueue.
    replyQueue.register(this);

    postBytes( rnet.getRNetObject(), "application/x-rosettanet-agent; version=1.1" );
    
    // Block until doNotify() delivers the reply
    try {
      // The while loop absorbs spurious wakeups. An interrupt ends the wait, restores the
      // interrupt flag and returns whatever reply is set, possibly null.
      synchronized( m_notifyToken )
      {
        if ( log.isDebugEnabled() )  { log.debug ("--- Waiting (" + m_notifyToken.toString() + ") for the reply--------");}
        while (!m_hasResponse) m_notifyToken.wait();
      }
    }
    catch (InterruptedException ie)  { Thread.currentThread().interrupt(); }

    return m_rnetReplyObject;
  }
  
  public String id() 
  {
    String id = "";   
    if (m_requestHeader == null) {return "";}
    Element elem = XMLUtils.getElement( m_requestHeader.getDocumentElement(), "ActionIdentity" );
    if (elem == null) {return "";}
    id = XMLUtils.getValue( elem, "InstanceIdentifier");

    if ( id == null ) id = "";
    return id;
  }
  
  public void doNotify (ReplyQueueObject reply)
  {
    // A null reply still sets m_hasResponse, so the waiter wakes and postRosettaNetObject returns
    // null.
    if ( reply != null ) {
      byte[] b = reply.getContent();
      m_rnetReplyObject = new RosettaNetObject( b );
    }

    synchronized (m_notifyToken)
    {
      if ( log.isDebugEnabled() )  { log.debug("--- Notifying (" + m_notifyToken.toString() + ")--------"); }
      m_hasResponse = true;
      m_notifyToken.notify();
    }
  }
  
  /**
   * Needs postRosettaNetObject to have run first, since m_timeEnteredQueue starts null. For
   * example, with entry at T and seconds 30, a current time of T+29999 ms gives diff -1 and false,
   * and T+30000 gives 0 and true.
   */
  public boolean hasExpired( int seconds ) {
    long time = m_timeEnteredQueue.getTime();
    time = time + (seconds * 1000);
    Date currDate = new Date();
    long diff = currDate.getTime() - time;
    if (diff < 0) {
      return false;
    } else {
      return true;
    }
  }

}
