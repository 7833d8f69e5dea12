/*
 * Runs the DTDGenerator tool into a fresh temporary directory and checks the DTD it writes for
 * Widget.
 */
package com.selnolia.dataservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class DTDGeneratorTest {

    @Test
    public void writesTheDtdOfEachBusinessObject() throws Exception {
        File out = Files.createTempDirectory(new File(System.getProperty("java.io.tmpdir")).toPath(), "dtd").toFile();
        DsTestSupport.Result r = DsTestSupport.run("com.selnolia.dataservices.DTDGenerator", out.getPath());
        assertEquals(r.output, 0, r.exit);
        String dtd = new String(Files.readAllBytes(new File(out, "Widget.dtd").toPath()), "UTF-8");
        // a mandatory field has no '?'
        assertTrue(dtd, dtd.contains("<!ELEMENT Widget (") && dtd.contains("Name,") && dtd.contains("Qty?,"));
        // The Name declaration is matched with its exact padding, so a change in spacing fails
        // this check.
        assertTrue(dtd, dtd.contains("<!ELEMENT Name                (#PCDATA)>"));
    }
}
