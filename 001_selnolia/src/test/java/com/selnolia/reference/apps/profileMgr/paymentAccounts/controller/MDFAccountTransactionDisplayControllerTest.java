/*
 * Tests that a new MDF account's starting balance is written as a transaction the
 * MDFAccountTransactionDisplay page shows, and that a negative start is kept when negative MDF
 * balances are allowed. The account calls run inside WebHarness.during with the web session, and
 * each lambda's result comes back to the test.
 */
package com.selnolia.reference.apps.profileMgr.paymentAccounts.controller;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import com.selnolia.api.apps.profileMgr.paymentAccounts.IAccountTransaction;
import com.selnolia.api.apps.profileMgr.paymentAccounts.IMDFAccount;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.apps.profileMgr.paymentAccounts.bizAPI.MDFAccount;
import com.selnolia.bean.simple.AccountTransactionBean;
import com.selnolia.reference.apps.profileMgr.ProfileMgrWeb;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/** The starting balance of a new MDF account shown as a transaction (MDFAccountTransactionDisplay). */
public class MDFAccountTransactionDisplayControllerTest {

  @Test
  public void startingBalanceIsShown() throws Exception {
    ProfileMgrWeb web = new ProfileMgrWeb();
    Long partner = web.createPartner("PrfMdf" + ProfileMgrWeb.RUN, null);
    Long trxKey = WebHarness.during(web.session, "enterpriseMgr", () -> {
      MDFAccount account = (MDFAccount) OMWrapper.getObject(IMDFAccount.class, -1L, partner);
      // A starting balance of 75 for the partner just created; the save below writes it.
      account.createNewAccount(23L, new BigDecimal(75), 23L, null, null, null, null, null, partner);
      account.save();
      AccountTransactionBean trx = (AccountTransactionBean) OMWrapper.getObject(AccountTransactionBean.class);
      // Finds the transaction by the new account's key; the test expects the save to have written
      // one, whose key the lambda returns.
      trx.restore(new DataContext(), QueryHelper.newWhereClause("PaymentAccountKey", DsQueryOperators.EQUALS, account.getDataBean().getPaymentAccountKey()));
      return trx.getAccountTransactionKey();
    });
    Call c = web.get("cmd", "MDFAccountTransactionDisplay", "AccountTransactionKey", trxKey.toString());
    assertEquals("/jsp/profileMgr/paymentAccounts/AccountTransaction.jsp", c.forwardedTo);
    IAccountTransaction trx = (IAccountTransaction) c.attrs.get("Trx");
    // compareTo rather than equals, so 75 and 75.00 count as equal whatever scale the amount is
    // stored with.
    assertEquals(0, new BigDecimal(75).compareTo(trx.getDataBean().getTransactionAmount()));
  }

  @Test
  public void negativeStartingBalanceIsDebited() throws Exception {
    ProfileMgrWeb web = new ProfileMgrWeb();
    Long partner = web.createPartner("PrfMdfNeg" + ProfileMgrWeb.RUN, null);
    // Keeps the current store setting so the finally block can restore it and later tests do not
    // see the negative-balance preference.
    String store = System.getProperty(ResourceLocator.STORE_PROPERTY);
    // Without this preference a negative start is not expected to stay as the ending balance.
    WebHarness.usePreferences("<C3_Payment_Accounts><MDFAllowNegativeBalance>true</MDFAllowNegativeBalance></C3_Payment_Accounts>");
    try {
      BigDecimal ending = WebHarness.during(web.session, "enterpriseMgr", () -> {
        MDFAccount account = (MDFAccount) OMWrapper.getObject(IMDFAccount.class, -1L, partner);
        account.createNewAccount(23L, new BigDecimal(-20), 23L, null, null, null, null, null, partner);
        account.save();
        return account.getDataBean().getEndingBalance();
      });
      // The -20 start stays as the ending balance, compared without regard to scale.
      assertEquals(0, new BigDecimal(-20).compareTo(ending));
    } finally {
      WebHarness.setPreferencesStore(store);
    }
  }
}
