package com.selnolia.api.appservices.customerSegmentation.registry;

/**
 * An entity whose fields segment lines compare (a data object); its children are the inputs, one
 * per field.
 */
public interface IEntity extends IRegistryEntry {

  /** The data object the entity is read from. */
  public String getDataObject();

  /** The key field of the data object that leads to the user. */
  public String getKeyField();
}
