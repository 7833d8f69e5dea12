package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;

import java.util.ArrayList;

/**
 * Optional plug-in (mapped in the object map) that adds property definitions (IProperty), property
 * values (IProperty) and rules (ICondition) when a model is written for the configurator.
 */
public interface ICompilationPlugin {

  ArrayList getPropertyDefinitions(ICompileContext cc) throws ICCException;

  ArrayList getPropertyValues(ICompileContext cc, String sku) throws ICCException;

  ArrayList getRules(ICompileContext cc, String sku) throws ICCException;
}
