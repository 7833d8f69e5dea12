package com.selnolia.reference.apps.profileMgr.paymentAccounts.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Test;

import com.selnolia.api.apps.profileMgr.paymentAccounts.IAccountTransaction;
import com.selnolia.api.apps.profileMgr.paymentAccounts.ICoopAccountMgr;
import com.selnolia.api.apps.profileMgr.paymentAccounts.ICoopAccountUploadResults;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.AccountTransactionBean;
import com.selnolia.bean.simple.CoopAccountBean;
import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.reference.apps.profileMgr.ProfileMgrWeb;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * Co-op accounts uploaded from a tab-delimited file (ICoopAccountMgr.uploadAccounts) and the
 * transaction of the starting balance shown (CoopAccountTransactionDisplay, AccountTransactionDisplay).
 */
public class CoopAccountTransactionDisplayControllerTest {

  @Test
  public void uploadedAccountsTransactionIsShown() throws Exception {
    ProfileMgrWeb web = new ProfileMgrWeb();
    Long partner = web.createPartner("PrfCoop" + ProfileMgrWeb.RUN, null);
    // the partner's co-op terms: 10 % of the base amount, at most 20
    assertNull(web.savePartner("PartnerKey", partner.toString(), "Partner_CoopPercentage", "10", "Partner_CoopAccountMax", "20")
        .getSaveResults());
    // a file posted as a browser does (FileProcessor reads comma-separated fields): a header, then
    // partner key, name, account key (new), account name, base amount, currency, available and
    // expiry dates; no screen uploads co-op accounts: the page of the post hands the upload id on
    Object[] uploaded = new Object[1];
    WebHarness.PAGES.put("/jsp/common/LogMessage.jsp", c -> {
      try {
        uploaded[0] = ((ICoopAccountMgr) OMWrapper.getObject(ICoopAccountMgr.class))
            .uploadAccounts(SelnoliaRequest.getCurrentRequest().getParameter("UploadedFileID"));
      } catch (Exception e) {
        uploaded[0] = e;
      }
    });
    try {
      WebHarness.postFile(web.session, "enterpriseMgr", "file", "coop.csv",
          ("Partner,Name,Account,Account name,Amount,Currency,Available,Expires\n" + partner + ",,,Coop " + ProfileMgrWeb.RUN + ",250.00,,1/1/26,12/31/30\n999999999,,,,1,,1/1/26,12/31/30\n").getBytes("UTF-8"),
          "cmd", "LogMessage");
    } finally {
      WebHarness.PAGES.remove("/jsp/common/LogMessage.jsp");
    }
    if (uploaded[0] instanceof Exception) {
      throw (Exception) uploaded[0];
    }
    ICoopAccountUploadResults results = (ICoopAccountUploadResults) uploaded[0];
    assertEquals(results.getFailures().toString(), 1, results.getSuccessfulUploadCount());
    assertEquals("[2: The partner key is not valid.]", results.getFailures().toString());

    Long trxKey = WebHarness.during(web.session, "enterpriseMgr", () -> {
      CoopAccountBean account = (CoopAccountBean) OMWrapper.getObject(CoopAccountBean.class);
      account.restore(new DataContext(), QueryHelper.newWhereClause("PaymentAccountPartnerKey", DsQueryOperators.EQUALS, partner));
      // 10 % of 250 is cut to the maximum
      assertEquals(0, new BigDecimal(20).compareTo(account.getEndingBalance()));
      AccountTransactionBean trx = (AccountTransactionBean) OMWrapper.getObject(AccountTransactionBean.class);
      trx.restore(new DataContext(), QueryHelper.newWhereClause("PaymentAccountKey", DsQueryOperators.EQUALS, account.getPaymentAccountKey()));
      return trx.getAccountTransactionKey();
    });
    Call c = web.get("cmd", "CoopAccountTransactionDisplay", "AccountTransactionKey", trxKey.toString());
    assertEquals("/jsp/profileMgr/paymentAccounts/AccountTransaction.jsp", c.forwardedTo);
    assertEquals(trxKey, ((IAccountTransaction) c.attrs.get("Trx")).getDataBean().getAccountTransactionKey());
    // the same row as a plain account transaction
    c = web.get("cmd", "AccountTransactionDisplay", "AccountTransactionKey", trxKey.toString());
    assertEquals(trxKey, ((IAccountTransaction) c.attrs.get("Trx")).getDataBean().getAccountTransactionKey());
  }
}
