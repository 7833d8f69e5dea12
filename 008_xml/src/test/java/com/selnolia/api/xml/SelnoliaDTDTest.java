/*
 * Runs SelnoliaDTD on PartnerMessage.dtd from the test resources, both through main with its
 * printed report and through isElementDeclared.
 */
package com.selnolia.api.xml;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

public class SelnoliaDTDTest {

  static String dtdPath() throws Exception {
    // The DTD sits next to this class on the test classpath; its URL is turned into a file path
    // because the code under test takes a path or File.
    return new File(SelnoliaDTDTest.class.getResource("PartnerMessage.dtd").toURI()).getPath();
  }

  @Test
  public void mainListsElementsHeaderAndBusinessObjects() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Standard out is swapped for a buffer so the report printed by main can be checked; the
    // finally block puts it back even when main fails.
    System.setOut(new PrintStream(buf, true));
    try {
      SelnoliaDTD.main(new String[] { dtdPath() });
    } finally {
      System.setOut(out);
    }
    String s = buf.toString();
    assertTrue(s, s.contains("Element - Street"));
    assertTrue(s, s.contains("MessageHeader is delared in the DTD"));
    assertTrue(s, s.contains("BusineeObject - Partner\nBusineeObject - Address\nEnd of business"));
  }

  @Test
  public void elementNamesMatchIgnoringCase() throws Exception {
    SelnoliaDTD dtd = new SelnoliaDTD(new File(dtdPath()));
    // Lower case still matches the declared MessageHeader, while Header, a part of that name, does
    // not.
    assertTrue(dtd.isElementDeclared("messageheader"));
    assertFalse(dtd.isElementDeclared("Header"));
  }
}
