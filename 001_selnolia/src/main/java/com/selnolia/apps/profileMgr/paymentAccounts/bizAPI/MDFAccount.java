/*
 * Implements the MDF kind of payment account on top of PaymentAccount by either restoring a stored
 * MDFAccountBean or preparing a new one. The constructor sets the type, partner and root partner
 * on new accounts. addCreationFields stores the starting balance and transaction currency, and on
 * the first save a starting-balance transaction is recorded. Negative balances and the default
 * expiration period come from legacy preference settings, and transactions use an MDF-specific
 * transaction bean.
 */
package com.selnolia.apps.profileMgr.paymentAccounts.bizAPI;

import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.paymentAccounts.IMDFAccount;
import com.selnolia.api.apps.profileMgr.paymentAccounts.IPaymentAccount;
import com.selnolia.api.apps.profileMgr.paymentAccounts.PaymentAccountException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.AccountTransactionBean;
import com.selnolia.bean.simple.MDFAccountBean;
import com.selnolia.bean.simple.MDFAccountTransactionBean;
import com.selnolia.reference.apps.profileMgr.paymentAccounts.PaymentAccountConstants;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MDFAccount extends PaymentAccount
    implements IMDFAccount, IPaymentAccount
{

    // constructor for existing - or new account
    public MDFAccount(Long accountKey, Long partnerKey) throws PaymentAccountException {
        // If account key is null, fail with an error message
        m_partnerKey = partnerKey;
        try {
            if (accountKey == null) {
                ResourceBundle bundle1 = SelnoliaI18N.getBundle(
                    "com.selnolia.reference.apps.profileMgr.paymentAccounts.PaymentAccountResourceBundle");
                String message = bundle1.getString("CMGT_E_PROGRAM_OBJECT_CREATE_FAILED");
                throw new PaymentAccountException(message);
            }
            m_accountBean = (MDFAccountBean)OMWrapper.getObject(MDFAccountBean.class);
            if (accountKey.longValue() > 0) {
                // Restore existing account
                m_accountBean.setPaymentAccountKey(accountKey);
                m_accountBean.restore();
                // Even if the partnerKey is given, it may not be
                // the correct one. So we go back to the database
                // to read the correct one
                m_partnerKey = m_accountBean.getPaymentAccountPartnerKey();

            } else {
                // New account
                m_accountBean = (MDFAccountBean)setDefaultBeanValues(m_accountBean);
                m_accountBean.setPaymentAccountTypeCode(PaymentAccountConstants.ACCOUNT_TYPE_MDF);
                m_accountBean.setPaymentAccountPartnerKey(partnerKey);
                IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObject(IPartnerMgrAPI.class);
                Long rootPartnerKey = iPartnerMgrAPI.getRootPartnerKey(partnerKey);
                m_accountBean.setTempPaymentAccountRootPartnerKey(rootPartnerKey);
            }
        } catch (ICCException e) {
            throw new PaymentAccountException(e.getMessage(), e);
        }
    }

    public void save() throws PaymentAccountException {
        try {
            // If the account key is null, creation
            boolean isNew = false;
            // Newness is decided before persist, from whether the bean has a key yet, so a
            // restored account does not get another starting-balance transaction.
            if (m_accountBean.getPaymentAccountKey() == null) isNew = true;
            m_accountBean.persist();
            if (isNew) {
                // New account - record a starting balance transaction
                m_currencyKey = m_accountBean.getPaymentAccountCurrencyKey();
                // The currency key is taken from the persisted bean just before this call, so it
                // is set when the starting-balance transaction is created.
                createStartingBalanceTrx();
            }
        } catch (ICCException e) {
            throw new PaymentAccountException(e.getMessage(), e);
        }
    }

    /**
     * Only the text true, in any letter case, allows a negative balance; a missing or different
     * setting disallows it.
     */
    protected boolean isNegBalanceAllowed() {

		if ("true".equalsIgnoreCase(
			LegacyPreferences.getString("C3_Payment_Accounts.MDFAllowNegativeBalance")))
            return true;
        else return false;
    }

    /**
     * Example: a setting of 30 gives the date from addDaysToDate(30); a value of 0, a negative
     * number, or text that does not parse (which is logged) gives null.
     */
    protected Timestamp calculateDefaultExpirationDate() {

        Timestamp expDate = null;
		String numDaysStr = LegacyPreferences.getString("C3_Payment_Accounts.MDFDefaultActiveDays");
        int numDays = 0;
        try {
            numDays = Integer.parseInt(numDaysStr);
        } catch (NumberFormatException nfe) {
            log.error("System setting C3_Payment_Accounts.MDFDefaultActiveDays has bad format.");
        }

		if (numDays > 0) {
			expDate = addDaysToDate(numDays);
        }

		return expDate;
    }

    /**
     * Builds the account from a bean supplied by the caller instead of looking one up by key.
     */
    public MDFAccount(MDFAccountBean mBean) throws PaymentAccountException {
        super(mBean);
    }

    /**
     * Allowed only while the bean has no key, that is before the first save; the starting balance
     * and transaction currency stay in fields, and getStartingBalance returns the stored balance.
     */
    public void addCreationFields(BigDecimal startingBalance, Long trxCurrencyKey, Long programKey, Long activityKey)
        throws PaymentAccountException
    {
        if (m_accountBean.getPaymentAccountKey() == null) {
            try {
                m_accountBean.setProgramKey(programKey);
                m_accountBean.setActivityKey(activityKey);
                m_startingBalance = startingBalance;
                m_trxCurrencyKey = trxCurrencyKey;
            } catch (ICCException e) {
                throw new PaymentAccountException(e.getMessage(), e);
            }
        } else {
            throw new PaymentAccountException("Can't use this unless creating the account");
        }
    }

    /**
     * Runs the shared creation steps first and then sets the MDF program and activity keys on the
     * same unsaved bean.
     */
    public void createNewAccount(Long currencyKey, BigDecimal startingBalance,
        Long trxCurrencyKey, String description, Timestamp availableDate, Timestamp expirationDate,
        Long programKey, Long activityKey, Long partnerKey) throws PaymentAccountException
    {
        super.createNewAccount(currencyKey, startingBalance, trxCurrencyKey,
            description, availableDate, expirationDate, partnerKey);
        addCreationFields(startingBalance, trxCurrencyKey, programKey, activityKey);
    }

    public Long getAccountType() {
        return PaymentAccountConstants.ACCOUNT_TYPE_MDF;
    }

    protected BigDecimal getStartingBalance() {
        return m_startingBalance;
    }

    /**
     * Supplies an MDF transaction bean from the object manager; a lookup failure is rethrown as a
     * PaymentAccountException.
     */
    protected AccountTransactionBean getTransactionBean() throws PaymentAccountException {
        MDFAccountTransactionBean trxBean = null;
		try {
            trxBean = (MDFAccountTransactionBean)
				OMWrapper.getObject(MDFAccountTransactionBean.class);
        } catch (ICCException ie) {
            throw new PaymentAccountException(ie.getMessage(), ie);
        }
        return trxBean;
    }

    /**
     * Null until addCreationFields runs; getStartingBalance returns it unchanged.
     */
    protected BigDecimal m_startingBalance = null;

    /**
     * Transaction currency given at creation and kept alongside the starting balance.
     */
    protected Long m_trxCurrencyKey = null;

    private static final Logger log = LogManager.getLogger(MDFAccount.class);
}
