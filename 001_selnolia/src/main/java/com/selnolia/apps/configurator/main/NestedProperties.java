/*
 * Parses the XML of an item's nested properties and adds each property to a ConfigState, under a
 * path that begins with the item's full name. The whole document is parsed before anything is
 * added, so malformed XML adds nothing. Each property element then becomes one ConfigProperty
 * whose type code comes from its type attribute. That same object is added once per unit of
 * quantity times ratio.
 */
package com.selnolia.apps.configurator.main;

import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.exception.ICCException;
import com.selnolia.apps.configurator.model.ConfigProperty;
import com.selnolia.appservices.rulesEngine.ListType;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Puts the output properties of an item's nested configuration (the XML that ApplyPicks writes
 * into "_nestedProperties") into the parent's state, below the item's full name, once per unit
 * of the item's quantity.
 */
public class NestedProperties {

    /**
     * Gives the prefix of every path and, with its ratio, the number of times each property is
     * added.
     */
    private IItemBean m_item;

    public NestedProperties(IItemBean item) {
        m_item = item;
    }

    /**
     * @param xml &lt;properties&gt;&lt;property name='path.name' type='numeric|int|string|list|date'
     *            value='...'/&gt;...&lt;/properties&gt;
     */
    public void parse(String xml, ConfigState state) throws ICCException {
        Document doc = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // These two features stop the parser from loading external general and parameter
            // entities named in the string.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            // Any failure while setting up the parser or parsing is wrapped with the item's full
            // name, and no property has been added yet.
            throw new ICCException("Bad nested properties of " + m_item.getFullName(), e);
        }
        // The cast truncates toward zero: quantity 2 with ratio 1.5 adds each property 3 times,
        // while quantity 1 with ratio 0.5 gives 0 and adds nothing.
        int qty = (int) (m_item.getQuantity() * m_item.getRatio());
        // Finds property elements at any depth, in document order.
        NodeList props = doc.getElementsByTagName("property");
        for (int i = 0; i < props.getLength(); i++) {
            Element prop = (Element) props.item(i);
            String fullName = prop.getAttribute("name");
            String type = prop.getAttribute("type");
            String value = prop.getAttribute("value");
            // Splits at the last dot: item "A.B" and name "x.y.z" give path "A.B.x.y" and name
            // "z". A name with no dot gives path "A.B" and keeps the whole name.
            int idx = fullName.lastIndexOf('.');
            String path = m_item.getFullName() + (idx > 0 ? "." + fullName.substring(0, idx) : "");
            String name = fullName.substring(idx + 1);
            ConfigProperty cp = null;
            try {
                // Type codes: numeric 1, int 3, list 2, date 6. Any other value, or a missing
                // attribute (read as an empty string), gives a string with code 0.
                if (type.equals("numeric")) {
                    cp = new ConfigProperty(name, new Double(value), 1);
                } else if (type.equals("int")) {
                    cp = new ConfigProperty(name, new Integer(value), 3);
                } else if (type.equals("list")) {
                    cp = new ConfigProperty(name, new ListType(name, value), 2);
                } else if (type.equals("date")) {
                    cp = new ConfigProperty(name, new Long(value), 6);
                } else {
                    cp = new ConfigProperty(name, value, 0);
                }
            } catch (NumberFormatException e) {
                // A bad number stops the loop here, but properties from earlier elements stay in
                // the state.
                throw new ICCException("Bad value of nested property " + fullName + ": " + value, e);
            }
            // The same ConfigProperty instance is added each time, not a copy.
            for (int j = 0; j < qty; j++) {
                state.add(path, cp, 1);
            }
        }
    }
}
