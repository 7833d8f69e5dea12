/*
 * Builds the bean of one registry entity and, below it, one
 * SegmentationEntityFieldInputPresentationBean for each IInput child of that entity. The parent
 * must be a SegmentationEntityFieldCategoryPresentationBean. getIsEntitySelected asks that parent
 * for the current segment line and matches this entity's ID against the line's first criterion.
 * buildLocalizedDescription joins the descriptions the input beans return.
 */
package com.selnolia.reference.apps.customerSegmentation.bean;

import com.selnolia.api.appservices.customerSegmentation.ISegmentLine;
import com.selnolia.api.appservices.customerSegmentation.SegmentationException;
import com.selnolia.api.appservices.customerSegmentation.registry.IEntity;
import com.selnolia.api.appservices.customerSegmentation.registry.IInput;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.IDataSegmentLineEntityField;

import java.util.ArrayList;
import java.util.List;

/**
 * An entity of the entity field criteria page with one bean per input (field).
 */
public class SegmentationEntityFieldEntityPresentationBean extends SegmentationEntityFieldPresentationBean {

  protected IEntity entity;

  protected ArrayList inputList = new ArrayList();

  public SegmentationEntityFieldEntityPresentationBean(SegmentationEntityFieldCategoryPresentationBean category,
      IEntity entity) throws ObjMgrException {
    super(category, entity);
    this.entity = entity;
    List children = entity.getChildren();
    for (int i = 0; i < children.size(); i++) {
      // Children that are not IInput are skipped, so inputList can be shorter than the children
      // list, or empty.
      if (children.get(i) instanceof IInput) {
        inputList.add(new SegmentationEntityFieldInputPresentationBean(this, (IInput) children.get(i)));
      }
    }
  }

  /** The SegmentationEntityFieldInputPresentationBean of each input. */
  public ArrayList getAllInputPresentationBeanList() {
    return inputList;
  }

  /**
   * Whether the criteria of the category's current segment line belong to this entity.
   */
  public boolean getIsEntitySelected() {
    // This cast holds because the constructor only accepts a category bean as parent.
    ISegmentLine line = ((SegmentationEntityFieldCategoryPresentationBean) parent).getCurrentSegmentLine();
    List criteria = line == null ? null : line.getSegmentLineCriteriaData();
    if (criteria == null || criteria.isEmpty()) {
      return false;
    }
    // Only the first criterion is read, and its entity ID alone decides the match.
    IDataSegmentLineEntityField first = (IDataSegmentLineEntityField) criteria.get(0);
    return entity.getID().equals(first.getEntityID());
  }

  /**
   * The descriptions of the entered inputs ("Field operator value"), separated by ", ".
   */
  public String buildLocalizedDescription() throws SegmentationException {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < inputList.size(); i++) {
      String description = ((SegmentationEntityFieldInputPresentationBean) inputList.get(i)).buildLocalizedDescription();
      // An input that returns null is left out, and ", " goes only between kept parts: "A", null,
      // "B" gives "A, B".
      if (description != null) {
        if (buf.length() > 0) {
          buf.append(", ");
        }
        buf.append(description);
      }
    }
    return buf.toString();
  }
}
