/*
 * Initialises the converter layer once from init.xml, then asks the ConverterFactory for incoming,
 * outgoing and import converters between message categories. Each converter runs on a small XML
 * message, read from a StringReader and written into a byte buffer. Route finding is checked too:
 * which conversions are possible, pass-through within one category, and a failing search. The
 * tests also read MessageMap files directly and run ConverterMap.getConversions on a hand-built
 * two-category map.
 */
package com.selnolia.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selnolia.api.converter.Converter;
import com.selnolia.api.converter.ConverterException;
import com.selnolia.api.converter.ConverterFactory;
import com.selnolia.api.converter.MessageConversion;
import com.selnolia.api.preferences.StandAloneInitHelper;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Stack;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped converter map, read through ConverterInitHelper as the init file sets it up.
 */
public class ConverterFactoryTest {

    /**
     * The field is shared by all tests and is set in init only after the helper has read the init
     * file.
     */
    static ConverterFactory cf;

    @BeforeClass
    public static void init() throws Exception {
        new StandAloneInitHelper().init("com/selnolia/converter/init.xml");
        cf = ConverterFactory.getConverterFactory();
    }

    static String convert(Converter c, String src) throws Exception {
        // Source and target are set before convert. toString decodes the bytes with the platform
        // default charset.
        c.setSource(new StringReader(src));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        c.setTarget(out);
        c.convert();
        return out.toString();
    }

    @Test
    public void incomingLeadUploadConverterMakesADXML40Message() throws Exception {
        // ConverterImplTest.LEADS_3_0 is a dXML 3.0 lead message, and the converted output must
        // declare message version 4.0.
        String out = convert(cf.getIncomingConverter("LeadCreateListRequest", "dXML_3.0", "dXML_4.0"), ConverterImplTest.LEADS_3_0);
        assertTrue(out, out.contains("<MessageVersion>4.0</MessageVersion>"));
    }

    @Test
    public void outgoingCatalogConverterTakesTheExportType() throws Exception {
        Converter c = cf.getOutgoingConverter("Catalog", "dXML_4.0", "cXML_1.2");
        // The indexswitch parameter picks the export type: with punchout the output uses
        // IndexItemPunchout and keeps the supplier URL.
        c.setParameter("indexswitch", "punchout");
        String out = convert(c, "<dXML><Catalog><CatalogHeader><Supplier><URL>http://127.0.0.1/punchout</URL></Supplier>"
                + "</CatalogHeader><CatalogItems><ProductUpdate><ProductID>P1</ProductID></ProductUpdate></CatalogItems></Catalog></dXML>");
        assertTrue(out, out.contains("<IndexItemPunchout>"));
        assertTrue(out, out.contains("<URL>http://127.0.0.1/punchout</URL>"));
    }

    @Test
    public void importFindsTheConverterByTargetType() throws Exception {
        // Only the source category, the target type and the target category are given. The
        // converter is found by its target type Catalog and reports Index as the incoming type it
        // expects.
        Converter c = cf.getUnknownIncomingConverter("cXML_1.2", "Catalog", "dXML_4.0");
        assertEquals("Index", c.getIncomingMessageType());
        String out = convert(c, "<cXML><Index><IndexItem><IndexItemAdd><ItemID><SupplierPartID>P1</SupplierPartID></ItemID>"
                + "<ItemDetail><UnitPrice><Money currency=\"USD\">3</Money></UnitPrice></ItemDetail></IndexItemAdd></IndexItem></Index></cXML>");
        assertTrue(out, out.contains("<ProductUpdate Action=\"IncUpdateOrInsert\">"));
        assertTrue(out, out.contains("<UnitPrice Currency=\"USD\">3</UnitPrice>"));
        // When no converter leads to PriceList, the result is null rather than an exception.
        assertNull(cf.getUnknownIncomingConverter("cXML_1.2", "PriceList", "dXML_4.0"));
    }

    @Test
    public void conversionIsPossibleOnlyToTheMappedType() {
        // The message type is Index. A null target type is accepted just like Catalog, but
        // PriceList is not. False in the last argument also gives false, and so does a source
        // category with no such mapping.
        assertTrue(cf.isConversionPossible("cXML_1.2", "dXML_4.0", "Index", "Catalog", true));
        assertTrue(cf.isConversionPossible("cXML_1.2", "dXML_4.0", "Index", null, true));
        assertFalse(cf.isConversionPossible("cXML_1.2", "dXML_4.0", "Index", "PriceList", true));
        assertFalse(cf.isConversionPossible("cXML_1.2", "dXML_4.0", "Index", "Catalog", false));
        assertFalse(cf.isConversionPossible("xCBL_3.0", "dXML_4.0", "Index", "Catalog", true));
    }

    @Test
    public void sameCategoryPassesThroughAndAMissingRouteFails() throws Exception {
        // The two category names differ only in letter case and are treated as one category, so no
        // converter is needed and null comes back.
        assertNull(cf.getConverter("Catalog", "dxml_4.0", "dXML_4.0", false));
        try {
            // dXML_4.0 has no route to cXML_1.2 for Order, so the search fails with this fixed
            // message.
            cf.getConverter("Order", "dXML_4.0", "cXML_1.2", false);
            throw new AssertionError("no route expected");
        } catch (ConverterException e) {
            assertEquals("No converter found!", e.getMessage());
        }
    }

    @Test
    public void messageMapsKnowOnlyTheirTypesUnlessPassThroughIsOn() throws Exception {
        MessageMap shipped = ConverterMap.getConverterMap().getMessageMap("dXML_4.0", "cXML_1.2", false);
        // The shipped dXML_4.0 to cXML_1.2 map converts Catalog to Index and has no entry at all
        // for Order.
        assertEquals("Index", shipped.getConvertedMsgType("Catalog"));
        assertFalse(shipped.isThereAMapping("Order"));

        MessageMap open = MessageMap.newMessageMapFromURL(getClass().getResource("/passThroughMap.xml"));
        // passThroughMap.xml lets a type through that the shipped map rejects: Order maps to
        // itself, with no converter.
        assertTrue(open.isThereAMapping("Order"));
        MessageConversion mc = open.getMessageConversion("Order");
        assertEquals("Order", mc.convMsgType);
        assertNull(mc.converter);
        // Catalog is listed in the pass-through map with a stylesheet type of its own, read back
        // as 1.
        assertEquals(1, open.getMessageConversion("Catalog").getStyleSheetType());
    }

    @Test
    public void categoriesThatConvertBothWaysEndTheSearchForAMissingRoute() throws Exception {
        // In the hand-built graph, category a converts to b and b converts back to a, both through
        // pass-through maps, and neither leads to c.
        Hashtable fromA = new Hashtable();
        fromA.put("b", MessageMap.newMessageMapFromURL(getClass().getResource("/passThroughMap.xml")));
        Hashtable fromB = new Hashtable();
        fromB.put("a", MessageMap.newMessageMapFromURL(getClass().getResource("/passThroughMapBack.xml")));
        Hashtable convMap = new Hashtable();
        convMap.put("a", fromA);
        convMap.put("b", fromB);
        Stack conversions = new Stack();
        // The search for a route from a to c must end instead of cycling between a and b. It
        // returns false and leaves the conversion stack empty.
        assertFalse(ConverterMap.getConverterMap().getConversions(convMap, "Order", "a", "c", conversions));
        assertTrue(conversions.empty());
    }
}
