/*
 * Builds and caches lookup structures over an inquiry list's line items: every line by its line
 * key, product lines grouped by SKU, each top-level line's key mapped to its child lines, and
 * lists of top-level lines, top-level product lines and top-level coupon lines. Each getter
 * rebuilds all of them together through recreateLineItemIndices when its own structure is null, so
 * the first read after construction or after deleteLineItemIndices walks the line items twice.
 * Nothing here tracks changes to the list, so the structures stay as built until
 * deleteLineItemIndices clears them.
 */
package com.selnolia.apps.commerce.bizAPI;

import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.IInquiryListLineItemIndices;
import com.selnolia.api.apps.commerce.IRdInquiryList;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.bean.simple.LineItemBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShoppingCartLineItemIndices implements IInquiryListLineItemIndices {

  private static final Logger log = LogManager.getLogger(ShoppingCartLineItemIndices.class);

  /**
   * Source of the line items; every rebuild reads its data bean iterator and looks up each bean's
   * line item through getLineItem.
   */
  protected IRdInquiryList      list = null;
  /**
   * Despite the names, the three lists hold top-level lines in the order the data bean's iterator
   * returns them; nothing here sorts them.
   */
  protected ArrayList           sortedListOfMajorLines = null;
  protected ArrayList           sortedListOfMajorProductLines = null;
  protected ArrayList           sortedListOfMajorCouponLines = null;
  /**
   * Keys are the line keys of top-level lines only; values are lists of their direct child lines,
   * empty when a line has none.
   */
  protected HashMap             idxMajorMinorReln = null;
  /**
   * Maps a SKU to every product or external-product line with that SKU, whether top-level or
   * child.
   */
  protected HashMap             idxProductLinesContainingSKU = null;
  protected HashMap             idxAllLines = null;

  public ShoppingCartLineItemIndices(IRdInquiryList list) {
    this.list = list;
  }

  /**
   * Makes two passes because a child line may come before its parent; the first pass gives every
   * top-level line an empty child list so the second can attach children in any order.
   */
  public void recreateLineItemIndices() throws com.selnolia.api.apps.commerce.InquiryListAPIException {
    deleteLineItemIndices();
    idxAllLines = new HashMap();
    idxMajorMinorReln = new HashMap();
    idxProductLinesContainingSKU = new HashMap();

    sortedListOfMajorLines = new ArrayList();
    sortedListOfMajorProductLines = new ArrayList();
    sortedListOfMajorCouponLines = new ArrayList();

    //
    // Create index of all lines
    //
    Iterator iter = list.getDataBean().getLineItemIterator();
    while(iter.hasNext()) {
      LineItemBean bean = (LineItemBean)iter.next();
      IInquiryListLineItem line = list.getLineItem(bean);
      Long lineKey = line.getDataBean().getLineKey();
      idxAllLines.put(lineKey, line);

      //
      // Create index of product lines containing SKU
      //
      if ((line.isProduct() == true) || (line.isExternalProduct() == true)) {
        // A SKU seen for the first time gets a new list and later lines are appended, e.g. two
        // lines with SKU A give A -> [first line, second line].
        ArrayList productLinesContainingSKU = (ArrayList)idxProductLinesContainingSKU.get(line.getDataBean().getSKU());
        if(productLinesContainingSKU == null) {
          productLinesContainingSKU = new ArrayList();
          idxProductLinesContainingSKU.put(line.getDataBean().getSKU(), productLinesContainingSKU);
        }
        productLinesContainingSKU.add(line);
      }

      Long lineKeyParent = line.getDataBean().getParentLineKey();
      // A null parent key marks a top-level line; only these get a child-list entry and a place in
      // the top-level lists.
      if (lineKeyParent == null) {
        ArrayList childLines = new ArrayList();
        idxMajorMinorReln.put(lineKey, childLines);
        sortedListOfMajorLines.add(line);
        if ((line.isProduct() == true) || (line.isExternalProduct() == true)) {
          addTosortedListOfMajorProductLines(line);
        }
        else if(line.isCoupon() == true) {
          sortedListOfMajorCouponLines.add(line);
        }
      }
    }

    //
    // Forge Minor Major reln index
    //
    iter = list.getDataBean().getLineItemIterator();
    while(iter.hasNext()) {
      LineItemBean bean = (LineItemBean)iter.next();
      // Reuses the wrapper from the first pass rather than calling getLineItem again, so child
      // lists hold the same objects as idxAllLines.
      IInquiryListLineItem line = (IInquiryListLineItem)idxAllLines.get(bean.getLineKey());

      //
      // Minor Major Index
      //
      Long lineKeyParent = line.getDataBean().getParentLineKey();
      if(lineKeyParent != null) {
        ArrayList childLines = (ArrayList)idxMajorMinorReln.get(lineKeyParent);
        // Only top-level lines have child lists, so a line whose parent key names a child line or
        // no line at all is logged and left out of this index, though it stays in idxAllLines.
        if(childLines != null) {
          childLines.add(line);
        }
        else {
          log.error("In ShoppingCartLineItemIndices::recreateLineItemIndices " +
                      "Expecting parent key " + lineKeyParent + " but no line exists");
        }
      }
    }
    // toString builds its text even when debug logging is off; every field is set by now, so its
    // getter calls do not start another rebuild.
    log.debug(toString());
    // Runs after every structure is complete, so an overriding doPostProcessing can read them; the
    // one here does nothing.
    doPostProcessing();
  }

  /**
   * Clears every index, idxProductLinesContainingSKU included; the next getter call rebuilds them.
   */
  public void deleteLineItemIndices() {
    idxAllLines = null;
    idxProductLinesContainingSKU = null;
    idxMajorMinorReln = null;
    sortedListOfMajorLines = null;
    sortedListOfMajorProductLines = null;
    sortedListOfMajorCouponLines = null;
  }

  public HashMap getIndexOfMajorMinorReln() throws com.selnolia.api.apps.commerce.InquiryListAPIException {
    if(idxMajorMinorReln == null)
      recreateLineItemIndices();
    return idxMajorMinorReln;
  }

  public HashMap getIndexOfAllLines() throws com.selnolia.api.apps.commerce.InquiryListAPIException {
    if(idxAllLines == null)
      recreateLineItemIndices();
    return idxAllLines;
  }

  public HashMap getIndexOfProductLinesContainingSKU() throws com.selnolia.api.apps.commerce.InquiryListAPIException {
    if(idxProductLinesContainingSKU == null)
      recreateLineItemIndices();
    return idxProductLinesContainingSKU;
  }

  public ArrayList getSortedListOfMajorLines() throws com.selnolia.api.apps.commerce.InquiryListAPIException {
    if(sortedListOfMajorLines == null)
      recreateLineItemIndices();
    return sortedListOfMajorLines;
  }

  public ArrayList getSortedListOfMajorProductLines() throws com.selnolia.api.apps.commerce.InquiryListAPIException {
    if(sortedListOfMajorProductLines == null)
      recreateLineItemIndices();
    return sortedListOfMajorProductLines;
  }

  public ArrayList getSortedListOfMajorCouponLines() throws com.selnolia.api.apps.commerce.InquiryListAPIException {
    if(sortedListOfMajorCouponLines == null)
      recreateLineItemIndices();
    return sortedListOfMajorCouponLines;
  }

  /**
   * Returns null for a SKU that no product line carries.
   */
  public ArrayList getSortedListOfProductLinesContainingSKU(String sku) throws com.selnolia.api.apps.commerce.InquiryListAPIException {
    return (ArrayList)getIndexOfProductLinesContainingSKU().get(sku);
  }

  /**
   * Returns an empty list for a top-level line without children and null for a key that is not a
   * top-level line.
   */
  public ArrayList getMinorLinesForMajorLine(Long lineKey) throws com.selnolia.api.apps.commerce.InquiryListAPIException {
    return (ArrayList)getIndexOfMajorMinorReln().get(lineKey);
  }

  public IInquiryListLineItem getLine(Long lineKey) throws com.selnolia.api.apps.commerce.InquiryListAPIException {
    return (IInquiryListLineItem)getIndexOfAllLines().get(lineKey);
  }

  /**
   * Writes each top-level line as [key:SKU] with its children below, each indented eight spaces,
   * e.g. [1:A] then [2:B] and [3:C] on indented lines; any exception is logged and an empty string
   * returned.
   */
  public String toString() {
    try {
      StringBuffer buffer = new StringBuffer(256);
      buffer.append("Line Item Index for List Name: " + list.getName() + " Key:" + list.getKey() + "\n");
      // Called only so the structures get built if they are null; the result is not used.
      getIndexOfAllLines();
      HashMap idxMajorMinorReln = getIndexOfMajorMinorReln();
      ArrayList sortedListOfMajorLines = getSortedListOfMajorLines();
      Iterator iter = sortedListOfMajorLines.iterator();
      while(iter.hasNext()) {
        IInquiryListLineItem majorLine = (IInquiryListLineItem)iter.next();
        Long majorLineKey = majorLine.getDataBean().getLineKey();
        buffer.append("[" + majorLine.getDataBean().getLineKey() +":" + majorLine.getDataBean().getSKU() + "]\n");
        ArrayList minorLines = (ArrayList)idxMajorMinorReln.get(majorLineKey);

        if((minorLines != null) &&
           (minorLines.size() != 0)) {

          int noMinors = minorLines.size();
          for(int i=0; i<noMinors; i++) {
            IInquiryListLineItem minorLine = (IInquiryListLineItem)minorLines.get(i);
            buffer.append("        ");
			      buffer.append("[" + minorLine.getDataBean().getLineKey() + ":" + minorLine.getDataBean().getSKU() + "]");
		        if(i < noMinors-1)
              buffer.append("\n");
          }
          buffer.append("\n");
        }
      }
      return buffer.toString();
    }
    catch(Exception e) {
      log.error("Could not print index " +e.toString());
    }
    return "";
  }

  /**
   * Called by the first pass for each top-level product line; it needs the list that
   * recreateLineItemIndices creates, so it cannot follow deleteLineItemIndices without a rebuild.
   */
  public void addTosortedListOfMajorProductLines(IInquiryListLineItem line) {
    sortedListOfMajorProductLines.add(line);
  }

  public void doPostProcessing(){
  }
}
