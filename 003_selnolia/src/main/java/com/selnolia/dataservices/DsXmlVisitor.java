package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IPersistent;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.api.xml.visitor.NOOPVisitor;
import com.selnolia.api.xml.visitor.Visitor;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Utility class used to traverse an input message for corresponding
 * nested DataObjects, and populate this object's fields with
 * values from those DataObjects.
 */
class DsXmlVisitor extends NOOPVisitor implements Visitor {

  /////////////////////////////////////////////////////////////////////////
  // instance variables
  /////////////////////////////////////////////////////////////////////////

  IPersistent m_beanOrList = null;

  DsManager m_DsMgr = null;

  /////////////////////////////////////////////////////////////////////////
  // constructor
  /////////////////////////////////////////////////////////////////////////

  DsXmlVisitor (Element el, IPersistent beanOrList, DsManager dsManager) {
    // The element argument is not stored; traversal starts from the node given to visitElementPre.
    m_beanOrList = beanOrList;
    m_DsMgr = dsManager;
  }

  /////////////////////////////////////////////////////////////////////////
  // visitor methods
  /////////////////////////////////////////////////////////////////////////

  void visitElementPre (Node el, IPersistent parent, boolean doLookup) throws DataServicesException {
    String      value = null;
    String      attrStr = null;
    String      name = null;
    DsBean currBean = null;
    short       internalState = 0;
    boolean      validateXml = true;
    boolean      expanded = false;
    DsField currField = null;

    // Only element children are processed; text and other node types are skipped.
    Node ch = el.getFirstChild();

    while (ch != null) {
      if (ch instanceof Element) {
        Element txelt = (Element)ch;

        // for a list bean, the tag is the element name
        name = txelt.getNodeName();

        // if list bean, tag is the name of field/DsBean
        if (parent.isListBean()) {
          // In a list bean each tag names a bean type. currField stays null there, so every child
          // is handled as a sub-bean.
          currBean = m_DsMgr.getBean(name);

          if (currBean == null) {
            throw new DataServicesException("Element: " + name + "is not a valid Bean");
          }

          ((DsListBean)parent).addBean(currBean);
        } else {
          currBean = null;
          currField = ((DsBean)parent).getFieldByName (name);
        }

        // Only the first letter counts and case matters: missing or U gives 0, D 4, E 5, M 2, I 3,
        // anything else 0. "Deleted" gives 4.
        attrStr = XMLUtils.getAttributeWithNullReturn(txelt, "state");

        // map the "state" attribute to the internal bean state
        if ((attrStr == null) || attrStr.startsWith("U")) {
          internalState = 0;
        } else if (attrStr.startsWith("D")) {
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

        if (currField != null) {
          value = XMLUtils.getElementTextWithNullRetun(txelt, false);

          attrStr = XMLUtils.getAttributeWithNullReturn(txelt, "Encrypted");

          // Only a value starting with lowercase "y" marks the field encrypted; "Yes" does not.
          if ((attrStr != null) && attrStr.startsWith("y")) {
            currField.setXmlValue(value, null, true, doLookup);
          } else {
            currField.setXmlValue(value, null, false, doLookup);
          }

          currField.setState (internalState);
        } else {
          // DsField not found - assume sub-Bean                

          // unless already taken from the list, look up the child bean by name
          if (currBean == null) {
            // A name that is neither a field nor a child bean fails the whole visit.
            currBean =  ((DsBean)parent).getChildByName(name);

            if (currBean == null) {
              throw new DataServicesException("Attribute: " + name + "is not a valid Bean or Field");
            }
          }

          // State is set before recursing, so the delete and erase checks below see the XML state
          // unless the children change it.
          currBean.setState (internalState);

          // recurse into the child bean
          visitElementPre (txelt, currBean, doLookup);

          // if bean is marked deleted after visiting, delete it
          if (currBean.isDeleted()) {
            // Delete or erase happens only after the child's whole subtree has been populated.
            currBean.delete();
          }
          // otherwise if bean is marked erased after visiting
          // erase it now
          else if (currBean.isErased()) {
            currBean.erase();
          }
        }
      }

      ch = ch.getNextSibling();
    }
  }
}
