package com.selnolia.reference.apps.customerSegmentation.bean;

import com.selnolia.api.appservices.customerSegmentation.registry.IInput;

/**
 * An input of a behaviour criterion with the operator and value stored for it (the id value is
 * the key of a picked category or product).
 */
public class SegmentationBHCInputPresBean extends SegmentationRegistryEntryPresBean {

  private Long operator = null;

  private Object value = null;

  private Object idValue = null;

  public SegmentationBHCInputPresBean(IInput input) {
    super(input);
  }

  public Long getOperator() {
    return operator;
  }

  public void setOperator(Long operator) {
    this.operator = operator;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public Object getIdValue() {
    return idValue;
  }

  public void setIdValue(Object idValue) {
    this.idValue = idValue;
  }
}
