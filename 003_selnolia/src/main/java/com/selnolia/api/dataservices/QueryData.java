/*
 * Holds a query's sort column and field list, plus a request type, and writes them out as hidden
 * HTML form inputs. printAsHiddenFormFields walks the QueryField objects. Each String value
 * becomes one input, except that the TotalValue key is split into a minimum or maximum input by
 * operator 4 or 6. A Timestamp value for one of two date keys becomes separate month, day and year
 * inputs. Values of any other type, and unmatched key and operator pairs, write nothing, and one
 * OrderBy input always follows the loop.
 */
package com.selnolia.api.dataservices;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Serializable; the Vector of QueryField objects, which are also Serializable, is serialized along
 * with it.
 */
public class QueryData implements Serializable {
    private String requestType;
    private String sortBy;
    private Vector queryFields;

    /**
     * Leaves sortBy and queryFields null; only the Query constructor sets them, and
     * printAsHiddenFormFields needs queryFields to be non-null.
     */
    public QueryData() {
    }

    /**
     * Shares the Query's own field Vector, since Query.getQueryFields returns its field, so later
     * changes to those fields show here. getSortBy reads the first sort definition, so the query
     * must hold at least one.
     */
    public QueryData(Query query) {
        sortBy = query.getSortBy();
        queryFields = query.getQueryFields();
    }

    public void setRequestType(String aString) {
        requestType = aString;
    }

    public String getRequestType() {
        return requestType;
    }

    public Vector getQueryFields() {
        return queryFields;
    }

    public String getSortBy() {
        return sortBy;
    }

    /**
     * Each visited field with a String or Timestamp value must have a non-null key, because the
     * key is compared with equals.
     */
    public void printAsHiddenFormFields(PrintWriter pw) {
        Vector queryFields = getQueryFields();

        for (Enumeration enumFields = queryFields.elements();
            enumFields.hasMoreElements(); ) {
            QueryField qf = (QueryField) enumFields.nextElement();
            String key = qf.getKey();
            Object valueObject = qf.getValue();
            int op = qf.getOperator();

            if (valueObject instanceof String) {
                String value = (String) valueObject;

                // Operator 4 writes MinimumTotalValue and operator 6 writes MaximumTotalValue; a
                // TotalValue field with any other operator writes nothing.
                if (key.equals("TotalValue")) {
                    if (op == 4) {
                        pw.println("<INPUT TYPE=\"HIDDEN\" NAME=\"MinimumTotalValue\" VALUE=\"" +
                          escapeHtml(value) + "\">");
                    } else if (op == 6) {
                        pw.println("<INPUT TYPE=\"HIDDEN\" NAME=\"MaximumTotalValue\" VALUE=\"" +
                          escapeHtml(value) + "\">");
                    }
                } else {
                    // Both the key and the value come from the field, so both are escaped here.
                    pw.println("<INPUT TYPE=\"HIDDEN\" NAME=\"" + escapeHtml(key) + "\" VALUE=\"" +
                      escapeHtml(value) + "\">");
                }
            } else if (valueObject instanceof Timestamp) {
                Timestamp ts = (Timestamp) valueObject;
                // Timestamp.toString yields yyyy-mm-dd hh:mm:ss.fffffffff, so the first whitespace
                // token is the date, and splitting it on '-' gives the year, month and day strings
                // in that order.
                StringTokenizer st = new StringTokenizer(ts.toString());
                StringTokenizer st1 = new StringTokenizer(st.nextToken(), "-");
                String year = st1.nextToken();
                String month = st1.nextToken();
                String day = st1.nextToken();

                // the form expects a zero-based month
                int absMonth = Integer.parseInt(month);
                // For example, month text 03 parses to 3 and is written as 2, and 12 becomes 11;
                // the day and year strings are written unchanged, so a day keeps a leading zero
                // such as 07.
                month = String.valueOf(absMonth - 1);

                String monthName = null;
                String dateName = null;
                String yearName = null;

                // Only CreateDate and DateTransferred with operator 4 or 6 get input names; any
                // other key or operator leaves all three names null, and the check below then
                // writes nothing.
                if (key.equals("CreateDate") && (op == 4)) {
                    monthName = "CreateStartMonth";
                    dateName = "CreateStartDate";
                    yearName = "CreateStartYear";
                } else if (key.equals("CreateDate") &&
                  (op == 6)) {
                    monthName = "CreateEndMonth";
                    dateName = "CreateEndDate";
                    yearName = "CreateEndYear";
                } else if (key.equals("DateTransferred") &&
                  (op == 4)) {
                    monthName = "TransferStartMonth";
                    dateName = "TransferStartDate";
                    yearName = "TransferStartYear";
                } else if (key.equals("DateTransferred") &&
                  (op == 6)) {
                    monthName = "TransferEndMonth";
                    dateName = "TransferEndDate";
                    yearName = "TransferEndYear";
                }

                if ((monthName != null) && (dateName != null) && (yearName != null)) {
                    // These values are not escaped; the names are fixed literals, and the parts
                    // are digit strings taken from the timestamp text.
                    pw.println("<INPUT TYPE=\"HIDDEN\" NAME=\"" + monthName +
                      "\" VALUE=\"" + month + "\">");
                    pw.println("<INPUT TYPE=\"HIDDEN\" NAME=\"" + dateName +
                      "\" VALUE=\"" + day + "\">");
                    pw.println("<INPUT TYPE=\"HIDDEN\" NAME=\"" + yearName +
                      "\" VALUE=\"" + year + "\">");
                }
            }
        }

        // Written once after the loop, whatever the fields held.
        pw.println("<INPUT TYPE=\"HIDDEN\" NAME=\"OrderBy\" VALUE=\"" + escapeHtml(getSortBy()) +
          "\">");
    }

    // Escapes text for use inside an HTML attribute value.
    private static String escapeHtml(Object value) {
        // String.valueOf turns null into the text null rather than failing, so a missing sortBy is
        // printed as null.
        String text = String.valueOf(value);
        // The input length is only the starting capacity; escapes can only make the result longer.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Each character is handled once, so escapes never double. For example, a&"b becomes
            // a&amp;&quot;b.
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                // Single quotes become the numeric reference &#39;, so the output also stays
                // intact inside single-quoted attributes.
                case '\'':
                    sb.append("&#39;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                // Every other character, including non-ASCII ones, is copied unchanged.
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
