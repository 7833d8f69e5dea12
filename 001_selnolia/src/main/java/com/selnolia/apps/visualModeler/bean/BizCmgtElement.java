package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.apps.visualModeler.IBizCmgtElement;
import com.selnolia.api.appservices.productService.util.ProdMgrUtils;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.xml.XMLUtils;

import java.io.Serializable;
import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class from which all other elements are derived.
 */

public class BizCmgtElement implements IBizCmgtElement, Serializable {

  /**
   * String used for indentation
   */
  public static final String INDENT_STRING = "    ";

  /**
   * Get the logger instance
   */
  private static final Logger log = LogManager.getLogger(BizCmgtElement.class);

  /**
   * Creates an element with no indentation set.
   */
  public BizCmgtElement() {
    m_Indentation = null;
  }

  /**
   * Build an element from the database. Not used for this class.
   */
  public int load(Long aId) throws ICCException {
    // -1 means this class keeps no database record; update, create and remove follow the same
    // convention.
    return -1;
  }

  /**
   * Update the database. Not used for this class.
   */
  public int update() throws ICCException {
    return -1;
  }

  /**
   * Create a database record. Not used for this class.
   */
  public int create() throws ICCException {
    return -1;
  }

  /**
   * Delete from the database. Not used for this class.
   */
  public int remove() throws ICCException {
    return -1;
  }

  /**
   * Get the key for this element.
   */
  @Override
  public Long getId() {
    // -1 is the key reported for an element without a record. A new Long is built on each call, so
    // compare by value.
    return new Long(-1);
  }

  /**
   * Create XML for this element. Not used for this class.
   */
  public void toXML(StringBuffer outBuffer,int aIndent) throws ICCException {
    
  }

  /**
   * Return the element type.
   */
  public int getElementType() {
    return 0;
  }

  /**
   * Returns a String used to indent elements which are nested.
   * rather than using a tab (\t) use 4 spaces.
   * @param aIndentation The number of levels of indentation. Each indentation is 4 spaces.
   * @return the indentation String
   */
  public String getIndentation(int aIndentation) {
    // The first result is cached, so the level passed only matters on the first call or after
    // setIndentation(null); after that the stored string is returned whatever level is asked for.
    if (m_Indentation!=null)
      return m_Indentation;

    StringBuffer lStrBuff=new StringBuffer();
    for (int i=0; i<aIndentation; i++) {
      lStrBuff.append(INDENT_STRING);
    }
    m_Indentation=lStrBuff.toString();
    return m_Indentation;
  }

  /**
   * Set the indentation String for this object.
   */
  public void setIndentation(String aIndentation) {
    m_Indentation=aIndentation;
  }

  /**
   * This method returns an XML escaped string.
   * 
   * @param arg The string to escape
   * @return The escaped string
   */
  protected String escapeXML(String arg)
  {
    // Escaping runs before encodeString so that the ampersands it emits, and the &#x references
    // added afterwards, are not escaped a second time. Null gives an empty string.
    if (arg == null) {
      return "";
    } else {
      String returnString = XMLUtils.escapeXML(arg);
      return encodeString(returnString);
    }
  }

  /**
   * This method returns an XML escaped string.
   * 
   * @param arg The string to escape
   * @param attr true if the escaped string is to be the value of an attribute
   * represented as a string
   * @return The escaped string
   */
  protected String escapeXML(String arg, boolean attr)
  {
    if (arg == null) {
      return "";
    } else {
      String returnString = XMLUtils.escapeXML(arg, attr);
      return encodeString(returnString);
    }
  }

  /**
   * Convenience method for formatting a Timestamp
   */
  protected String formatTS(Timestamp ts)
  {
    if (ts == null) {
      return "";
    } else {
      return ProdMgrUtils.formatTS(ts);
    }
  }

  /**
   * Encodes the given string such that any characters which are not
   * printable 7-bit ASCII are escaped
   *
   * @param arg String to encode
   */
  
  protected String encodeString(String arg) {
    // Null passes through as null here, unlike escapeXML, which turns null into an empty string.
    if (arg == null) return null;
    
    log.debug("original string is: " + arg);
    StringBuffer buffer = new StringBuffer();
    
    for (int i=0; i<arg.length(); i++) {
      // codePointAt reads a surrogate pair as one code point, so U+1F600 becomes the single
      // reference &#x1f600; rather than two.
      int codePoint = arg.codePointAt(i);
      // Control characters and everything above '~' become hex references. For example, a newline
      // becomes &#xa; and U+00E9 becomes &#xe9;.
      if ((codePoint < 32) || (codePoint > 126)) {
        // escape
        buffer.append("&#x" + Integer.toHexString(codePoint) + ";");
        // skip the low surrogate of a supplementary character
        i += Character.charCount(codePoint) - 1;
      } else {
        buffer.append(arg.charAt(i));
      }
    }
    log.debug("string after going through encoding process is: " + buffer.toString());
  
    return buffer.toString();
  }
  
  
  
  
  /**
   * String used for indentation
   */
  protected String m_Indentation=null;
}
