/*
 * Checks two ways of creating leads and that the results show in the lead list and on the detail
 * page. An upload builds a LeadCreateListRequest in XML with the messaging generator and posts it
 * as a file while a local message server runs, then searches by the unique name and opens the
 * lead; a file holding no lead is refused with a list result code. A lead saved from its page is
 * found the same way and gets a note beside the one made at its creation.
 */
package com.selnolia.reference.apps.leadMgmt.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.bean.simple.LeadCreateBean;
import com.selnolia.bean.simple.LeadCreateListBean;
import com.selnolia.bean.simple.LeadCreateListResultBean;
import com.selnolia.bean.simple.LeadCreateResultBean;
import com.selnolia.bean.simple.LeadLightWeightListBean;
import com.selnolia.bean.simple.LeadXNotesBean;
import com.selnolia.dcm.core.BeanTableDefault;
import com.selnolia.dcm.messaging.MessagingHelper;
import com.selnolia.dcm.messaging.XMLRequestGenerator;
import com.selnolia.reference.apps.leadMgmt.bean.LeadNotesListPresentationBean;
import com.selnolia.reference.apps.leadMgmt.bean.LeadPresentationBean;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;
import com.sun.net.httpserver.HttpServer;

/**
 * Lead upload (LeadUpload: the file, a LeadCreateListRequest, is posted to the program's message
 * URL Cron.cronMsgURL and LeadCreateListBLC creates its leads), a lead saved from its page
 * (LeadEditBody, ACTION_TYPE Save), the lead list (LeadListBody, searched by name), the lead's
 * detail (LeadEditBody) and its notes (LeadCreateNote).
 */
public class LeadJobsTest {

  @Test
  public void uploadedLeadsAreListedAndShown() throws Exception {
    WebHarness.start();
    // The preferences store is saved first and restored in finally once the upload is done.
    String store = System.getProperty(ResourceLocator.STORE_PROPERTY);
    // The message server must run during the upload, because the file is passed on to the message
    // URL; it is stopped in finally before any assertion.
    HttpServer server = WebHarness.serveMessages();
    Call c;
    String name = "Lead" + System.nanoTime();
    Map<String, Object> s = new HashMap<>();
    try {
      LeadCreateListBean list = new LeadCreateListBean();
      LeadCreateBean lead = new LeadCreateBean();
      lead.setName(name);
      lead.setCustomerTypeString("Retail");
      list.addLeadCreate(lead);
      BeanTableDefault beans = new BeanTableDefault();
      beans.putBean(list);
      // The generator turns the bean table into a request named LeadCreateListRequest, in the
      // native message category.
      XMLRequestGenerator generator = new XMLRequestGenerator(MessagingHelper.getNativeMessageCategory());
      generator.setRemoteUserName("admin");
      generator.setRemotePassword("admin123");
      String xml = XMLUtils.DOMtoString(generator.beansToXMLRequest("LeadCreateListRequest", null, beans));

      WebHarness.login(s, "enterpriseMgr", "admin", "admin123");
      c = upload(s, xml);
    } finally {
      server.stop(0);
      WebHarness.setPreferencesStore(store);
    }
    // These assertions run after the server has stopped, because the upload results are already
    // held in the call's attributes.
    assertEquals("/jsp/leadMgmt/LeadUpload.jsp", c.forwardedTo);
    assertEquals(Integer.valueOf(0), c.attrs.get("numError"));
    LeadCreateResultBean created = ((LeadCreateListResultBean) c.attrs.get("resultListBean")).getLeadCreateResultBean(0);
    assertEquals(name, created.getName());
    // A result code of zero for the single lead, alongside no errors overall.
    assertEquals(Long.valueOf(0), created.getResultCode());

    LeadLightWeightListBean leads = (LeadLightWeightListBean) WebHarness.get(s, "enterpriseMgr", "cmd", "LeadListBody", "Name", name)
        .attrs.get("C3LeadMgmt.LeadHeaderList");
    assertEquals(1, leads.getCount());
    assertEquals(created.getLeadKey(), leads.getLeadLightWeightBean(0).getLeadKey());
    c = WebHarness.get(s, "enterpriseMgr", "cmd", "LeadEditBody", "LeadKey", created.getLeadKey().toString());
    assertEquals(name, ((LeadPresentationBean) c.attrs.get("C3LeadMgmt.LeadHeaderBean")).getLeadBean().getName());

    // a file too small to hold a lead: refused (code 18)
    c = upload(s, "<a/>");
    // The refusal is carried by the result code of the whole list, not by a per-lead result.
    assertEquals(Long.valueOf(18), ((LeadCreateListResultBean) c.attrs.get("resultListBean")).getResultCode());
  }

  @Test
  public void leadSavedFromItsPageTakesNotes() throws Exception {
    Map<String, Object> s = new HashMap<>();
    WebHarness.start();
    WebHarness.login(s, "enterpriseMgr", "admin", "admin123");
    String name = "Lead" + System.nanoTime();
    Call c = WebHarness.post(s, "enterpriseMgr", "cmd", "LeadEditBody", "ACTION_TYPE", "Save", "Name", name, "LeadPriorityCode", "1",
        "CustomerTypeCode", "1", "FirstName", "Ann", "LastName", "Smith", "Address1", "1 Main St", "Real__PhoneList", "10: 555-0100");
    // The new key is taken from the header bean left by the save and used for the detail and note
    // requests.
    Long key = ((LeadPresentationBean) c.attrs.get("C3LeadMgmt.LeadHeaderBean")).getLeadBean().getLeadKey();
    assertEquals(name, ((LeadLightWeightListBean) WebHarness.get(s, "enterpriseMgr", "cmd", "LeadListBody", "Name", name)
        .attrs.get("C3LeadMgmt.LeadHeaderList")).getLeadLightWeightBean(0).getName());
    assertEquals(name, ((LeadPresentationBean) WebHarness.get(s, "enterpriseMgr", "cmd", "LeadEditBody", "LeadKey", key.toString())
        .attrs.get("C3LeadMgmt.LeadHeaderBean")).getLeadBean().getName());

    // Adding the note returns the lead's whole note list in the same response.
    c = WebHarness.post(s, "enterpriseMgr", "cmd", "LeadCreateNote", "LeadKey", key.toString(), "Text", "called " + name);
    List<?> notes = ((LeadNotesListPresentationBean) c.attrs.get("LeadNotesPresentationList")).getNotes();
    // beside the note the new lead got on its creation
    assertEquals(2, notes.size());
    assertTrue(notes.stream().anyMatch(n -> ("called " + name).equals(((LeadXNotesBean) n).getText())));
  }

  /** The text posted as the file of a lead upload, as a browser does. */
  static Call upload(Map<String, Object> s, String text) throws Exception {
    // The UTF-8 bytes are posted as the field file, named leads.xml, with the Format parameter
    // LeadUpload takes.
    return WebHarness.postFile(s, "enterpriseMgr", "file", "leads.xml", text.getBytes("UTF-8"), "cmd", "LeadUpload", "Format", "dXML_4.0");
  }
}
