package com.selnolia.api.appservices.availability;

import com.selnolia.api.apps.appUtils.YantraDateFormatter;

import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The dates of one line of a ship date answer: the node it ships from, the earliest ship date and,
 * once loaded, the estimated delivery window.
 */
public class ShippingLineDate {

  protected Long lineKey;
  protected Long parentLineKey;
  protected String shipNode;
  protected Date earliestShipDate;
  protected Date estDeliveryStartDate;
  protected Date estDeliveryEndDate;

  /**
   * Reads a PromiseLine element: LineId, BundleParentLineId and, of its Assignment children with a
   * ShipDate, the earliest ship date and the node of that assignment.
   */
  public ShippingLineDate(Element promiseLineElem) {
    lineKey = new Long(promiseLineElem.getAttribute("LineId"));
    String parent = promiseLineElem.getAttribute("BundleParentLineId").trim();
    if (parent.length() > 0) {
      parentLineKey = new Long(parent);
    }
    NodeList assignments = promiseLineElem.getElementsByTagName("Assignment");
    for (int i = 0; i < assignments.getLength(); i++) {
      Element assignmentElem = (Element) assignments.item(i);
      String shipDate = assignmentElem.getAttribute("ShipDate");
      if (shipDate.length() == 0) {
        continue;
      }
      Date date = YantraDateFormatter.parseDateTime(shipDate);
      if (earliestShipDate == null || date.before(earliestShipDate)) {
        earliestShipDate = date;
        shipNode = assignmentElem.getAttribute("ShipNode");
      }
    }
  }

  /**
   * Takes the delivery window of a CarrierService element (EarliestDeliveryDate,
   * LatestDeliveryDate); a missing date leaves the window's end as it was.
   */
  public void loadDeliveryDates(Element carrierServiceElem) {
    String start = carrierServiceElem.getAttribute("EarliestDeliveryDate");
    if (start.length() > 0) {
      estDeliveryStartDate = YantraDateFormatter.parseDateTime(start);
    }
    String end = carrierServiceElem.getAttribute("LatestDeliveryDate");
    if (end.length() > 0) {
      estDeliveryEndDate = YantraDateFormatter.parseDateTime(end);
    }
  }

  public Long getLineKey() {
    return lineKey;
  }

  /** Null unless the line is a bundle component. */
  public Long getParentLineKey() {
    return parentLineKey;
  }

  public String getShipNode() {
    return shipNode;
  }

  public Date getEarliestShipDate() {
    return earliestShipDate;
  }

  public Date getEstDeliveryStartDate() {
    return estDeliveryStartDate;
  }

  public Date getEstDeliveryEndDate() {
    return estDeliveryEndDate;
  }
}
