package com.selnolia.reference.apps.customerSegmentation.bean;

import com.selnolia.api.appservices.customerSegmentation.registry.IRegistryEntry;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.reference.appservices.customerSegmentation.BHCHelper;

/**
 * Base of the presentation beans of the entity field criteria page: wraps a registry entry
 * (category, entity or input) below the bean of its parent entry.
 */
public class SegmentationEntityFieldPresentationBean {

  protected SegmentationEntityFieldPresentationBean parent;

  protected IRegistryEntry wrappedObject;

  /**
   * @param parent the bean of the parent entry; null for a category
   * @throws ObjMgrException when a subclass cannot create its child beans
   */
  public SegmentationEntityFieldPresentationBean(SegmentationEntityFieldPresentationBean parent,
      IRegistryEntry wrappedObject) throws ObjMgrException {
    this.parent = parent;
    this.wrappedObject = wrappedObject;
  }

  public IRegistryEntry getWrappedObject() {
    return wrappedObject;
  }

  public String getID() {
    return wrappedObject.getID();
  }

  /** The entry's name in the current locale. */
  public String getLocalizedName() {
    return BHCHelper.getName(wrappedObject);
  }
}
