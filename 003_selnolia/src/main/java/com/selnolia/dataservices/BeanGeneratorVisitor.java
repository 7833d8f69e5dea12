/*
 * Callback interface through which generation can write extra source text at named points (file
 * and bean headers, footers, getters, setters and checks); each callback receives the PrintWriter
 * currently receiving output.
 */
package com.selnolia.dataservices;

import java.io.PrintWriter;

/**
 * An instance is installed through BeanGenerator.setVisitor, which hands it to
 * BeanGeneratorHelper.
 */
public interface BeanGeneratorVisitor {

  void visitFileHeader(PrintWriter pw);
  void visitLinkedObjBeanHeader(PrintWriter pw,String objName);
  void visitDsElementBeanHeader(PrintWriter pw,String objName);
  void visitBeanFooter(PrintWriter pw);
  void visitFileFooter(PrintWriter pw);
  void visitListGetter(PrintWriter pw,String objName,String listName, String itemName,String description);
  void visitListGetterIterator(PrintWriter pw,String objName,String itemName);
  void visitHeaderGetter(PrintWriter pw,String name);
  void visitEntitlementCheck(PrintWriter pw);
  void visitBizObjBeanHeader(PrintWriter pw,String visitorClassName,String objName, String parent);
  void visitDataGetter(PrintWriter pw,String access, String returnType,String name2);
  void visitDataSetter(PrintWriter pw,String access, String param, String name2, String visitorClassName );
  void visitTypeGetter(PrintWriter pw,String vcName);
  void visitKeyGetter(PrintWriter pw);
	    

}
