package com.selnolia.reference.apps.customerSegmentation.bean;

import com.selnolia.api.appservices.customerSegmentation.ISegmentLine;
import com.selnolia.api.appservices.customerSegmentation.registry.ICategory;
import com.selnolia.api.appservices.customerSegmentation.registry.IEntity;
import com.selnolia.api.objmgr.ObjMgrException;

import java.util.ArrayList;
import java.util.List;

/**
 * The category of a segment line type on the entity field criteria page: its entities, and the
 * segment line being created or edited.
 */
public class SegmentationEntityFieldCategoryPresentationBean extends SegmentationEntityFieldPresentationBean {

  protected ISegmentLine currentSegmentLine;

  protected List<SegmentationEntityFieldEntityPresentationBean> entityList =
      new ArrayList<SegmentationEntityFieldEntityPresentationBean>();

  public SegmentationEntityFieldCategoryPresentationBean(ICategory category, ISegmentLine segmentLine)
      throws ObjMgrException {
    super(null, category);
    this.currentSegmentLine = segmentLine;
    List children = category.getChildren();
    for (int i = 0; i < children.size(); i++) {
      if (children.get(i) instanceof IEntity) {
        entityList.add(new SegmentationEntityFieldEntityPresentationBean(this, (IEntity) children.get(i)));
      }
    }
  }

  public ISegmentLine getCurrentSegmentLine() {
    return currentSegmentLine;
  }

  public List<SegmentationEntityFieldEntityPresentationBean> getEntityPresentationBeanList() {
    return entityList;
  }

  /**
   * The entity the current segment line's criteria name; null when the line has none.
   */
  public SegmentationEntityFieldEntityPresentationBean getEntityPresentationBeanMatchingCurrentSegmentLine() {
    for (int i = 0; i < entityList.size(); i++) {
      SegmentationEntityFieldEntityPresentationBean entity = entityList.get(i);
      if (entity.getIsEntitySelected()) {
        return entity;
      }
    }
    return null;
  }

  /**
   * The entity of that id; null when there is none.
   */
  public SegmentationEntityFieldEntityPresentationBean getEntityPresentationBeanForEntityID(String entityID) {
    for (int i = 0; i < entityList.size(); i++) {
      SegmentationEntityFieldEntityPresentationBean entity = entityList.get(i);
      if (entity.getWrappedObject().getID().equals(entityID)) {
        return entity;
      }
    }
    return null;
  }
}
