package com.selnolia.api.appservices.customerSegmentation;

/**
 * Operators of the segment lines: how the users of a line combine with those of the other lines
 * of its segment (the segmentation engine's INCLUDE_INTERSECT ... EXCLUDE_UNION).
 */
public interface IOperator {

  public static final Long INCLUSIVE_INTERSET = new Long(100);
  public static final Long INCLUSIVE_UNION = new Long(110);
  public static final Long EXCLUSIVE_INTERSET = new Long(120);
  public static final Long EXCLUSIVE_UNION = new Long(130);
}
