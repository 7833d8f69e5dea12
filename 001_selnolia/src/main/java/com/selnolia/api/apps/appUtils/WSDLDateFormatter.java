/*
 * Turns a date string into a small DOM element named "formatted-date". When the input is
 * non-empty, that element holds one "formattedDate" child with the date as year-month-day plus a
 * zero time. The one-argument format first rewrites a Date.toString-style string into
 * month/day/year, then passes it to the locale version, which parses it as a short date.
 */
package com.selnolia.api.apps.appUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xml.utils.WrappedRuntimeException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * date formatter for WSDL
 */

public class WSDLDateFormatter {

  final private static Logger log = LogManager.getLogger(WSDLDateFormatter.class); 


  public WSDLDateFormatter() {
  }

  public static void main(String[] args) throws Exception {
      String inDate = "Wed Jun 03 00:00:00 PDT 2020";
  }

  /**
   * The fixed positions assume a three-letter zone, so "Wed Jun 03 00:00:00 PDT 2020" gives "Jun
   * 03, 2020", which is parsed only to get the month number, giving "6/03/2020". Null or empty
   * input passes null on, which yields an element with no child.
   */
  public static Node format(String inDate) throws ParseException
  {
    String twoDate = null;

    if (inDate != null && inDate.length() >0 ) {
        String month = inDate.substring(4, 7);
        String date = inDate.substring(8, 10);
        String year = inDate.substring(24, 28);
        String newDate = month + " " + date + ", " +year;
        DateFormat df = DateFormat.getDateInstance(DateFormat.DEFAULT, Locale.US);
        Date d = df.parse(newDate);
        twoDate = (d.getMonth() + 1) + "/" + date + "/" + year;

    }
    return format(twoDate, Locale.US);

  }

  public static Node format(String inDate, Locale locale) {
    try {
      String str = "";
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element dateNode = doc.createElement("formatted-date");
      SimpleDateFormat df = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, locale);
      df.setLenient(true);

      if (inDate != null && inDate.length() > 0) {
        // The same formatter is reused with new patterns, so "6/03/2020" becomes "2020-06-03
        // 0:0:0.0". Any failure, including a parse error, is rethrown wrapped as unchecked.
        Date d = df.parse(inDate);
        df.applyPattern("yyyy");
        str += df.format(d) + "-";
        df.applyPattern("MM");
        str += df.format(d) + "-";
        df.applyPattern("dd");
        str += df.format(d) + " 0:0:0.0";

        addChild(dateNode, "formattedDate", str);
      }

      return dateNode;

    }
    catch(Exception ex) {
      throw new WrappedRuntimeException(ex);
    }
  }

  private static void addChild(Node parent, String name, String text) {

    Element child = parent.getOwnerDocument().createElement(name);
    child.appendChild(parent.getOwnerDocument().createTextNode(text));
    parent.appendChild(child);
  }


}
