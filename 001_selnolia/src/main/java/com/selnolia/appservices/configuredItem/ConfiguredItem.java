/*
 * Converts a configured bill of materials between three forms: an XML document with a
 * ConfiguratorBOM root, an in-memory container holding a tree of line items, and database beans
 * for a configuration header and its lines, properties, auxiliary prices and messages. Parsing
 * walks the DOM recursively through handleLineItem and passes a price-lock mode from each parent
 * to its children; the toXML overloads walk the tree the same way to write it back out. Saving
 * writes the header first so its key is ready for every line, then writes the lines depth-first,
 * with each child storing its parent's line key; restoring reads all lines for a key, sorts them
 * and rebuilds the tree by parent key. Every write either enlists beans in the supplied
 * transaction or, when the transaction is null, persists them at once. The price scale and the
 * price formatter are instance fields shared by serialization and persistence.
 */
package com.selnolia.appservices.configuredItem;

import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.apps.appUtils.util.PriceFormat;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.configurator.IConfigurator;
import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.apps.pricingMgr.IAuxiliaryPrice;
import com.selnolia.api.apps.pricingMgr.IPriceType;
import com.selnolia.api.apps.pricingMgr.IPriceTypeHelper;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminException;
import com.selnolia.api.appservices.configuredItem.ConfiguredItemException;
import com.selnolia.api.appservices.configuredItem.IBomComparator;
import com.selnolia.api.appservices.configuredItem.IConfiguredItem;
import com.selnolia.api.appservices.configuredItem.ILineItem;
import com.selnolia.api.appservices.configuredItem.ILineItemContainer;
import com.selnolia.api.appservices.configuredItem.IMessage;
import com.selnolia.api.appservices.configuredItem.InvalidConfigurationKeyException;
import com.selnolia.api.appservices.configuredItem.NullConfigurationException;
import com.selnolia.api.appservices.rulesEngine.IPresProperty;
import com.selnolia.api.appservices.rulesEngine.RuleEngineProperty;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.apps.configurator.util.SortedConfigLineArrayList;
import com.selnolia.appservices.rulesEngine.ListType;
import com.selnolia.bean.simple.CartConfigurationBean;
import com.selnolia.bean.simple.CartConfigurationLinesBean;
import com.selnolia.bean.simple.CartConfigurationLinesListBean;
import com.selnolia.bean.simple.ConfigAuxPriceBean;
import com.selnolia.bean.simple.ConfigMessageBean;
import com.selnolia.bean.simple.ConfigPropBean;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Keeps no per-configuration state: each call works only on its arguments plus the price scale and
 * formatter fields set when the instance is built.
 */
public class ConfiguredItem implements IConfiguredItem {

    /**
     * Three-way price-lock mode handed down the XML tree. LOCK_INHERIT leaves a line's lock flag
     * null, LOCK_TRUE and LOCK_FALSE set it. A child without its own lockprice attribute takes its
     * parent's mode.
     */
    private static final int LOCK_INHERIT = 0;
    private static final int LOCK_TRUE    = 1;
    private static final int LOCK_FALSE   = 2;

    /**
     * Number of decimal places used, with HALF_UP rounding, for line and auxiliary prices before
     * they are stored. It is read once per instance, so a later change to the configured precision
     * does not reach an existing instance.
     */
    private int              scale        = FormattingUtils.getListPriceDecimalPrecision();

    /**
     * Formats prices without a currency code for the Price and ListPrice attributes written by the
     * toXML methods.
     */
    private PriceFormat      m_pf         = new PriceFormat();

    private static final Logger log = LogManager.getLogger(ConfiguredItem.class);

    public ConfiguredItem() {
    }

    /**
     * Returns the attribute's value, or null when the attribute is absent or its value is empty,
     * so callers treat an empty attribute exactly like a missing one.
     */
    private String getAttribute(NamedNodeMap aMap, String aAttr) {
        Node node = aMap.getNamedItem(aAttr);

        if (node == null) {
            return null;
        } else {
            String result = node.getNodeValue();
            if (result == null || result.length() == 0) {
                return null;
            } else {
                return result;
            }
        }
    }

    /**
     * Builds one LineItem from a LineItem element and recurses into nested LineItem children.
     * priceLocked is the mode inherited from the parent, and this line's lockprice attribute can
     * override it for the line and all its descendants. Returns null when Quantity, ItemID,
     * Visible or RulePicked is missing; the caller then drops the element together with its whole
     * subtree.
     */
    private LineItem handleLineItem(final Node node, int priceLocked) {
        final NamedNodeMap attributes = node.getAttributes();

        final String sku = getAttribute(attributes, "SKU");
        String name = getAttribute(attributes, "Name");
        final String description = getAttribute(attributes, "Description");
        final String quantity = getAttribute(attributes, "Quantity");
        final String priceString = getAttribute(attributes, "Price");
        final String commerceItemKey = getAttribute(attributes, "CommerceItemKey");
        BigDecimal price = null;
        final String leadTimeString = getAttribute(attributes, "leadTime");
        Double leadTime = null;
        final String value = getAttribute(attributes, "uevValue");
        final String itemId = getAttribute(attributes, "ItemID");
        final String itemKey = getAttribute(attributes, "ItemKey");
        final String visible = getAttribute(attributes, "Visible");
        final String rulePicked = getAttribute(attributes, "RulePicked");
        String lockPrice = getAttribute(attributes, "lockprice");
        Node child = null;

        // true/yes and false/no are matched case-insensitively; any other non-empty value resets
        // the mode to inherit. Example: a parent with lockprice='YES' hands LOCK_TRUE to a child
        // without the attribute, while a child with lockprice='maybe' gets LOCK_INHERIT and a null
        // flag.
        if (lockPrice != null) {
            if (lockPrice.equalsIgnoreCase("true") || lockPrice.equalsIgnoreCase("yes")) {
                priceLocked = LOCK_TRUE;
            } else {
                if (lockPrice.equalsIgnoreCase("false") || lockPrice.equalsIgnoreCase("no")) {
                    priceLocked = LOCK_FALSE;
                } else {
                    priceLocked = LOCK_INHERIT;
                }
            }
        }

        // A blank Price leaves price null. A non-numeric Price makes the BigDecimal constructor
        // throw NumberFormatException, which leaves the whole parse.
        if (priceString != null && priceString.trim().length() > 0) {
            price = new BigDecimal(priceString);
        }

        // A blank leadTime leaves leadTime null here, and it is replaced by 0.0 further down.
        if (leadTimeString != null && leadTimeString.trim().length() > 0) {
            leadTime = new Double(leadTimeString);
        }

        // All four required attributes must be present, and Quantity must parse as an int or
        // NumberFormatException leaves the parse.
        if (quantity != null && itemId != null && visible != null && rulePicked != null) {
            final int qty = Integer.parseInt(quantity);

            // The ItemKey attribute may be missing
            final Long ikey = (itemKey == null ? null : new Long(itemKey));

            boolean b = false;
            // Only the exact lowercase string true counts, so 'TRUE' or 'yes' gives an invisible
            // line; RulePicked below is read the same way. toXML writes exactly true or false, so
            // these values survive a round trip.
            if (visible.compareTo("true") == 0) {
                b = true;
            } else {
                b = false;
            }

            boolean bRule = false;
            if (rulePicked.compareTo("true") == 0) {
                bRule = true;
            }

            LineItem li = new LineItem(sku, name, description, new Integer(qty), price, value, itemId, ikey, new Boolean(b), new Boolean(bRule));

            if (commerceItemKey != null && commerceItemKey.trim().length() > 0) {
                li.setCommerceItemKey(new Long(commerceItemKey));
            }
            // With LOCK_INHERIT the flag stays null, so toXML leaves out lockprice and
            // saveConfigLine leaves the stored lock column unset.
            if (priceLocked == LOCK_TRUE) {
                li.setIsPriceLocked(true);
            } else if (priceLocked == LOCK_FALSE) {
                li.setIsPriceLocked(false);
            } else {
                li.setPriceLockedFlag(null);
            }
            // A line parsed from XML therefore carries a lead time of 0.0 rather than null, and
            // toXML will write leadTime='0.0' for it.
            if (leadTime != null) {
                li.setLeadTime(leadTime);
            } else {
                li.setLeadTime(0.0);
            }

            // Holds this line's auxiliary prices. The line is given the list each time a price is
            // accepted, so a line with no accepted price is not given one at all.
            ArrayList auxPriceNodes = new ArrayList();

            // Children are handled by node name; text nodes and any other element names are
            // skipped.
            for (child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                name = child.getNodeName();

                if (name.compareTo("LineItem") == 0) {
                    // The child gets this line's resolved lock mode, so an explicit lock cascades
                    // down until a descendant sets its own.
                    LineItem childLineItem = handleLineItem(child, priceLocked);

                    if (childLineItem != null) {
                        li.addLineItem(childLineItem);
                    }
                } else if (name.compareTo("AuxiliaryPrice") == 0) {
                    IAuxiliaryPrice auxPrice = null;
                    try {
                        // Each auxiliary price comes from the object manager and reads its own
                        // fields from the element. A price with no price-type property name is
                        // dropped. An object-manager or pricing failure discards only this price,
                        // and the line is still built.
                        auxPrice = (IAuxiliaryPrice) OMWrapper.getObject(IAuxiliaryPrice.class);
                        auxPrice.initialize(child);
                        if (auxPrice.getPriceTypePropertyName() != null) {
                            auxPriceNodes.add(auxPrice);
                            li.setAuxilaryPrices(auxPriceNodes);
                        }

                    } catch (ObjMgrException e) {
                    } catch (PricingAdminException e) {
                    }
                } else if (name.compareTo("property") == 0) {
                    // A property element becomes a typed value through newProperty and is set on
                    // the line under its name attribute.
                    final NamedNodeMap childAttr = child.getAttributes();

                    final String propname = getAttribute(childAttr, "name");
                    final String propval = getAttribute(childAttr, "value");
                    final String proptype = getAttribute(childAttr, "type");

                    final Object prop = newProperty(proptype, propval);

                    li.set(propname, prop);
                }
            }

            return li;
        } else {
            return null;
        }
    }

    /**
     * Turns a type name written by toXML back into a Java value: bigdecimal, int, List, long,
     * double, String, or date, which is read as epoch milliseconds into a Timestamp. An unknown
     * type name is logged and yields null. Example: type 'int' with value '42' gives Integer 42,
     * and 'date' with '1000' gives a Timestamp one second after the epoch.
     */
    private Object newProperty(String proptype, String value) {
        Object ret = null;
        if (proptype.equals("bigdecimal")) {
            ret = new BigDecimal(value);
        } else {
            if (proptype.equals("int")) {
                ret = new Integer(value);
            } else {
                if (proptype.equals("List")) {
                    ret = new ListType("", value);
                } else {
                    if (proptype.equals("long")) {
                        ret = new Long(value);
                    } else {
                        if (proptype.equals("double")) {
                            ret = new Double(value);
                        } else {
                            if (proptype.equals("String")) {
                                ret = value;
                            } else {
                                if (proptype.equals("date")) {
                                    ret = new Timestamp(Long.parseLong(value));
                                } else {
                                    log.error("Unsupported property type '" + proptype + "' encountered in a bom, ignoring");
                                }
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Builds a message from the type, item and value attributes; a missing or empty attribute
     * becomes null through getAttribute.
     */
    private IMessage handleMessage(Node node) {
        final NamedNodeMap attributes = node.getAttributes();

        final String type = getAttribute(attributes, "type");
        final String item = getAttribute(attributes, "item");
        final String value = getAttribute(attributes, "value");

        return new Message(value, type, item);
    }

    /**
     * Parses XML text into a DOM with the same factory settings as parse(String) but returns the
     * document without building line items. Any failure, including malformed XML, is wrapped in
     * ICCException.
     */
    public Document getXMLDoc(String xml) throws ICCException {
        ILineItemContainer ret = null;
        try {
            final StringReader sr = new StringReader(xml);

            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            // No validation. Comments are dropped and CDATA sections are merged into the text next
            // to them, so the node walks in this class see fewer non-element nodes.
            dbf.setValidating(false);
            dbf.setIgnoringComments(true);
            dbf.setIgnoringElementContentWhitespace(true);
            dbf.setCoalescing(true);
            dbf.setExpandEntityReferences(false);
            // do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            DocumentBuilder db = null;
            db = dbf.newDocumentBuilder();
            Document doc = null;
            doc = db.parse(new InputSource(sr));

            return doc;
        }

        catch (final Exception e) {
            throw new ICCException(e);
        }
    }

    /**
     * Parses XML text and hands the root element to parse(Element). Returns null when the root
     * lacks ModelName or Version or has no child node. Every exception, including a number-format
     * error in a line attribute, is rethrown as ICCException.
     */
    public ILineItemContainer parse(String xml) throws ICCException {
        ILineItemContainer ret = null;
        try {
            final StringReader sr = new StringReader(xml);

            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            dbf.setValidating(false);
            dbf.setIgnoringComments(true);
            dbf.setIgnoringElementContentWhitespace(true);
            dbf.setCoalescing(true);
            dbf.setExpandEntityReferences(false);
            // do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            DocumentBuilder db = null;
            db = dbf.newDocumentBuilder();
            Document doc = null;
            doc = db.parse(new InputSource(sr));

            if (doc != null) {
                // doc is checked before use; a parse failure already leaves through the catch
                // below.
                ret = parse(doc.getDocumentElement());
            }

            return ret;
        }

        catch (final Exception e) {
            throw new ICCException(e);
        }
    }

    /**
     * Builds a container from the root element. ModelName and Version are required, and
     * containerOnly and errors count only when they are the exact string true. Direct children
     * named LineItem become top-level lines, starting in inherit lock mode, and children named
     * message become messages; other nodes are skipped. Returns null when the root has no
     * attributes, lacks ModelName or Version, or has no child node.
     */
    public ILineItemContainer parse(Element root) throws ICCException {
        ILineItemContainer ret = null;
        NamedNodeMap rootAttributes = null;
        Node modelNameNode = null;
        Node versionNode = null;
        Node containerOnlyNode = null;
        Node errorsNode = null;
        Node child = null;

        String rootElement = root.getNodeName();
        if ((rootAttributes = root.getAttributes()) != null) {
            modelNameNode = rootAttributes.getNamedItem("ModelName");
            versionNode = rootAttributes.getNamedItem("Version");
            containerOnlyNode = rootAttributes.getNamedItem("containerOnly");
            errorsNode = rootAttributes.getNamedItem("errors");

            child = root.getFirstChild();

            if (modelNameNode != null && versionNode != null && child != null) {
                ret = new LineItemContainer(modelNameNode.getNodeValue(), versionNode.getNodeValue());

                if (containerOnlyNode != null && containerOnlyNode.getNodeValue().equals("true")) {
                    ret.setIsContainerOnly(true);
                }
                // The error flag is set explicitly in both cases, so a missing errors attribute
                // gives false.
                if (errorsNode != null && errorsNode.getNodeValue().equals("true")) {
                    ret.setHasErrors(true);
                } else {
                    ret.setHasErrors(false);
                }
                while (child != null) {
                    final String name = child.getNodeName();

                    if (name.compareTo("LineItem") == 0) {
                        final LineItem childLineItem = handleLineItem(child, LOCK_INHERIT);

                        if (childLineItem != null) {
                            ret.addLineItem(childLineItem);
                        }
                    } else if (name.compareTo("message") == 0) {
                        final IMessage message = handleMessage(child);

                        if (message != null) {
                            ret.addMessage(message);
                        }
                    }
                    child = child.getNextSibling();
                }
            }
        }

        return ret;
    }

    /**
     * Puts an XML declaration naming aEncoding in front of the root element. The string itself is
     * not encoded here, so whoever writes it out must use that same encoding for the declaration
     * to be accurate.
     */
    public String toXML(ILineItemContainer container, String aEncoding) throws ICCException {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append("<?xml version='1.0' encoding='");
        strBuffer.append(aEncoding);
        strBuffer.append("'?>\n");
        strBuffer.append(toXMLElement(container));
        return strBuffer.toString();
    }

    /**
     * Writes the root element with ModelName, errors, containerOnly and Version attributes, then
     * every message, then the line tree. compress() is called on the caller's container before any
     * output is produced, so whatever it changes affects the caller's object too, not just this
     * output.
     */
    public String toXMLElement(ILineItemContainer container) throws ICCException {
        final StringBuffer strBuffer = new StringBuffer();

        container.compress();

        strBuffer.append("<ConfiguratorBOM ModelName='");
        strBuffer.append(XMLUtils.escapeXML(container.getModelName(), true));
        if (container.getHasErrors()) {
            strBuffer.append("' errors='true' ");
        } else {
            strBuffer.append("' errors='false' ");
        }
        if (container.getIsContainerOnly()) {
            strBuffer.append(" containerOnly='true' ");
        } else {
            strBuffer.append(" containerOnly='false' ");
        }
        strBuffer.append("Version='");
        strBuffer.append(XMLUtils.escapeXML(container.getVersionNumber(), true));
        strBuffer.append("'>\n");

        // Messages are written before line items. parse(Element) accepts the two element kinds in
        // any order.
        ArrayList messages = container.getMessages();

        if (messages != null) {
            for (int i = 0; i < messages.size(); i++) {
                final IMessage msg = (IMessage) messages.get(i);
                toXML(strBuffer, msg);
            }
        }

        final ArrayList list = container.getLineItems();

        toXML(strBuffer, list);

        strBuffer.append("</ConfiguratorBOM>");

        return strBuffer.toString();

    }

    /**
     * Writes each element in list order. Every element must be a LineItem, or the cast throws
     * ClassCastException.
     */
    public void toXML(StringBuffer aBuffer, ArrayList aList) {
        Iterator it = aList.iterator();

        while (it.hasNext()) {
            final LineItem item = (LineItem) it.next();

            toXML(aBuffer, item);
        }
    }

    /**
     * Writes a self-closing message element whose escaped type, item and value attributes are the
     * ones handleMessage reads back.
     */
    public void toXML(StringBuffer aBuffer, IMessage msg) {
        aBuffer.append("    <message ");
        aBuffer.append("type='").append(XMLUtils.escapeXML(msg.getType(), true)).append("' ");
        aBuffer.append("item='").append(XMLUtils.escapeXML(msg.getName(), true)).append("' ");
        aBuffer.append("value='").append(XMLUtils.escapeXML(msg.getMessage(), true)).append("' />\n");
    }

    /**
     * Writes one LineItem element using the attribute names handleLineItem reads. SKU, Name,
     * Description, lockprice, Price, leadTime, uevValue and ItemKey are written only when present,
     * while Quantity, CommerceItemKey, ItemID, Visible and RulePicked appear on every element. The
     * element closes itself when the line has no children, properties or auxiliary prices;
     * otherwise properties, then auxiliary prices, then child lines are nested inside it.
     */
    public void toXML(StringBuffer aBuffer, LineItem aItem) {
        aBuffer.append("<LineItem");

        String str = aItem.getSku();
        if (str != null && str.length() > 0) {
            aBuffer.append(XMLUtils.escapeXML(" SKU='"));
            aBuffer.append(XMLUtils.escapeXML(str, true));
            aBuffer.append("'");
        }

        str = aItem.getName();
        if (str != null && str.length() > 0) {
            aBuffer.append(" Name='");
            aBuffer.append(XMLUtils.escapeXML(str, true));
            aBuffer.append("'");
        }

        str = aItem.getDescription();
        if (str != null && str.length() > 0) {
            aBuffer.append(" Description='");
            aBuffer.append(XMLUtils.escapeXML(str, true));
            aBuffer.append("'");
        }

        aBuffer.append(" Quantity='");
        aBuffer.append(Integer.toString(aItem.getQuantity()));
        aBuffer.append("'");

        // Always include the CommerceItemKey even when it is null
        if (aItem.getCommerceItemKey() != null) {
            aBuffer.append(" CommerceItemKey='").append(aItem.getCommerceItemKey()).append("' ");
        } else {
            // An empty value reads back as null through getAttribute, so the commerce key stays
            // unset after a round trip.
            aBuffer.append(" CommerceItemKey=''");
        }
        // A null flag means inherit. The attribute is left out, so on a later parse the line takes
        // its parent's mode.
        final Boolean priceLocked = aItem.getPriceLockedFlag();
        if (priceLocked != null) {
            if (aItem.getIsPriceLocked()) {
                aBuffer.append(" lockprice='true'");
            } else {
                aBuffer.append(" lockprice='false'");
            }
        }

        final BigDecimal price = aItem.getPrice();
        if (price != null) {
            aBuffer.append(" Price='");

            // The price goes through doubleValue and the shared formatter, so the text follows
            // PriceFormat's rules rather than the BigDecimal's own digits.
            String formattedPrice = m_pf.formatPriceSansCurrencyCode(price.doubleValue());
            aBuffer.append(formattedPrice);
            aBuffer.append("'");
        }

        final Double leadTime = aItem.getLeadTime();
        if (leadTime != null) {
            aBuffer.append(" leadTime='");

            aBuffer.append(leadTime.toString());
            aBuffer.append("'");
        }

        str = aItem.getValue();
        if (str != null && str.length() > 0) {
            aBuffer.append(" uevValue='");

            aBuffer.append(XMLUtils.escapeXML(str, true));
            aBuffer.append("'");
        }

        // ItemID is written on every element because handleLineItem drops a line that has none.
        aBuffer.append(" ItemID='");
        aBuffer.append(XMLUtils.escapeXML(aItem.getItemId(), true));
        aBuffer.append("'");

        final Long ikey = aItem.getItemKey();
        if (ikey != null) {
            aBuffer.append(" ItemKey='");

            aBuffer.append(XMLUtils.escapeXML(ikey.toString(), true));
            aBuffer.append("'");
        }
        aBuffer.append(" Visible='");

        aBuffer.append(aItem.getIsVisible() ? "true" : "false");

        aBuffer.append("' RulePicked='");

        aBuffer.append(aItem.getIsRulePicked() ? "true" : "false");

        final ArrayList childItems = aItem.getLineItems();
        final List props = aItem.getProperties();

        if ((childItems == null || childItems.size() == 0) && (props == null || props.size() == 0) && ((aItem.getAuxilaryPrices() == null || aItem.getAuxilaryPrices().size() == 0))) {
            aBuffer.append("'/>\n");
        } else {
            List auxPrices = aItem.getAuxilaryPrices();

            aBuffer.append("'>\n");

            for (int i = 0; props != null && i < props.size(); i++) {
                final IPresProperty prop = (IPresProperty) props.get(i);

                String typeStr = "unknown";

                // The type codes map to the names newProperty accepts: 0 String, 1 double, 2 List,
                // 3 int, 4 long, 5 bigdecimal, 6 date. Any other code keeps the name unknown,
                // which newProperty logs and turns into null if it reaches a parse.
                if (prop.getType() == 5) {
                    typeStr = "bigdecimal";
                } else if (prop.getType() == 3) {
                    typeStr = "int";
                } else if (prop.getType() == 2) {
                    typeStr = "List";
                } else if (prop.getType() == 4) {
                    typeStr = "long";
                } else if (prop.getType() == 1) {
                    typeStr = "double";
                } else if (prop.getType() == 0) {
                    typeStr = "String";
                } else if (prop.getType() == 6) {
                    typeStr = "date";
                }

                // A property is written only when it has both a name and a value. Otherwise it is
                // logged with whatever name and value it has and left out of the output.
                if (prop != null && prop.getValue() != null && prop.getName() != null && typeStr != null) {
                    aBuffer.append("    <property name='").append(XMLUtils.escapeXML(prop.getName(), true)).append("' value='").append(XMLUtils.escapeXML(prop.getValue().toString(), true)).append("' type='").append(typeStr).append("' />\n");
                } else if (prop != null) {
                    final String name = (prop.getName() == null ? "unknown" : prop.getName());

                    String value = null;

                    if (prop.getValue() == null) {
                        value = "null";
                    } else if (prop.getValue().toString() == null) {
                        value = "null from toString()";
                    } else {
                        value = "'" + prop.getValue().toString() + "'";
                    }

                    log.error("skipping bad output property '" + name + "' type='" + typeStr + "' value=" + value);
                } else {
                    log.error("skipping NULL output property");
                }
            }

            // Auxiliary prices come after the properties and before the child lines, inside the
            // same element.
            for (int i = 0; i < auxPrices.size(); i++) {
                IAuxiliaryPrice aprice = (IAuxiliaryPrice) auxPrices.get(i);

                toXMLAuxPrices(aprice, aBuffer);
            }

            if (childItems.size() > 0) {
                toXML(aBuffer, childItems);
            }

            aBuffer.append("</LineItem>\n");
        }

    }

    /**
     * Writes one self-closing AuxiliaryPrice element with the price type's code, name, property
     * name and group code, and ListPrice formatted by the shared formatter. A null price writes
     * every attribute empty.
     */
    public void toXMLAuxPrices(IAuxiliaryPrice aPrice, StringBuffer buf) {
        buf.append("<AuxiliaryPrice ");

        if (aPrice != null) {
            buf.append("PriceTypeCode='" + XMLUtils.escapeXML(aPrice.getPriceTypeCode().toString()) + "' ");
            buf.append("PriceTypeDescription='" + XMLUtils.escapeXML(aPrice.getPriceTypeName()) + "' ");
            buf.append("PriceTypePropertyName='" + XMLUtils.escapeXML(aPrice.getPriceTypePropertyName()) + "' ");
            buf.append("PriceTypeGroupCode='" + XMLUtils.escapeXML(aPrice.getPriceTypeGroupCode().toString()) + "' ");
            buf.append("ListPrice='" + XMLUtils.escapeXML(m_pf.formatPriceSansCurrencyCode(aPrice.getPrice().doubleValue())) + "' ");
        } else {
            buf.append("PriceTypeCode='' ");
            buf.append("PriceTypeDescription='' ");
            buf.append("PriceTypePropertyName='' ");
            buf.append("PriceTypeGroupCode='' ");
            buf.append("ListPrice='' ");
        }

        buf.append(" />\n");
    }

    /**
     * Saves the container as a new configuration with a freshly generated header key and returns
     * that key. Object-manager and data errors become ConfiguredItemException, and a null
     * container ends with NullConfigurationException from saveConfiguration.
     */
    public Long persistNew(ITransaction transaction, ILineItemContainer container, String type) throws ConfiguredItemException {
        Long configKey = null;

        try {
            configKey = saveConfiguration(transaction, null, container, type);

            return configKey;
        } catch (ObjMgrException e) {
            throw new ConfiguredItemException("Not a valid object while Persisting a new Configuration", e);
        } catch (DataServicesException e) {
            throw new ConfiguredItemException("DataService Exception occured while persisting a new Configuration", e);
        }

    }

    /**
     * Writes the header bean, then its messages when the container has errors, then the line tree.
     * With a transaction the beans are enlisted for the caller to commit; without one each bean is
     * persisted at once, and the header is persisted a second time after its messages are
     * attached. Returns the header key, which is configurationKey when given and a newly generated
     * key otherwise.
     */
    private Long saveConfiguration(ITransaction transaction, Long configurationKey, ILineItemContainer container, String type) throws NullConfigurationException, ObjMgrException,
            DataServicesException {
        CartConfigurationBean configBean = (CartConfigurationBean) OMWrapper.getObject(CartConfigurationBean.class);

        if (container != null) {
            // A new header gets its key now: the lines below store it (an enlisted bean gets no key
            // before the commit).
            if (configurationKey != null) {
                configBean.setConfigurationKey(configurationKey);
            } else {
                configBean.generateKeys();
            }

            if (type != null) {
                configBean.setTYPE(type);
            }

            configBean.setVersion(container.getVersionNumber());
            configBean.setModelName(container.getModelName());
            configBean.setHasErrors(new Boolean(container.getHasErrors()));
            // Both fields take the current user. Because persist deletes the header and writes it
            // again, an updated configuration also records the updater as its creator.
            configBean.setCreatedBy(CommerceUtils.getCurrentUserKey());
            configBean.setUpdatedBy(CommerceUtils.getCurrentUserKey());

            if (transaction != null) {
                transaction.enlist(configBean);
            } else {
                configBean.persist();
            }

            ArrayList lineItems = container.getLineItems();

            // Messages are stored only when the error flag is set. buildLineItemContainer reads
            // them back only in that case too, so the two stay consistent.
            if (container.getHasErrors()) {
                addConfigurationMessageBean(container, configBean);
                if (transaction == null) {
                    configBean.persist();
                }
            }

            if (lineItems != null && lineItems.size() > 0) {
                // Top-level lines are stored with parent line key -1, and their children get the
                // line key generated in saveConfigLine.
                saveConfigLine(transaction, lineItems, configBean.getConfigurationKey(), new Long(-1));
            }

            return configBean.getConfigurationKey();

        } else {
            throw new NullConfigurationException();
        }

    }

    /**
     * Replaces a stored configuration by removing its lines and header and then saving the
     * container again under the same key. Both steps use the same transaction when one is given,
     * so the delete and the rewrite are enlisted together.
     */
    public void persist(ITransaction transaction, Long configurationKey, ILineItemContainer container, String type) throws ConfiguredItemException {
        try {

            remove(transaction, configurationKey);
            saveConfiguration(transaction, configurationKey, container, type);

        } catch (ObjMgrException e) {
            throw new ConfiguredItemException("Not a valid object while Persisting an existing Configuration", e);
        } catch (DataServicesException e) {
            throw new ConfiguredItemException("DataServices Exception occured while persisting an existing Configuration", e);

        }
    }

    /**
     * Deletes every line stored under the key, then the header. A data error here is reported as
     * InvalidConfigurationKeyException and an object-manager error as ConfiguredItemException.
     */
    public void remove(ITransaction transaction, Long configKey) throws ConfiguredItemException {
        try {

            removeConfigLine(transaction, configKey);
            DataContext dc = new DataContext();

            CartConfigurationBean cBean = (CartConfigurationBean) OMWrapper.getObject(CartConfigurationBean.class);

            IDsQuery findConfigKey = QueryHelper.newWhereClause("ConfigurationKey", DsQueryOperators.EQUALS, configKey);

            // The header row is loaded first so that erase and the later persist or commit act on
            // the stored row.
            cBean.restore(dc, findConfigKey);
            cBean.erase();

            if (transaction != null) {
                transaction.enlist(cBean);
            } else {
                cBean.persist(dc);
            }

        } catch (ObjMgrException e) {
            throw new ConfiguredItemException("Not a valid object while Persisting an existing Configuration", e);
        } catch (DataServicesException e) {
            throw new InvalidConfigurationKeyException("Configuration that is being persisted is invalid ", e);
        }

    }

    /**
     * Reads the header and every line for the key using one data context and one key filter, then
     * rebuilds the container from them. A data error is reported as NullConfigurationException.
     */
    public ILineItemContainer restore(Long configKey) throws ConfiguredItemException {
        try {

            DataContext dc = new DataContext();
            dc.setMaxResults(-1);

            CartConfigurationBean cBean = (CartConfigurationBean) OMWrapper.getObject(CartConfigurationBean.class);

            CartConfigurationLinesListBean configLineList = (CartConfigurationLinesListBean) OMWrapper.getObject(CartConfigurationLinesListBean.class);

            IDsQuery restoreConfiguration = QueryHelper.newWhereClause("ConfigurationKey", DsQueryOperators.EQUALS, configKey);

            cBean.restore(dc, restoreConfiguration);

            configLineList.restore(dc, restoreConfiguration);

            ILineItemContainer lineItemContainer = buildLineItemContainer(cBean, configLineList);

            return lineItemContainer;

        } catch (ObjMgrException e) {
            throw new ConfiguredItemException("Not a valid object while Persisting an existing Configuration", e);
        } catch (DataServicesException e) {
            throw new NullConfigurationException("The Configuration being restored does not exist", e);
        }
    }

    /**
     * Recreates the container from the header's model name and version; a null stored error flag
     * counts as false. Stored messages are read only when the flag is true. Only the tree rooted
     * at the first entry of the sorted line list becomes a line of the container, and a
     * configuration with no lines gives an empty container.
     */
    private ILineItemContainer buildLineItemContainer(CartConfigurationBean configBean, CartConfigurationLinesListBean configLineListBean) throws ObjMgrException {

        ILineItemContainer lineItemConainer = new LineItemContainer(configBean.getModelName(), configBean.getVersion());

        ConfigMessageBean messBean = null;

        if (configBean.getHasErrors() == null) {
            lineItemConainer.setHasErrors(false);
        } else {
            lineItemConainer.setHasErrors(configBean.getHasErrors().booleanValue());
        }

        if (lineItemConainer.getHasErrors()) {
            ListIterator messIter = configBean.getConfigMessageIterator();
            while (messIter.hasNext()) {
                messBean = (ConfigMessageBean) messIter.next();
                IMessage message = new Message(messBean.getErrorMessage(), messBean.getConfigMessageType(), messBean.getName());
                lineItemConainer.addMessage(message);
            }

        }

        if (configLineListBean.getCount() > 0) {
            ILineItem lineItem = buildLineItem(configLineListBean);

            lineItemConainer.addLineItem(lineItem);
        }

        return lineItemConainer;
    }

    /**
     * Copies the stored lines into a SortedConfigLineArrayList and builds the tree from index 0 of
     * that list. addLineItem then uses the list's findIndexOf and findLastIndexOf to locate each
     * line's children.
     */
    private ILineItem buildLineItem(CartConfigurationLinesListBean configLineListBean) throws ObjMgrException {

        SortedConfigLineArrayList sArrayList = new SortedConfigLineArrayList();

        ListIterator iter = configLineListBean.getIterator();
        while (iter.hasNext()) {
            sArrayList.add(iter.next());
        }

        ILineItem lineItem = addLineItems(0, 0, sArrayList, null);
        return lineItem;

    }

    /**
     * Builds the entries from index from through index to, inclusive, attaching each one to
     * parentlineItem, and returns the last one built. With from and to both 0, only the first
     * entry is built.
     */
    private ILineItem addLineItems(int from, int to, SortedConfigLineArrayList sArrayList, ILineItem parentlineItem) throws ObjMgrException {

        ILineItem lineItem = null;
        for (int i = from; i <= to; i++) {
            lineItem = addLineItem(i, parentlineItem, sArrayList);
        }

        return lineItem;
    }

    /**
     * Copies one stored line into a new LineItem, attaches its properties and auxiliary prices,
     * recursively builds its children, and then attaches it to the parent when there is one.
     * Children are taken as the run of entries from findIndexOf to findLastIndexOf of this line's
     * key, and -1 from findIndexOf means the line has none.
     */
    private ILineItem addLineItem(int index, ILineItem parentlineItem, SortedConfigLineArrayList iter) throws ObjMgrException {

        ILineItem lineItem = new LineItem();

        CartConfigurationLinesBean configLineBean = (CartConfigurationLinesBean) iter.get(index);

        lineItem.setItemId(configLineBean.getItemID());

        lineItem.setCommerceItemKey(configLineBean.getCommerceItemKey());
        lineItem.setDescription(configLineBean.getDescription());
        lineItem.setIsVisible(configLineBean.getVisibleFlag());

        // A null stored rule-picked or price-lock value leaves the new line's own defaults in
        // place instead of setting them.
        if (configLineBean.getRulePicked() != null) {
            lineItem.setIsRulePicked(configLineBean.getRulePicked());
        }

        lineItem.setItemKey(configLineBean.getItemKey());
        lineItem.setName(configLineBean.getName());

        if (configLineBean.getPriceLocked() != null) {
            lineItem.setIsPriceLocked(configLineBean.getPriceLocked());
        }

        lineItem.setPrice(configLineBean.getPrice());
        // Quantity is stored as a Long and narrowed back to int here.
        lineItem.setQuantity(configLineBean.getQuantity().intValue());
        lineItem.setSku(configLineBean.getProductID());
        lineItem.setValue(configLineBean.getItemValue());

        // This is the line's own key, which its children store as their parent key.
        Long configKey = configLineBean.getConfigLineKey();

        addPropertiestoLineItems(configLineBean, lineItem);

        addAuxiliaryPricestoLineItems(configLineBean, lineItem);

        // children of this line are the entries whose parent key is this line's key
        int from = iter.findIndexOf(configKey);
        int to = iter.findLastIndexOf(configKey);

        if (from != -1) {
            addLineItems(from, to, iter, lineItem);
        }

        if (parentlineItem != null) {
            parentlineItem.addLineItem(lineItem);
        }

        return lineItem;
    }

    /**
     * Rebuilds each stored property as a RuleEngineProperty, turning the stored text into a value
     * by type code. The codes are the ones toXML uses, except that code 6 becomes a Long rather
     * than the Timestamp newProperty makes. Example: code 3 with text '7' gives Integer 7.
     */
    private void addPropertiestoLineItems(CartConfigurationLinesBean configLineBean, ILineItem lineItem) throws ObjMgrException {
        ListIterator propIter = configLineBean.getConfigPropIterator();
        ConfigPropBean propBean = null;
        Object valueRet = null;
        ArrayList propList = new ArrayList();
        int type = 0;
        String value = null;

        while (propIter.hasNext()) {
            propBean = (ConfigPropBean) propIter.next();
            if (propBean.getPropType() != null) {
                type = propBean.getPropType().intValue();
            }
            if (propBean.getConfigPropValue() != null) {
                value = propBean.getConfigPropValue().toString();
            }

            if (type == 5) {
                valueRet = new BigDecimal(value);
            } else if (type == 3) {
                valueRet = new Integer(value);
            } else if (type == 2) {
                valueRet = new ListType("", value);
            } else if (type == 4) {
                valueRet = new Long(value);
            } else if (type == 6) {
                valueRet = new Long(value);
            } else if (type == 1) {
                valueRet = new Double(value);
            } else if (type == 0) {
                valueRet = value;
            }

            RuleEngineProperty property = (RuleEngineProperty) OMWrapper.getObject(RuleEngineProperty.class);

            property.setName(propBean.getPropName());
            property.setValue(valueRet);
            property.setType(propBean.getPropType().intValue());

            propList.add(property);
        }

        lineItem.setProperties(propList);

    }

    /**
     * Recreates each stored auxiliary price from its price-type code, looked up through the
     * price-type helper, and its stored amount. The stored type name is not read back, so the name
     * comes from the looked-up price type.
     */
    private void addAuxiliaryPricestoLineItems(CartConfigurationLinesBean configLineBean, ILineItem lineItem) throws ObjMgrException {

        ConfigAuxPriceBean configAuxPrice = null;
        ArrayList arrAuxPrices = new ArrayList();
        ListIterator iterAuxPrice = configLineBean.getConfigAuxPriceIterator();
        IPriceTypeHelper priceTypeHelper = (IPriceTypeHelper) OMWrapper.getObject(IPriceTypeHelper.class);
        while (iterAuxPrice.hasNext()) {
            configAuxPrice = (ConfigAuxPriceBean) iterAuxPrice.next();
            IPriceType priceType = priceTypeHelper.getPriceType(configAuxPrice.getAuxPriceTypeCode());
            BigDecimal price = configAuxPrice.getAuxPrice();
            IAuxiliaryPrice auxPrice = (IAuxiliaryPrice) OMWrapper.getObject(IAuxiliaryPrice.class, priceType, price);
            arrAuxPrices.add(auxPrice);
        }

        lineItem.setAuxilaryPrices(arrAuxPrices);

    }

    /**
     * The object manager builds the comparator from the source and target containers.
     */
    public IBomComparator buildComparison(ILineItemContainer source, ILineItemContainer target) throws ObjMgrException {

        IBomComparator bomComparator = (IBomComparator) OMWrapper.getObject(IBomComparator.class, source, target);

        return bomComparator;
    }

    // Sub-query selecting configurations that contain a line with the given product
    public IDsQuery getSubQuery(String parentItemName, String sku) {

        IDsQuery skuQuery = QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS, sku);
        IDsQuery configQuery = QueryHelper.newSubQuery(parentItemName, "CartConfigurationLines", "ConfigurationKey", skuQuery);
        return configQuery;
    }

    // Sub-query selecting configurations that have a property with the given name and value
    public IDsQuery getSubQuery(String parentItemName, String prop, String value) {

        IDsQuery propQuery = QueryHelper.newWhereClause("PropName", DsQueryOperators.EQUALS, prop);
        // Both conditions are ANDed into one where clause on ConfigProp. The value is compared as
        // text, which matches addConfigLinePropBean storing each value through toString.
        IDsQuery valueQuery = QueryHelper.addWhereClause(propQuery, DsQueryOperators.AND, "ConfigPropValue", DsQueryOperators.EQUALS, value);
        IDsQuery configQuery = QueryHelper.newSubQuery(parentItemName, "ConfigProp", "ConfigurationKey", valueQuery);
        return configQuery;

    }

    /**
     * Saves each line in list order under the same parent key. An empty child list adds nothing,
     * which ends the recursion at leaf lines.
     */
    private void saveConfigLine(ITransaction transaction, ArrayList aLineItems, Long aConfigKey, Long aParentLineKey) throws DataServicesException, ObjMgrException {
        Iterator it = aLineItems.iterator();

        while (it.hasNext()) {
            final ILineItem item = (ILineItem) it.next();

            saveConfigLine(transaction, item, aConfigKey, aParentLineKey);
        }
    }

    /**
     * Writes one line bean, its properties and its auxiliary prices, then recurses into the
     * children with this line's generated key as their parent key. The header key is copied onto
     * every line so that restore and removeConfigLine can find them all with one filter.
     */
    private void saveConfigLine(ITransaction transaction, ILineItem aItem, Long aConfigKey, Long aParentLineKey) throws DataServicesException, ObjMgrException {

        CartConfigurationLinesBean configLine = (CartConfigurationLinesBean) OMWrapper.getObject(CartConfigurationLinesBean.class);

        configLine.setConfigurationKey(aConfigKey);

        // A null lock flag, meaning inherit, leaves the stored column unset.
        if (aItem.getPriceLockedFlag() != null) {
            configLine.setPriceLocked(aItem.getPriceLockedFlag());
        }
        configLine.setConfigParentLineKey(aParentLineKey);
        configLine.setItemID(aItem.getItemId());
        configLine.setName(aItem.getName());
        configLine.setDescription(aItem.getDescription());
        // The line must have a price. It is rounded to scale with HALF_UP, so with scale 2 a price
        // of 19.995 is stored as 20.00.
        configLine.setPrice(aItem.getPrice().setScale(scale, BigDecimal.ROUND_HALF_UP));
        configLine.setQuantity(new Long(aItem.getQuantity()));
        configLine.setVisibleFlag(new Boolean(aItem.getIsVisible()));
        configLine.setItemValue(aItem.getValue());
        configLine.setProductID(aItem.getSku());
        configLine.setItemKey(aItem.getItemKey());
        configLine.setRulePicked(new Boolean(aItem.getIsRulePicked()));

        if (aItem.getCommerceItemKey() != null) {
            configLine.setCommerceItemKey(aItem.getCommerceItemKey());
        }

        // Keys are generated before enlisting because the children saved below must store this
        // line's key even when the commit happens later.
        configLine.generateKeys();
        if (transaction != null) {
            transaction.enlist(configLine);
        } else {
            configLine.persist();
        }

        // properties
        addConfigLinePropBean(aItem, configLine);

        // auxiliary prices
        addConfigLineAuxPriceBean(configLine, aItem, aConfigKey);
        // Without a transaction the line was already persisted once; this second persist covers
        // the properties and auxiliary prices attached since then.
        if (transaction == null) {
            configLine.persist();
        }

        ArrayList childItems = aItem.getLineItems();

        saveConfigLine(transaction, childItems, aConfigKey, configLine.getConfigLineKey());
    }

    /**
     * Attaches one aux-price bean per auxiliary price, with the amount rounded to scale by
     * HALF_UP, the type name and code, and the header key. A null or empty list attaches nothing.
     */
    private void addConfigLineAuxPriceBean(CartConfigurationLinesBean configLine, ILineItem aItem, Long aConfigKey) throws ObjMgrException, DataServicesException {
        List lAuxPrice = aItem.getAuxilaryPrices();
        for (int i = 0; lAuxPrice != null && i < lAuxPrice.size(); i++) {
            IAuxiliaryPrice auxPrice = (IAuxiliaryPrice) lAuxPrice.get(i);

            ConfigAuxPriceBean configAuxPriceBean = (ConfigAuxPriceBean) OMWrapper.getObject(ConfigAuxPriceBean.class);
            configAuxPriceBean.setAuxPrice(auxPrice.getPrice().setScale(scale, BigDecimal.ROUND_HALF_UP));
            configAuxPriceBean.setAuxPriceTypeString(auxPrice.getPriceTypeName());
            configAuxPriceBean.setConfigurationKey(aConfigKey);
            configAuxPriceBean.setAuxPriceTypeCode(auxPrice.getPriceTypeCode());

            configLine.addConfigAuxPrice(configAuxPriceBean);

        }

    }

    /**
     * Loads every line stored under the configuration key into one list bean and erases them as a
     * set. The erase is enlisted in the transaction when there is one and persisted at once
     * otherwise.
     */
    private void removeConfigLine(ITransaction transaction, Long configurationKey) throws ObjMgrException, DataServicesException {

        CartConfigurationLinesBean configLine = (CartConfigurationLinesBean) OMWrapper.getObject(CartConfigurationLinesBean.class);
        CartConfigurationLinesListBean configLineList = (CartConfigurationLinesListBean) OMWrapper.getObject(CartConfigurationLinesListBean.class);

        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        IDsQuery deleteLine = QueryHelper.newWhereClause("ConfigurationKey", DsQueryOperators.EQUALS, configurationKey);

        configLineList.restore(dc, deleteLine);
        configLineList.erase();

        if (transaction != null) {
            transaction.enlist(configLineList);
        } else {
            configLineList.persist(dc);
        }

    }

    /**
     * Every message must be a Message instance because of the cast. Each one is copied into a
     * message bean carrying its text, type, name and the header key, then attached to the header
     * so it is saved with it.
     */
    private void addConfigurationMessageBean(ILineItemContainer container, CartConfigurationBean configurationBean) throws ObjMgrException, DataServicesException {
        ArrayList messages = container.getMessages();

        Message message = null;

        for (int i = 0; messages != null && i < messages.size(); i++) {

            message = (Message) messages.get(i);
            ConfigMessageBean cMessBean = (ConfigMessageBean) OMWrapper.getObject(ConfigMessageBean.class);
            cMessBean.setErrorMessage(message.getMessage());
            cMessBean.setConfigMessageType(message.getType());
            cMessBean.setName(message.getName());
            cMessBean.setConfigurationKey(configurationBean.getConfigurationKey());
            configurationBean.addConfigMessage(cMessBean);
        }

    }

    /**
     * Stores each property's name, numeric type code and value text. Every property must have a
     * non-null value, since toString is called on it.
     */
    private void addConfigLinePropBean(ILineItem aItem, CartConfigurationLinesBean configLine) throws ObjMgrException, DataServicesException {
        List lProp = aItem.getProperties();

        for (int i = 0; lProp != null && i < lProp.size(); i++) {
            ConfigPropBean cPropBean = (ConfigPropBean) OMWrapper.getObject(ConfigPropBean.class);
            IPresProperty property = (IPresProperty) lProp.get(i);
            cPropBean.setPropName(property.getName());
            cPropBean.setPropType(new Long(property.getType()));
            cPropBean.setConfigPropValue(property.getValue().toString());
            configLine.addConfigProp(cPropBean);
        }

    }

    // True when the model was modified after the configuration was last updated
    public boolean getNeedsValidation(Long configuration_Key) throws ConfiguredItemException {

        try {

            CartConfigurationBean configBean = (CartConfigurationBean) OMWrapper.getObject(CartConfigurationBean.class);

            IConfigurator configurator = (IConfigurator) OMWrapper.getObject(IConfigurator.class);
            Calendar c = Calendar.getInstance();

            configBean.setConfigurationKey(configuration_Key);
            configBean.restore();
            Timestamp tsDateUpdated = configBean.getUpdateDate();
            // The configuration's update time and the model's last-modified time are compared as
            // epoch milliseconds. Example: updated at 1000 and model changed at 1001 gives true;
            // equal times give false.
            c.setTime(tsDateUpdated);
            long lDateUpdated = c.getTimeInMillis();
            String model_name = configBean.getModelName();
            IModelBean modelBean = configurator.getModel(model_name);
            long modelDateUpdated = modelBean.getLastModified();
            log.debug("lDateUpdated " + lDateUpdated);
            log.debug("modelDateUpdate " + modelDateUpdated);

            // The model is released before the comparison, so it is released in both outcomes.
            configurator.releaseModel(modelBean);
            if (modelDateUpdated > lDateUpdated) {
                return true;
            }

        } catch (DataServicesException e) {
            throw new ConfiguredItemException("Invalid configuration key", e);
        } catch (ObjMgrException e) {
            throw new ConfiguredItemException(e);
        } catch (SelnoliaException e) {
            throw new ConfiguredItemException(e);
        }

        // Reached when the model is not newer than the configuration's last update.
        return false;
    }
}
