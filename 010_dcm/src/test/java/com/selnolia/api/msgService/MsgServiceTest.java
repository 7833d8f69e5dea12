/*
 * Exercises message services against an in-process HTTP server on 127.0.0.1. Each test sets the
 * status and body the server will answer, calls a service, and checks both the parsed reply and
 * what the server received. start and stop run around every test, so each test gets a fresh server
 * and URL. The handler runs on the server's thread: it reads status and answer and writes
 * received, so tests set the answer before calling and inspect received after the call returns.
 */
package com.selnolia.api.msgService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selnolia.api.xml.XMLParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

/** Messages posted the way 001's callers post them, to a service on 127.0.0.1. */
public class MsgServiceTest {

  private HttpServer server;
  private String url;
  private int status;
  private String answer;
  private String received;

  @Before
  public void start() throws Exception {
    // Port 0 lets the system pick a free port; the URL is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/svc", ex -> {
      try (InputStream in = ex.getRequestBody()) {
        // Holds the whole body of the latest request; each request overwrites it, so form() sees
        // only the last post.
        received = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      byte[] body = answer.getBytes(StandardCharsets.UTF_8);
      // The length given is the UTF-8 byte count of the body written next.
      ex.sendResponseHeaders(status, body.length);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort() + "/svc";
  }

  @After
  public void stop() {
    server.stop(0);
  }

  /**
   * Decodes a form-urlencoded body into a map. The split limit of 2 keeps any '=' inside a value,
   * and a name sent twice keeps its last value.
   */
  private Map<String, String> form() {
    Map<String, String> params = new HashMap<>();
    for (String pair : received.split("&")) {
      String[] kv = pair.split("=", 2);
      params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
    }
    return params;
  }

  /** OFApiHelper.invokeAPI: an API call of the fulfillment system as a form post. */
  private Document invokeAPI(String in) throws Exception {
    // The false argument goes with IsFlow "N" in the first test; dualServiceRoutesByMode passes
    // true and expects "Y".
    MsgContext ctx = OFMsgServiceHelper.getInstance().getMsgContext("getOrderList", "OrderListRequest", false);
    ctx.setMsgURL(url);
    ctx.setMessageCategory("1.0");
    ctx.setAttribute("YFSEnvironment.userId", "admin");
    MsgService service = MsgServiceFactory.getMsgService(ctx);
    ((FormPostMsgService) service).setParamNameForData("InteropApiData");
    return service.service(new XMLParser().parse(new ByteArrayInputStream(in.getBytes(StandardCharsets.UTF_8))), ctx);
  }

  @Test
  public void formPostIsAnsweredAndParsed() throws Exception {
    status = 200;
    // OrderNo is escaped as "A&amp;1", so reading back "A&1" shows the reply was parsed as XML
    // rather than passed on as text.
    answer = "<OrderList><Order OrderNo=\"A&amp;1\"/></OrderList>";
    Document reply = invokeAPI("<Order EnterpriseCode=\"E 1\"/>");
    assertEquals("A&1", ((org.w3c.dom.Element) reply.getElementsByTagName("Order").item(0)).getAttribute("OrderNo"));
    Map<String, String> params = form();
    assertEquals("getOrderList", params.get("InteropApiName"));
    assertEquals("N", params.get("IsFlow"));
    assertEquals("admin", params.get("YFSEnvironment.userId"));
    // Only the attribute is checked, so any declaration or whitespace the serializer adds does not
    // matter.
    assertTrue(params.get("InteropApiData"), params.get("InteropApiData").contains("EnterpriseCode=\"E 1\""));
  }

  @Test
  public void formPostFailsOnErrorStatusAndUnknownCategory() throws Exception {
    // A 500 from the server must end in a MsgServiceException whose message names the status.
    status = 500;
    answer = "down";
    try {
      invokeAPI("<Order/>");
      fail();
    } catch (MsgServiceException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("500"));
    }
    try {
      // An unknown category must fail with a message that names it.
      MsgServiceFactory.getMsgService("9.9");
      fail();
    } catch (MsgServiceException e) {
      assertTrue(e.getMessage().contains("9.9"));
    }
  }

  /** ApplicationCron.process: a native request with the cron's login; reply status 0, no bean. */
  @Test
  public void nativeCronRequestCarriesLoginAndStatusIsRead() throws Exception {
    MsgContext ctx = new MsgContext();
    ctx.setMessageType("TestCronApplicationRequest");
    ctx.setMsgURL(url);
    ctx.setRemoteUserName("cronuser");
    ctx.setRemotePassword("secret");
    ctx.setTimeout(5000);
    status = 200;
    answer = "<dXML><MessageHeader><MessageType>TestCronApplicationResponse</MessageType></MessageHeader>"
        + "<ResponseHeader><ResponseStatusCode>0</ResponseStatusCode></ResponseHeader></dXML>";
    // With status code 0 in the reply, the native service is expected to return null for a null
    // input.
    assertNull(MsgServiceFactory.getMsgService("Native").service((com.selnolia.api.dataservices.IData) null, ctx));
    assertTrue(received, received.contains("<MessageType>TestCronApplicationRequest</MessageType>"));
    assertTrue(received, received.contains("<UserLogin>cronuser</UserLogin>"));

    // Changing the reply's status code from 0 to 19 must surface as a LoginInvalidException
    // chained in the MsgServiceException.
    answer = answer.replace(">0<", ">19<");
    try {
      MsgServiceFactory.getMsgService("Native").service((com.selnolia.api.dataservices.IData) null, ctx);
      fail();
    } catch (MsgServiceException e) {
      assertTrue(e.getChainedException() instanceof com.selnolia.dcm.messaging.LoginInvalidException);
    }
  }

  /** SyncStubImpl: the dual service sends by the context's mode; a mode with no service fails. */
  @Test
  public void dualServiceRoutesByMode() throws Exception {
    // Only a synchronous service is set, so asynchronous mode has no route and must fail.
    SynchronousAndAsynchronousMsgService dual = new SynchronousAndAsynchronousMsgService();
    FormPostMsgService sync = new FormPostMsgService();
    sync.setParamNameForData("InteropApiData");
    dual.setSynchronousService(sync);
    MsgContext ctx = OFMsgServiceHelper.getInstance().getMsgContext("SyncUser", "UserSync", true);
    ctx.setMsgURL(url);
    ctx.setSyncMode(true);
    status = 200;
    answer = "<ok/>";
    assertEquals("ok", dual.service(new XMLParser().newDocument(), ctx).getDocumentElement().getNodeName());
    assertEquals("Y", form().get("IsFlow"));
    // The same context switched to asynchronous mode is expected to change the route.
    ctx.setAsyncMode(true);
    try {
      dual.service(new XMLParser().newDocument(), ctx);
      fail();
    } catch (MsgServiceException e) {
      assertTrue(e.getMessage().contains("asynchronous"));
    }
  }
}
