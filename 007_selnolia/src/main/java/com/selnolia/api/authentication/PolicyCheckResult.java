package com.selnolia.api.authentication;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Policy Check Result.
 * This defines a way to indicate the outcome of a policy check.
 * Internal APIs might use this.  If so it is intended to be used
 * as a vehicle to define the target of the error as well as
 * multiple levels of information about the error.
 */
public class PolicyCheckResult implements Serializable {

    /** No specific field applies */
    public static final Long FIELD_NA = new Long(0);
    /**
     * These codes say which input a result refers to; FIELD_NA (0) means none.
     */
    public static final Long FIELD_IDENTITY_KEY = new Long(1);
    public static final Long FIELD_USER_KEY = new Long(2);
    public static final Long FIELD_USER_NAME = new Long(3);
    public static final Long FIELD_PASSWORD = new Long(4);
    public static final Long FIELD_NAMESPACE = new Long(5);
    public static final Long FIELD_STATUS = new Long(6);
    public static final Long FIELD_SECRET_QUESTION = new Long(7);
    public static final Long FIELD_SECRET_ANSWER = new Long(8);
    public static final Long FIELD_EMAIL_ADDRESS = new Long(9);

    /** There was no error */
    public static final Long RESULT_NO_ERROR = new Long(0);
    /**
     * These codes say what went wrong. Only RESULT_NO_ERROR (0) counts as success in hasError().
     */
    public static final Long RESULT_FIELD_VALUE_NULL = new Long(1);
    public static final Long RESULT_FIELD_VALUE_NOT_ALLOWED = new Long(2);
    public static final Long RESULT_FIELD_VALUE_SHORT = new Long(3);
    public static final Long RESULT_FIELD_VALUE_LONG = new Long(4);
    public static final Long RESULT_FIELD_VALUE_INVALID = new Long(5);
    public static final Long RESULT_UNABLE_TO_SEND_EMAIL = new Long(6);
    public static final Long RESULT_FIELD_VALUE_EXPIRED = new Long(7);
    public static final Long RESULT_MAX_INCORRECT_LOGINS = new Long(8);
    public static final Long RESULT_UNKNOWN_USER = new Long(9);

    /**
     * The logger is static, so it is not part of the serialized state.
     */
    private static final Logger logger = LogManager.getLogger(PolicyCheckResult.class);
    /** Shared result meaning no error */
    public static final PolicyCheckResult NO_ERROR = new PolicyCheckResult(FIELD_NA, RESULT_NO_ERROR, "");


    /**
     * There are no setters, so a result never changes after construction and the shared NO_ERROR
     * can be handed to any caller.
     */
    private Long fieldCode = null;
    private Long errorCode = null;
    private String errorMsg = null;

    /** Define a specific error in the object. */
    public PolicyCheckResult(Long fieldCode_, Long errorCode_, String errorMsg_) {
            fieldCode = fieldCode_;
            // A null errorCode makes hasError(), and with it showError(), throw
            // NullPointerException, so always pass a RESULT_* code.
            errorCode = errorCode_;
            errorMsg = errorMsg_;
        }

        /** Determine if NO_ERROR (=false) or ERROR (=true) was returned. */
        public boolean hasError() {
            // This compares by int value, not ==, because the codes are separate new Long
            // instances; a Long(0) built elsewhere still counts as no error.
            return errorCode.intValue() != RESULT_NO_ERROR.intValue();
        }

        /** Debugging - prints itself out using logger.info(). */
        public void showError() {
            showError("");
        }

        public void showError(String prefix) {
            // It logs nothing for a result without an error, NO_ERROR included.
            if (hasError())
                logger.info(prefix + "::PolicyCheckResult has error - " +
                            this.getFieldCode() + "," +
                            this.getResultCode() + "," +
                            this.getResultString());
        }

        public Long getFieldCode() {
            return fieldCode;
        }

        /** Gets the error code associated with the policy.
         * @return the error code.  RESULT_NO_ERROR if returns ok.
         */
        public Long getResultCode() {
            return errorCode;
        }


        /** Gets the static (possibly brief) error coded in the policy */
        public String getResultString() {
            return errorMsg;
        }

    @Override
    public String toString() {
        return "PolicyCheckResult{" +
                "fieldCode=" + fieldCode +
                ", errorCode=" + errorCode +
                ", errorMsg='" + errorMsg + '\'' +
                '}';
    }
}
