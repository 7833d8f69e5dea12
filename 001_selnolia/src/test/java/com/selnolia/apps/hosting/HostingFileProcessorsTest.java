/*
 * Runs the storefront's CSV importers on temporary files and then reads the same files again
 * through a new processor. The processor's nextElement walks the data rows only after a header
 * that starts with <Status>, and it turns short or unparsable fields into nulls instead of
 * failing. The two database tests first act as the administrator so that the current storefront
 * key can be read. They then create, update, restore and delete rows through the processors and
 * through beans fetched from the object manager, and RUN keeps each run's keys apart in the shared
 * database.
 */
package com.selnolia.apps.hosting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.hosting.availability.bizAPI.AvailabilityItem;
import com.selnolia.apps.hosting.availability.bizAPI.AvailabilityProcessor;
import com.selnolia.apps.hosting.skuMapping.bizAPI.SKUItem;
import com.selnolia.apps.hosting.skuMapping.bizAPI.SKUProcessor;
import com.selnolia.bean.simple.AvailabilityBean;
import com.selnolia.bean.simple.SKUMappingBean;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.test.WebHarness;

/**
 * The storefront's CSV mains (SKUProcessor, AvailabilityProcessor) on files written here, and the
 * create / update / delete of the rows their items stand for.
 */
public class HostingFileProcessorsTest {

  /**
   * Joins the lines with newlines, leaving no trailing newline, and writes them as UTF-8. Each
   * call gives a fresh temporary file that the JVM removes on exit.
   */
  private static File csv(String... lines) throws Exception {
    File f = File.createTempFile("hosting", ".csv");
    f.deleteOnExit();
    Files.write(f.toPath(), String.join("\n", lines).getBytes("UTF-8"));
    return f;
  }

  @Test
  public void availabilityFileIsReadItemByItem() throws Exception {
    File f = csv("<Status>,SKU,Location,Availability,RestockDate,RestockQty,ETA",
        "A,ORD-AV-1,Boston,12,soon,30,1/15/30", "A,ORD-AV-2,Denver,x", "A,too,short");
    // The main run only has to finish without throwing; what it parses is checked below with a
    // second processor opened on the same file.
    AvailabilityProcessor.main(new String[] {f.getPath()});

    // A new processor starts again at the header, so its first nextElement returns the first data
    // row.
    AvailabilityProcessor p = new AvailabilityProcessor(f.getPath());
    AvailabilityItem full = (AvailabilityItem) p.nextElement();
    assertEquals("ORD-AV-1", full.getSKU());
    assertEquals(Long.valueOf(12), full.getAvailability());
    assertEquals(Long.valueOf(30), full.getRestockQuantity());
    // The RestockDate field 'soon' cannot be parsed, and the item is expected to keep null for it
    // instead of raising an error.
    assertNull("a date that is no date", full.getRestockDate());
    assertEquals(2030, full.getETA().toLocalDateTime().getYear());
    // Four fields (status, SKU, location, availability) still make an item. The unparsable 'x'
    // leaves the availability null while the location is kept.
    AvailabilityItem shortForm = (AvailabilityItem) p.nextElement();
    assertEquals("Denver", shortForm.getWarehouseLocation());
    assertNull("a quantity that is no number", shortForm.getAvailability());
    // A row with only three fields still yields an item, but one with no SKU; it is neither
    // skipped nor an exception.
    assertNull("three fields give a blank item", ((AvailabilityItem) p.nextElement()).getSKU());
    assertFalse(p.hasMoreElements());
    // The count equals the three data rows read, so the header line does not add to it.
    assertEquals(3, p.getCurrentLineNum());

    // Without the <Status> header the file yields no items at all, even though its data row has
    // enough fields.
    assertFalse("no <Status> header", new AvailabilityProcessor(csv("SKU,Location", "A,B,C,1").getPath()).hasMoreElements());
  }

  /** A SKU or location of this run (the tests share one database). */
  private static final String RUN = Long.toString(System.currentTimeMillis() % 100000000L, 36).toUpperCase();

  @Test
  public void skuFileIsReadAndItsMappingsKept() throws Exception {
    // Acting as the administrator sets up the storefront context from which the current storefront
    // key is read below.
    WebHarness.actAs("admin", "admin123");
    // The authority carries RUN so that the mapping, keyed by SKU, authority and storefront, is
    // new in each run. The second row has too few fields and parses to an item with no SKU.
    File f = csv("<Status>,SKU,Authority,MappedSKU", "A,ORD-SKU-1,ORDAUTH" + RUN + ",ORD-MAP-1", "A,ORD-SKU-2");
    SKUProcessor.main(new String[] {f.getPath()});
    SKUProcessor p = new SKUProcessor(f.getPath());
    SKUItem item = (SKUItem) p.nextElement();
    assertEquals("ORD-MAP-1", item.getMapped_SKU());
    assertNull(((SKUItem) p.nextElement()).getSKU());

    Long partner = StorefrontContext.getStorefrontContext().getCurrentStorefrontKey();
    // Creates the mapping and then updates the same SKU and authority to a new mapped SKU. The
    // restore below reads the mapping back by those keys plus the storefront.
    p.createSKUMapping(item, Long.valueOf(1), partner);
    p.updateSKUMapping(new SKUItem("A", "ORD-SKU-1", "ORDAUTH" + RUN, "ORD-MAP-2"), Long.valueOf(1), partner);
    SKUMappingBean bean = (SKUMappingBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.SKUMappingBean");
    bean.setProductID("ORD-SKU-1");
    bean.setMappedSKUAuthority("ORDAUTH" + RUN);
    bean.setStorefrontKey(partner);
    bean.restore(-1, false);
    // The mapped SKU read back is the updated one, which shows the update reached the stored row
    // rather than adding a second one.
    assertEquals("ORD-MAP-2", bean.getMappedSKU());
    p.deleteSKUMapping(item, Long.valueOf(1), partner);
    // A second delete of the same mapping must fail with the processor's not-found message, which
    // proves that the first delete removed the row.
    try {
      p.deleteSKUMapping(item, Long.valueOf(1), partner);
      fail("deleted twice");
    } catch (ICCException e) {
      assertEquals("The SKU was not found.", e.getMessage());
    }
  }

  @Test
  public void availabilityItemsAreStoredPerStorefront() throws Exception {
    WebHarness.actAs("admin", "admin123");
    Long partner = StorefrontContext.getStorefrontContext().getCurrentStorefrontKey();
    // Creates an availability row with quantity 5 and updates it to 7 for the same SKU, location
    // and storefront. The location carries RUN so the row is new in each run.
    AvailabilityProcessor.createAvailabilityItem(new AvailabilityItem("A", "ORD-AV-9", "Austin" + RUN, "5"), 1L, partner);
    AvailabilityProcessor.updateAvailabilityItem(new AvailabilityItem("A", "ORD-AV-9", "Austin" + RUN, "7"), 1L, partner);
    AvailabilityBean bean = (AvailabilityBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.AvailabilityBean");
    bean.setSKU("ORD-AV-9");
    bean.setWarehouseLocation("Austin" + RUN);
    bean.setStorefrontKey(partner);
    // Reads the row back by SKU, location and storefront; its warehouse quantity must be the
    // updated 7.
    bean.restore(-1, false);
    assertEquals(Long.valueOf(7), bean.getWarehouseQuantity());
    // The item to delete is parsed from a file with a D status row, so the delete gets an item
    // built the way an import builds one. The test only needs that delete not to throw.
    File f = csv("<Status>,SKU,Location,Availability", "D,ORD-AV-9,Austin" + RUN + ",0");
    AvailabilityProcessor p = new AvailabilityProcessor(f.getPath());
    p.deleteAvailabilityItem((AvailabilityItem) p.nextElement(), 1L, partner);
  }
}
