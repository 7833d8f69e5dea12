/*
 * Bulk-loads coop payment accounts from an upload file and turns each eight-column row into either
 * a balance update on an existing account or a new account. uploadAccounts reads rows through a
 * FileProcessor and runs each field through the protected validate methods in a fixed order. For
 * every row it records either a success or a numeric failure code with the row number in a
 * CoopAccountUploadResults object, which it returns to the caller. A blank account key makes the
 * row create a new account, while a numeric key updates that account's balance inside a
 * transaction. A failed check skips only that row, but an unexpected exception ends the whole run.
 */
package com.selnolia.apps.profileMgr.paymentAccounts.bizAPI;

import com.selnolia.api.apps.appUtils.FileProcessor;
import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IAccPartnerHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerAssignments;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.paymentAccounts.ICoopAccount;
import com.selnolia.api.apps.profileMgr.paymentAccounts.ICoopAccountMgr;
import com.selnolia.api.apps.profileMgr.paymentAccounts.ICoopAccountUploadResults;
import com.selnolia.api.apps.profileMgr.paymentAccounts.PaymentAccountException;
import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.authentication.User;

import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Set;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CoopAccountMgr implements ICoopAccountMgr
{

    public CoopAccountMgr() {

    }

    /**
     * upload a set of coop payment accounts from the specified tab delimited file.
     * 
     * @param fileId the id (path and file) of the payment account file to process - each file
     *   row containing account information should contain the following fields:
     *        1. account partner key (required)
     *        2. account partner name (optional - currently not needed or used)
     *        3. account key (optional - a new account is created if empty)
     *        4. account name (optional - only used for new accounts)
     *        5. base currency amount (required)
     *        6. base currency ISO code (optional)
     *        7. available date (required)
     *        8. expiration date (required)
     * @throws PaymentAccountException if an exception is encountered processing the input file
     */
    public ICoopAccountUploadResults uploadAccounts(String fileId)
        throws PaymentAccountException
    {
        // Every data row must split into exactly this many fields; any other count is recorded as
        // code 27 for that row.
        int MAX_COLUMNS = 8;
        SelnoliaI18N.getBundle("com.selnolia.reference.apps.profileMgr.paymentAccounts.PaymentAccountResourceBundle");
        // Collects per-row outcomes and file-level errors and is returned on every path, including
        // the early exits, instead of an exception being thrown.
        CoopAccountUploadResults uploadResults = new CoopAccountUploadResults();
        FileProcessor listProcessor = null;
        // Declared outside the try blocks so the outer catch can attach an unexpected failure to
        // the last row reached.
        long lineNum = 0;

        try
        {
            listProcessor = new FileProcessor(fileId, true);
            // Rows that leave optional fields blank still have to yield eight entries to pass the
            // column-count check below.
            listProcessor.setTrackEmptyFields(true);

        }
        catch (FileNotFoundException fnfe)
        {
            log.error("CoopAccountUpload: file " + fileId + " not found");
            // A missing file is reported through the results object, not as a
            // PaymentAccountException.
            uploadResults.recordFileNotFound();
            return uploadResults;
        }

		try {
            int errorCode = 0;
			lineNum = listProcessor.getCurrentLineNum() - 1;

            // Code 2 marks a file the processor rejects and code 3 a file with no rows; both end
            // the upload before any account is touched.
            if (!listProcessor.isValid())
            {
                uploadResults.recordInvalidOrEmptyFile(2);
                return uploadResults;
            }

            if (!listProcessor.hasMoreElements())
            {
                uploadResults.recordInvalidOrEmptyFile(3);
                return uploadResults;
            }

            // Rows are handled independently: each failed check inside the loop records a code
            // with the row number and moves on to the next row.
            while (listProcessor.hasMoreElements())
            {
                Vector v = (Vector) listProcessor.nextElement();
                // Recomputed for each row so that failure records and the outer catch point at the
                // row just read.
                lineNum = listProcessor.getCurrentLineNum() - 1;

                // A null row passes both this check and the next one, so it is skipped without
                // being counted.
                if (v != null && v.size() != MAX_COLUMNS) {
                    // badly formatted line
                    uploadResults.recordFailedAccountUpload(27, lineNum);
                    continue;
                }

                if (v != null && v.size() > 0)
                {
                    int i = 0;
                    String sPartnerKey = (String)v.elementAt(i++);
                    String sPartnerName = (String)v.elementAt(i++);
                    String sAccountKey = (String)v.elementAt(i++);
                    String sAccountName = (String)v.elementAt(i++);
                    String sBaseAmount = (String)v.elementAt(i++);
                    String sCurrency = (String)v.elementAt(i++);
                    String sAvailableDate = (String)v.elementAt(i++);
                    String sExpirationDate = (String)v.elementAt(i++);

                    // Validate line contents before trying to save the account
                    Long partnerKey = null;
                    Long accountKey = null;
                    ICoopAccount account = null;
                    String description = null;
                    BigDecimal baseAmount = null;
                    Long currencyCode = null;
                    Timestamp availableDate = null;
                    Timestamp expirationDate = null;

                    // The partner key is checked first because the account lookup and the default
                    // currency both depend on it; checks stop at the first bad field, so a row
                    // with several bad fields reports only the earliest code.
                    try {
                        partnerKey = validatePartnerKey(sPartnerKey);
                    } catch (Exception e) {
                        uploadResults.recordFailedAccountUpload(21,lineNum);
                        continue;
                    }

                    // A blank key yields -1, which leads to account creation; a key that is
                    // non-numeric or has no account for this partner records code 25.
                    try {
                        accountKey = validateAccountKey(sAccountKey, partnerKey);
                        if (accountKey == null) {
                            // account not found
                            uploadResults.recordFailedAccountUpload(25,lineNum);
                            continue;
                        }
                        log.info("Account #" + accountKey + " for partner key " + partnerKey + " has been found.");
                    } catch (Exception e) {
                        uploadResults.recordFailedAccountUpload(25,lineNum);
                        continue;
                    }

                    try {
                        baseAmount = validateBaseAmount(sBaseAmount);
                    } catch (Exception e) {
                        uploadResults.recordFailedAccountUpload(22,lineNum);
                        continue;
                    }

                    // A blank currency yields null here and is replaced with the partner's default
                    // only after both dates have passed.
                    try {
                        currencyCode = validateCurrencyCode(sCurrency);
                    } catch (Exception e) {
                        uploadResults.recordFailedAccountUpload(26,lineNum);
                        continue;
                    }

                    try {
                        availableDate = validateAvailableDate(sAvailableDate);
                    } catch (Exception e) {
                        uploadResults.recordFailedAccountUpload(23,lineNum);
                        continue;
                    }

                    try {
                        expirationDate = validateExpirationDate(sExpirationDate);
                    } catch (Exception e) {
                        uploadResults.recordFailedAccountUpload(24,lineNum);
                        continue;
                    }

                    // Example: a row with an empty currency column for a partner whose helper
                    // cannot be loaded gets code 26, the same code as an unknown currency.
                    if (currencyCode == null) {
                        // not specified - use default partner currency if possible
                        currencyCode = getDefaultCurrencyKey(partnerKey);
                        if (currencyCode == null) {
                            // error - currency not found and default not specified
                            uploadResults.recordFailedAccountUpload(26,lineNum);
                            continue;
                        }
                    }

                    // Looked up with the key from validateAccountKey, which is -1 for a blank key
                    // column; an exception here is not caught per row, so it reaches the outer
                    // catch and stops the remaining rows.
                    account = (ICoopAccount)OMWrapper.getObject(ICoopAccount.class, accountKey, partnerKey);
                    // Positive keys update an existing account; the -1 from a blank key column
                    // takes the creation branch.
                    if (accountKey > 0) {
                        // update existing account - assume partner is unchanged
                        try {
                            // The transaction is obtained before the balance change and committed
                            // after it; an ICCException from any of these steps records code 30
                            // and skips the save for that row.
                            ITransaction transaction = (ITransaction)OMWrapper.getObject(ITransaction.class);
                            account.updateBalanceFromBaseAmount(baseAmount, currencyCode);
                            transaction.commit();
                        } catch (ICCException ie) {
                            uploadResults.recordFailedAccountUpload(30,lineNum);
                            continue;
                        }

                    } else {
                        // create new account
                        account.createNewAccount(currencyCode, baseAmount, currencyCode, description, availableDate, expirationDate,
                            partnerKey);
                        // The name column is applied only when an account is created and is
                        // ignored on updates; an empty name leaves the name unset by this method.
                        if (sAccountName != null && sAccountName.length() > 0) {
                            account.getDataBean().setPaymentAccountName(sAccountName);
                        }
                    }

                    // Both branches reach this save, so an updated account is saved after its
                    // transaction commits; a failure here goes to the outer catch and ends the
                    // upload.
                    account.save();
                    uploadResults.recordSuccessfulAccountUpload();
                }
            }

		}
		catch (Exception e)
		{
            // Any exception that escapes the loop, for example from account lookup or save, ends
            // the upload here; rows saved earlier stay counted as successes.
            e.printStackTrace();
            String message = e.getMessage();
            // Falls back to toString when the exception has no message, so the recorded failure
            // always carries some text.
            if (message == null) message = e.toString();
            uploadResults.recordFailedAccountUpload(message, lineNum);
		}

        return uploadResults;
    }

    /**
     * Returns the parsed key only when the current user is assigned the partner or its root
     * partner, and the partner is not an enterprise, anonymous-user or registered-user partner and
     * has no storefront-customer parent code; every other case, including a blank or non-numeric
     * key, ends in an exception that the upload records as code 21.
     */
    protected Long validatePartnerKey(String sPartnerKey)
        throws Exception
    {
        if (sPartnerKey != null && sPartnerKey.trim().length() > 0)
        {
            // make sure there is a partner with the specified key
            Long partnerKey = new Long(sPartnerKey);
            IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObject(IPartnerMgrAPI.class);
            Long rootPartnerKey = iPartnerMgrAPI.getRootPartnerKey(partnerKey);
            // make sure the current user is authorized to view/update this account
            IPartnerAssignments partnerAssignments = (IPartnerAssignments) OMWrapper.getObject(IPartnerAssignments.class);
            Set s = partnerAssignments.getAccountsAssignedTo(User.getCurrentUser());
            // Assignment to the root partner is enough, so a user assigned a root key may upload
            // for any partner whose root is that key.
            if ((s.contains(partnerKey)) || (s.contains(rootPartnerKey))) {
                // make sure account is not a storefront account
                // and not a non-partner account
                IAccPartnerHelper partnerHelper = iPartnerMgrAPI.getPartnerHelper(partnerKey);
                boolean isEnterprisePartner = partnerHelper.isEnterprisePartner();
                boolean isAnonymousUserPartner = partnerHelper.isAnonymousUserPartner();
                boolean isRegisteredUserPartner = partnerHelper.isRegisteredUserPartner();
                Long parentCode = partnerHelper.getDataBean().getParentCode();
                boolean isStorefrontCustomer = iPartnerMgrAPI.isCustomerParentCode(parentCode);
                if (!isEnterprisePartner && !isAnonymousUserPartner && !isRegisteredUserPartner && !isStorefrontCustomer) {
                    return partnerKey;
                }
            }
        }

        throw new Exception("Invalid partner key");
    }

    /**
     * Returns -1 for a blank key, the numeric key when the lookup for that key and partner
     * succeeds, or null when the lookup throws; a non-numeric key throws NumberFormatException.
     */
    protected Long validateAccountKey(String sAccountKey, Long partnerKey)
        throws Exception
    {
        ICoopAccount tempAccount = null;

        if (sAccountKey != null && sAccountKey.trim().length() > 0)
        {
			// Account key was specified.
            Long accountKey = new Long(sAccountKey);
            try {
				// The loaded object is only used to confirm that the account exists;
				// uploadAccounts loads it again before changing it.
				tempAccount = (ICoopAccount)OMWrapper.getObject(ICoopAccount.class, accountKey, partnerKey);
            } catch (Exception e) {
				// no account found for the specified key and partner -
                // send message that account not found
                log.info("Coop account upload: no account found for specified key="+accountKey);
                return null;
            }
			return accountKey;
        }

        return new Long(-1);
    }

    /**
     * Parses the amount exactly with BigDecimal, e.g. "150.25" gives 150.25; null, blank or
     * non-numeric text throws, and the upload records that as code 22.
     */
    protected BigDecimal validateBaseAmount(String sBaseAmount)
        throws Exception
    {
        if (sBaseAmount != null && sBaseAmount.trim().length() >= 0)
        {
            BigDecimal baseAmount = new BigDecimal(sBaseAmount);
            return baseAmount;
        }

        throw new Exception("Invalid base amount");
    }

    /**
     * Returns null for a blank currency so the caller can apply the partner default; otherwise the
     * lookup result for the given currency text is converted to a Long, and any failure is
     * recorded as code 26.
     */
    protected Long validateCurrencyCode(String sCurrency)
        throws Exception
    {
        if (sCurrency != null && sCurrency.trim().length() > 0)
        {
            return new Long(AppsLookupHelper.getCodeForCurrency(sCurrency));
        }

        return null;
    }

    /**
     * A blank value throws and any parse failure propagates; the upload records this as code 23,
     * and the matching expiration check below as code 24.
     */
    protected Timestamp validateAvailableDate(String sAvailableDate)
        throws Exception
    {
        if (sAvailableDate != null && sAvailableDate.trim().length() > 0)
        {
            Date d = FormattingUtils.parseDate(sAvailableDate);
            return new Timestamp(d.getTime());
        }

        throw new Exception("Invalid available date");
    }

    protected Timestamp validateExpirationDate(String sExpirationDate)
        throws Exception
    {
        if (sExpirationDate != null && sExpirationDate.trim().length() > 0)
        {
            Date d = FormattingUtils.parseDate(sExpirationDate);
            return new Timestamp(d.getTime());
        }

        throw new Exception("Invalid expiration date");
    }

	/**
	 * Returns the partner's credit currency code, or null when the partner helper cannot be
	 * obtained; the caller treats null as an unresolved currency.
	 */
	protected Long getDefaultCurrencyKey(Long partnerKey) {

		IAccPartnerHelper partnerHelper = null;

		try {
    		IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObject(IPartnerMgrAPI.class);
            partnerHelper = iPartnerMgrAPI.getPartnerHelper(partnerKey);
		} catch (Exception e) {
			return null;
		}
		return partnerHelper.getCreditCurrencyCode();

	}

    private static final Logger log = LogManager.getLogger(CoopAccountMgr.class);

}
