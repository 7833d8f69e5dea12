package com.selnolia.apps.profileMgr.paymentAccounts.bizAPI;

import com.selnolia.api.apps.profileMgr.paymentAccounts.ICoopAccountUploadResults;
import com.selnolia.api.i18nbase.SelnoliaI18N;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The outcome of a coop account upload (CoopAccountMgr.uploadAccounts).
 * <p>
 * Failures are kept as Strings "line: message". A numeric error code is turned into the message of
 * the key CMGT_E_COOP_ACCOUNT_UPLOAD_&lt;code&gt; of the payment account bundle (an unknown key
 * stands as "error &lt;code&gt;"). Codes used: 1 file not found, 2 invalid file, 3 empty file,
 * 21 to 30 line errors.
 */
public class CoopAccountUploadResults implements ICoopAccountUploadResults, Serializable {

    public static final String BUNDLE = "com.selnolia.reference.apps.profileMgr.paymentAccounts.PaymentAccountResourceBundle";
    public static final String KEY_PREFIX = "CMGT_E_COOP_ACCOUNT_UPLOAD_";

    public static final int FILE_NOT_FOUND = 1;

    private int successfulUploadCount = 0;
    private final List failures = new ArrayList();
    private boolean fileFailure = false;
    private int fileErrorCode = 0;

    public void recordSuccessfulAccountUpload() {
        successfulUploadCount++;
    }

    public void recordFailedAccountUpload(int errorCode, long lineNum) {
        failures.add(lineNum + ": " + getMessage(errorCode));
    }

    public void recordFailedAccountUpload(String message, long lineNum) {
        failures.add(lineNum + ": " + message);
    }

    public void recordFileNotFound() {
        fileFailure = true;
        fileErrorCode = FILE_NOT_FOUND;
        failures.add("0: " + getMessage(FILE_NOT_FOUND));
    }

    public void recordInvalidOrEmptyFile(int errorCode) {
        fileFailure = true;
        fileErrorCode = errorCode;
        failures.add("0: " + getMessage(errorCode));
    }

    public int getSuccessfulUploadCount() {
        return successfulUploadCount;
    }

    public List getFailures() {
        return Collections.unmodifiableList(failures);
    }

    public int getFailureCount() {
        return failures.size();
    }

    public boolean isFileFailure() {
        return fileFailure;
    }

    /** The code of the file failure (1, 2 or 3); 0 when the file could be read. */
    public int getFileErrorCode() {
        return fileErrorCode;
    }

    protected String getMessage(int errorCode) {
        try {
            ResourceBundle bundle = SelnoliaI18N.getBundle(BUNDLE);
            return bundle.getString(KEY_PREFIX + errorCode);
        } catch (MissingResourceException e) {
            return MessageFormat.format("error {0}", new Object[] {Integer.toString(errorCode)});
        }
    }

    public String toString() {
        return "CoopAccountUploadResults[" + successfulUploadCount + " stored, " + failures.size() + " failed]";
    }
}
