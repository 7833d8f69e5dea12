/*
 * Lookup entry pairing a numeric code with a type description. It declares equals, hashCode and
 * its own compareTo, not through Comparable.
 */
package com.selnolia.api.dataservices;

public interface ICodeAndStringLookUpObject {

   @Override
   int hashCode();
   @Override
   boolean equals( Object obj);
   int compareTo( Object o);
   String getLookUpTypeDescription();
   long getLookUpCode();
}
