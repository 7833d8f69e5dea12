package com.selnolia.apps.profileMgr.paymentAccounts.bizAPI;

import com.selnolia.api.apps.appUtils.CurrencyConverter;
import com.selnolia.api.apps.profileMgr.paymentAccounts.IPaymentAccount;
import com.selnolia.api.apps.profileMgr.paymentAccounts.PaymentAccountException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.AccountTransactionBean;
import com.selnolia.bean.simple.IAccPaymentAccount;
import com.selnolia.bean.simple.PaymentAccountBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.reference.apps.profileMgr.paymentAccounts.PaymentAccountConstants;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the payment accounts of partners (CoopAccount, MDFAccount): the account bean and the
 * transactions that change its balances.
 * <p>
 * Two balances are kept on the account: the ending balance (all credits minus all debits) and the
 * available balance (the ending balance less the amounts on hold). Every change is recorded as an
 * account transaction (bean of getTransactionBean()) that carries the amount (in the account's
 * currency; no currency means points), whether it is a credit, the balances after it, the kind of
 * reference (PaymentAccountConstants.TRX_REF_TYPE_*) and the referenced object's key:
 * <ul>
 * <li>balance updates (credits and debits) change both balances;</li>
 * <li>holds (preapproval or claim holds) lower the available balance only, their reversals raise it
 * again.</li>
 * </ul>
 * A change that would make a balance negative is refused unless the account allows negative balances
 * (isNegBalanceAllowed).
 */
public abstract class PaymentAccount implements IPaymentAccount {

    private static final Logger log = LogManager.getLogger(PaymentAccount.class);

    protected static final String BUNDLE = "com.selnolia.reference.apps.profileMgr.paymentAccounts.PaymentAccountResourceBundle";

    public static final String TRX_TYPE_CREDIT = "Credit";
    public static final String TRX_TYPE_DEBIT = "Debit";
    public static final String TRX_TYPE_HOLD = "Hold";
    public static final String TRX_TYPE_HOLD_REVERSAL = "HoldReversal";

    /** Partner the account belongs to. */
    protected Long m_partnerKey = null;
    /** Currency of the account (null for points). */
    protected Long m_currencyKey = null;
    /** The account. */
    protected PaymentAccountBean m_accountBean = null;
    /** Starting balance given to createNewAccount (null: none). */
    private BigDecimal m_startingBalance = null;
    /** Currency of the starting balance (null: the account's). */
    private Long m_startingBalanceCurrencyKey = null;

    protected PaymentAccount() {
    }

    protected PaymentAccount(PaymentAccountBean accountBean) throws PaymentAccountException {
        if (accountBean == null) {
            throw new PaymentAccountException(getString("CMGT_E_PROGRAM_OBJECT_CREATE_FAILED"));
        }
        m_accountBean = accountBean;
        m_partnerKey = accountBean.getPaymentAccountPartnerKey();
        m_currencyKey = accountBean.getPaymentAccountCurrencyKey();
    }

    // ------------------------------------------------------------------ IPaymentAccount

    public boolean usesPoints() {
        return false;
    }

    public IAccPaymentAccount getDataBean() {
        return m_accountBean;
    }

    /**
     * Stores the account; a new account then gets its starting balance transaction.
     */
    public void save() throws PaymentAccountException {
        try {
            boolean isNew = m_accountBean.getPaymentAccountKey() == null;
            m_accountBean.persist();
            if (isNew) {
                m_currencyKey = m_accountBean.getPaymentAccountCurrencyKey();
                createStartingBalanceTrx();
            }
        } catch (PaymentAccountException e) {
            throw e;
        } catch (ICCException e) {
            throw new PaymentAccountException(e.getMessage(), e);
        }
    }

    /**
     * Sets the fields of a new account (type, currency, partner, name, description, active status,
     * dates); the starting balance is recorded when the account is saved.
     */
    public void createNewAccount(Long currencyKey, BigDecimal startingBalance, Long trxCurrencyKey, String description,
            Timestamp availableDate, Timestamp expirationDate, Long partnerKey) throws PaymentAccountException {
        setCreateOnlyFields(getAccountType(), currencyKey, partnerKey);
        m_startingBalance = startingBalance;
        m_startingBalanceCurrencyKey = trxCurrencyKey;
        if (availableDate == null) {
            availableDate = calculateDefaultAvailableDate();
        }
        if (expirationDate == null) {
            expirationDate = calculateDefaultExpirationDate();
        }
        String name = getDefaultAccountName();
        if (description == null) {
            description = name;
        }
        setCreateAndUpdateFields(name, description, PaymentAccountConstants.ACCOUNT_STATUS_ACTIVE, availableDate, expirationDate);
    }

    /**
     * Debits (isCredit false) or credits the amount (in the currency given, converted to the
     * account's) and stores the transaction and the account.
     */
    public void updateBalance(BigDecimal amount, Long currencyKey, boolean isCredit, String description)
            throws PaymentAccountException {
        createUpdateBalanceTransaction(amount, currencyKey, isCredit, description);
    }

    /**
     * Puts the amount on hold for a preapproval request (lowers the available balance).
     */
    public void placePreapprovalHold(Long approvalRequestKey, BigDecimal amount, Long currencyKey, String description)
            throws PaymentAccountException {
        persistTransaction(createHoldTransaction(true, PaymentAccountConstants.TRX_REF_TYPE_PREAPPROVAL_HOLD,
                approvalRequestKey, amount, currencyKey, description));
    }

    /**
     * Releases (part of) the hold of a preapproval request (raises the available balance).
     */
    public void reversePreapprovalHold(Long approvalRequestKey, BigDecimal amount, Long currencyKey, String description)
            throws PaymentAccountException {
        persistTransaction(createHoldTransaction(false, PaymentAccountConstants.TRX_REF_TYPE_PREAPPROVAL_HOLD,
                approvalRequestKey, amount, currencyKey, description));
    }

    /**
     * Puts the amount on hold for a claim (lowers the available balance).
     */
    public void placeClaimHold(Long activityReqKey, BigDecimal amount, Long currencyKey, String description)
            throws PaymentAccountException {
        persistTransaction(createHoldTransaction(true, PaymentAccountConstants.TRX_REF_TYPE_CLAIM_HOLD,
                activityReqKey, amount, currencyKey, description));
    }

    /**
     * Releases (part of) the hold of a claim (raises the available balance).
     */
    public void reverseClaimHold(Long activityReqKey, BigDecimal amount, Long currencyKey, String description)
            throws PaymentAccountException {
        persistTransaction(createHoldTransaction(false, PaymentAccountConstants.TRX_REF_TYPE_CLAIM_HOLD,
                activityReqKey, amount, currencyKey, description));
    }

    /** The account type code (PaymentAccountConstants.ACCOUNT_TYPE_*). */
    public abstract Long getAccountType();

    // ------------------------------------------------------------------ for the subclasses

    /**
     * Sets the defaults of a new account bean: zero balances, active status, the acting user as
     * creator and updater.
     */
    protected PaymentAccountBean setDefaultBeanValues(PaymentAccountBean bean) throws PaymentAccountException {
        try {
            bean.setEndingBalance(new BigDecimal(0));
            bean.setAvailableBalance(new BigDecimal(0));
            bean.setPaymentAccountStatusCode(PaymentAccountConstants.ACCOUNT_STATUS_ACTIVE);
            Long userKey = getCurrentUserKey();
            if (userKey != null) {
                bean.setCreatedBy(userKey);
                bean.setUpdatedBy(userKey);
            }
            return bean;
        } catch (ICCException e) {
            throw new PaymentAccountException(e.getMessage(), e);
        }
    }

    /**
     * Sets the fields only a new account may set.
     */
    protected void setCreateOnlyFields(Long typeCode, Long currencyKey, Long partnerKey) throws PaymentAccountException {
        if (m_accountBean.getPaymentAccountKey() != null) {
            throw new PaymentAccountException("Can't use this unless creating the account");
        }
        try {
            m_accountBean.setPaymentAccountTypeCode(typeCode);
            m_accountBean.setPaymentAccountCurrencyKey(currencyKey);
            if (partnerKey != null) {
                m_accountBean.setPaymentAccountPartnerKey(partnerKey);
                m_partnerKey = partnerKey;
            }
            m_currencyKey = currencyKey;
        } catch (ICCException e) {
            throw new PaymentAccountException(e.getMessage(), e);
        }
    }

    /**
     * Sets the fields a new or an existing account may change.
     */
    protected void setCreateAndUpdateFields(String name, String description, Long statusCode, Timestamp availableDate,
            Timestamp expirationDate) throws PaymentAccountException {
        try {
            m_accountBean.setPaymentAccountName(name);
            m_accountBean.setDescription(description);
            m_accountBean.setPaymentAccountStatusCode(statusCode);
            m_accountBean.setAvailableDate(availableDate);
            m_accountBean.setExpirationDate(expirationDate);
            Long userKey = getCurrentUserKey();
            if (userKey != null) {
                m_accountBean.setUpdatedBy(userKey);
            }
        } catch (ICCException e) {
            throw new PaymentAccountException(e.getMessage(), e);
        }
    }

    /** The name a new account gets. */
    protected String getDefaultAccountName() {
        if (PaymentAccountConstants.ACCOUNT_TYPE_COOP.equals(getAccountType())) {
            return "Co-op Account";
        }
        if (PaymentAccountConstants.ACCOUNT_TYPE_MDF.equals(getAccountType())) {
            return "MDF Account";
        }
        return "Payment Account";
    }

    /** A new account is available from now on. */
    protected Timestamp calculateDefaultAvailableDate() {
        return new Timestamp(System.currentTimeMillis());
    }

    /** A new account does not expire unless a subclass says otherwise. */
    protected Timestamp calculateDefaultExpirationDate() {
        return null;
    }

    /** Now plus the number of days. */
    protected Timestamp addDaysToDate(int numDays) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, numDays);
        return new Timestamp(cal.getTimeInMillis());
    }

    /** The starting balance of a new account (null: none). */
    protected BigDecimal getStartingBalance() {
        return m_startingBalance;
    }

    /**
     * Records the starting balance of a new account as a credit (nothing when there is none).
     */
    protected void createStartingBalanceTrx() throws PaymentAccountException {
        BigDecimal startingBalance = getStartingBalance();
        if (startingBalance == null || startingBalance.signum() == 0) {
            return;
        }
        Long trxCurrencyKey = m_startingBalanceCurrencyKey != null ? m_startingBalanceCurrencyKey : m_currencyKey;
        createUpdateBalanceTransaction(startingBalance.abs(), trxCurrencyKey, startingBalance.signum() > 0,
                getString("CMGT_STARTING_BALANCE_TRX_DESCRIPTION"));
    }

    /**
     * Whether balances may go below zero; no by default.
     */
    protected boolean isNegBalanceAllowed() {
        return false;
    }

    /** A new transaction bean of the account's kind. */
    protected abstract AccountTransactionBean getTransactionBean() throws PaymentAccountException;

    /**
     * Credits or debits the account (reference: balance update) and stores the transaction and the
     * account at once.
     */
    protected AccountTransactionBean createUpdateBalanceTransaction(BigDecimal amount, Long currencyKey, boolean isCredit,
            String description) throws PaymentAccountException {
        AccountTransactionBean trx = createSettleTransaction(isCredit, PaymentAccountConstants.TRX_REF_TYPE_BALANCE_UPDATE,
                null, amount, currencyKey, description);
        persistTransaction(trx);
        return trx;
    }

    /**
     * Makes (without storing) a credit or debit transaction and applies it to both balances of the
     * account bean.
     *
     * @param amount a positive amount in the currency given (converted to the account's)
     */
    protected AccountTransactionBean createSettleTransaction(boolean isCredit, Long refTypeCode, Long refKey,
            BigDecimal amount, Long currencyKey, String description) throws PaymentAccountException {
        BigDecimal accountAmount = toAccountCurrency(amount, currencyKey);
        BigDecimal signed = isCredit ? accountAmount : accountAmount.negate();
        BigDecimal endingBalance = zeroIfNull(m_accountBean.getEndingBalance()).add(signed);
        BigDecimal availableBalance = zeroIfNull(m_accountBean.getAvailableBalance()).add(signed);
        if (!isCredit && !isNegBalanceAllowed() && (endingBalance.signum() < 0 || availableBalance.signum() < 0)) {
            throw new PaymentAccountException(getString("CMGT_E_INSUFFICIENT_FUNDS"));
        }
        return makeTransaction(isCredit, isCredit ? TRX_TYPE_CREDIT : TRX_TYPE_DEBIT, refTypeCode, refKey, accountAmount,
                description, endingBalance, availableBalance);
    }

    /**
     * Makes (without storing) a hold (place true) or hold reversal transaction; it changes the
     * available balance only. A hold is recorded as a debit, its reversal as a credit.
     */
    protected AccountTransactionBean createHoldTransaction(boolean place, Long refTypeCode, Long refKey, BigDecimal amount,
            Long currencyKey, String description) throws PaymentAccountException {
        BigDecimal accountAmount = toAccountCurrency(amount, currencyKey);
        BigDecimal endingBalance = zeroIfNull(m_accountBean.getEndingBalance());
        BigDecimal availableBalance = zeroIfNull(m_accountBean.getAvailableBalance());
        availableBalance = place ? availableBalance.subtract(accountAmount) : availableBalance.add(accountAmount);
        if (place && !isNegBalanceAllowed() && availableBalance.signum() < 0) {
            throw new PaymentAccountException(getString("CMGT_E_INSUFFICIENT_FUNDS"));
        }
        return makeTransaction(!place, place ? TRX_TYPE_HOLD : TRX_TYPE_HOLD_REVERSAL, refTypeCode, refKey, accountAmount,
                description, endingBalance, availableBalance);
    }

    private AccountTransactionBean makeTransaction(boolean isCredit, String type, Long refTypeCode, Long refKey,
            BigDecimal amount, String description, BigDecimal endingBalance, BigDecimal availableBalance)
            throws PaymentAccountException {
        AccountTransactionBean trx = getTransactionBean();
        try {
            trx.setPaymentAccountKey(m_accountBean.getPaymentAccountKey());
            trx.setPaymentAccountName(m_accountBean.getPaymentAccountName());
            trx.setPaymentAccountTypeCode(m_accountBean.getPaymentAccountTypeCode());
            trx.setPaymentAccountCurrencyKey(m_accountBean.getPaymentAccountCurrencyKey());
            trx.setAccountTransactionCurrencyKey(m_accountBean.getPaymentAccountCurrencyKey());
            trx.setAccountTransactionDate(new Timestamp(System.currentTimeMillis()));
            trx.setAccountTransactionDescription(description);
            trx.setAccountTransactionTypeString(type);
            trx.setDebitOrCreditFlag(Boolean.valueOf(isCredit));
            trx.setTransactionAmount(amount);
            trx.setEndingBalance(endingBalance);
            trx.setAvailableBalance(availableBalance);
            trx.setReferenceTypeCode(refTypeCode);
            trx.setReferenceKey(refKey);
            User user = getCurrentUser();
            if (user != null) {
                trx.setUserName(user.getUserLogin());
                trx.setCreatedBy(user.getUserKey());
                trx.setUpdatedBy(user.getUserKey());
            }
            m_accountBean.setEndingBalance(endingBalance);
            m_accountBean.setAvailableBalance(availableBalance);
        } catch (ICCException e) {
            throw new PaymentAccountException(e.getMessage(), e);
        }
        return trx;
    }

    /**
     * Stores the transaction and the account (whose balances it changed).
     */
    protected void persistTransaction(AccountTransactionBean trx) throws PaymentAccountException {
        try {
            if (m_accountBean.getPaymentAccountKey() == null) {
                m_accountBean.persist();
                trx.setPaymentAccountKey(m_accountBean.getPaymentAccountKey());
            }
            trx.persist();
            m_accountBean.persist();
        } catch (ICCException e) {
            throw new PaymentAccountException(e.getMessage(), e);
        }
    }

    /**
     * The amount in the account's currency; unchanged when either currency is unknown (points) or
     * both are the same.
     */
    protected BigDecimal toAccountCurrency(BigDecimal amount, Long currencyKey) throws PaymentAccountException {
        if (amount == null) {
            throw new PaymentAccountException(getString("CMGT_E_AMOUNT_MISSING"));
        }
        Long accountCurrency = m_accountBean.getPaymentAccountCurrencyKey();
        if (currencyKey == null || accountCurrency == null || currencyKey.equals(accountCurrency)) {
            return amount;
        }
        try {
            return new CurrencyConverter(currencyKey, accountCurrency).convert(amount);
        } catch (ICCException e) {
            throw new PaymentAccountException(e.getMessage(), e);
        }
    }

    protected static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? new BigDecimal(0) : value;
    }

    protected static User getCurrentUser() {
        try {
            return User.getCurrentUser();
        } catch (RuntimeException e) {
            return null;
        }
    }

    protected static Long getCurrentUserKey() {
        User user = getCurrentUser();
        return user == null ? null : user.getUserKey();
    }

    protected static String getString(String key) {
        try {
            ResourceBundle rb = SelnoliaI18N.getBundle(BUNDLE);
            return rb.getString(key);
        } catch (MissingResourceException e) {
            log.debug("Missing " + key + " in " + BUNDLE);
            return key;
        }
    }

    /** Reads a preference, null when unset. */
    protected static String getPreference(String name) {
        return LegacyPreferences.getString(name, null);
    }
}
