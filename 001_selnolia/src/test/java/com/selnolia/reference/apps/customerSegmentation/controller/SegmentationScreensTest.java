package com.selnolia.reference.apps.customerSegmentation.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.selnolia.api.appservices.customerSegmentation.ISegment;
import com.selnolia.bean.simple.SegmentListBean;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * Customer segmentation screens: a new segment saved from its header page
 * (CustomerSegmentationHeader), found in the segment list by its name (CustomerSegmentationList),
 * copied (CustomerSegmentationCopy) and deleted from the list; segments imported from an uploaded
 * file (CustomerSegmentationImport), a second import overwriting a segment still in creation.
 */
public class SegmentationScreensTest {

  @Test
  public void segmentIsSavedListedAndDeleted() throws Exception {
    Map<String, Object> s = new HashMap<>();
    WebHarness.start();
    WebHarness.login(s, "enterpriseMgr", "admin", "admin123");
    String name = "Seg" + System.nanoTime();
    Call c = WebHarness.post(s, "enterpriseMgr", "cmd", "CustomerSegmentationHeader", "OP", "save", "SegmentName", name,
        "SegmentDescription", "test segment", "SegmentType", ISegment.SEGMENT_TYPE_UPLOAD.toString());
    Object key = c.attrs.get("SegmentKey");
    assertNotNull(key);

    SegmentListBean list = (SegmentListBean) WebHarness.get(s, "enterpriseMgr", "cmd", "CustomerSegmentationList", "SEARCH_FIELD", "Name",
        "SEARCH_FIELD_VALUE", name).attrs.get("SegmentKey");
    assertEquals(1, list.getCount());
    assertEquals(name, list.getSegmentBean(0).getName());
    assertEquals(ISegment.STATUS_IN_CREATION, list.getSegmentBean(0).getSegmentStatus());

    // copied under a new name, once (the name must be unique)
    c = WebHarness.post(s, "enterpriseMgr", "cmd", "CustomerSegmentationCopy", "SegmentKey", key.toString(), "OP", "copy", "CopyAs",
        name + "c");
    assertTrue(c.forwardedTo, c.forwardedTo.contains("cmd=CustomerSegmentationHeader"));
    assertEquals(1, ((SegmentListBean) WebHarness.get(s, "enterpriseMgr", "cmd", "CustomerSegmentationList", "SEARCH_FIELD", "Name",
        "SEARCH_FIELD_VALUE", name + "c").attrs.get("SegmentKey")).getCount());
    c = WebHarness.post(s, "enterpriseMgr", "cmd", "CustomerSegmentationCopy", "SegmentKey", key.toString(), "OP", "copy", "CopyAs",
        name + "c");
    assertEquals(Boolean.FALSE, c.attrs.get("UniqueName"));

    list = (SegmentListBean) WebHarness.post(s, "enterpriseMgr", "cmd", "CustomerSegmentationList", "OP", "delete", "chk_" + key,
        "on", "SEARCH_FIELD", "Name", "SEARCH_FIELD_VALUE", name).attrs.get("SegmentKey");
    assertEquals(0, list.getCount());
  }

  @Test
  public void segmentsAreImportedThenOverwritten() throws Exception {
    Map<String, Object> s = new HashMap<>();
    WebHarness.start();
    WebHarness.login(s, "enterpriseMgr", "admin", "admin123");
    String name = "Imp" + System.nanoTime();
    // as an exported file holds them: with the storefront
    String xml = "<Segments><Segment Name=\"" + name + "\" Description=\"imported\" SegmentType=\"20\" StorefrontKey=\"-1\" ActiveFlag=\"Y\"/></Segments>";
    Call c = importFile(s, xml);
    assertEquals("1", c.attrs.get("numImportSuccessfully"));
    c = importFile(s, xml.replace("imported", "again"));
    assertEquals(name, c.attrs.get("importOverWrittenList"));
    SegmentListBean list = (SegmentListBean) WebHarness.get(s, "enterpriseMgr", "cmd", "CustomerSegmentationList", "SEARCH_FIELD", "Name",
        "SEARCH_FIELD_VALUE", name).attrs.get("SegmentKey");
    assertEquals("again", list.getSegmentBean(0).getDescription());
    // not XML: a format error
    assertEquals("true", importFile(s, "no xml").attrs.get("FormatError"));
  }

  /** The text posted as the file of a segment import, as a browser does. */
  static Call importFile(Map<String, Object> s, String text) throws Exception {
    return WebHarness.postFile(s, "enterpriseMgr", "file", "segments.xml", text.getBytes("UTF-8"), "cmd", "CustomerSegmentationImport");
  }
}
