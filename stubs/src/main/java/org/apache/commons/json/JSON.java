/*
 * Stand-in for org.apache.commons.json.JSON, an outside JSON library that no package registry serves.
 * Only what the callers use: parse(String), handing the parsing to json-simple.
 */
package org.apache.commons.json;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Parses JSON text into JSONArray (a List), JSONObject (a HashMap), String, Integer or Long (as the
 * value fits), Double, Boolean or null.
 */
public class JSON {

  public static Object parse(String text) throws ParseException {
    return convert(new JSONParser().parse(text));
  }

  private static Object convert(Object value) {
    if (value instanceof List) {
      JSONArray array = new JSONArray();
      for (Iterator it = ((List) value).iterator(); it.hasNext();) {
        array.add(convert(it.next()));
      }
      return array;
    }
    if (value instanceof Map) {
      JSONObject object = new JSONObject();
      for (Iterator it = ((Map) value).entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        object.put(entry.getKey(), convert(entry.getValue()));
      }
      return object;
    }
    if (value instanceof Long && ((Long) value).longValue() == ((Long) value).intValue()) {
      return Integer.valueOf(((Long) value).intValue());
    }
    return value;
  }
}
