package com.selnolia.api.appservices.availability;

import com.selnolia.api.apps.appUtils.YantraDateFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The availability of one requested line: the stores (assignments) that can give it.
 */
public class AvailabilityResult {

  protected Long lineKey;
  protected List assignmentList = new ArrayList();

  /**
   * An empty result for the request line.
   */
  public AvailabilityResult(AvailabilityRequest request) {
    lineKey = request.getLineKey();
  }

  /**
   * Reads a PromiseLine element: its LineId and one assignment per Assignment child (ShipNode,
   * Quantity, ShipDate). Each assignment is also listed in storeAssignmentMap under its ship node,
   * so the store details can be filled in later.
   */
  public AvailabilityResult(Element promiseLineElem, Map storeAssignmentMap) {
    lineKey = new Long(promiseLineElem.getAttribute("LineId"));
    NodeList assignments = promiseLineElem.getElementsByTagName("Assignment");
    for (int i = 0; i < assignments.getLength(); i++) {
      Element assignmentElem = (Element) assignments.item(i);
      AvailabilityAssignment assignment = new AvailabilityAssignment();
      String qty = assignmentElem.getAttribute("Quantity");
      if (qty.length() > 0) {
        assignment.setAvailableQty(new Long((long) Double.parseDouble(qty)));
      }
      String shipDate = assignmentElem.getAttribute("ShipDate");
      if (shipDate.length() > 0) {
        assignment.setPickupDate(YantraDateFormatter.parseDateTime(shipDate));
      }
      addAssignment(assignment);
      String node = assignmentElem.getAttribute("ShipNode");
      List nodeAssignments = (List) storeAssignmentMap.get(node);
      if (nodeAssignments == null) {
        nodeAssignments = new ArrayList();
        storeAssignmentMap.put(node, nodeAssignments);
      }
      nodeAssignments.add(assignment);
    }
  }

  public Long getLineKey() {
    return lineKey;
  }

  public void setAssignmentList(List assignmentList) {
    this.assignmentList = assignmentList;
  }

  public void addAssignment(AvailabilityAssignment assignment) {
    assignmentList.add(assignment);
  }
}
