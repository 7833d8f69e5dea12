package com.selnolia.api.appservices.customerSegmentation.registry;

import java.util.List;

/**
 * An entry of a segmentation registry (the criteria the segment screens offer): a registry, a
 * category, a behaviour criterion (BHC), an entity or an input.
 */
public interface IRegistryEntry {

  /** The id, unique among its siblings. */
  public String getID();

  /** The name: a key of the segmentation resource bundle, or the text itself. */
  public String getName();

  /** The child entries in registry order; empty when there are none. */
  public List getChildren();

  /** The entry above this one; null for a registry. */
  public IRegistryEntry getParent();

  /** The ids from the registry down to this entry, separated by '/'. */
  public String getFullPath();
}
