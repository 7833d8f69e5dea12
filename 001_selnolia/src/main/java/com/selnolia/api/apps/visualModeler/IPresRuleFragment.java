package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;

import java.util.ArrayList;

/**
 * Read view of a rule fragment: a boolean operator (type 0) over child fragments, or a
 * comparison (type 1).
 */
public interface IPresRuleFragment {

  Long getId();

  Long getParentKey();

  Long getFragmentType();

  Long getBoolOp();

  Long getOperator();

  Long getNullAction();

  String getFunction1();

  String getProperty1();

  String getFunction2();

  String getProperty2();

  Long getModelId1();

  Long getModelId2();

  Long getSequenceNumber();

  ArrayList getChildren() throws ICCException;

  int getFragmentDepth() throws ICCException;

  String getBooleanOperatorString();

  String getOperatorString();

  String getNullActionString();

  String buildInfixRepresentation() throws ICCException;
}
