/*
 * Fires MDF events directly on the program's event bus and checks their effects. Submitted events
 * leave task rows; approved and denied events send mail to a local SMTP server. One MailServer
 * serves all tests of the class: it is started before the harness and stopped after the last test.
 * Each test stores its own request bean, with a fresh approval number.
 */
package com.selnolia.reference.apps.mktMgr.mdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import jakarta.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.apps.taskMgr.ITaskFactory;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.eventbus.EventBus;
import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.bean.simple.MDFActivityRequestBean;
import com.selnolia.bean.simple.TaskBean;
import com.selnolia.reference.apps.mktMgr.MailServer;
import com.selnolia.test.WebHarness;

/**
 * The MDF event handlers as the event bus of the web program calls them (preferences EventBus.*):
 * a submitted approval request or claim becomes a system task for its owner, an approved or denied
 * one is mailed to its owner (Emails.xml).
 */
public class MDFEventsTest {

  /**
   * Shared by all tests of the class. GreenMail keeps the mails it receives until they are purged,
   * so they build up from test to test.
   */
  private static MailServer smtp;

  @BeforeClass
  public static void start() throws Exception {
    // The mail server comes first, so its SMTP preferences are in place before the harness starts.
    smtp = new MailServer();
    WebHarness.start();
  }

  @AfterClass
  public static void stop() {
    smtp.stop();
  }

  /**
   * An IInput whose every method call returns null. The events take it as their input, and these
   * tests need none of its data.
   */
  static final IInput INPUT = (IInput) Proxy.newProxyInstance(IInput.class.getClassLoader(), new Class[] {IInput.class},
      (p, m, a) -> null);

  /** An approval request of the administrator's partner, owned by the administrator. */
  static MDFActivityRequestBean request() throws Exception {
    MDFActivityRequestBean bean = new MDFActivityRequestBean();
    bean.setOwnedBy(Long.valueOf(1));
    bean.setPartnerKey(Long.valueOf(99));
    // The approval number comes from the clock, so each call stores a distinct request.
    bean.setRequestApprovalNumber(Long.valueOf(System.nanoTime()));
    DataContext dc = new DataContext();
    // The access check is off, so the row is stored whoever the current user is.
    dc.disableAccessCheck();
    bean.persist(dc);
    return bean;
  }

  /** The task stored about the object. */
  static TaskBean task(Long objectKey, Long objectType) throws Exception {
    TaskBean task = new TaskBean();
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    // Object key and object type together pick the task. The claim task and the approval task
    // point at the same request key and differ only by type.
    task.restore(dc, QueryHelper.joinWhereClauses(QueryHelper.newWhereClause("ObjectKey", DsQueryOperators.EQUALS, objectKey), DsQueryOperators.AND,
        QueryHelper.newWhereClause("ObjectType", DsQueryOperators.EQUALS, objectType)));
    return task;
  }

  @Test
  public void submittedRequestsAndClaimsBecomeTasks() throws Exception {
    MDFActivityRequestBean bean = request();
    // Both events carry the same bean, so both tasks refer to one request.
    EventBus.getInstance().fireEvent(new MDFApprovalRequestSubmittedEvent("MDFApprovalRequestSubmittedEvent", INPUT, bean, null, null, null));
    EventBus.getInstance().fireEvent(new MDFClaimSubmittedEvent("MDFClaimSubmittedEvent", INPUT, bean, null, null, null));

    TaskBean claim = task(bean.getActivityReqKey(), ITaskFactory.MDF_CLAIM);
    assertEquals(MDFTaskEventHandler.TASK_CLM_SUBMITTED_NAME, claim.getTaskName());
    TaskBean task = task(bean.getActivityReqKey(), ITaskFactory.MDF_APPROVAL_REQ);
    assertEquals(MDFTaskEventHandler.TASK_AR_SUBMITTED_NAME, task.getTaskName());
    assertEquals("EnterpriseProgramManagement", task.getUserFunction());
    assertEquals(Long.valueOf(1), task.getOwnedBy());
  }

  @Test
  public void approvedAndDeniedRequestsAreMailedToTheirOwner() throws Exception {
    WebHarness.actAs("admin", "admin123"); // the approver, as in the program
    MDFActivityRequestBean bean = request();
    EventBus.getInstance().fireEvent(new MDFApprovalRequestApprovedEvent("MDFApprovalRequestApprovedEvent", INPUT, bean, null, null, null));
    EventBus.getInstance().fireEvent(new MDFClaimDeniedEvent("MDFClaimDeniedEvent", INPUT, bean, null, null, null));

    // Waits up to 10 s for two messages, one per event. Only the first message's recipient and
    // subject are checked.
    assertTrue(smtp.mail().waitForIncomingEmail(10000, 2));
    MimeMessage[] mails = smtp.mail().getReceivedMessages();
    assertEquals("admin@127.0.0.1", mails[0].getAllRecipients()[0].toString());
    assertTrue(mails[0].getSubject(), mails[0].getSubject().length() > 0);
  }

  @Test
  public void blindCopyRecipientsOfTheEmailDataGetTheMail() throws Exception {
    WebHarness.actAs("admin", "admin123");
    String store = System.getProperty(ResourceLocator.STORE_PROPERTY);
    // Swaps in an Emails list that has blind copy recipients. The store read just above is
    // restored in the finally, so later tests do not read this list.
    WebHarness.usePreferences("<Emails>com/selnolia/reference/apps/mktMgr/mdf/bcc/EmailList.xml</Emails>");
    try {
      // Purged first, because the shared server may still hold mails from earlier tests, which
      // could meet the count of two.
      smtp.mail().purgeEmailFromAllMailboxes();
      EventBus.getInstance().fireEvent(new MDFApprovalRequestApprovedEvent("MDFApprovalRequestApprovedEvent", INPUT, request(), null, null, null));
      assertTrue("the owner and the blind copy", smtp.mail().waitForIncomingEmail(10000, 2));
    } finally {
      WebHarness.setPreferencesStore(store);
    }
  }
}
