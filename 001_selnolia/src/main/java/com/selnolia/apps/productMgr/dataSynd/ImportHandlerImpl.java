package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.dataservices.ITransaction;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Helpers of the import handlers: text of elements, values by locale (attribute xml:lang; a value
 * without it is in the catalog's default language), the transaction of the run and hooks for
 * extra fields.
 */
public abstract class ImportHandlerImpl extends ImportHandler
{
    private static final Logger log = LogManager.getLogger(ImportHandlerImpl.class);

    /** The attribute naming the locale of a value. */
    public static final String LANG_ATTR = "xml:lang";

    /** The run's transaction, or null when the import runs without one. */
    public ITransaction getTransaction()
    {
        ImportContext ctx = getImportContext();
        return ctx == null ? null : ctx.getTransaction();
    }

    /**
     * The text of a node: its text and CDATA children joined and trimmed; null when there is none.
     */
    public String getTextValue(Node aNode)
    {
        if (aNode == null) {
            return null;
        }
        StringBuffer sb = null;
        for (Node child = aNode.getFirstChild(); child != null; child = child.getNextSibling()) {
            short type = child.getNodeType();
            if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
                if (sb == null) {
                    sb = new StringBuffer();
                }
                sb.append(child.getNodeValue());
            }
        }
        if (sb == null) {
            return null;
        }
        String s = sb.toString().trim();
        return s.length() == 0 ? null : s;
    }

    /** The text of the first direct child element of that name, or null. */
    public String getElementValue(Element aElement, String aTagName)
    {
        Element child = getChildElement(aElement, aTagName);
        return child == null ? null : getTextValue(child);
    }

    /** An attribute of the first direct child element of that name; null when absent or empty. */
    public String getElementAttribute(Element aElement, String aTagName, String aAttrName)
    {
        Element child = getChildElement(aElement, aTagName);
        if (child == null) {
            return null;
        }
        String value = child.getAttribute(aAttrName);
        return (value == null || value.length() == 0) ? null : value;
    }

    /** The first direct child element of that name, or null. */
    public Element getChildElement(Element aElement, String aTagName)
    {
        if (aElement == null) {
            return null;
        }
        for (Node child = aElement.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && child.getNodeName().equals(aTagName)) {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * The value of a direct child element of that name in a locale: the one whose xml:lang names
     * the locale, else, for the default language, the one without xml:lang; null when there is
     * none.
     */
    public String getLocaleValue(Element aElement, String aTagName, String aLocale)
    {
        if (aElement == null) {
            return null;
        }
        String locale = normalizeLocale(aLocale);
        boolean isDefault = locale != null && locale.equals(normalizeLocale(getDefaultLanguage()));
        Element unlabeled = null;
        for (Node child = aElement.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (!(child instanceof Element) || !child.getNodeName().equals(aTagName)) {
                continue;
            }
            String lang = ((Element) child).getAttribute(LANG_ATTR);
            if (lang == null || lang.length() == 0) {
                if (unlabeled == null) {
                    unlabeled = (Element) child;
                }
            } else if (normalizeLocale(lang).equals(locale)) {
                return getTextValue(child);
            }
        }
        if (isDefault && unlabeled != null) {
            return getTextValue(unlabeled);
        }
        return null;
    }

    /**
     * Calls updateForLocale for every locale other than the default language that a direct child
     * of the element names in xml:lang.
     */
    public void updateLocalizedFields(Element aElement, Object aObj) throws Exception
    {
        if (aElement == null) {
            return;
        }
        String def = normalizeLocale(getDefaultLanguage());
        Set locales = new LinkedHashSet();
        for (Node child = aElement.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                String lang = ((Element) child).getAttribute(LANG_ATTR);
                if (lang != null && lang.length() > 0 && !normalizeLocale(lang).equals(def)) {
                    locales.add(normalizeLocale(lang));
                }
            }
        }
        for (Iterator it = locales.iterator(); it.hasNext();) {
            updateForLocale(aElement, aObj, (String) it.next());
        }
    }

    /**
     * Stores the values of one locale of the element for the object; nothing by default.
     */
    public void updateForLocale(Element aElement, Object aObj, String aLocale) throws Exception
    {
    }

    /** Hook: reads fields of an element beyond the standard ones into a new bean. */
    protected void importAdditionalFields(Element aElement, Object aNewBean) throws Exception
    {
    }

    /** Hook: copies fields beyond the standard ones of an incremental update. */
    protected void updateAdditionalFields(Object aNewBean, Object aOldBean) throws Exception
    {
    }

    /** The language of values without xml:lang: the catalog header's, else the server's. */
    protected String getDefaultLanguage()
    {
        ImportContext ctx = getImportContext();
        if (ctx == null) {
            return null;
        }
        try {
            if (ctx.getCatalogHeaderHandler() != null) {
                return ctx.getXMLDefaultLanguage();
            }
        } catch (Exception e) {
            log.debug("No default language in the catalog header: " + e.getMessage());
        }
        return ctx.getServerDefaultLanguage();
    }

    /** en-US, en_us and en_US are the same locale: en_US. */
    public static String normalizeLocale(String aLocale)
    {
        if (aLocale == null) {
            return null;
        }
        String s = aLocale.trim().replace('-', '_');
        int u = s.indexOf('_');
        if (u < 0) {
            return s.toLowerCase();
        }
        int u2 = s.indexOf('_', u + 1);
        String lang = s.substring(0, u).toLowerCase();
        String country = (u2 < 0 ? s.substring(u + 1) : s.substring(u + 1, u2)).toUpperCase();
        return u2 < 0 ? lang + "_" + country : lang + "_" + country + s.substring(u2);
    }

    /** Copies the attributes of an element, as a map, for messages. */
    protected static String describe(Element aElement)
    {
        if (aElement == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(aElement.getNodeName());
        NamedNodeMap atts = aElement.getAttributes();
        for (int i = 0; atts != null && i < atts.getLength(); i++) {
            sb.append(' ').append(atts.item(i).getNodeName()).append("=\"").append(atts.item(i).getNodeValue()).append('"');
        }
        return sb.toString();
    }
}
