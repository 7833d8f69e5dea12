package com.selnolia.api.apps.serviceContracts;

import java.util.ArrayList;

/**
 * Compares two versions of a service contract.
 */
public interface IServiceContractComparator {

  ArrayList compareHeader() throws ServiceContractAPIException;

  ArrayList compareOILHeader() throws ServiceContractAPIException;

  ArrayList compareBody() throws ServiceContractAPIException;

  /** A field gained a value. */
  Long ADD_TYPE = Long.valueOf(10);

  /** A field's value changed. */
  Long CHANGE_TYPE = Long.valueOf(20);

  /** A field lost its value. */
  Long DELETE_TYPE = Long.valueOf(30);
}
