/*
 * Tests the product manager's data syndication against a running application through the web
 * harness. Each test logs in with a session of its own and builds its data inside
 * WebHarness.during. Names carry the RUN suffix. The first test exports a category to a dXML file
 * and imports it back under a new product ID from a file. It then posts the same export as a
 * Catalog message and checks the message's reply. Because export and import finish after their
 * requests return, they are polled. The other tests post small hand-made Catalog messages through
 * postCatalog and read the stored records back to check one rule of the import handlers each.
 */
package com.selnolia.reference.apps.productMgr.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.selnolia.api.apps.pricingMgr.PricingTestData;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizProductCategoryXProduct;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.productMgr.dataSynd.DataSyndUtil;
import com.selnolia.apps.productMgr.dataSynd.ImportContext;
import com.selnolia.appservices.productService.util.ProductAttributeHelper;
import com.selnolia.bean.simple.AssemblyItemBean;
import com.selnolia.bean.simple.AuxPriceLineBean;
import com.selnolia.bean.simple.ProdAttAssignBean;
import com.selnolia.bean.simple.ExportSetBean;
import com.selnolia.bean.simple.ExportSetItemBean;
import com.selnolia.bean.simple.ImportSetBean;
import com.selnolia.dcm.cron.CronManagerHelper;
import com.selnolia.reference.apps.catalog.CatalogData;
import com.selnolia.reference.apps.productMgr.ProductRelatedItemsConstants;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * Data syndication of the product manager (ProdMgrRunDataSynd): an export set the test makes
 * (its category, with a product that has an attribute) is exported to a dXML catalog file; that
 * file (without prices) with another product ID is imported through an import set, and with a
 * third ID (with its prices) posted as a Catalog message.
 */
public class ProdMgrDataSyndTest {

  /**
   * The current time in base 36, upper-cased, is appended to every ID and name, so products made
   * by earlier runs in the same database do not collide with this run's.
   */
  static final String RUN = Long.toString(System.currentTimeMillis(), 36).toUpperCase();

  @Test
  public void anExportedCatalogImportsBackFromAFileAndAMessage() throws Exception {
    Map<String, Object> session = new HashMap<>();
    WebHarness.login(session, "productMgr", "admin", "admin123");
    String set = "DS" + RUN;
    // Makes the category and its product inside the product manager's context and hands the
    // category key back to the test.
    Long category = WebHarness.during(session, "productMgr", () -> {
      Long c = CatalogData.category("DS " + RUN, -1L);
      // supplied by the enterprise (99), as the product manager's screens make products
      CatalogData.product("DS-" + RUN, "Synd " + RUN, "exported", c).assignSuppliers(new java.util.ArrayList<>(java.util.List.of(99L)), 1L);
      // The lambda's return value becomes the category key used by the attribute posts and the
      // export item.
      return c;
    });
    // an attribute of the category, given to the product
    String size = "Size" + RUN;
    // Defines a text attribute with default "M" on the category and attaches it in one post. The
    // next post gives the product the value "XL", which both the exported file and the reimported
    // product must carry.
    WebHarness.post(session, "productMgr", "cmd", "ProdMgrPCAttDefn", "PMSelectedPC", category.toString(), "DefineOrAttach",
        "DefineAttach", "newPropertyName", size, "newPropertyType", "text", "newTextPropertyValue", "M");
    WebHarness.post(session, "productMgr", "cmd", "ProdMgrProdAttAssign", "productID", "DS-" + RUN, "PMSelectedPC",
        category.toString(), "todoAction", "attach", "UnattachedAttributesList", size, "propertyValue", "XL");
    WebHarness.during(session, "productMgr", () -> {
      PricingTestData.usd();
      // A USD retail price list of supplier 99 with a line of list price 12.5 for the product. The
      // export writes that price with four decimals, as "12.5000".
      Long pl = PricingTestData.priceList("DS", "USD", PricingTestData.retail(), 99L, null);
      PricingTestData.line(pl, "DS-" + RUN, 0, 12.5, 0, 0);
      // The export set names the price list whose prices go into the file, the dXML 4.0 format and
      // the file name prefix.
      ExportSetBean es = new ExportSetBean();
      es.setPriceListKey(pl);
      es.setName(set);
      es.setExportFormat("dXML_4.0");
      es.setExportType("standard");
      es.setFilenamePrefix("ds" + RUN);
      es.persist();
      // A single item of type Category holding the category key as text puts the category and its
      // product into the export.
      ExportSetItemBean item = new ExportSetItemBean();
      item.setExportSetKey(es.getExportSetKey());
      item.setExportItemType("Category");
      item.setItemValue(category.toString());
      item.persist();
      return null;
    });

    // The run command finds the export set by its name.
    Call c = WebHarness.post(session, "productMgr", "cmd", "ProdMgrRunDataSynd", "dataSyndType", "Export", "name", set,
        "xmlFormat", "dXML_4.0");
    assertEquals("/jsp/productMgr/ProdMgrExportsetRslt.jsp", c.forwardedTo);
    // The result page names the file, which may still be incomplete when the response arrives.
    File file = new File((String) c.attrs.get("resultFilename"));
    String xml = "";
    // Rereads the file every 100 ms, up to 100 times (about 10 seconds), until the closing dXML
    // tag appears. If the tag never appears, xml stays partial or empty and the assertions below
    // fail.
    for (int i = 0; i < 100 && !xml.contains("</dXML>"); i++) {
      Thread.sleep(100);
      xml = file.exists() ? Files.readString(file.toPath()) : "";
    }
    // Removed before the assertions, so the file does not stay behind when one of them fails.
    file.delete();
    // the category, its product and the product's price in the set's price list
    assertTrue(xml.contains("<Path>DS " + RUN + "</Path>"));
    assertTrue(xml.contains("<ProductID>DS-" + RUN + "</ProductID>"));
    assertTrue(xml.contains("<Price ListPrice=\"12.5000\""));
    assertTrue(xml.contains("<Name>" + size + "</Name>"));

    File dir = Files.createTempDirectory("pmg").toFile();
    File in = new File(dir, "in.xml");
    // The complete export, with prices, is kept for the Catalog message at the end.
    String exported = xml;
    // The (?s) flag lets . match line breaks, and the greedy .* removes everything from the first
    // UnitPrice tag to the last closing Prices tag, so the imported file carries no prices.
    xml = xml.replaceFirst("(?s)<UnitPrice.*</Prices>", "");
    // Every occurrence of the exported ID becomes the DI- ID, so the import makes a new product
    // instead of updating the exported one.
    Files.writeString(in.toPath(), xml.replace("DS-" + RUN, "DI-" + RUN));
    WebHarness.during(session, "productMgr", () -> {
      // The import set reuses the export set's name and points at the temporary file.
      ImportSetBean is = new ImportSetBean();
      is.setImportSetName(set);
      is.setFileName(in.getPath());
      is.setImportFormat("dXML_4.0");
      is.persist();
      return null;
    });
    c = WebHarness.post(session, "productMgr", "cmd", "ProdMgrRunDataSynd", "dataSyndType", "Import", "name", set);
    assertEquals("/jsp/productMgr/ProdMgrImportsetRslt.jsp", c.forwardedTo);
    String name = null;
    // Polls every 100 ms, up to 100 times, until the imported product can be restored.
    for (int i = 0; i < 100 && name == null; i++) {
      Thread.sleep(100);
      name = WebHarness.during(session, "productMgr", () -> {
        IBizProduct p = (IBizProduct) OMWrapper.getObject(IBizProduct.class);
        p.setProductID("DI-" + RUN);
        // Returns null while the product does not exist yet, which keeps the loop running.
        return p.restoreAndReturnBoolean() ? p.getName() : null;
      });
    }
    assertEquals("Synd " + RUN, name);
    // whole: with its category, its supplier and its attribute
    assertEquals("XL", WebHarness.during(session, "productMgr", () -> {
      IBizProduct p = (IBizProduct) OMWrapper.getObject(IBizProduct.class);
      p.setProductID("DI-" + RUN);
      p.restoreAndReturnBoolean();
      // The first assigned category must be the test's category, and the first supplier must be
      // partner 99.
      assertEquals(category, ((IBizProductCategoryXProduct) p.getAssignedProductCategories().get(0)).getProductCategoryKey());
      assertEquals(99L, ((com.selnolia.bean.simple.IDataLightWeightPartner) p.getSuppliers().get(0)).getPartnerKey().longValue());
      // createAttAssignMap is keyed by attribute name, so the value of the attribute defined above
      // must come back as "XL".
      return ((ProdAttAssignBean) ProductAttributeHelper.createAttAssignMap("DI-" + RUN, null).get(size)).getAttAssignValue();
    }));

    // the file as exported (with its price), as a Catalog message of the administrator (CatalogController)
    String msg = exported.replace("DS-" + RUN, "DM-" + RUN).replaceFirst("(?s)<UserLogin>.*</UserAuthenticator>",
        "<UserLogin>admin</UserLogin><UserAuthenticator>admin123</UserAuthenticator>");
    // The message goes to the cron message URL that CronManagerHelper gives for a null argument,
    // and the reply is read as text.
    String reply = WebHarness.postMessage(CronManagerHelper.getCronMessageURL(null), msg).bytes.toString();
    // The reply's summary for products must report one total and one inserted.
    assertTrue(reply, reply.contains("<EntitySummary Name=\"Product\"><Total>1</Total><Inserted>1</Inserted>"));
    assertTrue(reply, reply.contains("<Errors>0</Errors>"));
    // inserted again: the reply describes the failure
    reply = WebHarness.postMessage(CronManagerHelper.getCronMessageURL(null),
        msg.replace("<ProductUpdate Action=\"FullUpdateOrInsert\">", "<ProductUpdate Action=\"Insert\">")).bytes.toString();
    // The reply counts one error and names the product ID with the exception text.
    assertTrue(reply, reply.contains("<Errors>1</Errors>"));
    assertTrue(reply, reply.contains("<Description>DM-" + RUN + ": java.lang.Exception: Product DM-" + RUN + " already exist"));
    // The directory is emptied first, since File.delete removes only empty directories.
    for (File f : dir.listFiles()) {
      f.delete();
    }
    dir.delete();
  }

  /** A ProductDelete naming only an assigned attribute is no delete of the product (ProductImportHandler). */
  @Test
  public void aDeleteNamingOnlyAnAttributeKeepsTheProduct() throws Exception {
    Map<String, Object> session = new HashMap<>();
    WebHarness.login(session, "productMgr", "admin", "admin123");
    String id = "DD-" + RUN;
    String size = "Size" + RUN;
    Long category = WebHarness.during(session, "productMgr", () -> {
      Long c = CatalogData.category("DD " + RUN, -1L);
      IBizProduct p = CatalogData.product(id, "Del " + RUN, "kept", c);
      // The product is moved to IN_CREATION status before the delete message is posted.
      p.setProductStatusCode(IBizProduct.IN_CREATION);
      p.update(null);
      return c;
    });
    WebHarness.post(session, "productMgr", "cmd", "ProdMgrPCAttDefn", "PMSelectedPC", category.toString(), "DefineOrAttach",
        "DefineAttach", "newPropertyName", size, "newPropertyType", "text", "newTextPropertyValue", "M");
    WebHarness.post(session, "productMgr", "cmd", "ProdMgrProdAttAssign", "productID", id, "PMSelectedPC",
        category.toString(), "todoAction", "attach", "UnattachedAttributesList", size, "propertyValue", "XL");

    // The AttribPath is the category's name, the category on which the attribute is defined.
    String reply = postCatalog(session, "<ProductDelete><ProductID>" + id + "</ProductID><AssignedAttributeUpdate><AttribPath>DD "
        + RUN + "</AttribPath><Name>" + size + "</Name></AssignedAttributeUpdate></ProductDelete>");
    assertTrue(reply, reply.contains("<Errors>0</Errors>"));
    // restoreAndReturnBoolean must still find the product after the delete message.
    assertTrue(WebHarness.during(session, "productMgr", () -> {
      IBizProduct p = (IBizProduct) OMWrapper.getObject(IBizProduct.class);
      p.setProductID(id);
      return p.restoreAndReturnBoolean();
    }));
  }

  /** An incremental update applies ShippableFlag and keeps the flags it does not name (ProductImportHandler). */
  @Test
  public void anIncrementalUpdateChangesOnlyTheFlagsItNames() throws Exception {
    Map<String, Object> session = new HashMap<>();
    WebHarness.login(session, "productMgr", "admin", "admin123");
    String id = "DF-" + RUN;
    WebHarness.during(session, "productMgr", () -> {
      // The product is made with a null category, and its two flags are set to pickupable false
      // and shippable true.
      IBizProduct p = CatalogData.product(id, "Flags " + RUN, "flags", null);
      p.setPickupableFlag(Boolean.FALSE);
      p.setShippableFlag(Boolean.TRUE);
      p.update(null);
      return null;
    });
    // The message names only ShippableFlag.
    String reply = postCatalog(session, "<ProductUpdate Action=\"IncUpdateOrInsert\"><ProductID>" + id
        + "</ProductID><ShippableFlag>false</ShippableFlag></ProductUpdate>");
    assertTrue(reply, reply.contains("<Errors>0</Errors>"));
    // The string is the pickupable flag, then the shippable flag. Shippable becomes false and
    // pickupable stays false.
    assertEquals("false false", WebHarness.during(session, "productMgr", () -> {
      IBizProduct p = (IBizProduct) OMWrapper.getObject(IBizProduct.class);
      p.setProductID(id);
      p.restoreAndReturnBoolean();
      return p.getPickupableFlag() + " " + p.getShippableFlag();
    }));
  }

  /** An incremental update of an assembly item changes only the fields it names (ImportHandlerAssemblyImpl). */
  @Test
  public void anIncrementalAssemblyUpdateKeepsTheFieldsItDoesNotName() throws Exception {
    Map<String, Object> session = new HashMap<>();
    WebHarness.login(session, "productMgr", "admin", "admin123");
    String id = "DA-" + RUN;
    WebHarness.during(session, "productMgr", () -> {
      CatalogData.product(id, "Kit " + RUN, "kit", null);
      CatalogData.product("DP-" + RUN, "Part " + RUN, "part", null);
      return null;
    });
    // Both posts share this prefix for item 1 of the kit. The first names the part, a quantity of
    // 2 and part number P-1. The second names only a quantity of 3.
    String update = "<ProductUpdate Action=\"IncUpdateOrInsert\"><ProductID>" + id + "</ProductID><Assembly>"
        + "<ItemNumber>1</ItemNumber>";
    String reply = postCatalog(session, update + "<ProductID>DP-" + RUN + "</ProductID><Quantity>2</Quantity>"
        + "<PartNumber>P-1</PartNumber></Assembly></ProductUpdate>");
    assertTrue(reply, reply.contains("<Errors>0</Errors>"));
    reply = postCatalog(session, update + "<Quantity>3</Quantity></Assembly></ProductUpdate>");
    assertTrue(reply, reply.contains("<Errors>0</Errors>"));
    // After both posts, the part and part number come from the first post and the quantity from
    // the second.
    assertEquals("DP-" + RUN + " 3 P-1", WebHarness.during(session, "productMgr", () -> {
      // restoreBy looks the item up by its field-value pairs, here the parent SKU and item number
      // 1.
      AssemblyItemBean item = (AssemblyItemBean) DataSyndUtil.restoreBy(AssemblyItemBean.class, "ParentSKUName", id,
          "ItemNumber", 1L);
      return item.getSKUName() + " " + item.getQuantity() + " " + item.getPartNumber();
    }));
  }

  /** A full update leaves the product with the related products it names (ImportHandlerRelatedProductImpl). */
  @Test
  public void aFullUpdateReplacesTheRelatedProducts() throws Exception {
    Map<String, Object> session = new HashMap<>();
    WebHarness.login(session, "productMgr", "admin", "admin123");
    String id = "DR-" + RUN;
    WebHarness.during(session, "productMgr", () -> {
      for (String p : new String[] { id, "DR1-" + RUN, "DR2-" + RUN }) {
        CatalogData.product(p, "Rel " + p, "rel", null);
      }
      return null;
    });
    // Two full updates in turn, each naming a single related product, so only the second one may
    // remain.
    for (String related : new String[] { "DR1-", "DR2-" }) {
      String reply = postCatalog(session, "<ProductUpdate Action=\"FullUpdateOrInsert\"><ProductID>" + id
          + "</ProductID><RelatedProductID>" + related + RUN + "</RelatedProductID></ProductUpdate>");
      assertTrue(reply, reply.contains("<Errors>0</Errors>"));
    }
    // Only the accessories relation of the product-assign type is read, and the list is compared
    // as text.
    assertEquals("[DR2-" + RUN + "]", WebHarness.during(session, "productMgr", () -> {
      IBizProduct p = (IBizProduct) OMWrapper.getObject(IBizProduct.class);
      p.setProductID(id);
      p.restoreAndReturnBoolean();
      List<String> ids = new ArrayList<>();
      for (Object o : p.getRelatedItems(ProductRelatedItemsConstants.PRODUCT_ASSIGN_TYPE,
          ProductRelatedItemsConstants.PRODUCT_RELATION_ID_ACCESSORIES)) {
        ids.add(((IBizProduct) o).getProductID());
      }
      return ids.toString();
    }));
  }

  /** An auxiliary price is imported with the cost the export writes (ImportExportHelper). */
  @Test
  public void anAuxiliaryPriceKeepsItsCost() throws Exception {
    Map<String, Object> session = new HashMap<>();
    WebHarness.login(session, "productMgr", "admin", "admin123");
    String id = "DC-" + RUN;
    // Makes the product, the USD currency and a price list, then returns the code of a new price
    // type, which the message sends as PriceTypeCode.
    long monthly = WebHarness.during(session, "productMgr", () -> {
      CatalogData.product(id, "Cost " + RUN, "cost", null);
      PricingTestData.usd();
      PricingTestData.priceList("DC", "USD", PricingTestData.retail(), 99L, null);
      return PricingTestData.priceType("DC monthly", 830);
    });
    // The message names the price list by its base name plus PricingTestData.RUN, the name
    // priceList gives the list.
    String reply = postCatalog(session, "<ProductUpdate Action=\"IncUpdateOrInsert\"><ProductID>" + id + "</ProductID>"
        + "<Prices PriceListName=\"DC " + PricingTestData.RUN + "\"><Price ListPrice=\"10\"/>"
        + "<AuxiliaryPrice ListPrice=\"4\" Cost=\"2.5\" PriceTypeCode=\"" + monthly + "\"/></Prices></ProductUpdate>");
    assertTrue(reply, reply.contains("<Errors>0</Errors>"));
    // The stored cost is compared without trailing zeros, so a stored 2.5000 reads as "2.5".
    assertEquals("2.5", WebHarness.during(session, "productMgr", () -> ((AuxPriceLineBean) DataSyndUtil.restoreBy(
        AuxPriceLineBean.class, "SKU", id, "PTypeCode", monthly)).getCost().stripTrailingZeros().toPlainString()));
  }

  /** Posts a Catalog message of the administrator with the items; the reply. */
  static String postCatalog(Map<String, Object> session, String items) throws Exception {
    // The supplier in the header is the manufacturer name reported by ImportContext, read inside
    // the product manager's context.
    String mfr = WebHarness.during(session, "productMgr", () -> new ImportContext().getManufacturerName());
    // A dXML 4.0 Catalog envelope with the administrator's credentials and USD and en_US defaults.
    // The items are inserted verbatim between the CatalogItems tags, so callers must pass
    // well-formed XML.
    String msg = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><dXML><MessageHeader><MessageType>Catalog</MessageType>"
        + "<MessageVersion>4.0</MessageVersion></MessageHeader><RemoteUser><UserLogin>admin</UserLogin>"
        + "<UserAuthenticator>admin123</UserAuthenticator></RemoteUser><Catalog><CatalogHeader><DefaultSettings>"
        + "<Currency>USD</Currency><Language>en_US</Language></DefaultSettings><Supplier><Name>" + mfr
        + "</Name></Supplier></CatalogHeader><CatalogItems>" + items + "</CatalogItems></Catalog></dXML>";
    return WebHarness.postMessage(CronManagerHelper.getCronMessageURL(null), msg).bytes.toString();
  }
}
