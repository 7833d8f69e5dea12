/*
 * Wraps a behaviour criterion for display. It builds one input bean for each child that is an
 * IInput, skips every other child, and keeps the order in which getChildren returns them.
 */
package com.selnolia.reference.apps.customerSegmentation.bean;

import com.selnolia.api.appservices.customerSegmentation.registry.IBHC;
import com.selnolia.api.appservices.customerSegmentation.registry.IInput;

import java.util.ArrayList;
import java.util.List;

/**
 * A behaviour criterion with one presentation bean per input, holding the values shown or
 * entered.
 */
public class SegmentationBHCPresBean extends SegmentationRegistryEntryPresBean {

  private final List<SegmentationBHCInputPresBean> inputs = new ArrayList<SegmentationBHCInputPresBean>();

  public SegmentationBHCPresBean(IBHC bhc) {
    super(bhc);
    List children = bhc.getChildren();
    for (int i = 0; i < children.size(); i++) {
      if (children.get(i) instanceof IInput) {
        inputs.add(new SegmentationBHCInputPresBean((IInput) children.get(i)));
      }
    }
  }

  /**
   * Returns the bean's own list rather than a copy, so callers that set an input's operator or
   * value change this bean's inputs directly.
   */
  public List<SegmentationBHCInputPresBean> getBHCInputs() {
    return inputs;
  }
}
