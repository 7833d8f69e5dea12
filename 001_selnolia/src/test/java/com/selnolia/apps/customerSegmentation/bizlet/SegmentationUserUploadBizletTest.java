/*
 * Runs one scenario against enterpriseMgr with a local message server up, so the segmentation
 * requests the app posts reach their bizlets. An upload segment is saved, sent a two-line user
 * list, polled until built, and its calculated members are read; it is then published, polled for
 * its publish date, and its published members are read. Last, a criteria segment is saved,
 * calculated and polled until built. Results are only gathered inside try and are asserted after
 * finally has stopped the server, deleted the segment's files and put back the preferences store.
 */
package com.selnolia.apps.customerSegmentation.bizlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.selnolia.api.appservices.customerSegmentation.ISegment;
import com.selnolia.api.appservices.search.helper.FilePathConstructor;
import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.bean.simple.SegmentBean;
import com.selnolia.bean.simple.SegmentListBean;
import com.selnolia.bean.simple.SegmentationCalcMembersInfoListBean;
import com.selnolia.bean.simple.SegmentationPublishMembersInfoListBean;
import com.selnolia.test.WebHarness;
import com.sun.net.httpserver.HttpServer;

/**
 * A user list uploaded to an upload segment (CustomerSegmentationCalculations, OP upload): the
 * segmentation manager posts UploadSegmentRequest to the program's message URL (Cron.cronMsgURL) and
 * the SegmentationUserUploadBizlet makes the listed users the segment's members; then published
 * (OP publish, PublishSegmentRequest to the SegmentBuilderBizlet). Its members before and after
 * (CustomerSegmentationMembersList). A segment of a user criterion built (OP calculation,
 * BuildSegmentRequest to the SegmentBuilderBizlet).
 */
public class SegmentationUserUploadBizletTest {

  @Test
  public void uploadedAndBuiltSegmentsGetTheirMembers() throws Exception {
    WebHarness.start();
    // Kept so that finally can hand the same store back to WebHarness.setPreferencesStore after
    // the run.
    String store = System.getProperty(ResourceLocator.STORE_PROPERTY);
    HttpServer server = WebHarness.serveMessages();
    Map<String, Object> s = new HashMap<>();
    // nanoTime makes the name unique per run; it is also the search value for the list polls and
    // the match for the files deleted in finally.
    String name = "Upl" + System.nanoTime();
    // Declared outside try so the assertions after finally can read them; if a step throws, the
    // exception leaves after cleanup and no assertion runs.
    SegmentBean segment = null;
    SegmentBean built = null;
    Object published = null;
    SegmentationCalcMembersInfoListBean calc = null;
    SegmentationPublishMembersInfoListBean members = null;
    try {
      WebHarness.login(s, "enterpriseMgr", "admin", "admin123");
      String key = WebHarness.post(s, "enterpriseMgr", "cmd", "CustomerSegmentationHeader", "OP", "save", "SegmentName", name,
          "SegmentDescription", "uploaded", "SegmentType", ISegment.SEGMENT_TYPE_UPLOAD.toString()).attrs.get("SegmentKey").toString();
      // Of the two lines only the first names an existing user, so the segment is expected to end
      // with one member, admin.
      WebHarness.postFile(s, "enterpriseMgr", "file", "users.csv", "Site,Administrator,admin@127.0.0.1\nno user here\n".getBytes("UTF-8"),
          "cmd", "CustomerSegmentationCalculations", "SegmentKey", key, "OP", "upload", "login", "admin", "passwd", "admin123");
      // The segment is filled after the post returns, so the list is polled up to 20 times, 500 ms
      // apart, about ten seconds; without success the last bean seen is kept, and the status
      // assertion reports it.
      for (int i = 0; i < 20; i++) {
        segment = ((SegmentListBean) WebHarness.get(s, "enterpriseMgr", "cmd", "CustomerSegmentationList", "SEARCH_FIELD", "Name",
            "SEARCH_FIELD_VALUE", name).attrs.get("SegmentKey")).getSegmentBean(0);
        // The constant goes first, so a segment with no build status yet reads as not built
        // instead of throwing.
        if (ISegment.BUILD_STATUS_SUCSESS.equals(segment.getBuildStatus())) {
          break;
        }
        Thread.sleep(500);
      }
      calc = (SegmentationCalcMembersInfoListBean) WebHarness.get(s, "enterpriseMgr", "cmd", "CustomerSegmentationMembersList",
          "SegmentKey", key, "MemberType", "CalcMember").attrs.get("SegmentMembersList");
      // published (PublishSegmentRequest: the SegmentBuilderBizlet has the segment engine publish it)
      WebHarness.post(s, "enterpriseMgr", "cmd", "CustomerSegmentationCalculations", "SegmentKey", key, "OP", "publish",
          "PublishLogin", "admin", "PublishPasswd", "admin123");
      // Stops as soon as a last-published calculation date appears; a null after 20 tries fails
      // assertNotNull below.
      for (int i = 0; i < 20 && published == null; i++) {
        published = ((SegmentListBean) WebHarness.get(s, "enterpriseMgr", "cmd", "CustomerSegmentationList", "SEARCH_FIELD", "Name",
            "SEARCH_FIELD_VALUE", name).attrs.get("SegmentKey")).getSegmentBean(0).getLastPublishedCalcDate();
        Thread.sleep(500);
      }
      members = (SegmentationPublishMembersInfoListBean) WebHarness.get(s, "enterpriseMgr", "cmd", "CustomerSegmentationMembersList",
          "SegmentKey", key, "MemberType", "PublishedMember").attrs.get("SegmentMembersList");
      // a segment of the users with a login and last name, built (OP calculation, BuildSegmentRequest:
      // the SegmentBuilderBizlet has the segment engine build it)
      String k2 = WebHarness.post(s, "enterpriseMgr", "cmd", "CustomerSegmentationHeader", "OP", "save", "SegmentName", name + "b",
          "SegmentDescription", "built", "SegmentType", ISegment.SEGMENT_TYPE_BHS.toString()).attrs.get("SegmentKey").toString();
      WebHarness.post(s, "enterpriseMgr", "cmd", "CustomerSegmentationEntityFieldCriteria", "SegmentKey", k2, "operation", "Create",
          "SegmentLineType", "20", "ExecutionOrder", "1", "Operator", "110", "entityID", "user", "UserLogin_operator", "10",
          "UserLogin_9_value", "admin", "LastName_operator", "10", "LastName_9_value", "Administrator");
      WebHarness.post(s, "enterpriseMgr", "cmd", "CustomerSegmentationCalculations", "SegmentKey", k2, "OP", "calculation",
          "ProcessLogin", "admin", "ProcessPasswd", "admin123");
      // Sleeps before each search and keeps going while built is unset or its status is not yet
      // success.
      for (int i = 0; i < 20 && (built == null || !ISegment.BUILD_STATUS_SUCSESS.equals(built.getBuildStatus())); i++) {
        Thread.sleep(500);
        built = ((SegmentListBean) WebHarness.get(s, "enterpriseMgr", "cmd", "CustomerSegmentationList", "SEARCH_FIELD", "Name",
            "SEARCH_FIELD_VALUE", name + "b").attrs.get("SegmentKey")).getSegmentBean(0);
      }
    } finally {
      server.stop(0);
      // the segment's files (user list, summary) the upload kept
      File[] own = new File(FilePathConstructor.getHomePath() + "data/Segmentation").listFiles((d, n) -> n.contains(name));
      for (int i = 0; own != null && i < own.length; i++) {
        own[i].delete();
      }
      WebHarness.setPreferencesStore(store);
    }
    // Both segments are expected to end with one member; the upload's single calculated member is
    // admin, and the published list also holds one.
    assertEquals(ISegment.BUILD_STATUS_SUCSESS, segment.getBuildStatus());
    assertEquals(Long.valueOf(1), segment.getNumberOfUser());
    assertEquals(1, calc.getCount());
    assertEquals("admin", calc.getSegmentationCalcMembersInfoBean(0).getUserLogin());
    assertNotNull(published);
    assertEquals(1, members.getCount());
    assertEquals(ISegment.BUILD_STATUS_SUCSESS, built.getBuildStatus());
    assertEquals(Long.valueOf(1), built.getNumberOfUser());
  }
}
