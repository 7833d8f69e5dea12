/*
 * Round-trips a configurator bill of materials through the configured-item service. The XML is
 * parsed, persisted under a new key, restored by that key and written back to XML, and the output
 * is checked for the message and the nested line. Removing the key then makes a further restore
 * throw. The test logs in as the administrator before it gets the service from the object map.
 */
package com.selnolia.appservices.configuredItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.selnolia.api.appservices.configuredItem.IConfiguredItem;
import com.selnolia.api.appservices.configuredItem.ILineItemContainer;
import com.selnolia.api.appservices.configuredItem.NullConfigurationException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.test.WebHarness;

/**
 * A configuration saved as a configured item (header, messages, line tree) and read back; a
 * removed one is gone.
 */
public class ConfiguredItemTest {

  @Test
  public void savedConfigurationIsRestoredWithItsMessagesAndRemoved() throws Exception {
    WebHarness.actAs("admin", "admin123");
    IConfiguredItem items = (IConfiguredItem) OMWrapper.getObject(IConfiguredItem.class);
    // The XML holds one message and a two-level line tree, with the MEM-1G line nested inside the
    // PC line.
    String xml = "<ConfiguratorBOM ModelName='PC' errors='true' Version='1.0'>"
        + "<message type='2' item='PC' value='Too little memory'/>"
        + "<LineItem SKU='PC-100' Name='PC' Quantity='1' Price='500' ItemID='0' ItemKey='1' Visible='true' RulePicked='false'>"
        + "<LineItem SKU='MEM-1G' Name='M1' Quantity='2' Price='50' ItemID='2' ItemKey='3' Visible='true' RulePicked='true'/>"
        + "</LineItem></ConfiguratorBOM>";
    // The returned key is the only handle the test keeps. Restore, and later remove, both take it.
    Long key = items.persistNew(null, items.parse(xml), "config");

    ILineItemContainer restored = items.restore(key);
    String back = items.toXML(restored, "UTF-8");
    // The expected text uses single quotes and a space before the self-closing slash. That is the
    // form toXML writes, not the spacing of the input.
    assertTrue(back, back.contains("<message type='2' item='PC' value='Too little memory' />"));
    assertTrue(back, back.contains("SKU='MEM-1G' Name='M1' Quantity='2'") && back.contains("RulePicked='true'"));
    // The nested line counts as well as its parent: one top line plus one child gives 2.
    assertEquals(2, restored.getAllLineItems().size());

    items.remove(null, key);
    // Once the key is removed, restore must throw NullConfigurationException. Reaching fail()
    // means the configuration was still found.
    try {
      items.restore(key);
      fail();
    } catch (NullConfigurationException e) {
      // removed
    }
  }
}
