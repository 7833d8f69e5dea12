package com.selnolia.dcm.messaging.rosettanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.selnolia.api.xml.XMLUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;

/** A RosettaNet post to a service on this machine, its reply coming back through the reply queue. */
public class RosettaNetLocalPostTest {

  private HttpServer server;

  private static String header(String block, String id) {
    return "<ServiceHeader><" + block + "><InstanceIdentifier>" + id + "</InstanceIdentifier></" + block + "></ServiceHeader>";
  }

  @After
  public void stop() {
    if (server != null) {
      server.stop(0);
    }
  }

  @Test(timeout = 20000)
  public void replyReachesTheWaitingPoster() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/rnif", ex -> {
      try (InputStream in = ex.getRequestBody()) {
        RosettaNetObject request = new RosettaNetObject(in.readAllBytes());
        String id = XMLUtils.getValue(request.getHeaderXMLMessage(null).getDocumentElement(), "InstanceIdentifier");
        // The partner's reply to the first post is received and queued before that post is even
        // answered; the reply to the second comes later, on another thread.
        RosettaNetReplyObject reply = new RosettaNetReplyObject(
            new RosettaNetObject("<Preamble/>", header("inResponseTo", id), "<Receipt>ok " + id + "</Receipt>"));
        if ("PO-17".equals(id)) {
          ReplyQueueManager.getRosettaNetReplyQueueManager().deliver(reply);
        } else {
          new Thread(() -> {
            try {
              Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            ReplyQueueManager.getRosettaNetReplyQueueManager().deliver(reply);
          }).start();
        }
        ex.sendResponseHeaders(202, -1);
      } catch (Exception e) {
        ex.sendResponseHeaders(500, -1);
      }
      ex.close();
    });
    server.start();
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/rnif";

    RosettaNetLocalPost post = new RosettaNetLocalPost(url);
    // The same poster posts twice; the second post waits for its own reply.
    for (String po : new String[] {"PO-17", "PO-18"}) {
      RosettaNetObject reply = post.postRosettaNetObject(
          new RosettaNetObject("<Preamble/>", header("ActionIdentity", po), "<PurchaseOrder/>"));
      assertNotNull(reply);
      assertEquals(po, new RosettaNetReplyObject(reply).id());
      assertEquals("ok " + po, reply.getContentXMLMessage(null).getDocumentElement().getTextContent());
    }
  }
}
