package com.selnolia.apps.visualModeler.util;

import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class contains common functions useful throughout the code.
 *
 */
public class UtilityFunctions {

    private static final Logger log = LogManager.getLogger(UtilityFunctions.class);

    /**
     * This function gets the value for the key from the bundle.
     * @param key
     * @return
     * @throws com.selnolia.api.exception.ICCException
     */
    public static String lookupVMResString(String  key) throws ICCException {
        try {
            ResourceBundle  bundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.visualModeler.VMResourceBundle");
            // ResourceBundle.getString throws MissingResourceException for an unknown key. The
            // caller then gets an ICCException without a message; the key only appears in the log.
            String  value = bundle.getString(key);
            return value;
        }
        catch (MissingResourceException mre) {
            log.error("Cannot find resource for " + key);
            throw new ICCException();
        }
    }

    /**
     * This function constructs an ICCException and throws it.
     * @param s
     * @throws com.selnolia.api.exception.ICCException
     */
    static public void constructAndThrowException(String  s) throws ICCException  {
         // Always throws; the stack trace is printed before the exception leaves.
         ICCException e = new ICCException(s);
         e.printStackTrace();
         throw e;
    }

    /**
     * This is to extract the UI properties for a model
     * it takes a string of properties and their values in the following format
     * param1|value1,param2|value2,param3|value3
     * @param params
     * @param param
     * @return
     */
    public static String  getValue(String  params, String param)
    {
	int  idx;

	// Null or empty input on either side returns null.
	if(params==null || params.length()<1 || param==null || param.length()<1) {
	    return null;
        }

	int  paramsLen = params.length();
	int  paramLen = param.length();

	idx = params.indexOf(param);
	while(idx!=-1 && ((idx>0 && params.charAt(idx-1)!=',') || (idx+paramLen<paramsLen && params.charAt(idx+paramLen)!='|'))) {
	    idx = params.indexOf(param, idx+1);
        }
	// Also null when the match ends at the very end of params, leaving no room for a value.
	if(idx==-1 || (idx+paramLen)>=paramsLen) {
	    return null;
        }

	// The value starts after the first '|' following the match and ends at the first ',' after it.
	// Example: params "a|1,b|2" with param "b" returns "2".
	idx++;
	String  temp = params.substring(idx);
	idx = temp.indexOf("|");
	if(idx==-1) {
	    return null;
        }

	int  idx1 = temp.indexOf(",", idx);
	if(idx1==-1) {
	    return temp.substring(idx+1);
        }

	return temp.substring(idx+1, idx1);
    }

    /**
     * This method tells you if the property is UI property or not.
     * @param propName
     * @return
     */
    public static boolean isUIProperty(String  propName) {

	// propName must not be null. Only the prefixes "UI:" and "CONFIG:" count, and case matters.
	boolean isUIProp = (propName.startsWith("UI:")||propName.startsWith("CONFIG:"));
	return isUIProp;
    }

    /** props itself, or when bIgnoreUIProps a new list of props without the UI properties. */
    public static ArrayList withoutUIProps(ArrayList props, boolean bIgnoreUIProps) {
        if (!bIgnoreUIProps) {
            return props;
        }
        ArrayList result = new ArrayList();
        Iterator i = props.iterator();
        while (i.hasNext()) {
            IBizProperty p = (IBizProperty) i.next();
            if (!isUIProperty(p.getName())) {
                result.add(p);
            }
        }
        return result;
    }

}
