/*
 * Round-trips a price list through export and import. The seeded list has a main line, a
 * quantity-tier line with two rule variables, an auxiliary price under the main line, and a
 * partner. export runs the export object inside the admin session with a proxy response that
 * captures the output bytes and headers. upload posts XML as a multipart file to PriceListImport,
 * and send makes the follow-up posts of that screen. An imported list is compared with its source
 * through lines, which turns each stored line into sortable text. Further tests feed hand-written
 * or edited XML to check partner keys, a wrong root element and escaped supplier names.
 */
package com.selnolia.reference.apps.pricingMgr.pricingAdmin.controller;

import static com.selnolia.api.apps.pricingMgr.PricingTestData.RUN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.api.apps.pricingMgr.PricingTestData;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.dataSynd.IExportPriceList;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.AuxPriceLineBean;
import com.selnolia.bean.simple.PriceLineBean;
import com.selnolia.bean.simple.PriceLineListBean;
import com.selnolia.bean.simple.PriceListBean;
import com.selnolia.bean.simple.UserPriceListBean;
import com.selnolia.bean.simple.UserPriceListListBean;
import com.selnolia.dcm.core.SelnoliaResponse;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * A price list (primary, quantity tier and auxiliary prices, a partner assignment) exported to
 * XML, then imported under another name through the PriceListImport screen (its customer type
 * Retail a seeded vertical market): first without conflict, then again with the conflict shown and
 * the list overwritten.
 */
public class PriceListImportExportTest {

  /**
   * Passed to login and then to every post and in-session call below.
   */
  static Map<String, Object> admin = new HashMap<>();
  static Long list;
  static Long partner;
  /**
   * Code of the price type created in data; lines prints it as the word monthly.
   */
  static long monthly;
  /**
   * SKU of all lines seeded in data; lines marks each line by whether its SKU equals it.
   */
  static String sku = "PRE-X-" + RUN;

  @BeforeClass
  public static void data() throws Exception {
    WebHarness.start();
    PricingTestData.usd();
    partner = PricingTestData.partner("PRE Export Buyer");
    list = PricingTestData.priceList("PRE export", "USD", PricingTestData.retail(), partner, partner);
    monthly = PricingTestData.priceType("PRE export monthly", 820);
    PriceLineBean main = PricingTestData.line(list, sku, 0, 80, -10, 0);
    // The line at 70 is the one the export must write as a QuantityTier; its rule variables are
    // set and persisted after it is made.
    PriceLineBean tier = PricingTestData.line(list, sku, 1, 70, 0, 0);
    tier.setRuleVariable(5L);
    tier.setSecondRuleVariable(50L);
    tier.persist(PricingTestData.context());
    AuxPriceLineBean aux = new AuxPriceLineBean();
    aux.setPriceListKey(list);
    aux.setSKU(sku);
    // Parented to the main line; the export must include it as an AuxiliaryPrice.
    aux.setParentLineKey(main.getPriceListLineKey());
    aux.setPTypeCode(monthly);
    aux.setRuleType(0L);
    aux.setUnitListPrice(BigDecimal.valueOf(4));
    aux.setPricingStatus(1L);
    aux.setOwnedBy(1L);
    aux.persist(PricingTestData.context());
    WebHarness.login(admin, "enterpriseMgr", "admin", "admin123");
  }

  static String export() throws Exception {
    return export(list);
  }

  static String export(Long priceList) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    Map<String, String> headers = new HashMap<>();
    // getOutputStream hands back a stream that appends each byte to bytes, setHeader records into
    // headers, and every other response method returns null.
    HttpServletResponse res = WebHarness.proxy(HttpServletResponse.class, (p, m, a) -> switch (m.getName()) {
      case "getOutputStream" -> new ServletOutputStream() {
        public void write(int b) {
          bytes.write(b);
        }
      };
      case "setHeader" -> headers.put((String) a[0], (String) a[1]);
      default -> null;
    });
    // The export runs inside the admin session, with the one list key passed as a single-element
    // list.
    boolean done = WebHarness.during(admin, "enterpriseMgr", () -> ((IExportPriceList) OMWrapper.getObject(IExportPriceList.class))
        .processExport(new SelnoliaResponse(res), 1, "prices.xml", Collections.singletonList(priceList)));
    assertTrue(done);
    // The header must name the file given to processExport.
    assertEquals("attachment;filename=\"prices.xml\"", headers.get("Content-disposition"));
    // ISO-8859-1 maps each byte to one char, so upload can turn the text back into exactly the
    // bytes exported.
    return bytes.toString(StandardCharsets.ISO_8859_1);
  }

  /** The XML posted as the file of a price-list import, as a browser does. */
  static Call upload(String xml) throws Exception {
    // Encodes with the same ISO-8859-1 as export, so an exported file reaches the server byte for
    // byte; the trailing pair is the form field cmd=PriceListImport.
    Call c = WebHarness.postFile(admin, "enterpriseMgr", "file", "prices.xml", xml.getBytes(StandardCharsets.ISO_8859_1),
        "cmd", "PriceListImport");
    assertEquals("/jsp/pricingMgr/PriceListImport.jsp", c.forwardedTo);
    return c;
  }

  static Call send(String... params) throws Exception {
    // Prepends cmd=PriceListImport to the caller's pairs, for the follow-up posts of the import
    // screen, which carry no file.
    String[] all = new String[params.length + 2];
    all[0] = "cmd";
    all[1] = "PriceListImport";
    System.arraycopy(params, 0, all, 2, params.length);
    Call c = WebHarness.post(admin, "enterpriseMgr", all);
    assertEquals("/jsp/pricingMgr/PriceListImport.jsp", c.forwardedTo);
    return c;
  }

  /** The stored lines of the list (rule type, price type, list price), as text. */
  static String lines(Long priceList) throws Exception {
    PriceLineListBean lines = new PriceLineListBean();
    lines.restore(PricingTestData.context(), QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, priceList));
    List<String> all = new ArrayList<>();
    for (Iterator it = lines.getIterator(); it.hasNext();) {
      PriceLineBean l = (PriceLineBean) it.next();
      // stripTrailingZeros makes 80.00 and 80 print the same, so prices compare regardless of the
      // scale the store returns.
      all.add(l.getSKU().equals(sku) + "/" + l.getRuleType() + "/" + (Long.valueOf(monthly).equals(l.getPTypeCode()) ? "monthly" : l.getPTypeCode())
          + "/" + l.getUnitListPrice().stripTrailingZeros().toPlainString());
    }
    // Sorted so the comparison ignores the order lines come back in; duplicates are kept, so the
    // line counts must match as well.
    Collections.sort(all);
    return String.join(" ", all);
  }

  @Test
  public void exportedListImportedUnderAnotherName() throws Exception {
    String xml = export();
    // The export must carry the header, main line, tier, auxiliary price and partner assignment
    // seeded in data.
    assertTrue(xml, xml.startsWith("<?xml") && xml.contains("<PriceListHeader Name=\"PRE export " + RUN + "\""));
    assertTrue(xml, xml.contains("<PriceLine SKU=\"" + sku + "\" UnitListPrice=\"80"));
    assertTrue(xml, xml.contains("<QuantityTier UnitListPrice=\"70"));
    assertTrue(xml, xml.contains("<AuxiliaryPrice UnitListPrice=\"4"));
    assertTrue(xml, xml.contains("<PriceListPartnerAssignment PartnerName=\"PRE Export Buyer " + RUN + "\""));

    // Only the list name changes, so the first upload creates a new list instead of meeting the
    // existing one.
    String copy = xml.replace("Name=\"PRE export " + RUN + "\"", "Name=\"PRE import " + RUN + "\"");
    Call c = upload(copy);
    assertEquals("true", c.attrs.get("FinishImport"));
    assertEquals("1", c.attrs.get("numPricelistsTotalImport"));
    assertEquals("0", c.attrs.get("numPricelistsImportFailed"));
    PriceListBean imported = new PriceListBean();
    imported.restore(PricingTestData.context(), QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS, "PRE import " + RUN));
    // The copy must match the source in SKU flags, rule types, price types and prices.
    assertEquals(lines(list), lines(imported.getPriceListKey()));

    // the same file again: the list exists, the screen asks; overwritten on the answer
    c = upload(copy);
    assertEquals("true", c.attrs.get("ConflictPresent"));
    assertNotNull(c.attrs.get("ImportConflictInfo"));
    c = send("UploadedFileID", "again", "ConflictAction", "Overwrite", "XMLDocId", (String) c.attrs.get("XMLDocId"));
    assertEquals("true", c.attrs.get("FinishImport"));
    assertEquals("1", c.attrs.get("numPricelistsImportOverwritten"));
    assertEquals("0", c.attrs.get("numPricelistsImportFailed"));
    // Since lines keeps duplicates, an overwrite that added lines instead of replacing them would
    // fail here.
    assertEquals(lines(list), lines(imported.getPriceListKey()));
  }

  @Test
  public void partnersOfOneNameAreToldApartByTheirKeys() throws Exception {
    // Both partners get the same name, so the import can pick the right ones only through
    // SupplierKey and PartnerKey.
    Long seller = PricingTestData.partner("PRE Twin");
    Long buyer = PricingTestData.partner("PRE Twin");
    String name = "PRE twins " + RUN;
    Call c = upload("<?xml version=\"1.0\"?><PriceListHeaderList><PriceListHeader Name=\"" + name + "\" CurrencyCode=\"USD\""
        + " SupplierName=\"PRE Twin " + RUN + "\" SupplierKey=\"" + seller + "\" StorefrontName=\"SelnoliaStore\" StorefrontKey=\"-1\""
        + " VerticalMarketName=\"Retail\" Locale=\"en_US\" StartDateActive=\"2020-01-01 00:00:00\" EndDateActive=\"2099-01-01 00:00:00\">"
        + "<PriceListPartnerAssignmentList><PriceListPartnerAssignment PartnerName=\"PRE Twin " + RUN + "\" PartnerKey=\"" + buyer + "\"/>"
        + "</PriceListPartnerAssignmentList></PriceListHeader></PriceListHeaderList>");
    assertEquals("0", c.attrs.get("numPricelistsImportFailed"));
    PriceListBean imported = new PriceListBean();
    imported.restore(PricingTestData.context(), QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS, name));
    // The supplier must resolve to the seller and the assigned partner to the buyer, not the other
    // way round.
    assertEquals(seller, imported.getSupplierKey());
    UserPriceListListBean assigned = new UserPriceListListBean();
    assigned.restore(PricingTestData.context(), QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, imported.getPriceListKey()));
    assertEquals(buyer, ((UserPriceListBean) assigned.getIterator().next()).getPartnerKey());
  }

  @Test
  public void aFileOfAnotherKindIsRefused() throws Exception {
    // Well-formed XML whose root is not PriceListHeaderList.
    Call c = upload("<?xml version=\"1.0\"?><Products/>");
    assertEquals("true", c.attrs.get("InvalidDocRoot"));
  }

  /** A supplier named with an ampersand and accented letters: the exported file imports again. */
  @Test
  public void supplierOfAccentsAndAmpersandExportedAndImported() throws Exception {
    // The supplier name exercises escaping and non-ASCII text in the exported attributes.
    Long supplier = PricingTestData.partner("PRE Müller & Söhne");
    Long other = PricingTestData.priceList("PRE export accents", "USD", PricingTestData.retail(), supplier, null);
    PricingTestData.line(other, "PRE-XA-" + RUN, 0, 12, 0, 0);
    String xml = export(other);
    // The ampersand must appear escaped as &amp; inside the attribute.
    assertTrue(xml, xml.contains("SupplierName=\"PRE Müller &amp; Söhne " + RUN + "\""));

    String name = "PRE import accents " + RUN;
    // Re-uploads the exported bytes with only the list name changed, so the accented, escaped
    // supplier name must resolve back to the same partner.
    Call c = upload(xml.replace("Name=\"PRE export accents " + RUN + "\"", "Name=\"" + name + "\""));
    assertEquals("0", c.attrs.get("numPricelistsImportFailed"));
    PriceListBean imported = new PriceListBean();
    imported.restore(PricingTestData.context(), QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS, name));
    assertEquals(supplier, imported.getSupplierKey());
  }
}
