package com.selnolia.converter;

import com.selnolia.api.converter.MessageConversion;
import com.selnolia.api.preferences.StandAloneInitHelper;
import com.selnolia.api.xml.SelnoliaParserException;
import com.selnolia.api.xml.XMLParser;
import com.selnolia.api.xml.XMLUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class represents a message map
 * <p>
 * Usage: MessageMap map = MessageMap.newMessageMapFromURL(
 * "cxml_999_to_Compergent3_0.xml" ); // Check if the mapping exists for the
 * given message if (map.isThereAMapping( msgType ) { // Get the message type
 * after the conversion String convMsgType = map.getConvertedMsgType( msgType )
 * ; // Get the converter to be used to convert the message String converter =
 * map.getConverter( msgType ); }
 * </p>
 */
public class MessageMap {
    private final static Logger log = LogManager.getLogger(MessageMap.class);

    String messageCategory;
    String convertedMsgCategory;
    boolean allowNullConversions = false;
    /**
     * Keyed by the Name attribute of each MessageType element. Values are MessageConversion
     * entries. A later element with the same Name replaces the earlier one.
     */
    Hashtable map;

    /** *** File specific syntatic literals *** */
    public static final String MESSAGE_CATEGORY = "MessageCategory";
    public static final String CONVERTED_MESSAGE_CATEGORY = "ConvertedMessageCategory";
    public static final String ALLOW_NULL_CONVERSION = "AllowNullConversion";
    public static final String MESSAGE_CONVERSION = "MessageConversion";
    public static final String MESSAGE_TYPE = "MessageType";
    public static final String MESSAGE_TYPE_ATTR = "Name";
    public static final String CONVERTED_MESSAGE_TYPE = "ConvertedMessageType";
    public static final String CONVERTER_IMPL = "ConverterImpl";
    public static final String STYLESHEET = "Stylesheet";
    public static final String CONVERTER_PARAM = "ConverterParam";
    public static final String PARAM_NAME = "ParamName";
    public static final String PARAM_VALUE = "ParamValue";

    // attributes for the Stylesheet
    public static final String STYLESHEET_TYPE = "type";
    public static final String STYLESHEET_NORMAL = "normal";

    // attribute for compiling the stylesheet or not
    public static final String USE_COMPILED_STYLESHEET = "compile";

    /**
     * Constructor for a message map
     *
     * @param msgCategory
     *            message category for the map e.g. cxml_999, selnolia_3.0
     * @param convertedMsgCategory
     *            message category to be converted to e.g. selnolia_3.0
     * @param allowNullConversion
     *            determines if the map will allow messages to be converted
     *            when there's no entry for the message converted.
     */
    public MessageMap(String msgCategory, String convertedMsgCategory, boolean allowNullConversion) {
        messageCategory = msgCategory;
        this.convertedMsgCategory = convertedMsgCategory;
        allowNullConversions = allowNullConversion;
        map = new Hashtable();
    }

    public String getMessageCategory() {
        return messageCategory;
    }

    public String getConvertedMessageCategory() {
        return convertedMsgCategory;
    }

    /**
     * @return the list of all the messages that a converter can map
     */
    public Enumeration getMappableMessages() {
        return map.keys();
    }

    /**
     * Returns whether the allow pass through support is on for the messages
     */
    public boolean isPassThroughSupported() {
        return allowNullConversions;
    }

    /**
     * Returns whether there is a mapping for the given message
     */
    public boolean isThereAMapping(String msgType) {
        // With pass-through on, this is true for every message type, including types absent from
        // map.
        if ((allowNullConversions == false) && (!map.containsKey(msgType))) {
            return false;
        }
        return true;
    }

    /**
     * Returns the conversion entry for the given message
     */
    public MessageConversion getMessageConversion(String msgType) {
        // Never returns null. A type that is not in map gets a pass-through entry with the same
        // source and converted type, even when pass-through is off. Check isThereAMapping first to
        // tell the two cases apart.
        if (map.containsKey(msgType)) {
            return (MessageConversion) map.get(msgType);
        }

        return new MessageConversion(msgType, msgType, null, null); /*
                                                                     * for pass
                                                                     * through.
                                                                     */
    }

    /**
     * Returns the name of the Converter for the given message
     */
    public String getConverter(String msgType) {
        MessageConversion mc = getMessageConversion(msgType);

        if (mc == null) {
            if (log.isDebugEnabled()) {
                log.debug("Messgae not found in the messageMap - " + msgType);
            }
            return null;
        }
        return mc.converter;
    }

    /**
     * Returns the message type after the conversion is made
     *
     * @param msgType
     *            the original message type
     * @return String
     */
    public String getConvertedMsgType(String msgType) {
        MessageConversion mc = getMessageConversion(msgType);

        if (mc == null) {
            if (log.isDebugEnabled()) {
                log.debug("Messgae not found in the messageMap - " + msgType);
            }
            return null;
        }
        return mc.convMsgType;
    }

    /**
     * Creates a message map object for the given url
     *
     * @param mapFileURL
     *            the URL for the map definition file
     */
    public static MessageMap newMessageMapFromURL(URL mapFileURL) {
        if (log.isDebugEnabled()) {
            log.debug("Loading messageMap from - " + mapFileURL);
        }
        XMLParser parser = new XMLParser();
        Document doc = null;
        try {
            doc = parser.parse(mapFileURL.openStream());
        } catch (SelnoliaParserException ce) {
            log.error("Error loading message map [" + mapFileURL + "] - " + ce.getMessage());
            ce.printStackTrace();
            return null;
        } catch (IOException ioe) {
            log.error("Error loading message map [" + mapFileURL + "] - " + ioe.getMessage());
            ioe.printStackTrace();
            return null;
        } catch (Throwable t) {
            log.error("Error loading message map [" + mapFileURL + "] - " + t.getMessage());
            t.printStackTrace();
            return null;
        }
        Element root = doc.getDocumentElement();

        String msgCategory = XMLUtils.getValue(root, MESSAGE_CATEGORY);
        String convMsgCategory = XMLUtils.getValue(root, CONVERTED_MESSAGE_CATEGORY);
        boolean allowNulls = false;

        try {
            // Any value above zero turns pass-through on. For example, "1" enables it, while "0"
            // or "-1" leaves it off. A non-numeric value prints a stack trace and leaves it off.
            allowNulls = XMLUtils.getLongValue(root, ALLOW_NULL_CONVERSION) > 0;
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            allowNulls = false;
        }

        // Build the message map
        if (log.isDebugEnabled()) {
            log.debug("Building a new message map for msgCategory=" + msgCategory
                    + "; and convMsgCategory=" + convMsgCategory);
        }
        MessageMap map = new MessageMap(msgCategory, convMsgCategory, allowNulls);
        // Build the list of messages
        NodeList nl = doc.getElementsByTagName(MESSAGE_TYPE);

        // adds up all the message converter map entries into the map
        for (int i = 0; i < nl.getLength(); i++) {
            map.addToMessageMap((Element) nl.item(i));
        }

        return map;
    }

    private void buildMessageMap(Enumeration en) {
        while (en.hasMoreElements()) {
            MessageConversion mc = (MessageConversion) en.nextElement();
            map.put(mc.msgType, mc);
        }
    }

    /** Builds a map for the given Element (i.e. a message entry) */
    private void addToMessageMap(Element eMessageMap) {

        String msgType = eMessageMap.getAttribute(MESSAGE_TYPE_ATTR);
        String convMsgType = com.selnolia.api.xml.XMLUtils.getValue(eMessageMap,
                CONVERTED_MESSAGE_TYPE);
        String converter = com.selnolia.api.xml.XMLUtils.getValue(eMessageMap, CONVERTER_IMPL);
        URL styleSheetURL = ConverterInitHelper
                .locateResource(com.selnolia.api.xml.XMLUtils.getValue(eMessageMap, STYLESHEET));

        Element stylesheetElement = XMLUtils.getElementByName(eMessageMap, STYLESHEET);
        String stylesheetType = XMLUtils.getAttributeWithNullReturn(stylesheetElement,
                STYLESHEET_TYPE);
        String compileStyleSheet = XMLUtils.getAttributeWithNullReturn(stylesheetElement,
                USE_COMPILED_STYLESHEET);
        // 0 uses the compiled stylesheet, 1 when compiling is switched off
        int conversionType = 0;

        // Only compile="false", in any letter case, switches to 1. A missing attribute or any
        // other value keeps 0.
        if ((compileStyleSheet != null) && (compileStyleSheet.equalsIgnoreCase("false")))
            conversionType = 1;

        MessageConversion entry = null;

        if ((null != stylesheetType) && (stylesheetType.equalsIgnoreCase(STYLESHEET_NORMAL))) {
            entry = new MessageConversion(msgType, convMsgType, converter, styleSheetURL,
                    conversionType);
        } else {
            entry = new MessageConversion(msgType, convMsgType, converter, styleSheetURL,
                    conversionType);
        }

        map.put(msgType, entry);
    }

    public static void main(String[] args) throws Exception {
        new StandAloneInitHelper().init("com/selnolia/converter/init.xml");
        try {
            MessageMap.newMessageMapFromURL(new URL(args[0]));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }
}
