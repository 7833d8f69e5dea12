package com.selnolia.api.appservices.customerSegmentation.registry;

/**
 * An input of a behaviour criterion or an entity. For an entity its id is the data object's field.
 */
public interface IInput extends IRegistryEntry {

  /** The input's number, unique within its criterion or entity. */
  public Long getInputID();

  /** One of the ISegmentLine.SEGMENT_LINE_DATA_TYPE_ codes. */
  public Long getDataType();

  /** The lookup type of its values, for lookup inputs. */
  public String getLookupType();

  /** "class.method" of a static method giving the LookupResult[] of its values, or null. */
  public String getLookupResultMethod();

  /** A fixed operator; with a fixed value the user does not enter the input. */
  public Long getOperator();

  /** A fixed value. */
  public String getValue();

  /** How the input is shown; null for the plain way of its data type. */
  public IDisplay getDisplay();
}
