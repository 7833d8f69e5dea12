/*
 * Groups five package-visible fields for one mapping, with no methods or logic of its own.
 */
package com.selnolia.converter;

class ConverterMapping {
    String from;
    String to;
    String messageMap;
    String msgCracker;
    boolean allowNullConversion;
}
