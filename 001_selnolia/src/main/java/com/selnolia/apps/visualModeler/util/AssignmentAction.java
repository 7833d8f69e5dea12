package com.selnolia.apps.visualModeler.util;

import com.selnolia.api.apps.visualModeler.IAction;
import com.selnolia.api.exception.ICCException;
import com.selnolia.apps.visualModeler.bean.BizCmgtElement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Object that represents an assignment action within a model.
 */
public class AssignmentAction extends BizCmgtElement implements IAction {

	/**
	 * Holds a property name, a target item name and a formula as plain strings, and any of them
	 * may be null.
	 */
	private static final Logger log = LogManager.getLogger(AssignmentAction.class);
	
	/** Default constructor.
	 *  @throws ICCException if there is a generic exception.
	 */
	public AssignmentAction() 
							throws ICCException {
		// All three values start as null until set.
		propName = null;
		assignItem = null;
		propValue = null;
	}
	
	/** Constructs an assignment action with a name, item and value.
	 * @param propertyName the name of the property
	 * @param assignmentItem the item this action assigns to
	 * @param propertyValue the value given to the assignment
	 * @throws ICCException if there is a generic exception
	 */
	public AssignmentAction(String propertyName, String assignmentItem, 
		String propertyValue) throws ICCException {
		
		propName = propertyName;
		assignItem = assignmentItem;
		propValue = propertyValue;
	}

	/** Provides the name of the property this assignment assigns its value to.
	 * @return The property name of the property which this assignment assigns a value
	 *  to.
	 */
	public String getPropName() {
		return propName;
	}
	
	/** Sets the name of the property this assignment assigns the value to.
	 * 
	 * @param propertyName The name of the property this assignment should assign the 
	 *  value to.
	 * @throws ICCException if there is a generic exception.
	 */
	public void setPropName(String propertyName) throws ICCException {
		propName = propertyName;
	}
	
	/** Provides the name of the item that this assignment assigns its value to.
	 * @return The name of the item this assignment assigns its value to.
	 */
	public String getAssignmentItem() {
		return assignItem;
	}
	
	/** Sets the name of the item that this assignment assigns its value to.
	 * @param assignmentItem The name of the item this assignment assigns to.
	 * @throws ICCException if there is a generic exception.
	 */
	public void setAssignmentItem(String assignmentItem) throws ICCException {
		assignItem = assignmentItem;
	
	}
	
	/** Provides the calculation that this assignment uses to derive its value.
	 * @return The calculation this assignment uses to compute its value.
	 */	
	public String getPropValue() {
		return propValue;
	}
	
	/** Sets the calculation that this assignment should use to derive its value.
	 * @param propertyValue The calculation this assignment should use to derive its 
	 *  value
	 * @throws ICCException if there is a generic exception.
	 */
	public void setPropValue(String propertyValue) throws ICCException {
		propValue = propertyValue;
	}
	
	/**
	 * Appends the xml expression of this object to the given buffer.
     */
    @Override
    public void toXML(StringBuffer outBuffer, int aIndent) 
    							throws ICCException {
        log.debug("writing custom model assignment actions");

        // Each element starts on its own line, indented for aIndent.
        outBuffer.append("\n").append(getIndentation(aIndent));
        // Written as one self-closing element, and every attribute value goes through escapeXML.
        outBuffer.append("<assignmentaction propname=\"")
        			.append(escapeXML(getPropName(), true)).append("\"");
        outBuffer.append(" item=\"")
        			.append(escapeXML(getAssignmentItem(), true)).append("\"");

        // Remove equal sign at beginning
        String propValue = getPropValue();
        // Only one leading '=' is removed: "=A+1" becomes "A+1" and "==x" becomes "=x". Null and
        // empty values are passed on unchanged.
        if ((propValue != null) && (propValue.length() > 0) 
        			&& (propValue.charAt(0) == '=')) {
            propValue = propValue.substring(1);
        }
        outBuffer.append(" formula=\"")
        			.append(escapeXML(propValue, true)).append("\" />");
    }


	protected String propName;
	protected String assignItem;
	protected String propValue;
}
