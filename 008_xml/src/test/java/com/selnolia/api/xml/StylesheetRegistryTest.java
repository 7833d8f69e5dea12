/*
 * Writes a small XSL file into a temporary folder and gets Transformers for it from the registry,
 * once per type, checking the output and that a missing stylesheet ends in an unchecked exception.
 */
package com.selnolia.api.xml;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.selnolia.api.exception.SelnoliaRuntimeException;

public class StylesheetRegistryTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void compiledAndPlainStylesheetsTransform() throws Exception {
    File xsl = tmp.newFile("name.xsl");
    try (FileWriter w = new FileWriter(xsl)) {
      w.write("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:output method='text'/><xsl:param name='p'/>"
        + "<xsl:template match='/'><xsl:value-of select='concat(/a/@n, $p)'/></xsl:template>"
        + "</xsl:stylesheet>");
    }
    URL url = xsl.toURI().toURL();
    // Type 0 goes through the compiled Templates kept by the registry, type 1 reads the file
    // again; both must produce the same text.
    for (int type = 0; type <= 1; type++) {
      Transformer t = StylesheetRegistry.getStylesheetRegistry().getTransformer(url, type);
      // Each call returns a new Transformer, so the parameter must be set each time; the expected
      // "x!" is the n attribute "x" followed by p.
      t.setParameter("p", "!");
      StringWriter out = new StringWriter();
      t.transform(new StreamSource(new StringReader("<a n='x'/>")), new StreamResult(out));
      assertEquals("x!", out.toString());
    }
  }

  @Test(expected = SelnoliaRuntimeException.class)
  public void missingStylesheetIsUnchecked() throws Exception {
    // Type 0 compiles on first use, so the missing file fails here and surfaces as
    // SelnoliaRuntimeException, not a checked exception.
    StylesheetRegistry.getStylesheetRegistry().getTransformer(new File(tmp.getRoot(), "no.xsl").toURI().toURL(), 0);
  }
}
