/*
 * Posts XML messages to the cron message URL through the web harness and parses the replies.
 * message builds a request with XMLRequestGenerator, carrying a login and at most one bean; post
 * sends it and parses the response bytes. beans turns a reply into a bean table with
 * XMLResponseAccessor, and the tests show it throws on failure replies. The URL is resolved once
 * after the harness starts and is shared by every test. The tests cover a cron request stopped by
 * interrupting the posting thread, a compile-all job, SOAP 1.1 and 1.2 envelopes, and failure
 * replies.
 */
package com.selnolia.dcm.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.msgService.SoapObject;
import com.selnolia.api.xml.XMLParser;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.apps.visualModeler.VisualModelerTest;
import com.selnolia.apps.visualModeler.bean.BizCompileAllJobBean;
import com.selnolia.bean.simple.CompileAllParamsBean;
import com.selnolia.bean.simple.UpdateCategoryBean;
import com.selnolia.dcm.core.BeanTableDefault;
import com.selnolia.dcm.core.BizObjTable;
import com.selnolia.dcm.cron.CronManagerHelper;
import com.selnolia.dcm.cron.TestCronApplicationBizletImpl;
import com.selnolia.test.WebHarness;

/**
 * XML messages posted to the program's message URL (Cron.cronMsgURL/&lt;facade&gt;) as its crons and
 * background jobs post them (XMLRequestGenerator, with the remote user's login), read back with
 * XMLResponseAccessor as they read the replies.
 */
public class XMLMessageTest {

  private static String url;

  @BeforeClass
  public static void start() throws Exception {
    WebHarness.start();
    // Set once here and used by every post in this class.
    url = CronManagerHelper.getCronMessageURL(null);
  }

  private static Document post(String messageType, String user, String password, IData bean) throws Exception {
    return reply(WebHarness.postMessage(url, message(messageType, user, password, bean)));
  }

  private static String message(String messageType, String user, String password, IData bean) throws Exception {
    // The same native category is used to build requests and to read replies.
    XMLRequestGenerator generator = new XMLRequestGenerator(MessagingHelper.getNativeMessageCategory());
    generator.setRemoteUserName(user);
    generator.setRemotePassword(password);
    BizObjTable beans = new BeanTableDefault();
    // A null bean gives an empty bean table, so the request carries no payload beans.
    if (bean != null) {
      beans.putBean(bean);
    }
    return XMLUtils.DOMtoString(generator.beansToXMLRequest(messageType, null, beans));
  }

  private static Document reply(WebHarness.Call c) throws Exception {
    // The harness captures the response body as bytes, and these are parsed into a DOM.
    return new XMLParser().parse(new ByteArrayInputStream(c.bytes.toByteArray()));
  }

  private static BizObjTable beans(Document reply) throws Exception {
    // Failure replies throw here instead of returning: a MessagingException starting "Reply status
    // 1: ", or a LoginInvalidException for a bad login.
    return new XMLResponseAccessor(MessagingHelper.getNativeMessageCategory()).xmlReplyToBeans(null, reply);
  }

  /** The cron's message reaches its bizlet, which is stopped in its wait (it would wait 50 s). */
  @Test
  public void testCronRequestReachesItsBizlet() throws Exception {
    Thread poster = Thread.currentThread();
    // The bizlet is found on the posting thread's own stack, so it runs on that thread while the
    // post is in progress. The watcher checks every 20 ms (20000000 ns) for up to 60 s.
    Thread stopper = new Thread(() -> {
      for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
        for (StackTraceElement e : poster.getStackTrace()) {
          // Both checks are needed: the bizlet's frame shows it is running, and TIMED_WAITING
          // shows it is in its timed wait. Only then does the interrupt land in that wait.
          if (e.getClassName().equals(TestCronApplicationBizletImpl.class.getName()) && poster.getState() == Thread.State.TIMED_WAITING) {
            poster.interrupt();
            return;
          }
        }
        java.util.concurrent.locks.LockSupport.parkNanos(20000000L);
      }
    });
    stopper.start();
    Document reply = post("TestCronApplicationRequest", "admin", "admin123", null);
    // Joining after the post means the watcher has ended, either after its interrupt or when its
    // 60 s run out, before the reply is checked.
    stopper.join();
    // The interrupted wait comes back as a failure reply, status 1, whose description names
    // InterruptedException.
    assertEquals("1", XMLUtils.getValue(reply.getDocumentElement(), "ResponseStatusCode"));
    String failure = XMLUtils.getValue(reply.getDocumentElement(), "ResponseStatusDescription");
    assertTrue(failure, failure.contains("InterruptedException"));
  }

  @Test
  public void compileAllMessageRunsItsApplicationObject() throws Exception {
    WebHarness.actAs("admin", "admin123");
    IBizModelGroup group = VisualModelerTest.newGroup("msgCompileAll" + System.currentTimeMillis());
    // Path of the compiled en_US model file of the group imported here; the file and its folder
    // are removed at the end.
    java.io.File compiled = new java.io.File(com.selnolia.apps.visualModeler.util.FilePathConstructor.getModelFilePath(
        VisualModelerTest.importInto(group, null), "en_US"));
    CompileAllParamsBean params = new CompileAllParamsBean();
    params.setModelGroupID(group.getId());
    Document reply = post("CompileAllBLC", "admin", "admin123", params);
    assertEquals("CompileAllBLCResponse", XMLUtils.getValue(reply.getDocumentElement(), "MessageType"));
    assertEquals("0", XMLUtils.getValue(reply.getDocumentElement(), "ResponseStatusCode"));
    // The reply's bean gives the job's totals, one model of one, and its job id.
    CompileAllParamsBean result = (CompileAllParamsBean) beans(reply).getBean(CompileAllParamsBean.class);
    assertEquals(Long.valueOf(1), result.getModelTotal());
    assertEquals(Long.valueOf(1), result.getModelCount());
    // The thread's user is set again before the job row is read back through the data layer.
    WebHarness.actAs("admin", "admin123");
    assertEquals(Long.valueOf(1), new BizCompileAllJobBean(result.getJobId()).getModelCount());
    // File.delete on a folder succeeds only when it is empty, so this also checks that the compile
    // left only this file there.
    assertTrue(compiled.delete() && compiled.getParentFile().delete());
  }

  /**
   * The message in a SOAP 1.1 envelope (text/xml with SOAPAction) and in a SOAP 1.2 one
   * (application/soap+xml) is served as the plain one and answered in an envelope of its version;
   * an envelope without a body gets the failure reply in an envelope of its version.
   */
  @Test
  public void soapEnvelopedMessagesAreAnsweredInTheirEnvelope() throws Exception {
    UpdateCategoryBean bean = new UpdateCategoryBean();
    bean.setCategoryKey(-1L);
    // Strips the leading XML declaration so the message can sit inside soap:Body; a declaration in
    // the middle of a document is not well-formed.
    String xml = message("ProdMgrUpdateCategory", "admin", "admin123", bean).replaceFirst("^<\\?xml[^>]*>", "");
    Document plain = reply(WebHarness.postMessage(url, xml));
    // Plain message: status 0, and the category key -1 comes back.
    assertEquals("0 -1", XMLUtils.getValue(plain.getDocumentElement(), "ResponseStatusCode") + " "
        + XMLUtils.getValue(plain.getDocumentElement(), "CategoryKey"));
    // Each row gives a SOAP namespace, a content type and a SOAPAction header value. SOAP 1.1
    // sends text/xml with an empty quoted action, and SOAP 1.2 sends application/soap+xml with a
    // null action.
    for (String[] soap : new String[][] {{SoapObject.SOAP_11_NS, "text/xml; charset=utf-8", "\"\""},
        {SoapObject.SOAP_12_NS, "application/soap+xml", null}}) {
      String envelope = "<soap:Envelope xmlns:soap=\"" + soap[0] + "\"><soap:Body>" + xml + "</soap:Body></soap:Envelope>";
      Element env = reply(WebHarness.postMessage(url, envelope, soap[1], "SOAPAction", soap[2])).getDocumentElement();
      // The reply is wrapped in an envelope with the same namespace as the request.
      assertEquals("soap:Envelope " + soap[0], env.getNodeName() + " " + env.getAttribute("xmlns:soap"));
      assertEquals("ProdMgrUpdateCategoryResponse 0 -1", XMLUtils.getValue(env, "MessageType") + " "
          + XMLUtils.getValue(env, "ResponseStatusCode") + " " + XMLUtils.getValue(env, "CategoryKey"));
      // An envelope with no body still gets a reply in an envelope of its version, with status 1.
      Element failure = reply(WebHarness.postMessage(url, "<soap:Envelope xmlns:soap=\"" + soap[0] + "\"/>", soap[1],
          "SOAPAction", soap[2])).getDocumentElement();
      assertEquals(soap[0] + " 1",
          failure.getAttribute("xmlns:soap") + " " + XMLUtils.getValue(failure, "ResponseStatusCode"));
    }
  }

  @Test
  public void badMessagesGetFailureReplies() throws Exception {
    // Each row holds a message type, a password and the text the failure must contain.
    for (String[] m : new String[][] {{"NoSuchMessage", "admin123", "Unknown message type: NoSuchMessage"},
        {"BuildSegmentRequest", "admin123", "BuildSegmentRequest without Segment"}}) {
      try {
        beans(post(m[0], "admin", m[1], null));
        fail(m[0]);
      } catch (MessagingException e) {
        assertTrue(e.getMessage(), e.getMessage().startsWith("Reply status 1: ") && e.getMessage().contains(m[2]));
      }
    }
    // A wrong password, whether with user admin or with a null user, raises LoginInvalidException
    // naming the message type.
    for (String user : new String[] {"admin", null}) {
      try {
        beans(post("CompileAllBLC", user, "wrong", null));
        fail(user);
      } catch (LoginInvalidException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("CompileAllBLC"));
      }
    }
    // A body that is not XML still gets a parseable reply, with status 1.
    Document reply = reply(WebHarness.postMessage(url, "not a message"));
    assertEquals("1", XMLUtils.getValue(reply.getDocumentElement(), "ResponseStatusCode"));
  }
}
