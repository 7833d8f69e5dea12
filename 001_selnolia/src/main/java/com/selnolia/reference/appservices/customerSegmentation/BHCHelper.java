package com.selnolia.reference.appservices.customerSegmentation;

import com.selnolia.api.appservices.customerSegmentation.SegmentationException;
import com.selnolia.api.appservices.customerSegmentation.registry.IBHC;
import com.selnolia.api.appservices.customerSegmentation.registry.ICategory;
import com.selnolia.api.appservices.customerSegmentation.registry.IRegistry;
import com.selnolia.api.appservices.customerSegmentation.registry.IRegistryEntry;
import com.selnolia.api.appservices.customerSegmentation.registry.RegistryManager;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The behaviour criteria (BHCs) of the registry BHCRegistry, grouped in categories. A BHC is
 * stored on its segment line criteria by its full path "BHCRegistry/group/bhc".
 */
public class BHCHelper {

  public static final String BHC_REGISTRY_ID = "BHCRegistry";

  private static final String BUNDLE = "com.selnolia.reference.apps.customerSegmentation.SegmentationResourceBundle";

  private BHCHelper() {
  }

  /**
   * The BHC groups in registry order.
   */
  public static List<ICategory> getBHCGroups() throws ICCException {
    IRegistry registry = getRegistry();
    List<ICategory> groups = new ArrayList<ICategory>();
    List children = registry.getChildren();
    for (int i = 0; i < children.size(); i++) {
      if (children.get(i) instanceof ICategory) {
        groups.add((ICategory) children.get(i));
      }
    }
    return groups;
  }

  /**
   * The BHC of the group; null when there is none.
   */
  public static IBHC getBHC(String groupID, String bhcID) throws ICCException {
    IRegistryEntry group = findChild(getRegistry(), groupID);
    IRegistryEntry bhc = group == null ? null : findChild(group, bhcID);
    return bhc instanceof IBHC ? (IBHC) bhc : null;
  }

  /**
   * The BHC of a full path; null when there is none.
   */
  public static IBHC getBHC(String fullPath) throws ICCException {
    return getBHC(getBHCGroupID(fullPath), getBHCID(fullPath));
  }

  /**
   * The group id of a full path ("BHCRegistry/purchase/categoryPurchase" gives "purchase").
   */
  public static String getBHCGroupID(String fullPath) {
    String[] parts = split(fullPath);
    return parts.length >= 2 ? parts[parts.length - 2] : null;
  }

  /**
   * The BHC id of a full path ("BHCRegistry/purchase/categoryPurchase" gives "categoryPurchase").
   */
  public static String getBHCID(String fullPath) {
    String[] parts = split(fullPath);
    return parts.length >= 1 ? parts[parts.length - 1] : null;
  }

  /**
   * The entry's name in the current locale: its Name as a key of the segmentation bundle, else
   * the Name itself.
   */
  public static String getName(IRegistryEntry entry) {
    String name = entry.getName();
    try {
      ResourceBundle bundle = SelnoliaI18N.getBundle(BUNDLE);
      return bundle.getString(name);
    } catch (MissingResourceException e) {
      return name;
    }
  }

  private static IRegistry getRegistry() throws ICCException {
    IRegistry registry = RegistryManager.getInstance().getRegisty(BHC_REGISTRY_ID);
    if (registry == null) {
      throw new SegmentationException("No registry " + BHC_REGISTRY_ID);
    }
    return registry;
  }

  private static IRegistryEntry findChild(IRegistryEntry parent, String id) {
    List children = parent.getChildren();
    for (int i = 0; id != null && i < children.size(); i++) {
      IRegistryEntry child = (IRegistryEntry) children.get(i);
      if (id.equals(child.getID())) {
        return child;
      }
    }
    return null;
  }

  private static String[] split(String fullPath) {
    return fullPath == null ? new String[0] : fullPath.split("/");
  }
}
