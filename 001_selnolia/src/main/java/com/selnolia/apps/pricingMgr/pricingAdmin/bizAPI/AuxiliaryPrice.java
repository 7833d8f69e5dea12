/*
 * Holds one auxiliary price for a price type and returns it as the list price, a calculated unit
 * price, or that unit price cut to ten decimal places. Values come from a constructor or from the
 * attributes of an XML DOM node through initialize. The unit price comes from a PriceCalculator
 * obtained through OMWrapper, and the ten-place price is derived from it. Both are cached in
 * fields, so they are computed at most once per successful calculation. toXML writes the same
 * attributes that initialize reads, plus the two computed prices, which initialize ignores.
 */
package com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI;

import com.selnolia.api.apps.pricingMgr.IAuxiliaryPrice;
import com.selnolia.api.apps.pricingMgr.IPriceType;
import com.selnolia.api.apps.pricingMgr.IPriceTypeHelper;
import com.selnolia.api.apps.pricingMgr.PriceCalculator;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.bean.simple.AuxPriceLineBean;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This is a pricingAdmin simple implementation class for {@link
 * com.selnolia.api.apps.pricingMgr.IAuxiliaryPrice}.
 */
public class AuxiliaryPrice implements IAuxiliaryPrice, Serializable, Cloneable {
    private static final Logger LOG = LogManager.getLogger(AuxiliaryPrice.class);

    /**
     * Required by the price type getters other than getPriceTypePropertyName, which dereference it
     * without a null check; the no-argument constructor leaves it null until initialize sets it.
     */
    protected IPriceType priceType = null;
    protected BigDecimal listPrice = new BigDecimal(0);
    protected BigDecimal discount = new BigDecimal(0);
    protected BigDecimal difference = new BigDecimal(0);
    /**
     * Cache for getDecimalTotalPrice; null means not yet computed.
     */
    protected BigDecimal totalPrice = null;
    /**
     * Cache for getDecimalUnitPrice; null means not yet computed or the last calculation failed.
     */
    protected BigDecimal unitPrice = null;
    /**
     * Selects what getPrice returns: 1 is the list price, 2 the calculated unit price, 3 the unit
     * price truncated to ten places.
     */
    protected int kindOfPrice = 1;

    public AuxiliaryPrice() {
    }

    /**
     * Copies the three inputs from the bean and leaves both caches null, so the computed prices
     * are worked out on first request.
     */
    public AuxiliaryPrice(IPriceType priceTypeObj, AuxPriceLineBean auxPrice) {
        priceType = priceTypeObj;
        listPrice = auxPrice.getUnitListPrice();
        discount = auxPrice.getDiscount();
        difference = auxPrice.getPriceDifference();
    }

    /**
     * The given price becomes the list price, with discount and difference both zero.
     */
    public AuxiliaryPrice(IPriceType priceTypeObj, BigDecimal price) {
        priceType = priceTypeObj;
        listPrice = price;
        discount = new BigDecimal(0);
        difference = new BigDecimal(0);
    }

    public Long getPriceTypeCode() {
        return priceType.getPriceTypeCode();
    }

    public String getPriceTypeName() {
        return priceType.getPriceTypeDescription();
    }

    public String getPriceTypePropertyName() {
        if (priceType == null)
            return null;
        return priceType.getPriceTypeProperty();
    }

    public Long getPriceTypeGroupCode() {
        return priceType.getPriceTypeGroupCode();
    }

    /**
     * Delegates to getPriceByKind with the current kind, which defaults to 1, the list price.
     */
    public BigDecimal getPrice() {
        BigDecimal price = getPriceByKind(kindOfPrice);
        return price;
    }

    public void setKindOfPrice(int kindOfPrice) {
        // Only 1, 2 and 3 are accepted; any other value is logged and the previous kind is kept,
        // so for example setKindOfPrice(4) leaves the kind unchanged.
        switch (kindOfPrice) {
        case 1:
        case 2:
        case 3:
            this.kindOfPrice = kindOfPrice;
            break;
        default:
            LOG.error("Invalid kind of price: " + kindOfPrice);
            break;
        }
    }

    /*
     * Returns the unit actual price scaled to ten decimal places, caching
     * the result.
     */
    public BigDecimal getDecimalTotalPrice() {
        // The cached value is kept once set, so later changes to listPrice, discount or difference
        // are not reflected here.
        if (totalPrice == null) {
            totalPrice = getDecimalUnitPrice();
            if (totalPrice != null) {
                // ROUND_DOWN truncates toward zero, so 12.345678901234 becomes 12.3456789012 and
                // -1.23456789019 becomes -1.2345678901.
                totalPrice = totalPrice.setScale(10, BigDecimal.ROUND_DOWN);
            }
        }
        return totalPrice;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public BigDecimal getDifference() {
        return difference;
    }

    /**
     * Unknown kinds are logged and yield null rather than throwing.
     */
    public BigDecimal getPriceByKind(int kindOfPrice) {
        BigDecimal price = null;
        switch (kindOfPrice) {
        case 1:
            price = listPrice;
            break;
        case 2:
            price = getDecimalUnitPrice();
            break;
        case 3:
            price = getDecimalTotalPrice();
            break;
        default:
            LOG.error("Invalid kind of price: " + kindOfPrice);
            break;
        }
        return price;
    }

    /**
     * Computes the unit price with the
     * {@link com.selnolia.api.apps.pricingMgr.PriceCalculator} and caches it.
     */
    protected BigDecimal getDecimalUnitPrice() {
        // Once a calculation succeeds it is not repeated, even if the inputs change afterwards.
        if (unitPrice == null) {
            try {
                // The calculator is built from the list price, discount and difference, with a
                // fourth argument passed as null.
                PriceCalculator calculator = (PriceCalculator) OMWrapper.getObject(
                        PriceCalculator.class, listPrice, discount, difference, null);
                unitPrice = calculator.getUnitPrice();
            } catch (ObjMgrException icce) {
                icce.printStackTrace();
                // On failure the cache stays null, so the next call tries the calculation again
                // and getDecimalTotalPrice also returns null.
                return null;
            }
        }
        return unitPrice;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        toXML(buf);
        return buf.toString();
    }

    /**
     * Writes one self-closing element with single-quoted, escaped attributes; a null part is
     * written as an empty attribute value.
     */
    public void toXML(StringBuffer buf) {
        buf.append("<AuxiliaryPrice ");

        if (priceType != null) {
            buf.append("PriceTypeCode='"
                    + XMLUtils.escapeXML(priceType.getPriceTypeCode().toString()) + "' ");
            buf.append("PriceTypeDescription='"
                    + XMLUtils.escapeXML(priceType.getPriceTypeDescription()) + "' ");
            buf.append("PriceTypePropertyName='"
                    + XMLUtils.escapeXML(priceType.getPriceTypeProperty()) + "' ");
            buf.append("PriceTypeGroupCode='"
                    + XMLUtils.escapeXML(priceType.getPriceTypeGroupCode().toString()) + "' ");
        } else {
            buf.append("PriceTypeCode='' ");
            buf.append("PriceTypeDescription='' ");
            buf.append("PriceTypePropertyName='' ");
            buf.append("PriceTypeGroupCode='' ");
        }

        if (listPrice != null) {
            // Computing these here fills both caches as a side effect.
            BigDecimal decimalUnitPrice = getDecimalUnitPrice();
            BigDecimal decimalTotalPrice = getDecimalTotalPrice();
            buf.append("DecimalUnitPrice='" + (decimalUnitPrice == null ? ""
                    : XMLUtils.escapeXML(decimalUnitPrice.toString())) + "' ");
            buf.append("DecimalTotalPrice='" + (decimalTotalPrice == null ? ""
                    : XMLUtils.escapeXML(decimalTotalPrice.toString())) + "' ");
            buf.append("ListPrice='" + XMLUtils.escapeXML(listPrice.toString()) + "' ");
        } else {
            buf.append("DecimalUnitPrice='' ");
            buf.append("DecimalTotalPrice='' ");
            buf.append("ListPrice='' ");
        }

        if (discount != null) {
            buf.append("Discount='" + XMLUtils.escapeXML(discount.toString()) + "' ");
        } else {
            buf.append("Discount='' ");
        }

        if (difference != null) {
            buf.append("Difference='" + XMLUtils.escapeXML(difference.toString()) + "' ");
        } else {
            buf.append("Difference='' ");
        }

        // Each attribute already ends in a space, so the element closes with two spaces before the
        // slash.
        buf.append(" />\n");
    }

    /**
     * Returns the value of the named attribute.
     * 
     * @param aMap
     *            Attribute map to retrieve the value from.
     * @param aAttr
     *            Attribute name.
     * @return The string value of the attribute, or null if missing or zero
     *         length.
     */
    private String getAttribute(NamedNodeMap aMap, String aAttr) {
        Node node = aMap.getNamedItem(aAttr);
        if (node == null)
            return null;

        // An empty value is treated the same as a missing one.
        String result = node.getNodeValue();
        if (result == null || result.length() == 0)
            return null;
        return result;
    }

    /**
     * A null node, or a node without attributes, returns without changing anything. The price type
     * is resolved first by code and then by property name; ListPrice is required, while Discount
     * and Difference keep their current values when absent.
     */
    public void initialize(Node node) throws PricingAdminException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Initializing AuxiliaryPrice with the following node:");
            LOG.debug(node);
        }
        if (node != null) {
            NamedNodeMap attributes = node.getAttributes();
            if (attributes != null) {
                try {
                    // The helper is fetched before any attribute is read, so an object manager
                    // failure here aborts initialization before any field is set.
                    IPriceTypeHelper ptHelper = (IPriceTypeHelper) OMWrapper
                            .getObject(IPriceTypeHelper.class);

                    String strVal;

                    // First try to get by price type code
                    strVal = getAttribute(attributes, "PriceTypeCode");
                    Long priceTypeCode = null;

                    // Convert to long and catch any format errors
                    try {
                        // An empty attribute was already turned into null by getAttribute, so only
                        // a real value is parsed; for example "12a" throws a
                        // PricingAdminException.
                        if (strVal != null && strVal.length() > 0) {
                            priceTypeCode = new Long(strVal);
                        }
                    } catch (NumberFormatException ne) {
                        throw new PricingAdminException("Bad price type code: "
                                + ne.getLocalizedMessage());
                    }

                    // The property name is consulted only when no code is given; if both are
                    // present, the code wins and the name is ignored.
                    if (priceTypeCode == null) {
                        strVal = getAttribute(attributes, "PriceTypePropertyName");
                        if (strVal == null)
                            throw new PricingAdminException(
                                    "Bad or missing price type code and property name.");
                        // The price type is assigned before the list price is checked, so a later
                        // failure leaves the new price type in place.
                        priceType = ptHelper.getPriceType(strVal);
                        if (priceType == null)
                            throw new PricingAdminException("Bad price type property name.");
                    } else {
                        priceType = ptHelper.getPriceType(priceTypeCode);
                        if (priceType == null)
                            throw new PricingAdminException("Bad price type code.");
                    }
                } catch (ObjMgrException oe) {
                    throw new PricingAdminException(oe);
                }

                // double-check for null priceType after attempting retrieval
                if (priceType == null)
                    throw new PricingAdminException(
                            "Failed to initialize priceType in AuxiliaryPrice initialization.");

                String listPriceStrVal = getAttribute(attributes, "ListPrice");
                if (listPriceStrVal == null)
                    throw new PricingAdminException(
                            "Missing list price during AuxiliaryPrice initialization.");

                String discountStrVal = getAttribute(attributes, "Discount");
                String differenceStrVal = getAttribute(attributes, "Difference");

                try {
                    // This catch covers the list price as well as the two optional values, so for
                    // example ListPrice="abc" is reported through the same message.
                    listPrice = new BigDecimal(listPriceStrVal);
                    if (discountStrVal != null)
                        discount = new BigDecimal(discountStrVal);
                    if (differenceStrVal != null)
                        difference = new BigDecimal(differenceStrVal);
                } catch (NumberFormatException ne) {
                    throw new PricingAdminException(
                            "Bad format for discount or difference: " + ne.getLocalizedMessage());
                }
            } // end if (attributes != null)
        } // end if (node != null)
    }

    /**
     * Object.clone copies every field, including kindOfPrice and both caches; the BigDecimal
     * values are immutable and so can be shared.
     */
    public Object clone() {
        AuxiliaryPrice cloneItem = null;
        try {
            cloneItem = (AuxiliaryPrice) super.clone();
        } catch (CloneNotSupportedException cnse) {
            cnse.printStackTrace();
            return null;
        }

        // Create new top-level child objects too
        if (priceType != null)
            cloneItem.priceType = (IPriceType) priceType.clone();

        return cloneItem;
    }

    /**
     * Builds a sample AuxiliaryPrice element, loads it into an IAuxiliaryPrice obtained from
     * OMWrapper rather than into this object, and prints the resulting XML.
     */
    public void testXML() throws PricingAdminException {

        DocumentBuilderFactory dbf;
        DocumentBuilder db;
        Document doc; // XML Document tree
        Element el;

        Document myDoc = null;
        IAuxiliaryPrice aPrice = null;

        try { // Creating the auxiliary price object.
            aPrice = (IAuxiliaryPrice) OMWrapper.getObject(IAuxiliaryPrice.class);
        } catch (Exception pe) {
            System.out.println(pe.getMessage() + pe.getStackTrace());
        }

        dbf = DocumentBuilderFactory.newInstance(); // Preparing to build an xml
                                                    // Document.
        db = null;
        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException pe) {
            System.out.println("Error while building new xml document.");
            throw new PricingAdminException(pe);
        }
        doc = null;
        doc = db.newDocument(); // Starting xml building.

        el = doc.createElement("AuxiliaryPrice"); // Creating child node.
        // Because a code is given, the price type is looked up by code 1000 and the property name
        // is not used.
        el.setAttribute("PriceTypeCode", "1000");
        el.setAttribute("PriceTypeDescription", "Optional");
        el.setAttribute("PriceTypePropertyName", "PropName");
        el.setAttribute("PriceTypeGroupCode", "1");
        // initialize does not read these two computed attributes; toXML recalculates them from
        // ListPrice 100, Discount -10 and Difference 0.
        el.setAttribute("DecimalUnitPrice", "1000");
        el.setAttribute("DecimalTotalPrice", "10000");
        el.setAttribute("ListPrice", "100");
        el.setAttribute("Discount", "-10");
        el.setAttribute("Difference", "0");

        try {
            aPrice.initialize(el);
        } catch (PricingAdminException pe) {
            System.out.println("Exception caught from initialize method.");
            throw pe;
        }

        StringBuffer xmlBuf = new StringBuffer();
        aPrice.toXML(xmlBuf);
        System.out.println("Got through toXML");
        if (xmlBuf == null)
            System.out.println("xmlBuf is NULL!");
        else {
            System.out.println("XMLOutput from auxiliary price is:");
            System.out.println(xmlBuf.toString());
        }

    }
}
