/*
 * Exercises the XSL converter three ways: through its main entry point from file to file, as a
 * two-link chain whose links are joined with setNext and driven from the first, and with no target
 * set, which must throw ConverterException. Stylesheets are loaded from the test classpath through
 * xsl.
 */
package com.selnolia.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selnolia.api.converter.ConverterException;
import com.selnolia.api.converter.MessageConversion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

public class ConverterImplTest {

    /**
     * A minimal 3.0 lead request; the 3.0-to-4.0 stylesheet is expected to raise MessageVersion to
     * 4.0 and to keep the Name element as it is.
     */
    static final String LEADS_3_0 = "<dXML><MessageHeader><MessageType>LeadCreateListRequest</MessageType>"
            + "<MessageVersion>3.0</MessageVersion></MessageHeader><LeadCreateList><LeadCreate><Name>Acme</Name>"
            + "</LeadCreate></LeadCreateList></dXML>";

    static URL xsl(String name) {
        // Class.getResource answers null for a stylesheet that is not on the classpath, so a wrong
        // name fails later in the caller rather than here.
        return ConverterImplTest.class.getResource("/com/selnolia/converter/xsl/" + name);
    }

    @Test
    public void mainWritesTheConvertedDocumentToTheTarget() throws Exception {
        File src = File.createTempFile("leads", ".xml");
        File target = File.createTempFile("leads4", ".xml");
        Files.writeString(src.toPath(), LEADS_3_0);
        // main takes its arguments in this order: source file path, stylesheet URL as text, target
        // file path.
        ConverterImpl.main(new String[] { src.getPath(), xsl("dXML_3.0_to_dXML_4.0.xsl").toString(), target.getPath() });
        String out = Files.readString(target.toPath());
        assertTrue(out, out.contains("<MessageVersion>4.0</MessageVersion>"));
        assertTrue(out, out.contains("<Name>Acme</Name>"));
    }

    @Test
    public void aChainFeedsEachOutputToTheNextLinkAndWritesOnlyTheLast() throws Exception {
        ConverterImpl first = new ConverterImpl(new MessageConversion("Catalog", "Catalog", null, xsl("dXML_3.0_to_dXML_4.0.xsl")));
        ConverterImpl last = new ConverterImpl(new MessageConversion("Catalog", "Index", null, xsl("dXML_Catalog_to_cXML_Index.xsl")));
        // The first link's output feeds the second link; per the assertions, only the last link's
        // result reaches the target set on the first, and the chain reports the first link's
        // incoming type and the last link's converted type.
        first.setNext(last);
        first.setSource(new StringReader("<dXML><MessageHeader><MessageVersion>3.0</MessageVersion></MessageHeader><Catalog>"
                + "<CatalogItems><ProductUpdate><ProductID>P1</ProductID><UnitPrice Currency=\"USD\">12.50</UnitPrice>"
                + "</ProductUpdate></CatalogItems></Catalog></dXML>"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        first.setTarget(out);
        first.convert();
        assertTrue(out.toString(), out.toString().contains("<SupplierPartID>P1</SupplierPartID>"));
        assertTrue(out.toString(), out.toString().contains("<Money currency=\"USD\">12.50</Money>"));
        assertEquals("Catalog", first.getIncomingMessageType());
        assertEquals("Index", first.getConvertedMessageType());
    }

    @Test(expected = ConverterException.class)
    public void aConversionWithoutATargetFails() throws Exception {
        ConverterImpl c = new ConverterImpl(new MessageConversion("x", "y", null, xsl("dXML_3.0_to_dXML_4.0.xsl")));
        c.setSource(new StringReader(LEADS_3_0));
        c.convert();
    }
}
