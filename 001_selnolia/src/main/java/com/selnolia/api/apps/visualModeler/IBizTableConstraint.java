package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;

import java.util.ArrayList;

/**
 * Reads the constraint tables of a model's root item.
 */
public interface IBizTableConstraint {

  ArrayList getModelItemConstraintTables(Long modelItemId) throws ICCException;

  ArrayList getModelItemConstraintTables(Long modelItemId, String locale) throws ICCException;
}
