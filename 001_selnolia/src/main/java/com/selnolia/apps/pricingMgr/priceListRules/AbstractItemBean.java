/*
 * Keeps a price-list item's named properties in a PriceListRuleProperties list and its rules in an
 * ArrayList, with typed getters that hand straight to that property list. The name, full name, tab
 * level, last-modified and start/end date accessors each read and write a fixed reserved key. Most
 * of them catch BadTypeException, log it and return null or 0 instead of throwing. reset() drops
 * transient properties and resets the rest, and cloneMembers() copies cloned rules into another
 * bean.
 */
package com.selnolia.apps.pricingMgr.priceListRules;

import com.selnolia.api.apps.pricingMgr.priceListRules.IItemBean;
import com.selnolia.api.appservices.rulesEngine.BadTypeException;
import com.selnolia.api.appservices.rulesEngine.IListType;
import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.appservices.rulesEngine.IPropertyList;
import com.selnolia.api.appservices.rulesEngine.IRule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractItemBean implements IItemBean {
  
   private static final Logger LOG = LogManager.getLogger(AbstractItemBean.class);

  public static final String NAME_PROPERTY = "_name";
  public static final String FULLNAME_PROPERTY = "_fullName";
  public static final String TAB_LEVEL_PROPERTY = "_tabLevel";
  public static final String LAST_MODIFIED_PROPERTY = "_lastModifiedDate";
  public static final String STARTDATE_PROPERTY = "_startDate";
  public static final String ENDDATE_PROPERTY = "_endDate";

  /**
   * Starts empty; getRulesList reports an empty list as null, so callers must handle null rather
   * than an empty list.
   */
  protected ArrayList m_rulesList = new ArrayList();
  protected IPropertyList m_propList = new PriceListRuleProperties();

  /**
   * Returns the index in s of the character that ends the value starting at idx. A quote at idx
   * means the value ends at the matching quote; otherwise it ends at ':' or '}'. A backslash skips
   * the next character. For s = 'ab'x and idx 0 it returns 3. With no terminator it returns
   * s.length() - 1.
   */
  private int findStringEnd(String s, int idx) {
    String part = s.substring(idx + 1);
    int len = part.length();
    int ret = 0;
    String endChars = ":}";
    char ch;

    if (s.charAt(idx) == '\'') {
      endChars = "'";
    } else if (s.charAt(idx) == '\"') {
      endChars = "\"";
    }
    while (ret < len) {
      ch = part.charAt(ret);
      if (ch == '\\' && ret + 1 < len) {
        ret++;
      } else if (endChars.indexOf(ch) >= 0) {
        ret++;
        break;
      }
      ret++;
    }
    return ret + idx;
  }

  /**
   * Returns the index in s of the first unescaped '}' after idx, or -1 if there is none. For
   * example, s = {abc} with idx 0 gives 4.
   */
  private int findTokenEnd(String s, int idx) {
    String part = s.substring(idx + 1);
    int len = part.length();
    int ret = -1;
    String endChars = "}";
    char ch;

    int i = 0;
    while (i < len && ret < 0) {
      ch = part.charAt(i);
      if (ch == '\\' && i + 1 < len) {
        i++;
      } else if (endChars.indexOf(ch) >= 0) {
        i++;
        ret = i + idx;
        continue;
      }
      i++;
    }
    return ret;
  }

  /**
   * Strips every leading and trailing double quote, so ""a" becomes a; inner quotes are left
   * alone.
   */
  private String cleanString(String value) {
    while (value.startsWith("\"")) {
      value = value.substring(1);
    }
    while (value.endsWith("\"")) {
      value = value.substring(0, value.length() - 1);
    }
    return value;
  }

  /**
   * Splits value at any character of delim that lies outside double quotes, then strips the quotes
   * from each piece. With delim "," the input a,"b,c",d gives a, b,c and d. Adjacent delimiters
   * give an empty token, and an empty input gives an empty list.
   */
  private ArrayList tokenizeStrings(String value, String delim) {
    ArrayList ret = new ArrayList();
    int len = value.length();
    int start = 0;
    boolean inString = false;
    char ch;

    int i = 0;
    while (i < len) {
      ch = value.charAt(i);
      // The backslash and the character after it stay in the token; they are only kept from
      // toggling quotes or acting as a delimiter.
      if (ch == '\\') {
        if (++i < len) {
          ch = value.charAt(i);
          i++;
        }
        continue;
      } else if (ch == '\"') {
        inString = !inString;
        i++;
        continue;
      }
      if (!inString && delim.indexOf(ch) >= 0) {
        String arg = value.substring(start, i);
        start = i + 1;
        ret.add(cleanString(arg));
        i++;
        continue;
      }
      i++;
    }
    // Adds the text after the last delimiter only if it is non-empty, so a trailing delimiter adds
    // no empty token.
    if (start < len) {
      String arg = value.substring(start, len);
      ret.add(cleanString(arg));
    }
    return ret;
  }

  public String getStringProperty(String name) throws BadTypeException {
    return m_propList.getString(name);
  }

  public Double getNumericProperty(String name) throws BadTypeException {
    return m_propList.getNumeric(name);
  }

  public Integer getIntegerProperty(String name) throws BadTypeException {
    return m_propList.getInteger(name);
  }

  public IListType getListProperty(String name) throws BadTypeException {
    return m_propList.getList(name);
  }
  
  public Long getDateProperty(String name) throws BadTypeException {
      return m_propList.getLong(name);
  }

  public IPropertyList getProperties() {
    return m_propList;
  }

  public ArrayList getRulesList() {
    return m_rulesList.size() == 0 ? null : m_rulesList;
  }

  public void addRule(IRule rule) {
    m_rulesList.add(rule);
  }

  public void addRules(ArrayList rules) {
    if (rules != null) {
      m_rulesList.addAll(rules);
    }
  }

  public String toString() {
    return "node type " + getType();
  }

  public String toXML() {
    return "<node type='" + getType() + "' />";
  }

  /**
   * Always 0 here; toString and toXML show whatever type a subclass returns.
   */
  public int getType() {
    return 0;
  }

  public String getName() {
    try {
      return m_propList.getString(NAME_PROPERTY);
    } catch (BadTypeException bte) {
			LOG.error("bad type for is rule picked");
      return null;
    }
  }

  public void setName(String value) {
    // Null removes the entry instead of storing a null value.
    if (value == null) {
      m_propList.remove(NAME_PROPERTY);
    } else {
      m_propList.set(NAME_PROPERTY, value);
    }
  }

  public String getFullName() {
    try {
      return m_propList.getString(FULLNAME_PROPERTY);
    } catch (BadTypeException bte) {
			LOG.error("bad type for getFullName");
      return null;
    }
  }

  public void setFullName(String value) {
    m_propList.set(FULLNAME_PROPERTY, value);
  }

  public Integer getTabLevel() {
    try {
      return m_propList.getInteger(TAB_LEVEL_PROPERTY);
    } catch (BadTypeException bte) {
			LOG.error("bad type for getTabLevel");
      return null;
    }
  }

  public void setTabLevel(int lev) {
    m_propList.set(TAB_LEVEL_PROPERTY, lev);
  }

  public long getLastModified() {
    Long ret = null;
    // A missing property gives 0. A present value must be a Long, or the cast throws
    // ClassCastException.
    IProperty prop = m_propList.get(LAST_MODIFIED_PROPERTY);
    if (prop != null) {
      ret = (java.lang.Long)prop.getValue();
    } else {
			LOG.error("bad type for getLastModified");
    }
    return ret == null ? 0L : ret.longValue();
  }

  public void setLastModified(long d) {
    m_propList.set(LAST_MODIFIED_PROPERTY, new Long(d), 4);
  }

  public long getStartDate() {
    try {
      // The date is stored as the decimal string of a long, and a missing value reads as 0. A
      // non-numeric string throws NumberFormatException, which is not caught here.
      String v = m_propList.getString(STARTDATE_PROPERTY);
      return v == null ? 0L : Long.parseLong(v);
    } catch (BadTypeException bte) {
			LOG.error("bad type for getStartDate");
      return 0L;
    }
  }

  public void setStartDate(long date) {
    m_propList.set(STARTDATE_PROPERTY, Long.toString(date));
  }

  public long getEndDate() {
    try {
      String v = m_propList.getString(ENDDATE_PROPERTY);
      return v == null ? 0L : Long.parseLong(v);
    } catch (BadTypeException bte) {
			LOG.error("bad type for getEndDate");
      return 0L;
    }
  }

  public void setEndDate(long date) {
    m_propList.set(ENDDATE_PROPERTY, Long.toString(date));
  }

  /**
   * Returns true unless both dates are non-blank. When both are set, it is true only if the
   * current time lies strictly between the two dates, each parsed as midnight in the default time
   * zone.
   */
  private boolean isDateValid(String startDate, String endDate) {
    // if there is no start or end date then just return true
    // dates must be in ISO format of yyyy-mm-dd
    if ((null != startDate && !startDate.trim().isEmpty()) && (null != endDate && !endDate.trim().isEmpty())) {
      long currentTime = System.currentTimeMillis();
      long startTime = 0;
      long endTime = 0;

      Date d = null;
      try {

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        d = df.parse(startDate);
        startTime = d.getTime();

        d = df.parse(endDate);
        endTime = d.getTime();

      } catch (ParseException pe) {
				LOG.error("couldn't parse start date" + pe.getMessage());
        pe.printStackTrace();
      }
      return ((startTime < currentTime) && (currentTime < endTime));
    }
    return true;
  }

  public void reset() {

    getFullName();

    // Iterates over a copy of the key set, so removing transient entries inside the loop does not
    // disturb the iteration.
    ArrayList keys = new ArrayList(m_propList.keySet());
    int size = keys.size();
    for (int i = size - 1; i >= 0; i--) {
      String nextKey = (String)keys.get(i);
      PriceListRuleProperty nextProp = (PriceListRuleProperty)m_propList.get(nextKey);
      if (null != nextProp) {
        if (nextProp.isTransient()) {
          m_propList.remove(nextKey);
        } else {
          nextProp.reset();
        }
      }
    }
  }

  public Object clone() {
    return null;
  }

  /**
   * Clones each rule into a new list. A rule whose cast or clone throws is logged and skipped, so
   * the result can be shorter than the input. Null input gives null.
   */
  private ArrayList cloneRules(ArrayList rules) {
    ArrayList ret = null;
    if (rules != null) {
      int size = rules.size();
      ret = new ArrayList();
      for (int i = 0; i < size; i++) {
        IRule rule = null;
        try {
          rule = (IRule)rules.get(i);
          ret.add(rule.clone());
        } catch (Exception e) {
          e.printStackTrace();
					LOG.info("Uh oh");
        }
      }
    }
    return ret;
  }

  /**
   * Appends clones of this bean's rules to the target's existing list; with no rules, getRulesList
   * yields null and addRules does nothing.
   */
  public void cloneMembers(AbstractItemBean clone) {
    ArrayList rulesList = cloneRules(getRulesList());
    clone.addRules(rulesList);
  }

  public boolean exists(String propName) {
    return getProperties().exist(propName);
  }
}
