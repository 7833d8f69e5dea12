package com.selnolia.api.xml.visitor;

/**
 * A Visitor that does nothing by itself; subclasses add the visit steps they need.
 */
public class NOOPVisitor implements Visitor {
}
