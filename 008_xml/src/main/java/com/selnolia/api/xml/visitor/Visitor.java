package com.selnolia.api.xml.visitor;

/**
 * Marks a class that walks an XML tree node by node.
 */
public interface Visitor {
}
