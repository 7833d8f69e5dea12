package com.selnolia.apps.configurator.rules;

import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.appservices.rulesEngine.IListType;
import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.appservices.rulesEngine.IPropertyList;
import com.selnolia.api.appservices.rulesEngine.IRule;
import com.selnolia.api.appservices.rulesEngine.IRuleFunctionHandler;
import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.appservices.rulesEngine.IStateEntry;
import com.selnolia.api.appservices.rulesEngine.IValue;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.configurator.bean.OptionClassBean;
import com.selnolia.apps.configurator.main.ConfigState;
import com.selnolia.apps.configurator.main.ConfigStateEntry;
import com.selnolia.apps.configurator.model.ConfigProperties;
import com.selnolia.apps.configurator.model.ConfigProperty;
import com.selnolia.apps.configurator.model.ConfigValue;
import com.selnolia.apps.configurator.model.ModelActions;
import com.selnolia.dcm.core.SelnoliaRequest;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base for configurator rules. It provides typed comparison of IValues, function calls,
 * assignments and filters over the shared IState. Type codes used throughout: 0 string, 1 Double,
 * 2 list, 3 Integer, 6 date as Long milliseconds. m_state must be set before any test, assignment
 * or filter.
 */
public abstract class AbstractConfigRule implements IRule, Cloneable
{
  private static final Logger log = LogManager.getLogger(AbstractConfigRule.class);

  public static final int ENTRY_PHASE = 0;
  public static final int PREEXPAND_PHASE = 1;
  public static final int EXPAND_PHASE = 2;
  public static final int POSTEXPAND_PHASE = 3;
  public static final int INFERENCE_PHASE = 4;

  protected IState m_state = null;
  protected HashMap m_functionHandlers = null;
  protected ModelActions m_actionList = null;

  private boolean m_hasFired = false;

  @Override
  public Object clone()
  {
    // rules are not cloned
    return null;
  }

  public abstract String getFiringPhase();

  @Override
  public boolean getHasFired()
  {
    return m_hasFired;
  }

  public void setHasFired(boolean hasFired)
  {
    m_hasFired = hasFired;
  }

  public void setState(IState state)
  {
    m_state = state;
  }

  public IState getState()
  {
    return m_state;
  }

  @Override
  public String getRuleName()
  {
    return "AbstractConfigRule";
  }

  public void setFunctionHandlers(HashMap table)
  {
    m_functionHandlers = table;
  }

  private boolean contains(String toCheck, ArrayList inList)
  {
    return inList.contains(toCheck);
  }

  private boolean contains(Integer toCheck, ArrayList inList)
  {
    return inList.contains(toCheck);
  }

  private boolean contains(Double toCheck, ArrayList inList)
  {
    return inList.contains(toCheck);
  }


  /**
   * Returns the list's own values without conversion, or null when listProp is not a list.
   */
  private ArrayList buildArrayList(IValue listProp)
  {
    ArrayList ret = null;
    if (listProp.getType() == 2)
    {
      IListType list = (IListType)listProp.getValue();
      ret = (ArrayList)list.getValues();
    }
    return ret;
  }

  /**
   * Converts each value to Integer (type 3) or Double (type 1) so contains compares like with
   * like, since Integer 1 never equals Double 1.0. A value that fails to convert is kept as its
   * string and so never matches; e.g. ["1","2.5","x"] with type 3 gives [1, "2.5", "x"].
   */
  private ArrayList buildArrayList(IValue listProp, int type)
  {
    ArrayList ret = null;
    if (listProp.getType() == 2)
    {
      IListType list = (IListType)listProp.getValue();
      ArrayList temp = (ArrayList)list.getValues();
      ret = new ArrayList();
      for (int i=0; i < temp.size(); i++)
      {
        try
        {
          if (type == 3)
          {
            ret.add(new Integer((String)temp.get(i)));
          }
          else if (type == 1)
          {
            ret.add(new Double((String)temp.get(i)));
          }
          else
            ret.add(((String)temp.get(i)));
        }
        catch (Exception e)
        {
          ret.add(temp.get(i).toString());
        }
      }
    }
    return ret;
  }

  /**
   * Unlike foreach, candidates come from the model's property-usage metadata rather than the
   * state, and a new state entry is built for each item holding searchProp. Returns null when
   * bindProp is already bound or nothing is found, so callers must allow for null.
   */
  protected Iterator foreverywhere(String searchProp, String bindProp)
  {
    ConfigState state = (ConfigState)getState();
    ArrayList bindMatches = state.buildMatchingEntriesList(bindProp);
    ForEachIterator iterator = null;

    if ((bindMatches != null) && (bindMatches.size() != 0))
    {
     state.log("in call foreverywhere("+searchProp+" as "+bindProp+
               ") a  value for "+bindProp+" already exists in the state");
    }
    else
    {
      IModelBean model = state.getModel();

      ArrayList potentialPlaces = model.getPropertyUsage(searchProp);
      ArrayList synthesizedStateEntries = new ArrayList();
      for (int i=0; ((potentialPlaces != null) && (i < potentialPlaces.size())); i++)
      {
        Integer id = (Integer)potentialPlaces.get(i);
        try
        {
          IItemBean item = model.getObject(id.intValue());
          IPropertyList allProps = item.getProperties();
          // Items that lack the property, or whose id cannot be resolved, are skipped without
          // logging.
          if (allProps.exist(searchProp))
          {
            IProperty prop =  allProps.get(searchProp);
            ConfigStateEntry se = new ConfigStateEntry(item.getFullName(), prop);
            synthesizedStateEntries.add(se);
          }
          else
          {
            // a configError has occurred, because
            // the model metadata says to expect this property here
          }
        }
        catch (SelnoliaException e){
          // a configError has Occurred, as we are refering to a non-existent
          // object.  Normally this shouldn't really happen
        }
      }
      if ((synthesizedStateEntries != null) && (synthesizedStateEntries.size() > 0))
      {
        iterator = new ForEachIterator(this, synthesizedStateEntries, state, bindProp, searchProp);
      }
      else
      {
        state.log("in call foreverywhere("+searchProp+" as "+bindProp+
                  ") no values were found for "+searchProp);
        iterator = null;
      }
    }
    return (Iterator)iterator;
  }

  /**
   * Returns null when bindProp already has entries in the state. Otherwise the iterator is built
   * from whatever entries match searchProp.
   */
  protected Iterator foreach(String searchProp, String bindProp)
  {
    ConfigState state = (ConfigState)getState();
    ArrayList bindMatches = state.buildMatchingEntriesList(bindProp);
    ForEachIterator iterator = null;
    if ((bindMatches != null) && (bindMatches.size() != 0))
    {
     state.log("in call foreach("+searchProp+" as "+bindProp+
               ") a  value for "+bindProp+" already exists in the state");
    }
    else
    {
      ArrayList matchingValues = state.buildMatchingEntriesList(searchProp);
      iterator = new ForEachIterator(this, matchingValues, state, bindProp, searchProp);
    }
    return (Iterator)iterator;
  }

  private boolean checkStringInList(IValue left, IValue right, String op)
  {
    String toCheck = (String)left.getValue();
    ArrayList listValues = buildArrayList(right);
    if (op.equalsIgnoreCase("in") || op.equalsIgnoreCase("contains"))
    {
      return(contains(toCheck, listValues));
    }
    else if (op.equalsIgnoreCase("not in"))
    {
      return (!contains(toCheck, listValues));
    }
    else
      return false;
  }

  private boolean checkIntegerInList(IValue left, IValue right, String op)
  {
    Integer toCheck = (Integer)left.getValue();
    ArrayList listValues = buildArrayList(right, 3);
    if (op.equalsIgnoreCase("in") || op.equalsIgnoreCase("contains"))
    {
      return(contains(toCheck, listValues));
    }
    else if (op.equalsIgnoreCase("not in"))
    {
      return (!contains(toCheck, listValues));
    }
    else
      return false;
  }

  /**
   * Values are compared as Doubles, so left 2.5 "in" ["2.50","3"] is true because "2.50" parses to
   * 2.5.
   */
  private boolean checkNumericInList(IValue left, IValue right, String op)
  {
    Double toCheck = (Double)left.getValue();
    ArrayList listValues = buildArrayList(right, 1);
    if (op.equalsIgnoreCase("in") || op.equalsIgnoreCase("contains"))
    {
      return(contains(toCheck, listValues));
    }
    else if (op.equalsIgnoreCase("not in"))
    {
      return (!contains(toCheck, listValues));
    }
    else
      return false;
  }

  /**
   * Lists are equal when they have the same size and each left value appears in the right list.
   * Order is ignored and values compare case-sensitively.
   */
  private boolean checkListEqualsList(IValue left, IValue right, String op)
  {
    ArrayList toCheck = buildArrayList(left);
    ArrayList listValues = buildArrayList(right);
    if (toCheck.size() != listValues.size())
      return false;
    for (int i=0; i<toCheck.size(); i++)
    {
      boolean found = false;
      for (int j =0; (j < listValues.size() && !found); j++)
      {
        String val = (String)listValues.get(j);
        if (val.equals((String)toCheck.get(i)))
        {
          found = true;
        }
      }
      if (!found)
        return false;
    }
    return true;
  }

  /**
   * An empty left list gives true for both "in" and "not in". Unknown operators give false.
   */
  private boolean checkListInList(IValue left, IValue right, String op)
  {
    ArrayList toCheck = buildArrayList(left);
    ArrayList listValues = buildArrayList(right);
    if (op.equalsIgnoreCase("in") || op.equalsIgnoreCase("contains"))
    {
      // all values in the left list must be in the right collection
      for (int i=0; i<toCheck.size(); i++)
      {
        if (!listValues.contains((String)toCheck.get(i)))
          return false;
      }
      return true;
    }
    else if (op.equalsIgnoreCase("not in"))
    {

      // no member of the left list is in the right collection
      for (int i=0; i<toCheck.size(); i++)
      {
        if (listValues.contains((String)toCheck.get(i)))
          return false;
      }
      return true;
    }
    else
      return false;
  }

  /**
   * right must be a list (type 2); otherwise, or when the left type is 6, the result is false.
   * Unknown operators also give false.
   */
  protected boolean testList (IValue left, IValue right, String op)
  {
    boolean ret = false;
    if ((left.getType() == 0) && (right.getType() == 2))
    {
      // we are testing for membership in the listType property
      ret = checkStringInList(left, right, op);
    }
    else if ((left.getType() == 1) && (right.getType() == 2))
    {
      // we are testing for membership in the listType property
      ret = checkNumericInList(left, right, op);
    }
    else if ((left.getType() == 3) && (right.getType() == 2))
    {
      // we are testing for membership in the listType property
      ret = checkIntegerInList(left, right, op);
    }
    else if ((left.getType() == 2) && (right.getType() == 2))
    {
      // We make the assumption that if one LIST property is going in a rule to be tested
      // that is is something similar to (A in B or A not in B) and compares against
      // the other list.
      //
      // So we will test to see if all the values of A are in B ["IN"] or if all the values of A are
      // not in B ["NOT IN"]
      if ((op.equals("==") || op.equals("=")))
      { // both lists must be equal
        ret =  checkListEqualsList(left, right, op);
      }
      else
      { // left list must be in or not in the right list
        ret = checkListInList(left, right, op);
      }
    }
    return ret;
  }

  /**
   * Both values must be Integers. Unknown operators give false.
   */
  protected boolean testInteger (IValue left, IValue right, String op)
  {
    int leftInt = ((Integer)left.getValue()).intValue();
    int rightInt= ((Integer)right.getValue()).intValue();
    boolean ret   = false;
    if (op.equalsIgnoreCase("==") || op.equalsIgnoreCase("="))
    {
      if (leftInt == rightInt)
      {
        ret = true;
      }
    }
    else if (op.equalsIgnoreCase(">"))
    {
      if (leftInt > rightInt)
      {
        ret = true;
      }
    }
    else if (op.equalsIgnoreCase(">="))
    {
      if (leftInt >= rightInt)
      {
        ret = true;
      }
    }
    else if (op.equalsIgnoreCase("<"))
    {
      if (leftInt < rightInt)
      {
        ret = true;
      }
    }
    else if (op.equalsIgnoreCase("<="))
    {
      if (leftInt <= rightInt)
      {
        ret = true;
      }
    }
    else if (op.equalsIgnoreCase("<>") || op.equalsIgnoreCase("!="))
    {
      if (leftInt != rightInt)
      {
        ret = true;
      }
    }

    return ret;
  }

  /**
   * Follows Java double comparison: NaN is unequal to everything, itself included, so only <> and
   * != are true for it.
   */
  protected boolean testDouble (IValue left, IValue right, String op)
  {
    double leftVal = ((Double)left.getValue()).doubleValue();
    double rightVal = ((Double)right.getValue()).doubleValue();

    boolean ret   = false;
    if (op.equalsIgnoreCase("==") || op.equalsIgnoreCase("="))
    {
      if (leftVal == rightVal) ret = true;
    }
    else if (op.equalsIgnoreCase(">"))
    {
      if (leftVal > rightVal) ret = true;
    }
    else if (op.equalsIgnoreCase(">="))
    {
      if (leftVal >= rightVal) ret = true;
    }
    else if (op.equalsIgnoreCase("<"))
    {
      if (leftVal < rightVal) ret = true;
    }
    else if (op.equalsIgnoreCase("<="))
    {
      if (leftVal <= rightVal) ret = true;
    }
    else if (op.equalsIgnoreCase("<>") || op.equalsIgnoreCase("!="))
    {
      if (leftVal != rightVal) ret = true;
    }

    return ret;
  }

  /**
   * Equality is case-insensitive and treats two nulls as equal. The ordering operators use
   * compareTo, which is case-sensitive: "abc" > "ABC" is true because 'a' (97) sorts after 'A'
   * (65). Nulls are handled only for = and ==.
   */
  protected boolean testString (IValue left, IValue right, String op)
  {
    String leftVal = ((String)left.getValue());
    String rightVal = ((String)right.getValue());
    boolean ret   = false;
    if (op.equalsIgnoreCase("==") || op.equalsIgnoreCase("="))
    {
      //to trap null values that exist on properties.
      if ((leftVal == null) && (rightVal != null))
      {
        ret = false;
      }
      else if ((leftVal != null) && (rightVal == null))
      {
        ret = false;
      }
      else if ((leftVal == null) && (rightVal == null))
      {
        ret = true;
      }
      else if (leftVal.equalsIgnoreCase(rightVal))
      {
        ret = true;
      }
    }
    else if (op.equalsIgnoreCase(">"))
    {
      if (leftVal.compareTo(rightVal) > 0) ret = true;
    }
    else if (op.equalsIgnoreCase(">="))
    {
      if (leftVal.compareTo(rightVal) >= 0) ret = true;
    }
    else if (op.equalsIgnoreCase("<"))
    {
      if (leftVal.compareTo(rightVal) < 0) ret = true;
    }
    else if (op.equalsIgnoreCase("<="))
    {
      if (leftVal.compareTo(rightVal) <= 0) ret = true;
    }
    else if (op.equalsIgnoreCase("<>") || op.equalsIgnoreCase("!="))
    {
      if (!leftVal.equalsIgnoreCase(rightVal)) ret = true;
    }

    return ret;
  }

  /**
   * Values are Long epoch milliseconds, and a literal "0" date compares as 0.
   */
  protected boolean testDate (IValue left, IValue right, String op)
  {
    long leftLong = ((Long)left.getValue()).longValue();
    long rightLong= ((Long)right.getValue()).longValue();
    boolean ret   = false;
    if (op.equalsIgnoreCase("==") || op.equalsIgnoreCase("="))
    {
      if (leftLong == rightLong)
      {
        ret = true;
      }
    }
    else if (op.equalsIgnoreCase(">"))
    {
      if (leftLong > rightLong)
      {
        ret = true;
      }
    }
    else if (op.equalsIgnoreCase(">="))
    {
      if (leftLong >= rightLong)
      {
        ret = true;
      }
    }
    else if (op.equalsIgnoreCase("<"))
    {
      if (leftLong < rightLong)
      {
        ret = true;
      }
    }
    else if (op.equalsIgnoreCase("<="))
    {
      if (leftLong <= rightLong)
      {
        ret = true;
      }
    }
    else if (op.equalsIgnoreCase("<>") || op.equalsIgnoreCase("!="))
    {
      if (leftLong != rightLong)
      {
        ret = true;
      }
    }

    return ret;
  }

  /**
   * This method will test a properties in the rules state
   * @param left the value to be tested.
   * @param right right hand operand this can be a value or a list.
   * @param op the operation in string format
   * @param nullReturn This boolean value will be returned if either value in the test is null.
   * @return TRUE if the property in the rules state satisfies the test, otherwise FALSE
   */
  protected boolean test (IValue left, IValue right, String op, boolean nullReturn)
  {
    // generic test method for properties in the rules state
    // if one property is null the nullReturn parameter is returned

    boolean ret=false;
    // m_state must be set before calling, since its log is checked on every path.
    if (left == null)
    {
      if (m_state.getLog() != null)
        m_state.log("      Left property is null, taking null action return");
      ret = nullReturn;
    }
    else if (right == null)
    {
      if (m_state.getLog() != null)
        m_state.log("      Right property is null, taking null action return");
      ret = nullReturn;
    }
    else // both properties exists
    {
      // Order matters. List operators are handled before the type check below, so a scalar may be
      // tested against a list. For "contains" the operands are swapped, so "L contains x" is
      // evaluated as "x in L".
      if (op.equalsIgnoreCase("in") || op.equalsIgnoreCase("not in"))
      {
        ret = testList(left, right, op);
      }
      else if (op.equalsIgnoreCase("contains"))
      {
        ret = testList(right, left, op);
      }
      else if ((left.getType() == 2) && (right.getType() == 2) &&
        op.equalsIgnoreCase("=="))
      {
        // test the two lists-- do they contain the same values
        // if they do then they are equal
        // only currently supported for ==
        ret = testList(left, right, op);
      }
      else if (left.getType() != right.getType())
      { // rule not applicable for different types
        if (m_state.getLog() != null)
          m_state.log("      Left hand side property type and right hand property type do not match, returning false");
      }
      else if (left.getType() == 3) // compare integers
      {
        ret = testInteger(left, right, op);
      }
      else if (left.getType() == 2) // no error will have been thrown before here
      { // comparing a listType property to something else
        if (m_state.getLog() != null)
          m_state.log("      Left hand side property type and right hand property are both arrays (we cannot test these), returning false");
      }
      else // numeric of string type
      {
        // A shared type other than 0, 1, 3 or 6 leaves ret false.
        if (left.getType() == 1) // compare doubles
        {
          ret = testDouble(left, right, op);
        }
        else if (left.getType() == 0) // compare strings
        {
          ret = testString(left, right, op);
        }
        else if (left.getType() == 6) // compare dates
        {
          ret = testDate(left, right, op);
        }
      }
    }
    // When the state has a log, the outcome is always logged, including the nullReturn cases.
    String leftString = null;
    String rightString = null;

    if (left != null)
      leftString = left.toString();
    else
      leftString = "null";

    if (right != null)
      rightString = right.toString();
    else
      rightString = "null";

    if (ret)
    {
      if (m_state.getLog() != null)
        m_state.log("          TRUE:  " + leftString + " " + op + " " + rightString);
    }
    else
    {
      if (m_state.getLog() != null)
        m_state.log("          FALSE: " + leftString + " " + op + " " + rightString);

    }
    return ret;
  }

  /**
   * m_functionHandlers must be set first. A missing handler is logged as a warning and null is
   * returned.
   */
  public IRuleFunctionHandler getFunctionHandler(String functionName)
  {
    if (m_functionHandlers.containsKey(functionName))
      return (IRuleFunctionHandler)m_functionHandlers.get(functionName);
    else
      log.warn(" No Function Handler exists for function: " + functionName);
    return null;
  }

  /**
   * Type of the last RESULT value that was resolved through a function. A later "literal" RESULT
   * is converted to this type, so the order in which RESULT1 and RESULT2 are evaluated changes the
   * result. Until such a call happens it is 1, so the first literal becomes a Double.
   */
  private int result1Type = 1;

  /**
   * This method will execute the function passed in.
   * @param f function name to be executed.
   * @param prop property parameter to be passed into the called function.
   * @return the value after executing the function.
   */
  protected IValue callFunction(String f, String prop)
  {
    if (f.equals("RESULT1") || f.equals("RESULT2"))
    {
      // results must be set through setResults first. The key is the call as written, e.g.
      // RESULT1(Price). The stored value has the form name::prop, e.g. "avg::Price" gives funcName
      // "avg" and propName "Price". A value without "::" makes substring throw.
      String resultKey = f+"("+prop+")";
      String value = (String) results.get(resultKey);
      if (value == null)
        return null; // return nothing
      String funcName = value.substring(0, value.indexOf("::"));
      String propName = value.substring(value.indexOf("::") + 2);
      if (funcName.equalsIgnoreCase("literal"))
      {
        // When result1Type is 3, 1 or 6, a non-numeric propName throws NumberFormatException here,
        // and this method does not catch it.
        if (result1Type == 3)
        {
          return new ConfigValue(new Integer(propName), 3);
        }
        else if (result1Type == 1)
        {
          return new ConfigValue(new Double(propName), 1);
        }
        else if (result1Type == 6)
        {
          return new ConfigValue(new Long(propName), 6);
        }
        return new ConfigValue(new String(propName), 0);
      }
      else
      {
        // Recurses with the stored function name and remembers the type of its value for later
        // literal lookups.
        IValue temp1 = callFunction(funcName, propName);
        if (temp1 != null)
          result1Type = temp1.getType();
        return (temp1);
      }
    }

    // Handler names are lowercased before lookup, so keys in the function handler table must be
    // lowercase. RESULT1 and RESULT2 above are matched case-sensitively.
    String func = f.toLowerCase();
    IRuleFunctionHandler rfHandler = getFunctionHandler(func);
    IValue ret = null;

    if (null == rfHandler)
    {
      if (m_state.getLog() != null)
        m_state.log("        Function handler doesnt exists for " + func);
    }
    else
    {
      IItemBean curObj = (IItemBean)m_state.getCurrentObject();
      ret = rfHandler.handle(m_state, prop);

      if (ret == null)
      {
        // handle a call that didnt return anything!!!
        if (m_state.getLog() != null)
          m_state.log("        " + f + "("+prop+") = NULL");
      }
    }
    return ret;
  }

  /**
   * This method will test a property in the rules state against a static value.
   * @param negated boolean value of config rule indicates a 'NOT' test.
   * @param leftFunc leftFunction name from rule xml.
   * @param leftProp leftProperty name from rule xml.
   * @param op the operation in string format
   * @param rightFunc rightFunction name from rule xml.
   * @param rightProp rightProperty name from rule xml.
   * @param nullReturn This boolean value will be returned if either value in the test is null.
   * @return TRUE if the property in the rules state satisfies the test, otherwise FALSE
   */
  protected boolean test(boolean negated,
                         String leftFunc,
                         String leftProp,
                         String op,
                         String rightFunc,
                         String rightProp,
                         boolean nullReturn)
  {
    boolean ret = false;
    // Both sides are resolved through their functions, left first. A null from either side gives
    // nullReturn.
    if (!rightFunc.equalsIgnoreCase("literal"))
    {
      // we have to find or derive the value
      ret =  test(callFunction(leftFunc, leftProp),
                  callFunction(rightFunc, rightProp),
                  op,
                  nullReturn);
    }
    else
    {
      IValue lhs = callFunction(leftFunc, leftProp);
      IValue rhs = null;

      // The literal takes the type of the left value. A null left value still gets a string
      // literal, and test then returns nullReturn because left is null.
      if ((lhs == null) || (lhs.getType() == 0)) // compare strings
      {
        rhs = new ConfigValue(rightProp, 0);
      }
      else
      {
        if (lhs.getType() == 3)
        {
          // Non-numeric literals throw NumberFormatException out of this method rather than giving
          // nullReturn.
          rhs = new ConfigValue(new Integer(rightProp), 3);
        }
        else if (lhs.getType() == 1)
        {
          rhs = new ConfigValue(new Double(rightProp), 1);
        }
        else if (lhs.getType() == 6)
        {
          // The locale pattern is adjusted for SimpleDateFormat, where Y means week year and D
          // means day of year; e.g. "MM/DD/YYYY" becomes "MM/dd/yyyy".
          String datePattern = SelnoliaI18N.getFourDigitYearLocaleDatePattern();
          datePattern = datePattern.replaceAll("Y", "y");
          datePattern = datePattern.replaceAll("D", "d");
          SimpleDateFormat df = new SimpleDateFormat(datePattern);

          try {
            Date dt = df.parse(rightProp);
            // Dates are compared as epoch milliseconds (Long, type 6), matching testDate.
            rhs = new ConfigValue(new Long(dt.getTime()), 6);
          }
          catch(ParseException e) {
            // a literal "0" stands for an empty date
            if ( rightProp.equalsIgnoreCase("0") ) {	
              rhs = new ConfigValue(new Long(0), 6);            	
            }
            else { 
              // An unparsable literal other than "0" leaves rhs null, so test returns nullReturn.
              rhs = null; 
            }
          }


        }
      }
      ret = test (lhs, rhs, op, nullReturn);
    }
    return ret;
  }

  /**
   * Check to see if a property exists in the state.
   * @param prop property name to search for in the rules state
   * return true if the property exists in the rules state.
   */
  public boolean exists(String prop)
  {
    return m_state.exists(prop);
  }

  /**
   * Check to see if two properties exists in the state.  Only perform
   * the second check if the second property is not null
   * @param prop1 property name to search for in the rules state
   * @param prop2 property name to search for in the rules state
   * return true if the properties exist in the rules state.
   */
  public boolean exists(String prop1, String prop2)
  {
    if (null != prop2)
    {
      return m_state.exists(prop1) && m_state.exists(prop2);
    }
    else
      return m_state.exists(prop1);
  }

  /**
   * Expands the value against the current item.
   * return a string.
   */
  public String expandString(String value)
  {
    IItemBean item = (IItemBean)m_state.getCurrentObject();
    String newValue = item.getAndExpandProperty(value, m_state);
    return newValue;
  }

  /**
   * This will parse the pick property and see if it refers to a child or a sibling.
   * If it refers to a sibling then we will add in the full name for the parrent
   * item path to the current item.
   * return a string.
   */
  public String expandPick(String value)
  {
    // For current item "M.A", "." gives "M.A" and ".B" gives "M.A.B". Any other value is returned
    // as expanded, as an absolute name.
    IItemBean item = (IItemBean)m_state.getCurrentObject();
    String newValue = item.getAndExpandProperty(value, m_state);
    if (newValue.equals("."))
    { // reference to current item
      newValue = item.getFullName();
    }
    else if (newValue.startsWith("."))
    { // sibling
      newValue = item.getFullName()+newValue;
    }
    return newValue;
  }

  /**
   * <p>This method will assign a value to a property in the rules state a double value.
   * If the property exists then we will overwrite its value, otherwise we <br>
   * will create a new property and add it to the state as a transient property.</p>
   * @param propName property name in the rule to assign a value to.
   * @param itemPath property item path in the rule used to find the item from the model.
   * @param value property value in the rule used to assign to the given property in the rule.
   * @param formula this is not used here - its just for debugging it is the name of a formula in the rule.
   */
  public void performAssignment(String propName, String itemPath, double value, String formula)
  {
    performAssignment(propName, itemPath, value, formula, false);
  }

  /**
   * <p>This method will assign a value to a property in the rules state a double value.
   * If the property exists then we will overwrite its value, otherwise we <br>
   * will create a new property and add it to the state as a transient property.</p>
   * @param propName property name in the rule to assign a value to.
   * @param itemPath property item path in the rule used to find the item from the model.
   * @param value property value in the rule used to assign to the given property in the rule.
   * @param formula this is not used here - its just for debugging it is the name of a formula in the rule.
   * @param bDate whether a new property is created as a date.
   */
  public void performAssignment(String propName, String itemPath, double value, String formula, boolean bDate)
  {
    IModelBean model = ((ConfigState)m_state).getModel();
    IItemBean currentItem = (IItemBean)m_state.getCurrentObject();

    try
    {
      IItemBean currentObject = null;
      // Path forms, for current item "M.A.B" in model "M": ".C" gives "M.A.B.C", "*.C" gives
      // "M.C", "*" is the model itself, and "++.C" gives "M.C" because each '+' drops one trailing
      // segment. Anything else is an absolute name, and a blank or null path means the current
      // item.
      if ((itemPath != null) && (itemPath.trim().length() != 0))
      {
        if (itemPath.startsWith("."))
          currentObject = model.getObject(currentItem.getFullName()+itemPath);
        else if (itemPath.startsWith("*."))
        {
          currentObject = model.getObject(model.getName()+itemPath.substring(1));
        }
        else if (itemPath.equals("*"))
          currentObject = (IItemBean)model;
        else if (itemPath.startsWith("+"))
        {
          // each leading '+' moves up one level from the current item
          String path = itemPath;
          String absoluteItemPath = currentItem.getFullName();
          while (path.startsWith("+"))
          {
            int lastSeperator = absoluteItemPath.lastIndexOf(".");
            absoluteItemPath = absoluteItemPath.substring(0, lastSeperator);
            path = path.substring(1);
          }
          // The remainder is appended as-is, so it must start with '.'; "+C" from "M.A.B" gives
          // "M.AC". More '+' than levels makes substring throw, and the catch below only logs it.
          path = absoluteItemPath + path;
          currentObject = model.getObject(path);
        }
        else
          currentObject = model.getObject(itemPath);
      }
      else
        currentObject = (IItemBean)m_state.getCurrentObject();

      // check to see if the property and it's value already exist in the state
      IStateEntry property = m_state.getStateEntry(currentObject.getFullName(), propName);
      ConfigProperty cp = null;

      ConfigProperties properties = (ConfigProperties)currentObject.getProperties();
      // Registering the usage is what lets foreverywhere, which reads getPropertyUsage, find
      // properties created by assignment.
      model.addPropertyUsage(currentObject, propName);

      if (m_state.getLog() != null)
        m_state.log("          assigning "+currentObject.getFullName()+"."+propName+"="+value+"  ["+formula+"]");

      if (properties.exist(propName))
      { // overwrite the old one
        cp = (ConfigProperty)properties.get(propName);
        // The existing type is kept. Integers are truncated toward zero (3.7 gives 3, -3.7 gives
        // -3), dates take the value as milliseconds, and any other type, a string included,
        // becomes a Double. The transient flag is read first so it can be put back on the entry
        // get returns after set.
        boolean isTransient = cp.isTransient();
        if (cp.getType() == 3)
        {
          properties.set(propName, new Integer((int)value), 3);
          cp = (ConfigProperty)properties.get(propName);
        }
        else if (cp.getType() == 6)
        {
          properties.setDate(propName, new Long((long)value));
          cp = (ConfigProperty)properties.get(propName);
        }
        else
        {
          properties.set(propName, new Double(value), 1);
          cp = (ConfigProperty)properties.get(propName);
        }
        if (isTransient && (cp != null))
        {
          cp.setTransient();
        }
      }
      else
      {
        // New properties are transient, and their type depends only on bDate: a Long date (6) or a
        // Double (1).
        if (bDate)
          cp = new ConfigProperty(propName, new Long((long)value), 6);
        else // add new property to the state and not the object list
          cp = new ConfigProperty(propName, new Double(value), 1);
        cp.setTransient();
        properties.addProp(cp);
      }
      // When the state entry exists it is updated in place; otherwise a new entry is added under
      // the item's full name.
      if (property != null)
      {
        property.setProperty(cp);
      }
      else
      {
        m_state.add(currentObject.getFullName(), cp, 1);
      }
    }
    catch(Exception ce)
    {
      // Any failure, including an unresolved item path, is only logged. The assignment is skipped
      // and no exception reaches the caller.
      String t = "*";
      if (itemPath != null)
      {
        t = itemPath;
      }
      if (m_state.getLog() != null)
        m_state.log("          could not assign "+t+"."+propName+"="+value+" ["+formula+"]Reason="+ce.getMessage());
    }
  }

  /**
   * <p>This method will assign a value to a property in the rules state a string value.
   * If the property exists then we will overwrite its value, otherwise we <br>
   * will create a new property and add it to the state as a transient property.</p>
   * @param propName property name in the rule to assign a value to.
   * @param itemPath property item path in the rule used to find the item from the model.
   * @param stringValue property value in the rule used to assign to the given property in the rule.
   */
  public void performAssignment(String propName, String itemPath, String stringValue)
  {
    IModelBean model = ((ConfigState)m_state).getModel();
    IItemBean currentItem = (IItemBean)m_state.getCurrentObject();

    try
    {
      IItemBean currentObject = null;
      if ((itemPath != null) && (itemPath.trim().length()) != 0)
      {
        if (itemPath.startsWith("."))
          currentObject = model.getObject(currentItem.getFullName()+itemPath);
        else if (itemPath.startsWith("*."))
        {
          currentObject = model.getObject(model.getName()+itemPath.substring(1));
        }
        else if (itemPath.equals("*"))
          currentObject = (IItemBean)model;
        else if (itemPath.startsWith("+"))
        {
          // each leading '+' moves up one level from the current item
          String path = itemPath;
          String absoluteItemPath = currentItem.getFullName();
          while (path.startsWith("+"))
          {
            int lastSeperator = absoluteItemPath.lastIndexOf(".");
            absoluteItemPath = absoluteItemPath.substring(0, lastSeperator);
            path = path.substring(1);
          }
          path = absoluteItemPath + path;
          currentObject = model.getObject(path);
        }
        else
          currentObject = model.getObject(itemPath);
      }
      else
        currentObject = (IItemBean)m_state.getCurrentObject();

      // check to see if the property and it's value already exist in the state
      IStateEntry property = m_state.getStateEntry(currentObject.getFullName(), propName);
      ConfigProperty cp = null;

      ConfigProperties properties = (ConfigProperties)currentObject.getProperties();
      model.addPropertyUsage(currentObject, propName);

      if (m_state.getLog() != null)
        m_state.log("          assigning "+currentObject.getFullName()+"."+propName+"='"+stringValue+"'");

      // Overwriting always makes the property a string (type 0), whatever its old type.
      if (properties.exist(propName))
      { // overwrite the old one
        properties.set(propName,  stringValue, 0);
        cp = (ConfigProperty)properties.get(propName);
      }
      else
      { // add new property to the state and to the object list
        cp = new ConfigProperty(propName, stringValue, 0);
        cp.setTransient();
        properties.addProp(cp);
      }

      if (property != null)
      {
        property.setProperty(cp);
      }
      else
      {
        m_state.add(currentObject.getFullName(), cp, 1);
      }
    }
    catch(Exception ce)
    {
      String t = "*";
      if (itemPath != null)
      {
        t = itemPath;
      }
      if (m_state.getLog() != null)
        m_state.log("          could not assign "+t+"."+propName+"='"+stringValue+"' Reason="+ce.getMessage());
    }
  }

  /**
   * <p>This method will add the values of a list property to a filter list.
   * If the filter exists then the missing values are merged into it, otherwise <br>
   * a new filter list property is created and added to the state.</p>
   * @param propName list property whose values are added to the filter.
   * @param filterName name of the filter property.
   * @throws SelnoliaException
   */
  public void addFilter(String propName, String filterName)
    throws SelnoliaException
  {
    IStateEntry filterProperty = null;
    IItemBean currentObject = (IItemBean)m_state.getCurrentObject();

    // When the filter already exists, values from propName that are not yet in it are appended in
    // order; e.g. filter [a,b] with property [b,c] becomes "a\nb\nc". Nothing happens when
    // propName has no state entry.
    if ((filterProperty = m_state.getStateEntry(currentObject.getFullName(), filterName)) != null)
    {
      IStateEntry property = m_state.getStateEntry(currentObject.getFullName(), propName);
      if (property != null)
      {
        ArrayList filterValues = buildArrayList(filterProperty.getProperty());
        ArrayList propertyValues = buildArrayList(property.getProperty());

        StringBuffer newVals = new StringBuffer();

        IListType filterList = (IListType)filterProperty.getProperty().getValue();
        int i;
        for (i=0; i < propertyValues.size(); i++)
        {
          String id = (String)propertyValues.get(i);
          if (!filterValues.contains(id))
            filterValues.add(id);
        }

        // The newline-joined string is built before clear, because filterValues came straight from
        // getValues of this same list.
        for (i=0; i < filterValues.size(); i++)
        {
          String id = (String)filterValues.get(i);
          if (i>0)
            newVals.append("\n");
          newVals.append(id);
        }

        filterList.clear();
        filterList.setListValue(newVals.toString());
      }
    }
    else
    {
      // With no filter yet, a new list property (type 2) holding the property's values is added to
      // the state only, not to the item's properties.
      IStateEntry property = m_state.getStateEntry(currentObject.getFullName(), propName);
      if (property != null)
      {
        IProperty prop = property.getProperty();
        IItemBean ib = (IItemBean)m_state.getCurrentObject();
        IListType newList =
          (IListType)OMWrapper.getObjectByName("com.selnolia.api.appservices.rulesEngine.IListType");

        ArrayList propertyValues = buildArrayList(property.getProperty());

        StringBuffer newVals = new StringBuffer();

        for (int i=0; i < propertyValues.size(); i++)
        {
          String id = (String)propertyValues.get(i);
          if (i>0)
            newVals.append("\n");
          newVals.append(id);
        }
        newList.setListValue(newVals.toString());
        ConfigProperty cp = new ConfigProperty(filterName, newList, 2);
        m_state.add(currentObject.getFullName(), cp, 1);
      }
    }
  }

  /**
   * <p>This method will filter the current item by the domain values
   * that are not contained in the filter list.</p>
   * @param domain list property holding the domain values.
   * @param filterName name of the filter property.
   */
  public void performFilter(String domain, String filterName)
  {
    IStateEntry filterProperty = null;
    IItemBean currentObject = (IItemBean)m_state.getCurrentObject();

    // Nothing is filtered unless both the filter and the domain entries exist on the current item.
    if ((filterProperty = m_state.getStateEntry(currentObject.getFullName(), filterName)) != null)
    {
      IStateEntry domainSe = m_state.getStateEntry(currentObject.getFullName(), domain);
      IValue picks = callFunction("PICKS", domain);

      if (domainSe != null)
      {
        ArrayList domainValues = buildArrayList(domainSe.getProperty());
        ArrayList propertyValues = buildArrayList(filterProperty.getProperty());
        ArrayList filteredItems = new ArrayList();
        FilterItems fe = null;

        StringBuffer pickString = new StringBuffer();
        if (picks != null)
        {
          // convert from object ids to names
          IListType pickListType = (IListType)picks.getValue();
          ArrayList pickArrayList = (ArrayList)pickListType.getValues();
          // Each pick id is mapped through the state entry "_pickmap.<id>" at the root path, and
          // ids without a mapping are left out. Names are joined with " \n".
          for (int i=0; i<pickArrayList.size(); i++)
          {
            String aPick = (String)pickArrayList.get(i);
            IStateEntry s = m_state.getStateEntry("", "_pickmap."+aPick);
            if (s != null)
            {
              String pickname = (String)s.getProperty().getValue();
              if (pickString.length() > 0)
                pickString.append(" \n");
              pickString.append(pickname);
            }
          }
        }

        // The domain values that are not in the filter are handed to FilterItems; e.g. domain
        // [a,b,c] with filter [b] gives [a,c]. Exceptions from the walk are dropped.
        for (int i=0; i < domainValues.size(); i++)
        {
          String id = (String)domainValues.get(i);
          if (!propertyValues.contains(id))
            filteredItems.add(id);
        }

        try
        {
          fe = new FilterItems(this, (IItemBean)m_state.getCurrentObject(), filteredItems, pickString.toString());
          fe.doWalk();
        }
        catch (SelnoliaException e) { }
      }
    }
  }

  private void gatherPicks(IModelBean model, ArrayList picks, ArrayList radioPicks, ArrayList multiPicks)
    throws SelnoliaException
  {
    for (int i=0; i<picks.size(); i++)
    {
      int aPick = Integer.parseInt((String)picks.get(i));
      IItemBean parentBean = model.getParentObject(aPick);
      if ((parentBean != null) && (parentBean.getType() == 1))
      { // the parent is an option class
        OptionClassBean bean = (OptionClassBean)parentBean;
      }

    }
  }

  private void newPerformFilter(String domain, String filterName)
    throws SelnoliaException
  {
    IValue picksValue = callFunction("PICKS", domain);

    IItemBean currentObject = (IItemBean)m_state.getCurrentObject();
    IStateEntry filterProperty = m_state.getStateEntry(currentObject.getFullName(), filterName);
    IModelBean model = ((ConfigState)(m_state)).getModel();

    if (  (filterProperty != null) &&
          (picksValue != null) &&
          (picksValue.getType() == 2) &&
          (model != null) &&
          (model.getType() == 0)
       )
    {
      ArrayList picks = buildArrayList(picksValue);
      ArrayList radioPicks = new ArrayList();
      ArrayList multiPicks = new ArrayList();
      ArrayList filterNames = buildArrayList(filterProperty.getProperty());

      gatherPicks(model, picks, radioPicks, multiPicks);

      for (int i = 0; i< filterNames.size(); i++)
      {
        String aFilterName = (String)filterNames.get(i);
        IStateEntry aFilterProperty = m_state.getStateEntry(currentObject.getFullName(), aFilterName);

        if (aFilterProperty != null)
        {
          // assume it is a LIST
          IListType objectByName = (IListType)OMWrapper.getObjectByName("com.selnolia.api.appservices.rulesEngine.IListType");

        }
      }
    }
  }

  public boolean isConstraintRule()
  {
    return false;
  }

  public String getLeftFunc()
  {
    return null;
  }

  public String getLeftProp()
  {
    return null;
  }

  public String getRelationalOperator()
  {
    return null;
  }

  public String getRightFunc()
  {
    return null;
  }

  public String getRightProp()
  {
    return null;
  }

  public boolean getIsPositiveConstraint()
  {
    return true;
  }

  public long getStartDate()
  {
    return 0L;
  }

  public long getEndDate()
  {
    return 0l;
  }

  public Hashtable results = null;
  public void setResults(Hashtable results)
  {
    this.results = results;
  }

  public void dumpLogInfo(Exception e)
  {
    SelnoliaRequest req = SelnoliaRequest.getCurrentRequest();
    String ruleName = getRuleName();
    ArrayList props = m_state.getProperties();
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    String exceptionLog = null;

    Object m_curObj = m_state.getCurrentObject();

    int i;

    // formulate a ruleName
    if ((i = ruleName.indexOf(" ==> fires on")) >= 0)
      ruleName = ruleName.substring(0, i).trim();

    if (m_curObj instanceof IItemBean)
    {
      IItemBean b = (IItemBean)m_curObj;
      ruleName = ruleName + "@"+b.getFullName();
    }

    // get the given exception
    e.printStackTrace(pw);
    pw.close();

    // start logging stuff
    log.debug(ruleName + " --caught exception");

    // who's the culprit
    if ((exceptionLog = sw.getBuffer().toString()) != null)
    {
      // Each stack trace line is logged separately so that every line carries the rule-name
      // prefix.
      StringTokenizer st = new StringTokenizer(exceptionLog, "\r\n");
      while (st.hasMoreTokens())
      {
        String line = st.nextToken();
        log.debug(ruleName + " ----" + line);
      }
    }

    if (req != null) {
      // dump the request
      log.debug(ruleName + " ---dumping request info");
      for (Enumeration reqenum = req.getParameterNames(); reqenum.hasMoreElements();)
      {
        StringBuffer buf = new StringBuffer();
        String nextElem = (String)reqenum.nextElement();
        String values[] = req.getParameterValues(nextElem);

        int valCount = values.length;
        buf.append(nextElem).append("=");
        if (valCount > 1)
        {
          buf.append("[");
        }
        for (int j=0; j < valCount; j++)
        {
          if (j>0) buf.append(",");
          buf.append(values[j]);
        }
        if (valCount > 1)
        {
          buf.append("]");
        }
        log.debug(ruleName + " ----" + buf.toString());
      }
    }

    // dump the state
    log.debug(ruleName + " ---dumping state");
    // Every state entry must hold a non-null value, since toString is called on it.
    for (i=0; i<props.size(); i++)
    {
      IStateEntry se = (IStateEntry)props.get(i);
      log.debug(ruleName + " ----" + se.getPath()+"."+se.getName()+"="+
          se.getProperty().getValue().toString());
    }
    log.debug(ruleName + " --done");
  }
}
