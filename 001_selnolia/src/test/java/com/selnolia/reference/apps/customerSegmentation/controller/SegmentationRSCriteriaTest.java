/*
 * Drives the customer segmentation controllers through WebHarness with an admin session. Segments
 * are created through the header controller, which returns each segment's key. Those keys then
 * feed the criteria controllers, which add and delete segment lines. Each test checks the
 * CriteriaInclusiveList bean the controller leaves in the request attributes. Segment names end in
 * System.nanoTime(), so each run creates new segments. The tests cover: one segment including
 * another, a loop refused, a line deleted, an entity-field criterion, a refused criterion and an
 * active segment that takes no new line.
 */
package com.selnolia.reference.apps.customerSegmentation.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.selnolia.api.appservices.customerSegmentation.IOperator;
import com.selnolia.api.appservices.customerSegmentation.ISegment;
import com.selnolia.api.appservices.customerSegmentation.ISegmentLine;
import com.selnolia.reference.apps.customerSegmentation.bean.SegmentationRSCriteriaListDisplayBean;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * A segment's criteria (CustomerSegmentationRSCriteria): another segment included, the other way
 * round refused as a loop, the line deleted again; then a criterion on the users' fields
 * (CustomerSegmentationEntityFieldCriteria).
 */
public class SegmentationRSCriteriaTest {

  /**
   * Saves a new BHS segment and reads its key back from the SegmentKey attribute as a string,
   * ready to pass on as a request parameter.
   */
  private static String segment(Map<String, Object> s, String name) throws Exception {
    return WebHarness.post(s, "enterpriseMgr", "cmd", "CustomerSegmentationHeader", "OP", "save", "SegmentName", name,
        "SegmentDescription", "criteria", "SegmentType", ISegment.SEGMENT_TYPE_BHS.toString()).attrs.get("SegmentKey").toString();
  }

  /**
   * Adds segment added to segment to as an inclusive-union line with execution order 1; callers
   * read the result's attributes.
   */
  private static Call addLine(Map<String, Object> s, String to, String added) throws Exception {
    return WebHarness.post(s, "enterpriseMgr", "cmd", "CustomerSegmentationRSCriteria", "SegmentKey", to, "OP", "addSegmentLine",
        "Operator", IOperator.INCLUSIVE_UNION.toString(), "AddedSegmentKey", added, "SegmentLineType",
        ISegmentLine.SEGMENT_LINE_TYPE_SEGMENT.toString(), "ExecutionOrder", "1");
  }

  @Test
  public void segmentIncludesAnotherButNoLoop() throws Exception {
    Map<String, Object> s = new HashMap<>();
    WebHarness.start();
    WebHarness.login(s, "enterpriseMgr", "admin", "admin123");
    String name = "Rs" + System.nanoTime();
    String a = segment(s, name + "a");
    String b = segment(s, name + "b");

    // Segment a now includes b, so it has one line whose target segment key is b's.
    SegmentationRSCriteriaListDisplayBean lines = (SegmentationRSCriteriaListDisplayBean) addLine(s, a, b).attrs.get("CriteriaInclusiveList");
    assertEquals(1, lines.getSize());
    assertEquals(Long.valueOf(b), lines.getSegmentLine(0).getSegmentLineData().getTargetSegmentKey());
    // b including a would close the loop a to b to a. The controller flags DeadLoop instead, and
    // b's list stays empty.
    Call c = addLine(s, b, a);
    assertEquals(Boolean.TRUE, c.attrs.get("DeadLoop"));
    assertEquals(0, ((SegmentationRSCriteriaListDisplayBean) c.attrs.get("CriteriaInclusiveList")).getSize());

    // Deletes the line by the key taken from the bean returned when it was added.
    c = WebHarness.post(s, "enterpriseMgr", "cmd", "CustomerSegmentationRSCriteria", "SegmentKey", a, "OP", "deleteSegmentLine",
        "SegmentLineKey", lines.getSegmentLine(0).getSegmentLineData().getSegmentLineKey().toString());
    assertEquals(0, ((SegmentationRSCriteriaListDisplayBean) c.attrs.get("CriteriaInclusiveList")).getSize());

    // a criterion on the users' fields (CustomerSegmentationEntityFieldCriteria, registry EntityFieldRegistry)
    WebHarness.post(s, "enterpriseMgr", "cmd", "CustomerSegmentationEntityFieldCriteria", "SegmentKey", a, "operation", "Create",
        "SegmentLineType", ISegmentLine.SEGMENT_LINE_TYPE_ENTITY_FIELD_USER.toString(), "ExecutionOrder", "1", "Operator",
        IOperator.INCLUSIVE_UNION.toString(), "entityID", "user", "UserLogin_operator", "10", "UserLogin_9_value", "admin",
        "LastName_operator", "10", "LastName_9_value", "Administrator");
    // A plain request with only SegmentKey lists the segment's lines; the entity-field post added
    // one line to a.
    lines = (SegmentationRSCriteriaListDisplayBean) WebHarness.get(s, "enterpriseMgr", "cmd", "CustomerSegmentationRSCriteria",
        "SegmentKey", a).attrs.get("CriteriaInclusiveList");
    assertEquals(1, lines.getSize());
    ISegmentLine line = lines.getSegmentLine(0);
    // A user-field line targets "User/UserKey" rather than another segment's key.
    assertEquals("User/UserKey", line.getSegmentLineData().getTargetData());
    // The line holds two field criteria, UserLogin and LastName, each posted with its operator and
    // value. The criteria are loaded and counted inside WebHarness.during for this session, and
    // the count comes back to the assertion.
    assertEquals(Integer.valueOf(2), WebHarness.during(s, "enterpriseMgr", () -> {
      line.loadSegmentLineCriteriaData();
      return line.getSegmentLineCriteriaData().size();
    }));
  }

  @Test
  public void refusedCriterionLeavesNoLine() throws Exception {
    Map<String, Object> s = new HashMap<>();
    WebHarness.start();
    WebHarness.login(s, "enterpriseMgr", "admin", "admin123");
    String a = segment(s, "Rf" + System.nanoTime());
    // LastName_operator missing: the criterion is refused ("is required")
    try {
      // Same post as the one in the test above, but without LastName_operator. The controller
      // throws a ControllerException naming that field, so fail is reached only if the post
      // returns.
      WebHarness.post(s, "enterpriseMgr", "cmd", "CustomerSegmentationEntityFieldCriteria", "SegmentKey", a, "operation", "Create",
          "SegmentLineType", ISegmentLine.SEGMENT_LINE_TYPE_ENTITY_FIELD_USER.toString(), "ExecutionOrder", "1", "Operator",
          IOperator.INCLUSIVE_UNION.toString(), "entityID", "user", "UserLogin_operator", "10", "UserLogin_9_value", "admin",
          "LastName_9_value", "Administrator");
      fail("refused criterion accepted");
    } catch (com.selnolia.dcm.core.ControllerException e) {
      assertTrue(String.valueOf(e), String.valueOf(e).contains("LastName_operator is required"));
    }
    // The refused post left nothing behind: a fresh listing of a shows no line.
    SegmentationRSCriteriaListDisplayBean lines = (SegmentationRSCriteriaListDisplayBean) WebHarness.get(s, "enterpriseMgr",
        "cmd", "CustomerSegmentationRSCriteria", "SegmentKey", a).attrs.get("CriteriaInclusiveList");
    assertEquals(0, lines.getSize());
  }

  @Test
  public void activeSegmentGetsNoNewLine() throws Exception {
    Map<String, Object> s = new HashMap<>();
    WebHarness.start();
    WebHarness.login(s, "enterpriseMgr", "admin", "admin123");
    String name = "Ra" + System.nanoTime();
    String a = segment(s, name + "a");
    String b = segment(s, name + "b");
    // active (an active segment needs its dates): the criteria of the segment may no longer change
    WebHarness.post(s, "enterpriseMgr", "cmd", "CustomerSegmentationHeader", "SegmentKey", a, "OP", "save", "SegmentStatus",
        ISegment.STATUS_ACTIVE.toString(), "SegmentStartDate", "1", "SegmentStartMonth", "0", "SegmentStartYear", "2020",
        "SegmentEndDate", "31", "SegmentEndMonth", "11", "SegmentEndYear", "2099");
    try {
      // Once a is active, the add is refused: canChangeCriteria is false, the returned list is
      // empty, and a fresh listing confirms nothing was stored.
      Call c = addLine(s, a, b);
      assertEquals(Boolean.FALSE, c.attrs.get("canChangeCriteria"));
      assertEquals(0, ((SegmentationRSCriteriaListDisplayBean) c.attrs.get("CriteriaInclusiveList")).getSize());
      assertEquals(0, ((SegmentationRSCriteriaListDisplayBean) WebHarness.get(s, "enterpriseMgr", "cmd", "CustomerSegmentationRSCriteria",
          "SegmentKey", a).attrs.get("CriteriaInclusiveList")).getSize());
    } finally {
      // Sets a back to inactive whether or not the assertions above pass.
      WebHarness.post(s, "enterpriseMgr", "cmd", "CustomerSegmentationHeader", "SegmentKey", a, "OP", "save", "SegmentStatus",
          ISegment.STATUS_INACTIVE.toString());
    }
  }
}
