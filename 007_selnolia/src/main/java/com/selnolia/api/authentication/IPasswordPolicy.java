package com.selnolia.api.authentication;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This interface defines the details needed to describe an individual Password Policy.
 */
public interface IPasswordPolicy {
    public String getName();

    /**
     * This is expected to be one of AuthenticationConstants.POLICY_TYPE_* (1 to 4).
     */
    public int getType();

    public boolean isEnabled();

    public String getDescription();

    /**
     * Names are parameter keys such as "NumDays" or "InitMethod" from AuthenticationConstants.
     */
    public String getParamValue(String paramName);

    public String getPolicyClass();

    /**
     * The raw HashMap carries no types, so callers cast the values they read.
     */
    public HashMap getParams();

    /** The Error List is used to customize the messages used for error codes.
     * The number 0 indexed message in the String list is listed.<br>
     * For POLICY_TYPE_PASSWORD the error indices should be defined as follows:<br>
     * <br>0 Change Object Type
     * <br>1 Change Missing
     * <br>2 Change Previously Used */
    public ArrayList getErrorList();


    /** This method runs the policy against the incoming object.
     * @param target the Object against which the Policy will be
     * run.  Check the Policy class for details as to which classes can be run.
     * @return NULL is ok. Otherwise return a PolicyCheckResult
     * that indicates an error (target unknown or not set) or the
     * appropriate data if resetting the password.
     */
    public PolicyCheckResult checkPolicy(HashMap target);

    /** Prints itself out as parmaeter string.*/
    public void debugPrint(String prefix);


}
