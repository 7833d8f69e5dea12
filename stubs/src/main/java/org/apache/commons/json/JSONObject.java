/*
 * Stand-in for org.apache.commons.json.JSONObject, an outside JSON library that no package registry
 * serves: a JSON object as a HashMap.
 */
package org.apache.commons.json;

import java.util.HashMap;

public class JSONObject extends HashMap {
}
