/*
 * Evaluates rule conditions against a shared IState. test(negated, ...) resolves each side through
 * callFunction, which either reads a RESULT1/RESULT2 entry from the results table or dispatches to
 * a named function handler, and then hands both values to test(left, right, op, nullReturn). That
 * method picks a comparison from the operator and from the type code each IValue reports (0
 * String, 1 Double, 2 list, 3 Integer, 6 Long). setState, setFunctionHandlers and, for RESULT
 * lookups, setResults must be called before testing, because these methods read the fields without
 * null checks. result1Type carries state from one RESULT lookup to the next.
 */
package com.selnolia.apps.pricingMgr.priceListRules;

import com.selnolia.api.appservices.rulesEngine.IListType;
import com.selnolia.api.appservices.rulesEngine.IRule;
import com.selnolia.api.appservices.rulesEngine.IRuleFunctionHandler;
import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.appservices.rulesEngine.IStateEntry;
import com.selnolia.api.appservices.rulesEngine.IValue;
import com.selnolia.dcm.core.SelnoliaRequest;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This file define pricing and policy rule object.
 * 
 * 	All rule file subclass this Rule class. 
 * 
 */
public abstract class AbstractPriceListRule implements IRule, Cloneable {
	/** Logger for this class * */
	private static final Logger LOG = LogManager.getLogger(AbstractPriceListRule.class);

	/** Encapsulated business object context/variables * */
	protected IState m_state = null;

	/** Whether this rule has fired yet * */
	private boolean m_hasFired = false;

	/** Function handlers available to rule * */
	protected HashMap m_functionHandlers = null;

	/** Result parameters * */
	public Hashtable results = null;

	/**
	 * Type of the last resolved RESULT1/RESULT2 value, used to convert literal
	 * results. 0 = String 1 = Double 2 = List 3 = Integer 6 = Date
	 */
	private int result1Type = 1;

	public Object clone() {
		return null;
	}

	/** Sets the state context * */
	public void setState(IState state) {
		m_state = state;
	}

	/** Gets the state context * */
	public IState getState() {
		return m_state;
	}

	/** Gets name of rule * */
	public String getRuleName() {
		return "AbstractPriceListRule";
	}

	/** Check to see if this rule has fired * */
	public boolean getHasFired() {
		return m_hasFired;
	}

	/** Set the has fired variable * */
	public void setHasFired(boolean hasFired) {
		m_hasFired = hasFired;
	}

	/** Set the function handlers * */
	public void setFunctionHandlers(HashMap table) {
		m_functionHandlers = table;
	}

	/** Get the classification of rule * */
	public String getClassification() {
		return "";
	}

	/** Get the priority of rule * */
	public long getPriority() {
		return 50;
	}

	/** Helper functions for list manipulation * */
	private boolean contains(String toCheck, ArrayList inList) {
		return inList.contains(toCheck);
	}

	private boolean contains(Integer toCheck, ArrayList inList) {
		return inList.contains(toCheck);
	}

	private boolean contains(Double toCheck, ArrayList inList) {
		return inList.contains(toCheck);
	}

	/**
	 * Hands back the list's elements as stored and returns null when the value is not type 2, so
	 * callers must pass list values only.
	 */
	private ArrayList buildArrayList(IValue listProp) {
		ArrayList ret = null;

		if (listProp.getType() == 2) {
			IListType list = (IListType) listProp.getValue();
			ret = (ArrayList) list.getValues();
		}

		return ret;
	}

	/**
	 * Parses each element to Integer for type 3 or Double for type 1, and keeps it as a String for
	 * any other type. An element that fails to parse or cast is added as its toString() text
	 * instead. For example, ["5", "x"] with type 3 becomes [Integer 5, "x"], so "x" can never
	 * equal the Integer being searched for.
	 */
	private ArrayList buildArrayList(IValue listProp, int type) {
		ArrayList ret = null;

		if (listProp.getType() == 2) {
			IListType list = (IListType) listProp.getValue();
			ArrayList temp = (ArrayList) list.getValues();

			ret = new ArrayList();
			for (int i = 0; i < temp.size(); i++) {
				try {
					if (type == 3) {
						ret.add(new Integer((String) temp.get(i)));
					} else if (type == 1) {
						ret.add(new Double((String) temp.get(i)));
					} else { // Assume it's a string
						ret.add((String) temp.get(i));
					}
				} catch (Exception e) {
					ret.add(temp.get(i).toString());
				}
			}
		}

		return ret;
	}

	/**
	 * Matching uses ArrayList.contains, so string membership is case-sensitive, unlike the
	 * equality in testString. "contains" acts like "in" here because test swaps the operands
	 * before calling testList for it.
	 */
	private boolean checkStringInList(IValue left, IValue right, String op) {
		String toCheck = (String) left.getValue();
		ArrayList listValues = buildArrayList(right);

		if (op.equalsIgnoreCase("in") || op.equalsIgnoreCase("contains")) {
			return contains(toCheck, listValues);
		} else if (op.equalsIgnoreCase("not in")) {
			return !contains(toCheck, listValues);
		}
		return false;
	}

	/**
	 * Only elements that parsed as Integer can match, since Integer.equals rejects the leftover
	 * String elements.
	 */
	private boolean checkIntegerInList(IValue left, IValue right, String op) {
		Integer toCheck = (Integer) left.getValue();
		ArrayList listValues = buildArrayList(right, 3);

		if (op.equalsIgnoreCase("in") || op.equalsIgnoreCase("contains")) {
			return contains(toCheck, listValues);
		} else if (op.equalsIgnoreCase("not in")) {
			return !contains(toCheck, listValues);
		}
		return false;
	}

	/**
	 * Both list text and left value are compared as Double, so list entries "10" and "10.0" both
	 * parse to 10.0 and match a left value of 10.0.
	 */
	private boolean checkNumericInList(IValue left, IValue right, String op) {
		Double toCheck = (Double) left.getValue();
		ArrayList listValues = buildArrayList(right, 1);

		if (op.equalsIgnoreCase("in") || op.equalsIgnoreCase("contains")) {
			return contains(toCheck, listValues);
		} else if (op.equalsIgnoreCase("not in")) {
			return !contains(toCheck, listValues);
		}
		return false;
	}

	/**
	 * The op argument is not used. The result is true when both lists have the same size and every
	 * left element equals, case-sensitively, some right element, so order does not matter:
	 * ["a","b"] equals ["b","a"]. Elements are cast to String, so both lists must hold strings.
	 */
	private boolean checkListEqualsList(IValue left, IValue right, String op) {
		ArrayList toCheck = buildArrayList(left);
		ArrayList listValues = buildArrayList(right);

		if (toCheck.size() != listValues.size()) {
			return false;
		}

		for (int i = 0; i < toCheck.size(); i++) {
			boolean found = false;

			for (int j = 0; j < listValues.size() && !found; j++) {
				String val = (String) listValues.get(j);
				if (val.equals((String) toCheck.get(i))) {
					found = true;
				}
			}

			if (!found) {
				return false;
			}
		}

		return true;
	}

	/**
	 * "in" and "contains" need every left element to be in the right list, and "not in" needs none
	 * to be. An empty left list passes both. Example: ["a"] in ["a","b"] is true, while ["a","c"]
	 * not in ["a","b"] is false.
	 */
	private boolean checkListInList(IValue left, IValue right, String op) {
		ArrayList toCheck = buildArrayList(left);
		ArrayList listValues = buildArrayList(right);

		if (op.equalsIgnoreCase("in") || op.equalsIgnoreCase("contains")) {
			// Check to make sure all toCheck values are in listValues
			for (int i = 0; i < toCheck.size(); i++) {
				if (!listValues.contains((String) toCheck.get(i))) {
					return false;
				}
			}

			return true;
		} else if (op.equalsIgnoreCase("not in")) {
			for (int i = 0; i < toCheck.size(); i++) {
				if (listValues.contains((String) toCheck.get(i))) {
					return false;
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Dispatches on the left type when the right side is a list. Any other pair, such as a Long or
	 * a list against a scalar, stays false. With two lists, "==" and "=" go to the equality check
	 * and every other operator goes to checkListInList.
	 */
	protected boolean testList(IValue left, IValue right, String op) {
		boolean ret = false;

		if ((left.getType() == 0) && (right.getType() == 2)) {
			ret = checkStringInList(left, right, op);
		} else if ((left.getType() == 1) && (right.getType() == 2)) {
			ret = checkNumericInList(left, right, op);
		} else if ((left.getType() == 3) && (right.getType() == 2)) {
			ret = checkIntegerInList(left, right, op);
		} else if ((left.getType() == 2) && (right.getType() == 2)) {
			if (op.equals("==") || op.equals("=")) {
				ret = checkListEqualsList(left, right, op);
			} else {
				ret = checkListInList(left, right, op);
			}
		}

		return ret;
	}

	/** Test helper functions * */
	protected boolean testInteger(IValue left, IValue right, String op) {
		// test(left, right, ...) calls this only when both types are 3. An operator outside the
		// six listed leaves the result false.
		int leftInt = ((Integer) left.getValue()).intValue();
		int rightInt = ((Integer) right.getValue()).intValue();
		boolean ret = false;

		if ((op.equalsIgnoreCase("==")) || (op.equalsIgnoreCase("="))) {
			if (leftInt == rightInt) {
				ret = true;
			}
		} else if (op.equalsIgnoreCase(">")) {
			if (leftInt > rightInt) {
				ret = true;
			}
		} else if (op.equalsIgnoreCase(">=")) {
			if (leftInt >= rightInt) {
				ret = true;
			}
		} else if (op.equalsIgnoreCase("<")) {
			if (leftInt < rightInt) {
				ret = true;
			}
		} else if (op.equalsIgnoreCase("<=")) {
			if (leftInt <= rightInt) {
				ret = true;
			}
		} else if ((op.equalsIgnoreCase("<>")) || (op.equalsIgnoreCase("!="))) {
			if (leftInt != rightInt) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Comparison is exact, with no tolerance for rounding.
	 */
	protected boolean testDouble(IValue left, IValue right, String op) {
		double leftVal = ((Double) left.getValue()).doubleValue();
		double rightVal = ((Double) right.getValue()).doubleValue();
		boolean ret = false;

		if ((op.equalsIgnoreCase("==")) || (op.equalsIgnoreCase("="))) {
			if (leftVal == rightVal) {
				ret = true;
			}
		} else if (op.equalsIgnoreCase(">")) {
			if (leftVal > rightVal) {
				ret = true;
			}
		} else if (op.equalsIgnoreCase(">=")) {
			if (leftVal >= rightVal) {
				ret = true;
			}
		} else if (op.equalsIgnoreCase("<")) {
			if (leftVal < rightVal) {
				ret = true;
			}
		} else if (op.equalsIgnoreCase("<=")) {
			if (leftVal <= rightVal) {
				ret = true;
			}
		} else if ((op.equalsIgnoreCase("<>")) || (op.equalsIgnoreCase("!="))) {
			if (leftVal != rightVal) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Equality and inequality ignore case and treat two nulls as equal. The ordering operators use
	 * compareTo, which is case-sensitive and needs both strings non-null. For example, "abc" ==
	 * "ABC" is true, and "abc" > "ABC" is also true because lowercase letters sort after
	 * uppercase.
	 */
	protected boolean testString(IValue left, IValue right, String op) {
		String leftVal = (String) left.getValue();
		String rightVal = (String) right.getValue();
		boolean ret = false;

		if ((op.equalsIgnoreCase("==")) || (op.equalsIgnoreCase("="))) {
			if (((leftVal != null) && (rightVal == null)) || ((leftVal == null) && (rightVal != null))) {
				ret = false;
			} else if ((leftVal == null) && (rightVal == null)) {
				ret = true;
			} else if (leftVal.equalsIgnoreCase(rightVal)) {
				ret = true;
			}
		} else if (op.equalsIgnoreCase(">")) {
			if (leftVal.compareTo(rightVal) > 0) {
				ret = true;
			}
		} else if (op.equalsIgnoreCase(">=")) {
			if (leftVal.compareTo(rightVal) >= 0) {
				ret = true;
			}
		} else if (op.equalsIgnoreCase("<")) {
			if (leftVal.compareTo(rightVal) < 0) {
				ret = true;
			}
		} else if (op.equalsIgnoreCase("<=")) {
			if (leftVal.compareTo(rightVal) <= 0) {
				ret = true;
			}
		} else if ((op.equalsIgnoreCase("<>")) || (op.equalsIgnoreCase("!="))) {
			if ((leftVal == null) ? (rightVal != null) : !leftVal.equalsIgnoreCase(rightVal)) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Type 6 values are held as Long, so dates compare as plain long numbers.
	 */
	protected boolean testDate(IValue left, IValue right, String op) {
		long leftLong = ((Long) left.getValue()).longValue();
		long rightLong = ((Long) right.getValue()).longValue();

		boolean ret = false;

		if ((op.equalsIgnoreCase("==")) || (op.equalsIgnoreCase("="))) {
			if (leftLong == rightLong) {
				ret = true;
			}
		} else if (op.equalsIgnoreCase(">")) {
			if (leftLong > rightLong) {
				ret = true;
			}
		} else if (op.equalsIgnoreCase(">=")) {
			if (leftLong >= rightLong) {
				ret = true;
			}
		} else if (op.equalsIgnoreCase("<")) {
			if (leftLong < rightLong) {
				ret = true;
			}
		} else if (op.equalsIgnoreCase("<=")) {
			if (leftLong <= rightLong) {
				ret = true;
			}
		} else if ((op.equalsIgnoreCase("<>")) || (op.equalsIgnoreCase("!="))) {
			if (leftLong != rightLong) {
				ret = true;
			}
		}

		return ret;
	}

	/** Main testing function * */
	protected boolean test(IValue left, IValue right, String op, boolean nullReturn) {
		// Checks run in a fixed order and the first match wins. A null side returns nullReturn.
		// Then "in"/"not in" go to testList, and "contains" goes there with the operands swapped,
		// since its left side is the list. Next comes list equality, then a type mismatch returns
		// false, and only after that the per-type comparison. Example: Integer 5 == Double 5.0 is
		// false because the types differ.
		boolean ret = false;

		/** Check if either of the values is null, if so return appropriately * */
		if (left == null) {
			if (m_state.getLog() != null) {
				m_state.log("      Left property is null, taking null action return");
			}
			ret = nullReturn;
		} else if (right == null) {
			if (m_state.getLog() != null) {
				m_state.log("      Right property is null, taking null action return");
			}
			ret = nullReturn;
		}

		/** Are we testing for inclusion in a list? * */
		else if (op.equalsIgnoreCase("in") || op.equalsIgnoreCase("not in")) {
			ret = testList(left, right, op);
		} else if (op.equalsIgnoreCase("contains")) {
			ret = testList(right, left, op);
		}

		/** Are we testing for list equality? * */
		else if ((left.getType() == 2) && (right.getType() == 2) && (op.equalsIgnoreCase("==") || op.equalsIgnoreCase("="))) {
			ret = testList(left, right, op);
		}

		/** Check if both values have the same type * */
		else if (left.getType() != right.getType()) {
			if (m_state.getLog() != null) {
				m_state.log("      Left hand side property type and right hand property type do not match, returning false");
			}
			ret = false;
		}

		/** or proceed to testing the operation * */
		else if (left.getType() == 3) {
			ret = testInteger(left, right, op);
		} else if (left.getType() == 2) {
			// Two lists reach this branch only with an operator other than "in", "not in",
			// "contains", "==" or "=", and the result stays false.
			if (m_state.getLog() != null) {
				m_state.log("      Left hand side property type and right hand property are both arrays (we cannot test these), returning false");
			}
		} else if (left.getType() == 1) {
			ret = testDouble(left, right, op);
		} else if (left.getType() == 0) {
			ret = testString(left, right, op);
		} else if (left.getType() == 6) {
			ret = testDate(left, right, op);
		}

		/** log the results * */
		String leftString = null;
		String rightString = null;

		if (left != null) {
			leftString = left.toString();
		} else {
			leftString = "null";
		}

		if (right != null) {
			rightString = right.toString();
		} else {
			rightString = "null";
		}

		// A trace line is written for every outcome, the nullReturn cases included, where the
		// missing side prints as null.
		if (ret) {
			if (m_state.getLog() != null) {
				m_state.log("          TRUE:  " + leftString + " " + op + " " + rightString);
			}
		} else {
			if (m_state.getLog() != null) {
				m_state.log("          FALSE: " + leftString + " " + op + " " + rightString);
			}
		}
		return ret;
	}

	/**
	 * The key must match exactly. callFunction lowercases names first, so handlers reachable from
	 * rules must be registered under lowercase keys. A missing key logs a warning and returns
	 * null.
	 */
	public IRuleFunctionHandler getFunctionHandler(String functionName) {
		if (this.m_functionHandlers.containsKey(functionName)) {
			return (IRuleFunctionHandler) this.m_functionHandlers.get(functionName);
		} else {
			LOG.warn(" No Function Handler exists for function: " + functionName);
			return null;
		}
	}

	/**
	 * For RESULT1/RESULT2, a key such as "RESULT1(price)" maps to text of the form "func::prop". A
	 * missing key returns null. The named function is then resolved recursively, so an entry can
	 * chain to another RESULT entry. Any other name is lowercased and passed, with prop and the
	 * shared state, to its handler. A missing handler or a null handler result yields null.
	 */
	protected IValue callFunction(String f, String prop) {
		IValue ret = null;

		// The match is case-sensitive, so "result1" goes to the handler path instead.
		if (f.equals("RESULT1") || f.equals("RESULT2")) {
			String resultKey = f + "(" + prop + ")";
			String value = (String) results.get(resultKey);
			if (value == null) {
				return null;
			}
			// The stored text must contain "::", otherwise indexOf gives -1 and substring throws
			// StringIndexOutOfBoundsException. For example, "lookup::price" splits into "lookup"
			// and "price".
			String funcName = value.substring(0, value.indexOf("::"));
			String propName = value.substring(value.indexOf("::") + 2);

			// A literal result converts the stored text after "::" to the type of the most recent
			// non-literal RESULT value resolved on this instance. That type is Double (1) until one resolves, so the
			// order of calls changes the outcome. Text that does not parse throws
			// NumberFormatException.
			if (funcName.equalsIgnoreCase("literal")) {
				if (result1Type == 3) {
					return new PriceListValue(new Integer(propName), 3);
				} else if (result1Type == 1) {
					return new PriceListValue(new Double(propName), 1);
				} else if (result1Type == 6) {
					return new PriceListValue(new Long(propName), 6);
				} else {
					return new PriceListValue(new String(propName), 0);
				}
			}

			// A null result leaves the previously remembered type in place for later literal
			// entries.
			IValue temp1 = callFunction(funcName, propName);
			if (temp1 != null) {
				result1Type = temp1.getType();
			}

			return temp1;
		}

		String func = f.toLowerCase();
		IRuleFunctionHandler rfHandler = getFunctionHandler(func);

		if (null == rfHandler) {
			if (m_state.getLog() != null) {
				m_state.log("        Function handler doesnt exists for " + func);
			}
		} else {
			ret = rfHandler.handle(m_state, prop);
			if (ret == null) {
				if (m_state.getLog() != null) {
					m_state.log("        " + f + "(" + prop + ") = NULL");
				}
			}
		}

		return ret;
	}

	/**
	 * A right side named "literal" in any case is not looked up. Its text is converted to the left
	 * value's type so that the same-type check can pass. Negation is applied last, so a null side
	 * yields !nullReturn when negated.
	 */
	protected boolean test(boolean negated, String leftFunc, String leftProp, String op, String rightFunc,
			String rightProp, boolean nullReturn) {
		boolean ret = false;

		String logMessage = (leftFunc + "(" + leftProp + ") " + op + rightFunc + "(" + rightProp + ")" + " [nullreturn="
				+ nullReturn + "]");

		if (LOG.isDebugEnabled()) {
			LOG.debug("Testing: negated=" + negated + " " + leftFunc + "(" + leftProp + ") " + op + rightFunc + "("
					+ rightProp + ")" + " nullreturn=" + nullReturn);
		}

		if (m_state.getLog() != null) {
			m_state.log("RULE " + this.getRuleName() + " TESTING: " + logMessage);
			m_state.log("       TESTING:" + leftFunc + "(" + leftProp + ") " + op + rightFunc + "(" + rightProp + ")"
					+ " [nullreturn=" + nullReturn + "]");
		}

		if (!rightFunc.equalsIgnoreCase("literal")) {
			ret = test(callFunction(leftFunc, leftProp), callFunction(rightFunc, rightProp), op, nullReturn);
		} else {
			IValue lhs = callFunction(leftFunc, leftProp);
			IValue rhs = null;

			// A missing or String left value is compared against rightProp as plain text. For a
			// list on the left, rhs stays null and the result becomes nullReturn.
			if ((lhs == null) || (lhs.getType() == 0)) {
				rhs = new PriceListValue(rightProp, 0);
			} else {

				// Convert rightProp to correct data type of lhs and
				// send to test
				if (lhs.getType() == 3) {
					rhs = new PriceListValue(new Integer(rightProp), 3);
				} else if (lhs.getType() == 1) {
					// For example, a left Double 12.5 with rightProp "10" gives rhs Double 10.0,
					// so ">" returns true. Text that does not parse throws NumberFormatException.
					rhs = new PriceListValue(new Double(rightProp), 1);
				} else if (lhs.getType() == 6) {
					rhs = new PriceListValue(new Long(rightProp), 6);
				}
			}

			ret = test(lhs, rhs, op, nullReturn);
		}

		/** Take into account negation * */
		if (negated) {
			ret = !ret;
		}

		return ret;
	}

	/**
	 * A function to determine whether a certain property exists
	 * 
	 * @param prop
	 *            String representing the name of the property to check
	 * 
	 * @return true if the property exists in the state
	 */
	public boolean exists(String prop) {
		return m_state.exists(prop);
	}

	/**
	 * A function to determine whether two properties exist
	 * 
	 * @param prop1
	 *            String representing the name of the property to check
	 * @param prop2
	 *            String representing the name of the property to check; if
	 *            null only prop1 is checked
	 * 
	 * @return true if the properties exist in the state
	 */
	public boolean exists(String prop1, String prop2) {
		if (null != prop2) {
			return (m_state.exists(prop1) && m_state.exists(prop2));
		} else {
			return m_state.exists(prop1);
		}
	}

	public boolean isConstraintRule() {
		return false;
	}

	public String getLeftFunc() {
		return null;
	}

	public String getLeftProp() {
		return null;

	}

	public String getRelationalOperator() {
		return null;
	}

	public String getRightFunc() {
		return null;
	}

	public String getRightProp() {
		return null;
	}

	public boolean getIsPositiveConstraint() {
		return true;
	}

	public long getStartDate() {
		return 0;
	}

	public long getEndDate() {
		return 0;
	}

	/**
	 * The table is stored by reference, so later changes the caller makes to it are seen by
	 * callFunction.
	 */
	public void setResults(Hashtable results) {
		this.results = results;
	}

	/**
	 * Writes the exception, the current request's parameters and every state property to the debug
	 * log. The stack trace is still formatted when debug logging is off.
	 */
	public void dumpLogInfo(Exception e) {
		SelnoliaRequest req = SelnoliaRequest.getCurrentRequest();

		String ruleName;
		ArrayList props;
		StringWriter sw;

		ruleName = getRuleName();
		props = m_state.getProperties();
		sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		String exceptionLog = null;
		IStateEntry se = null;
		StringTokenizer st = null;
		m_state.getCurrentObject();
		int i = 0;

		// A name such as "Discount ==> fires on x" is cut to "Discount".
		if ((i = ruleName.indexOf(" ==> fires on")) >= 0) {
			ruleName = ruleName.substring(0, i).trim();
		}

		e.printStackTrace(pw);
		pw.close();

		if (LOG.isDebugEnabled()) {
			LOG.debug(ruleName + " --caught exception");
		}

		// Splitting on CR and LF gives one log line per stack frame. StringTokenizer skips the
		// empty token between \r and \n.
		if ((exceptionLog = sw.getBuffer().toString()) != null) {
			st = new StringTokenizer(exceptionLog, "\r\n");
			while (st.hasMoreTokens()) {
				String line = st.nextToken();
				if (LOG.isDebugEnabled()) {
					LOG.debug(ruleName + " ----" + line);
				}
			}
		}

		if (req != null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(ruleName + " ---dumping request info");
			}

			for (Enumeration reqenum = req.getParameterNames(); reqenum.hasMoreElements();) {
				StringBuffer buf = new StringBuffer();

				String nextElem = (String) reqenum.nextElement();
				String values[] = req.getParameterValues(nextElem);
				int valCount = values.length;

				buf.append(nextElem).append("=");
				// A parameter with several values is bracketed, so values 10 and 20 log as
				// price=[10,20], while a single value logs as price=10.
				if (valCount > 1) {
					buf.append("[");
				}
				for (int j = 0; j < valCount; j++) {
					if (j > 0) {
						buf.append(",");
					}
					buf.append(values[j]);
				}

				if (valCount > 1) {
					buf.append("]");
				}

				if (LOG.isDebugEnabled()) {
					LOG.debug(ruleName + " ----" + buf.toString());
				}
			}
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug(ruleName + " ---dumping state");
		}
		for (i = 0; i < props.size(); i++) {
			se = (IStateEntry) props.get(i);
			if (LOG.isDebugEnabled()) {
				LOG.debug(ruleName + " ----" + se.getPath() + "." + se.getName() + "=" + se.getProperty().getValue().toString());
			}
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug(ruleName + " --done");
		}
	}
}
