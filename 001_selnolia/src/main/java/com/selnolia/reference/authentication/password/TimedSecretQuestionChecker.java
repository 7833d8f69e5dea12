package com.selnolia.reference.authentication.password;

import com.selnolia.api.authentication.PolicyCheckResult;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.Preferences;
import com.selnolia.bean.simple.AuthenticationUserContactBean;
import com.selnolia.bean.simple.IDataAuthenticationUserContact;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * SecretQuestionChecker implementation that imposes a 
 * retry time expiry on failure.
 * Configuration via Preferences category
 *    com.selnolia.authentication.password.TimedSecretQuestionChecker
 * maxRetries: Maximum # of bad retries.  Default 3
 * retryExpirySeconds: >= 0    default 3600 seconds
 */
public class TimedSecretQuestionChecker implements SecretQuestionChecker
{
    private static final Logger  LOGGER = LogManager.getLogger(TimedSecretQuestionChecker.class);
    private ResourceBundle rBundle  = SelnoliaI18N.getBundle("com.selnolia.reference.authentication.password.AuthenticationResourceBundle");
    /**
     * Holds failed attempts by user login. inListCount reads the count for a login, and remove
     * clears that login.
     */
    private final SimpleTimedQueue m_queue;
    private final int m_maxRetries;
    
    public TimedSecretQuestionChecker()
    {
        Preferences prefs = Preferences.getPreferences("com.selnolia.authentication.password.TimedSecretQuestionChecker");
        m_maxRetries = prefs.getInt("maxRetries",3);
        // Converts seconds to milliseconds; the 1000L keeps the multiplication in long. The
        // default 3600 s becomes 3,600,000 ms.
        m_queue = new SimpleTimedQueue(prefs.getLong("retryExpirySeconds",3600) * 1000L);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Constructed: retryIntervalMS="+m_queue.getExpiryIntervalMS() + " maxRetries="+m_maxRetries);
        }
    }
     
    
    /**
     * Unlike the default constructor, this one takes the interval already in milliseconds.
     */
    public TimedSecretQuestionChecker(int retryIntervalMS, int maxRetries)
    {
        m_queue = new SimpleTimedQueue(retryIntervalMS);
        m_maxRetries = maxRetries;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Constructed: retryIntervalMS="+retryIntervalMS + " maxRetries="+maxRetries);
        }
    }
    
    /**
    * PolicyCheckResult
    * checkSecretAnswer(String secretAnswer, AuthenticationUserContactBean userIdentity)
    *
    *   First, the retry list is checked for the number of past failed retries.
    *   If that number is less max retries allowed, then the hashed secretAnswer is compared with 
    *   the stored result in userIdentity.getSecretAnswer().  If the comparison succeeds, then returns
    *   PolicyCheckResult.NO_ERROR.  If the comparison fails, a new error is entered into the list
    *   for the respective user.
    *
    *   If the number of retries meets or exceeds the maximum limit, then a RESULT_MAX_INCORRECT_LOGINS
    *   PolicyCheckResult is returned without comparing the answer.
    *   
    * @param secretAnswer - Encrypted String
    * @param userIdentity
    * @return PolicyCheckResult
    */
    public PolicyCheckResult checkSecretAnswer(String secretAnswer, AuthenticationUserContactBean userIdentity)
    {
        if (LOGGER.isDebugEnabled()) {
            // Reading the queue size costs work, so it is done only when debug logging is on.
            LOGGER.debug("Entering checkSecretAnswer: identity " + userIdentity
                + " queue.size=" + m_queue.getEventList().size());
        }

        PolicyCheckResult result;
        
        try {
            String userLogin = userIdentity.getUserLogin();
            int badRetryCount = m_queue.inListCount(userLogin);
            // The comparison is strict. With maxRetries 3, attempts after 0, 1 or 2 recorded
            // failures are checked and the next one is blocked. With maxRetries 0, every attempt
            // is blocked.
            if (badRetryCount <  m_maxRetries)
            {
                // The answer goes through a fresh bean's setter and getter so it takes the same
                // form as the stored answer before they are compared.
                IDataAuthenticationUserContact tempUserContactBean = (IDataAuthenticationUserContact) OMWrapper.getObject(AuthenticationUserContactBean.class);
                tempUserContactBean.setSecretAnswer(secretAnswer);
                String newAnswer = tempUserContactBean.getSecretAnswer();
                String savedAnswer = userIdentity.getSecretAnswer();
                // A missing stored answer returns an error but is not recorded as a failure.
                if (savedAnswer == null) {
                    //something wrong, return error and log error
                    result = new PolicyCheckResult(PolicyCheckResult.FIELD_SECRET_ANSWER, PolicyCheckResult.RESULT_FIELD_VALUE_NULL, MessageFormat.format(rBundle.getString("CMGT_AUTHENTICATION_FIELD_VALUE_NULL"), new Object[0]));
                    LOGGER.error("checkSecretAnswer(): null secret savedAnswer. User: " + userLogin);
                }
                else if (savedAnswer.equals(newAnswer))
                {
                    result = PolicyCheckResult.NO_ERROR;
                
                    // Now remove entry from failed list
                    
                    m_queue.remove(userLogin);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("checkSecretAnswer(): Secret Question successfully answered. User: " + userLogin);
                    }
                }
                else
                {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("checkSecretAnswer(): answer mismatch. User: " + userLogin);
                    }
                    //add to failed list and return error                
                    m_queue.add(userLogin);
                                
                    result = new PolicyCheckResult(PolicyCheckResult.FIELD_SECRET_ANSWER,PolicyCheckResult.RESULT_FIELD_VALUE_INVALID, MessageFormat.format(rBundle.getString("CMGT_AUTHENTICATION_AUTH_FAILED"),
                            new Object[0]));
                    LOGGER.warn("checkSecretAnswer(): Incorrect secret savedAnswer. User: " + userLogin);
                }
            }
            else
            {
                    // Attempts made while blocked are also recorded, so the count keeps rising
                    // while the user keeps trying.
                    m_queue.add(userLogin);
                    result = new PolicyCheckResult(PolicyCheckResult.FIELD_SECRET_ANSWER, PolicyCheckResult.RESULT_MAX_INCORRECT_LOGINS, MessageFormat.format(rBundle.getString("CMGT_AUTHENTICATION_MAX_INCORRECT_LOGINS"),
                    new Object[] {new Integer(m_maxRetries)}));
                    LOGGER.warn("checkSecretAnswer(): Max retries exceeded: " + badRetryCount + " User: " + userLogin);
            }
                
        
        }
        catch(DataServicesException e) {
            // Every exception is reported as RESULT_UNKNOWN_USER with a generic system-error
            // message. An exception thrown before add records no failure.
            result = new PolicyCheckResult(PolicyCheckResult.FIELD_SECRET_ANSWER, PolicyCheckResult.RESULT_UNKNOWN_USER, MessageFormat.format(rBundle.getString("CMGT_AUTHENTICATION_SYSTEM_ERROR"), new Object[0]));
            LOGGER.error(e,e);
        }
        catch(ICCException e) {
            result = new PolicyCheckResult(PolicyCheckResult.FIELD_SECRET_ANSWER, PolicyCheckResult.RESULT_UNKNOWN_USER, MessageFormat.format(rBundle.getString("CMGT_AUTHENTICATION_SYSTEM_ERROR"), new Object[0]));
            LOGGER.error(e,e);
        }
        catch(Exception e) {
            result = new PolicyCheckResult(PolicyCheckResult.FIELD_SECRET_ANSWER, PolicyCheckResult.RESULT_UNKNOWN_USER, MessageFormat.format(rBundle.getString("CMGT_AUTHENTICATION_SYSTEM_ERROR"), new Object[0]));
            LOGGER.error(e,e);
        }
        
        return result;
    }

    /**
     * The maximum allowed retries
     */
    public int getMaxRetries()
    {
        return m_maxRetries;
    }

}
