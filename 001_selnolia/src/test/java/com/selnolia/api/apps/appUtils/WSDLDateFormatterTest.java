package com.selnolia.api.apps.appUtils;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * WSDLDateFormatter: a date as Date.toString() writes it, or a short date of a locale, becomes the
 * formattedDate element (yyyy-MM-dd 0:0:0.0); its main runs.
 */
public class WSDLDateFormatterTest {

  @Test
  public void datesBecomeTheWsdlForm() throws Exception {
    WSDLDateFormatter.main(new String[0]);
    Locale saved = Locale.getDefault();
    Locale.setDefault(Locale.US);
    try {
      assertEquals("2020-06-03 0:0:0.0", ((Element) WSDLDateFormatter.format("Wed Jun 03 00:00:00 PDT 2020")).getTextContent());
    } finally {
      Locale.setDefault(saved);
    }
    assertEquals("2021-12-31 0:0:0.0", ((Element) WSDLDateFormatter.format("31.12.21", Locale.GERMANY)).getTextContent());
    assertEquals(0, ((Element) WSDLDateFormatter.format("", Locale.US)).getChildNodes().getLength());
  }

  /** Date.toString() writes English month names whatever the server's locale (mend of WSDLDateFormatter). */
  @Test
  public void dateStringIsReadTheSameUnderAnyDefaultLocale() throws Exception {
    Locale saved = Locale.getDefault();
    try {
      for (Locale l : new Locale[] {Locale.UK, Locale.GERMANY}) {
        Locale.setDefault(l);
        assertEquals(l.toString(), "2020-06-03 0:0:0.0", ((Element) WSDLDateFormatter.format("Wed Jun 03 00:00:00 PDT 2020")).getTextContent());
      }
    } finally {
      Locale.setDefault(saved);
    }
  }
}
