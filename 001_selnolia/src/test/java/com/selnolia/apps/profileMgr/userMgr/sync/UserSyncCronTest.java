/*
 * Tests the user synchronization cron from both sides. The first test starts a local HTTP server
 * that records each request body and answers with a SendUserSync response built by
 * XMLResponseGenerator. run creates a UserSyncCron that posts to a given URL, calls service, and
 * reads AbstractCronJob's executionStatus field by reflection. The second test stores a header
 * marked for synchronization, posts SendUserSync through WebHarness, and rereads the header to
 * confirm it is unchanged.
 */
package com.selnolia.apps.profileMgr.userMgr.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.bean.simple.CronConfigBean;
import com.selnolia.bean.simple.SyncCronMsgBean;
import com.selnolia.bean.simple.UserSyncHeaderBean;
import com.selnolia.dcm.messaging.XMLResponseGenerator;
import com.selnolia.test.WebHarness;
import com.sun.net.httpserver.HttpServer;

/**
 * The user synchronization cron posts its message (SendUserSync, the number of users to
 * synchronize) to the program under the cron's login; the program answers it and, while
 * synchronization is off (the shipped setting), leaves the users to synchronize as they are.
 */
public class UserSyncCronTest {

  @Test
  public void cronPostsTheSyncMessageWithTheNumberOfUsers() throws Exception {
    WebHarness.start();
    List<String> posted = new ArrayList<>();
    // Port 0 lets the system choose a free port, which is read back through getAddress().getPort()
    // to build the URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Each body is decoded as UTF-8 and appended in arrival order, so posted.get(0) and
    // posted.get(1) hold the first and second runs' messages.
    server.createContext("/", exchange -> {
      posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      ByteArrayOutputStream reply = new ByteArrayOutputStream();
      try {
        TransformerFactory.newInstance().newTransformer().transform(
            new DOMSource(new XMLResponseGenerator(null).generateResponse("SendUserSync", null)), new StreamResult(reply));
      } catch (Exception e) {
        // The handler may throw only IOException, so transform failures are wrapped in one.
        throw new java.io.IOException(e);
      }
      exchange.getResponseHeaders().add("Content-Type", "application/x-icc-xml");
      // The reply is buffered first so its length is known before sendResponseHeaders, which needs
      // it.
      exchange.sendResponseHeaders(200, reply.size());
      // Closing the response body ends the exchange.
      try (OutputStream out = exchange.getResponseBody()) {
        reply.writeTo(out);
      }
    });
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/enterpriseMgr/dispatch";
      assertEquals("Success", run(url, "NumUsersToBeSynched=10"));
      assertTrue(posted.get(0), posted.get(0).contains("SendUserSync"));
      // (?s) lets .* span line breaks, and [^>]* allows attributes on the element.
      assertTrue(posted.get(0), posted.get(0).matches("(?s).*<NumRecordsToRetrieve[^>]*>10</NumRecordsToRetrieve>.*"));
      // The config's user name is expected in the posted message.
      assertTrue(posted.get(0), posted.get(0).contains("admin"));
      // a count that is no number: the default
      assertEquals("Success", run(url, "NumUsersToBeSynched=ten"));
      assertTrue(posted.get(1), posted.get(1).matches("(?s).*<NumRecordsToRetrieve[^>]*>5000</NumRecordsToRetrieve>.*"));
    } finally {
      // Stopping in finally frees the port even when an assertion fails.
      server.stop(0);
    }
    // no program answering: the run fails
    assertEquals("Failed", run("http://127.0.0.1:1/enterpriseMgr/dispatch", "NumUsersToBeSynched=10"));
  }

  /**
   * The anonymous subclass ignores the storefront key and always posts to the given URL.
   * decodeParameters runs after setCronConfiguration because it reads the parameter line set
   * there.
   */
  private static String run(String url, String params) throws Exception {
    UserSyncCron cron = new UserSyncCron() {
      protected String getPostURL(Long storefrontKey) {
        return url;
      }
    };
    CronConfigBean config = new CronConfigBean();
    config.setCronName("UserSync");
    config.setParamLine(params);
    config.setUserName("admin");
    config.setPassword("admin123");
    cron.setCronConfiguration(config);
    cron.decodeParameters();
    // service returns true in all three runs, including the one whose post fails, so the outcome
    // is read from executionStatus instead.
    assertTrue(cron.service());
    java.lang.reflect.Field status = com.selnolia.dcm.cron.AbstractCronJob.class.getDeclaredField("executionStatus");
    status.setAccessible(true);
    return (String) status.get(cron);
  }

  @Test
  public void syncMessageLeavesTheUsersToSynchronizeWhileSynchronizationIsOff() throws Exception {
    WebHarness.start();
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    // the administrator's changes wait for synchronization
    UserSyncHeaderBean header = new UserSyncHeaderBean();
    // The key values are set here directly; the header's own key comes from persist and is used
    // for the reread.
    header.setUserSyncKey(1L);
    header.setUserKey(1L);
    header.setIsSyncRequired("Y");
    header.setLocalUpdateDate(new Timestamp(System.currentTimeMillis()));
    header.persist(dc);

    // the cron's message, as the cron posts it to the program
    SyncCronMsgBean message = new SyncCronMsgBean();
    message.setNumRecordsToRetrieve(10L);
    WebHarness.postBeans("SendUserSync", message);

    UserSyncHeaderBean after = new UserSyncHeaderBean();
    after.restore(dc, QueryHelper.newWhereClause("UserSyncHeaderKey", DsQueryOperators.EQUALS, header.getUserSyncHeaderKey()));
    // A flag still "Y" and a sync date still null show that the message changed nothing.
    assertEquals("Y", after.getIsSyncRequired());
    assertEquals(null, after.getSyncDate());
  }
}
