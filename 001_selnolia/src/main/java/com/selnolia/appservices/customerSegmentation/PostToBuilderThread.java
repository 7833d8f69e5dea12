package com.selnolia.appservices.customerSegmentation;

import com.selnolia.api.appservices.customerSegmentation.SegmentationManager;
import com.selnolia.api.msgService.LocalPost;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.dcm.cron.CronManagerHelper;
import com.selnolia.dcm.cron.CronServiceException;
import com.selnolia.dcm.messaging.LoginInvalidException;
import com.selnolia.dcm.messaging.MessagingHelper;
import com.selnolia.dcm.messaging.XMLResponseAccessor;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Posts a segment request (BuildSegmentRequest, UploadSegmentRequest, PublishSegmentRequest) to
 * the message service of the storefront, whose bizlets run it through the segmentation engine.
 * The status is PROCESS_SUCCEED until the reply tells otherwise: INVALID_USER_NAME_PASSWORD when
 * the service refused the request's login, PROCESS_FAILED when the request failed there, and
 * SEND_MSG_FAILED when the service could not be reached (or its URL, preference Cron.cronMsgURL, is
 * not set).
 */
public class PostToBuilderThread extends Thread {

  private static final Logger log = LogManager.getLogger(PostToBuilderThread.class);

  private final SegmentationManager manager;

  private final Document message;

  private final Long storefrontKey;

  private volatile Long status = SegmentationManager.PROCESS_SUCCEED;

  public PostToBuilderThread(SegmentationManager manager, Document message, Long storefrontKey) {
    this.manager = manager;
    this.message = message;
    this.storefrontKey = storefrontKey;
    setDaemon(true);
  }

  public void run() {
    try {
      String url = CronManagerHelper.getCronMessageURL(storefrontKey);
      Document reply = new LocalPost(url).postString(XMLUtils.DOMtoString(message));
      new XMLResponseAccessor(MessagingHelper.getNativeMessageCategory()).xmlReplyToBeans(null, reply);
      log.debug("Segment request processed by " + url);
    } catch (LoginInvalidException e) {
      log.warn("Segment request refused: " + e.getMessage());
      status = SegmentationManager.INVALID_USER_NAME_PASSWORD;
    } catch (IOException | CronServiceException e) {
      log.error("Cannot post the segment request", e);
      status = SegmentationManager.SEND_MSG_FAILED;
    } catch (Exception e) {
      log.error("Segment request failed", e);
      status = SegmentationManager.PROCESS_FAILED;
    }
  }

  /**
   * The status so far (see the class comment).
   */
  public Long getStatus() {
    return status;
  }
}
