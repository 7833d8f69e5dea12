/*
 * Sets up a partner with a marketing manager user, then a program that is assigned that partner,
 * and checks that a mail reaches the user at a local SMTP server. The user and program are created
 * inside the program's context, using the ProfileMgrWeb session. The program is saved, given
 * status 20 and saved again before the assignment. The MailServer is stopped in a finally so its
 * preferences are restored.
 */
package com.selnolia.reference.apps.mktMgr.mdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import jakarta.mail.internet.MimeMessage;

import org.junit.Test;

import com.selnolia.api.apps.mktMgr.mdf.IProgram;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.mktMgr.mdf.bizAPI.Program;
import com.selnolia.apps.profileMgr.userMgr.bizlet.UserBizlet;
import com.selnolia.bean.simple.UserContactBean;
import com.selnolia.bean.simple.UserXFunctionBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.bizlet.Bizlet;
import com.selnolia.dcm.bizlet.DummyBizletSession;
import com.selnolia.reference.apps.mktMgr.MailServer;
import com.selnolia.reference.apps.profileMgr.ProfileMgrWeb;
import com.selnolia.test.WebHarness;

/**
 * A partner assigned to an active MDF program (Program.assignPartners fires MDFProgramAssignedEvent):
 * MDFProgramAssignedEventHandler mails the partner's marketing managers (Emails.xml, @ASSIGNED_PARTNER@).
 */
public class MDFProgramAssignedTest {

  @Test
  public void assignedPartnersMarketingManagerIsMailed() throws Exception {
    MailServer smtp = new MailServer();
    try {
      ProfileMgrWeb web = new ProfileMgrWeb();
      String name = "Mdf" + System.nanoTime();
      Long partner = web.createPartner(name, null);
      WebHarness.during(web.session, "enterpriseMgr", () -> {
        // The user gets the MarketingManager function and an address at the local server, which is
        // where the mail is expected.
        UserContactBean user = new UserContactBean();
        user.setPartnerKey(partner);
        user.setUserLogin(name.toLowerCase());
        user.setPlainTextUserAuthenticatorTransient("Secret-123");
        user.setFirstName("Mo");
        user.setLastName("Marketer");
        user.setEmailAddress(name.toLowerCase() + "@127.0.0.1");
        user.setUserType("DirectUser");
        user.setRoles("Partner.User,Partner.MarketingManager");
        UserXFunctionBean function = new UserXFunctionBean();
        function.setFunction("MarketingManager");
        user.addUserXFunction(function);
        UserBizlet bizlet = (UserBizlet) OMWrapper.getObject(UserBizlet.class);
        ((Bizlet) bizlet).init(new DummyBizletSession(User.getCurrentUser()));
        bizlet.updateUser(user);

        Program program = (Program) OMWrapper.getObject(IProgram.class, Long.valueOf(-1));
        program.getDataBean().setName(name);
        program.save();
        program.updateStatus(Long.valueOf(20));
        program.save();
        ArrayList partners = new ArrayList();
        partners.add(partner);
        // The list holds the single partner key created above.
        program.assignPartners(partners);
        return null;
      });
      // Waits up to 10 s for one message, then checks that its first recipient is the new user's
      // lowercased address.
      assertTrue(smtp.mail().waitForIncomingEmail(10000, 1));
      MimeMessage mail = smtp.mail().getReceivedMessages()[0];
      assertEquals(name.toLowerCase() + "@127.0.0.1", mail.getAllRecipients()[0].toString());
    } finally {
      smtp.stop();
    }
  }
}
