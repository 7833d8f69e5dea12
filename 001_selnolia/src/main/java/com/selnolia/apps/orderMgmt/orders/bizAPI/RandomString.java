package com.selnolia.apps.orderMgmt.orders.bizAPI;

import java.util.Random;

/**
 * Random numbers and strings for simulated (dummy) shipments: small counts and tracking or invoice
 * numbers.
 */
public class RandomString {

  private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
  private static final int LENGTH = 12;

  private final Random random = new Random();

  /** A random number from 0 to 99. */
  public int nextInt() {
    return random.nextInt(100);
  }

  /** A string of twelve upper-case letters and digits; the same seed gives the same string. */
  public String getRandomString(int seed) {
    Random r = new Random(seed);
    StringBuffer sb = new StringBuffer(LENGTH);
    for (int i = 0; i < LENGTH; i++) {
      sb.append(CHARS.charAt(r.nextInt(CHARS.length())));
    }
    return sb.toString();
  }
}
