/*
 * Runs APIPriceListAttribute.main with System.out captured and checks the printout against the
 * currency lookup of code 1 and vertical market key 1. It then gives a new partner one USD Retail
 * price list and expects getCutomerTypeAndCurrency to report those two lookup codes as the
 * partner's defaults.
 */
package com.selnolia.api.apps.pricingMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.selnolia.test.WebHarness;

/**
 * The currencies and customer types of a partner's price lists, and the main() check of them
 * (currency and customer type 1, partner 2).
 */
public class APIPriceListAttributeTest {

  @Test
  public void mainPrintsTheLookupsOfCode1() throws Exception {
    WebHarness.start();
    long usd = PricingTestData.usd();
    long retail = PricingTestData.retail();
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Output goes to a buffer, and System.out is restored in finally, so a failing main does not
    // leave later tests writing into it.
    System.setOut(new PrintStream(buf, true));
    try {
      APIPriceListAttribute.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    String printed = buf.toString();
    // The expected text follows whatever the Currency lookup of code 1 describes, so it holds on
    // any database.
    assertTrue(printed, printed.startsWith("Currency :" + APIPriceListAttribute.getCurrency(1L)));
    assertTrue(printed, printed.contains("Vertical Market Key:1"));

    Long partner = PricingTestData.partner("PRE Attribute Buyer");
    PricingTestData.priceList("PRE attribute list", "USD", retail, 99L, partner);
    PricingAPIHelper defaults = APIPriceListAttribute.getCutomerTypeAndCurrency(partner);
    assertEquals(Long.valueOf(usd), defaults.getDefaultCurrencyCode());
    assertEquals(Long.valueOf(retail), defaults.getDefaultCustomerType());
  }
}
