package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsDataType;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.api.xml.visitor.NOOPVisitor;
import com.selnolia.api.xml.visitor.Visitor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Applies the child elements of an XML node to the DsElement tree of a bean, recursively,
 * creating, updating, deleting or erasing elements to match.
 */
class ElementVisitor extends NOOPVisitor implements Visitor {

  private static final Logger log = LogManager.getLogger(ElementVisitor.class);

  IData m_bean = null;
  DataManager m_dataManager = null;

  ElementVisitor(Element el, IData bean, DataManager dm) {
    m_bean = bean;
    m_dataManager = dm;
  }

  /**
   * For each child Element of el: find or create the matching DsElement under parent, copy its
   * text and state, recurse into it, then apply delete or erase to types 3, 2 and 1.
   */
  void visitElementPre(DataBean bean, Node el, DsElement parent, boolean isEvaluate)
      throws DataServicesException {

    String value = null;
    String attrStr = null;
    String name = null;
    short internalState = 0;
    DsElement curElem = null;
    boolean validateXml = true;
    Node ch;
    boolean expanded = false;

    for (ch = el.getFirstChild(); ch != null; ch = ch.getNextSibling()) {

      // Only element nodes are handled; comments and other node types
      // in the XML data are ignored.
      if (ch instanceof Element) {
        Element txelt = (Element) ch;
        name = txelt.getNodeName();
        // expand this element for the current row
        if (parent.getType() != DsDataType.LIST && parent.getType() != DsDataType.LINK) {
          // Parents not of type 1 or 2 are expanded at most once per call; each child is then
          // looked up by its name.
          if (!expanded) {
            expanded = true;
            try {
              parent.expand(null, bean, false);
            } catch (ICCException ex) {
              if (log.isDebugEnabled()) {
                log.debug(ex, ex);
              }
            }
          }
          curElem = parent.getByName(name);
        } else {
          // For parent types 1 and 2, expand runs again for every child, and the last element it
          // returns becomes the target.
          expanded = true;
          curElem = null;
          try {
            DsElementIterator iter = parent.expand(null, bean, false);
            curElem = iter.last();
          } catch (ICCException ex) {
            if (log.isDebugEnabled()) {
              log.debug(ex, ex);
            }
          }
        }
        // map the state attribute (Deleted, Erased, Modified, Inserted, Unchanged)
        attrStr = XMLUtils.getAttributeWithNullReturn(txelt, "state");
        // Only the first letter counts: "Deleted" gives 4, "Modified" 2, "Inserted" 3. A missing
        // attribute, "U..." or an unknown letter gives 0.
        if ((attrStr != null) && (!attrStr.startsWith("U"))) {
          if (attrStr.startsWith("D")) {
            internalState = 4;
          } else if (attrStr.startsWith("E")) {
            internalState = 5;
          } else if (attrStr.startsWith("M")) {
            internalState = 2;
          } else if (attrStr.startsWith("I")) {
            internalState = 3;
          } else {
            internalState = 0;
          }
        } else {
          internalState = 0;
        }

        value = XMLUtils.getElementTextWithNullRetun(txelt, false);
        // No element of this name exists yet, so a new one is created with the text and state.
        if (curElem == null) { // create
          curElem = new DsElement(parent, name, value, internalState);
        } else {
          // Types 3 and 1 never take the element text; their value is set to null.
          if (curElem.getType() != DsDataType.HEADER
              && curElem.getType() != DsDataType.LINK) {

            // First check if its an encrypted attribute
            attrStr = XMLUtils.getAttributeWithNullReturn(txelt, "Encrypted");
            // Only a value starting with a lower-case "y" marks the value as encrypted; "Yes" does
            // not.
            if ((attrStr != null) && (attrStr.startsWith("y"))) {
              curElem.setXmlValue(value, null, true, isEvaluate);
            } else { // if the property is not encrypted
              curElem.setXmlValue(value, null, false, isEvaluate);
            }
          } else {
            curElem.setXmlValue(null, null, false);
          }
          curElem.setState(internalState);
        }

        // visit all the children of this element.
        visitElementPre(bean, txelt, curElem, isEvaluate);

        // After visiting this element and its children, the state of a
        // list-type element decides whether the element is deleted or erased.
        // This is deferred until now as the state attribute alone is not
        // enough to decide on erasing/deleting.

        if ((curElem.getType() == DsDataType.HEADER)
            || curElem.getType() == DsDataType.LIST
            || curElem.getType() == DsDataType.LINK) {
          // Done after the recursion, so the states of the children are already applied before
          // this element is deleted or erased.
          if (curElem.isDeleted()) {
            curElem.delete();
          } else if (curElem.isErased()) {
            curElem.erase();
          }
        } // if
      }
    } // for children of current level
  } // visitElementPre
} // class ElementVisitor
