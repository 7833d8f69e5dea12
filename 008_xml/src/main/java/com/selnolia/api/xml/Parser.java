/*
 * Empty interface with no methods; it declares no contract of its own.
 */
package com.selnolia.api.xml;

public interface Parser {
}
