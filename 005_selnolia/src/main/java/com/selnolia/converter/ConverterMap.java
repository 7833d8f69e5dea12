/*
 * Loads an XML converter definition into two lookup tables, one inbound and one outbound, and does
 * so once per process. Each table maps a source message category to an inner table, which maps a
 * converted category to a MessageMap. The private constructor reads the document located by
 * ConverterInitHelper and passes each direction's element to buildConverterMap. The tables are
 * static, so every caller of getConverterMap shares them. getConversions uses a direct mapping
 * between two categories when one exists; otherwise it searches depth-first through intermediate
 * categories and collects the chain of MessageConversion steps on a Stack.
 */
package com.selnolia.converter;

import com.selnolia.api.converter.MessageConversion;
import com.selnolia.api.preferences.StandAloneInitHelper;
import com.selnolia.api.xml.SelnoliaParserException;
import com.selnolia.api.xml.XMLParser;
import com.selnolia.api.xml.XMLUtils;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConverterMap {
    private final static Logger log = LogManager.getLogger(ConverterMap.class);

    public static final String INCOMING_MAP = "InboundConverters";
    public static final String OUTGOING_MAP = "OutboundConverters";
    public static final String CONVERTER = "Converter";
    public static final String MESSAGE_CATEGORY = "MessageCategory";
    public static final String CONVERTED_MESSAGE_CATEGORY = "ConvertedMessageCategory";
    public static final String MESSAGE_MAP = "MessageMap";

    /**
     * Set only by getConverterMap; it stays null if the constructor throws, so the next call tries
     * to load again.
     */
    private static ConverterMap m_ConverterMap;

    /**
     * Returns the shared ConverterMap, creating it on first use.
     * 
     * @return ConverterMap m_ConverterMap
     */
    public static synchronized ConverterMap getConverterMap() {
        if (m_ConverterMap == null) {
            m_ConverterMap = new ConverterMap();
        }
        return m_ConverterMap;
    }

    /**
     * The outer key is a source category and the inner key a converted category; filled by the
     * constructor.
     */
    private static Hashtable inMap;
    private static Hashtable outMap;
    private Properties m_converterMap;

    public static ConverterMap newConverterMapFromFile(String converterMapFile) {
        return null;
    }

    /**
     * Selects the inbound or outbound table. The boolean result is dropped here, so an empty Stack
     * means no path was found.
     */
    public Stack getConversions(String msgType, String srcMsgCategory, String targetMsgCategory,
            boolean inBound) {

        Stack conversionStack = new Stack();

        if (inBound) {
            getConversions(inMap, msgType, srcMsgCategory, targetMsgCategory, conversionStack);
        } else {
            getConversions(outMap, msgType, srcMsgCategory, targetMsgCategory, conversionStack);
        }

        return conversionStack;
    }

    public boolean getConversions(Hashtable convMap, String msgType, String srcMsgCategory,
            String targetMsgCategory, Stack sConversions) {
        // Starts a search with an empty visited set; any entries already on sConversions stay
        // below the ones this search adds.
        return getConversions(convMap, msgType, srcMsgCategory, targetMsgCategory, sConversions,
                new HashSet());
    }

    /**
     * Example with conversions A to B and B to C for type X: A has no map to C, so the loop pushes
     * the A-to-B entry for X. It then recurses from B with the converted type, finds B's direct
     * map to C and pushes that entry, leaving A-to-B at the bottom and B-to-C on top.
     */
    private boolean getConversions(Hashtable convMap, String msgType, String srcMsgCategory,
            String targetMsgCategory, Stack sConversions, Set visited) {

        Hashtable ht = null;
        MessageConversion entry;
        MessageMap msgMap;

        ht = (Hashtable) convMap.get(srcMsgCategory);
        // An unknown source category ends this branch with false and leaves the stack untouched.
        if (ht == null) {
            if (log.isDebugEnabled()) {
                log.debug("Can't find the source message categoty " + srcMsgCategory);
            }

            return false;
        }
        // Get the message map from message category to the target message
        // category
        msgMap = (MessageMap) ht.get(targetMsgCategory);

        // isThereAMapping also accepts a type the map does not list when pass-through is allowed;
        // getMessageConversion then returns an entry that keeps the same type.
        if ((null != msgMap) && msgMap.isThereAMapping(msgType)) {
            entry = msgMap.getMessageConversion(msgType);
            // Push the conversion entry
            sConversions.push(entry);
            return true;
        }

        if (log.isDebugEnabled()) {
            log.debug("Can't find the mapping - " + srcMsgCategory + " to " + targetMsgCategory
                    + "for the message " + msgType);
        }

        // try converting to other categories
        visited.add(srcMsgCategory);
        // srcMsgCategory was just added to visited, so visited holds the categories on the current
        // path; any step leading back to one of them is skipped, which prevents cycles.
        Enumeration enumCategories = ht.keys();
        while (enumCategories.hasMoreElements()) {
            String newSrcCategory = (String) enumCategories.nextElement();
            MessageMap incMap = (MessageMap) ht.get(newSrcCategory);
            entry = incMap.getMessageConversion(msgType);

            if (entry == null || visited.contains(incMap.getConvertedMessageCategory())) {
                continue;
            }

            // Pushed before recursing, so a successful deeper call returns with this step beneath
            // its own.
            sConversions.push(entry);

            if (log.isDebugEnabled()) {
                log.debug("Calling getConverters - msgType=" + entry.convMsgType + "; msgCategory="
                        + incMap.getConvertedMessageCategory() + "; targetCategory="
                        + targetMsgCategory);
            }
            // Recurse from the converted message type and category towards
            // the desired target message category
            boolean pathFound = getConversions(convMap, entry.convMsgType, incMap
                    .getConvertedMessageCategory(), targetMsgCategory, sConversions, visited);

            // The search stops at the first path found, in Hashtable key order. On failure only
            // this step is popped, because the deeper call has already removed whatever it pushed.
            if (pathFound) {
                return true;
            } else {
                sConversions.pop();
            }
        }

        // Removing the category on failure lets other branches pass through it, and restores
        // visited to its state on entry.
        visited.remove(srcMsgCategory);
        return false;
    }

    /**
     * Inbound returns the source categories; outbound returns each distinct converted category
     * across all sources, deduplicated with Vector.contains.
     */
    public Enumeration getMessageCategories(boolean inBound) {
        if (inBound) {
            return inMap.keys();
        } else {
            java.util.Vector v = new java.util.Vector();
            Enumeration e = outMap.keys();
            while (e.hasMoreElements()) {
                String sourceCat = (String) e.nextElement();
                Hashtable ht = (Hashtable) outMap.get(sourceCat);
                Enumeration eCat = ht.keys();
                while (eCat.hasMoreElements()) {
                    String targetCat = (String) eCat.nextElement();
                    if (!v.contains(targetCat))
                        v.add(targetCat);
                }
            }
            return v.elements();
        }
    }

    /**
     * Get the message map if one exists for the message
     * 
     * @param sourceMsgCategory
     * @param targetMsgCategory
     * @param inBound
     * @return the message mapping if there is one for the message
     */
    public MessageMap getMessageMap(String sourceMsgCategory, String targetMsgCategory,
            boolean inBound) {

        Hashtable ht = null;
        MessageMap map;

        if (inBound) {
            ht = (Hashtable) inMap.get(sourceMsgCategory);
        } else {
            ht = (Hashtable) outMap.get(sourceMsgCategory);
        }

        // Returns null when either category is unknown in the chosen direction; nothing is logged.
        if (ht == null) {
            return null;
        }

        map = (MessageMap) ht.get(targetMsgCategory);
        return map;
    }

    // Private Constructor
    private ConverterMap() {

        URL mapURL = ConverterInitHelper.getConverterMap();
        log.info("ConverterMap URL: " + mapURL);
        XMLParser parser = new XMLParser();
        Document doc = null;
        try {
            // Parser and I/O failures become IllegalStateException, so getConverterMap never
            // stores a half-loaded instance.
            doc = parser.parse(mapURL.openStream());
        } catch (SelnoliaParserException ce) {
            throw new IllegalStateException("Unable to load converter map " + mapURL, ce);
        } catch (IOException ioe) {
            throw new IllegalStateException("Unable to load converter map " + mapURL, ioe);
        }

        // Parse the xml file and build the inbound and outbound converter maps
        if (doc != null) {
            Element root = doc.getDocumentElement();
            XMLUtils.getValue(root, MESSAGE_CATEGORY);
            XMLUtils.getValue(root, CONVERTED_MESSAGE_CATEGORY);

            Element e = XMLUtils.getElementByName(root, INCOMING_MAP);
            inMap = new Hashtable();
            buildConverterMap(inMap, e);

            // Build the converter map for outbound messages
            e = XMLUtils.getElementByName(root, OUTGOING_MAP);
            outMap = new Hashtable();
            buildConverterMap(outMap, e);
        }
    }

    /**
     * Registers the map of each Converter element under its source and converted categories. A
     * later element with the same pair is logged as a warning and ignored, so the first one wins.
     */
    private void buildConverterMap(Hashtable map, Element root) {
        NodeList nl = root.getElementsByTagName(CONVERTER);

        for (int i = 0; i < nl.getLength(); i++) {
            // get all the conversions
            Element e = (Element) nl.item(i);

            String msgCategory = XMLUtils.getValue(e, MESSAGE_CATEGORY);
            String convMsgCategory = XMLUtils.getValue(e, CONVERTED_MESSAGE_CATEGORY);
            // The MessageMap element's value is resolved to a URL through
            // ConverterInitHelper.locateResource.
            URL mapFileURL = ConverterInitHelper.locateResource(XMLUtils.getValue(e, MESSAGE_MAP));

            if (log.isDebugEnabled()) {
                log.debug("Adding to Converter map [" + XMLUtils.getValue(e, MESSAGE_MAP) + "] is ["
                        + mapFileURL + "]");
            }

            // Create this converter entry
            ConverterEntry entry = new ConverterEntry(msgCategory, convMsgCategory, mapFileURL);

            if (log.isDebugEnabled()) {
                log.debug("Creating converter entry - MsgCategory=" + msgCategory
                        + "; convMsgCategory=" + convMsgCategory + "; mapFileURL=" + mapFileURL);
            }

            // Put the conversion entry into the Hashtable for the specific
            // message category
            Hashtable ht = (Hashtable) map.get(entry.msgCategory);
            // The inner table for a source category is created on first use and reused by later
            // elements with the same source.
            if (ht == null) {
                ht = new Hashtable();
                map.put(entry.msgCategory, ht);
            }

            if (log.isDebugEnabled()) {
                log.debug("Size of the conversion map=" + ht.size());
            }

            if (ht.containsKey(entry.convMsgCategory)) {
                log.warn("Duplicate entries for message conversion - " + entry.msgCategory
                        + " to " + entry.convMsgCategory);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Adding converter mapping entry for " + entry.convMsgCategory);
                }
                // The stored value is the entry's msgMap, which the lookups cast to MessageMap.
                ht.put(entry.convMsgCategory, entry.msgMap);
            }
        }
    }

    /**
     * Get the message map if one exists for the message
     * 
     * @param map
     * @param srcMsgCategory
     * @param targetMsgCategory
     * @return the message mapping if there is one for the message
     */

    MessageMap getMessageMap(Hashtable map, String srcMsgCategory, String targetMsgCategory) {

        Hashtable ht = null;
        MessageMap msgMap;

        // Same lookup as the public getMessageMap, but on a table the caller supplies, with debug
        // logging for each miss.
        ht = (Hashtable) map.get(srcMsgCategory);
        if (ht == null) {
            if (log.isDebugEnabled()) {
                log.debug("Can't find the source message categoty" + srcMsgCategory);
            }
            return null;
        }

        msgMap = (MessageMap) ht.get(targetMsgCategory);
        if (msgMap == null) {
            if (log.isDebugEnabled()) {
                log.debug("Can't find the target message category - " + targetMsgCategory);
            }
            return null;
        }

        return msgMap;
    }

    /**
     * Loads the standalone configuration resource, builds the shared map and runs one inbound
     * lookup whose result is discarded.
     */
    public static void main(String[] args) throws Exception {
        new StandAloneInitHelper().init("com/selnolia/converter/init.xml");
        ConverterMap converterMap = ConverterMap.getConverterMap();
        converterMap.getConversions("OrderRequest", "cxml_*", "Selnolia_3.0", true);
    }
}
