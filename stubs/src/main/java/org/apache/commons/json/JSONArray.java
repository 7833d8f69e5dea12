/*
 * Stand-in for org.apache.commons.json.JSONArray, an outside JSON library that no package registry
 * serves: a JSON array as a List.
 */
package org.apache.commons.json;

import java.util.ArrayList;

public class JSONArray extends ArrayList {

  public int length() {
    return size();
  }
}
