/*
 * Supplies the fixed character encoding name, UTF-8, through one static accessor.
 */
package com.selnolia.dataservices;

public class EncodingAdapter {

  public static String getSelnoliaEncoding() {
    return "UTF-8";
  }
}
