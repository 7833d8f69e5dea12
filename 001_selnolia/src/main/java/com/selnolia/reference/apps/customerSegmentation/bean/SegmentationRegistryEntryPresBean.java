package com.selnolia.reference.apps.customerSegmentation.bean;

import com.selnolia.api.appservices.customerSegmentation.registry.IRegistryEntry;
import com.selnolia.reference.appservices.customerSegmentation.BHCHelper;

/**
 * A registry entry (a BHC group, BHC or input) on the segment screens.
 */
public class SegmentationRegistryEntryPresBean {

  protected final IRegistryEntry entry;

  public SegmentationRegistryEntryPresBean(IRegistryEntry entry) {
    this.entry = entry;
  }

  public IRegistryEntry getRegistryEntry() {
    return entry;
  }

  public String getID() {
    return entry.getID();
  }

  /** The entry's name in the current locale. */
  public String getName() {
    return BHCHelper.getName(entry);
  }
}
