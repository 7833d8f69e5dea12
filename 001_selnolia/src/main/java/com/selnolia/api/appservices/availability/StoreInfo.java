package com.selnolia.api.appservices.availability;

import com.selnolia.api.xml.XMLUtils;

import org.w3c.dom.Element;

/**
 * A store (ship node) as the fulfilment system describes it: a Node element of a surrounding node
 * list or a ShipNode element of a ship node list. The store id is the ShipNode attribute, the name
 * the OrganizationName of the Organization child (or the node's Description), the address the
 * ShipNodePersonInfo child.
 */
public class StoreInfo {

  protected String storeId;
  protected String storeName;
  protected Address storeAddress;

  public StoreInfo(Element nodeElem) {
    storeId = nodeElem.getAttribute("ShipNode");
    Element orgElem = XMLUtils.getElement(nodeElem, "Organization");
    if (orgElem != null) {
      storeName = orgElem.getAttribute("OrganizationName");
    } else {
      storeName = nodeElem.getAttribute("Description");
    }
    Element personElem = XMLUtils.getElement(nodeElem, "ShipNodePersonInfo");
    if (personElem != null) {
      storeAddress = new Address();
      storeAddress.addressLine1 = personElem.getAttribute("AddressLine1");
      storeAddress.addressLine2 = personElem.getAttribute("AddressLine2");
      storeAddress.addressLine3 = personElem.getAttribute("AddressLine3");
      storeAddress.addressLine4 = personElem.getAttribute("AddressLine4");
      storeAddress.addressLine5 = personElem.getAttribute("AddressLine5");
      storeAddress.addressLine6 = personElem.getAttribute("AddressLine6");
      storeAddress.city = personElem.getAttribute("City");
      storeAddress.state = personElem.getAttribute("State");
      storeAddress.zipCode = personElem.getAttribute("ZipCode");
    }
  }

  public String getStoreId() {
    return storeId;
  }

  public String getStoreName() {
    return storeName;
  }

  /** Null when the node carries no ShipNodePersonInfo. */
  public Address getStoreAddress() {
    return storeAddress;
  }
}
