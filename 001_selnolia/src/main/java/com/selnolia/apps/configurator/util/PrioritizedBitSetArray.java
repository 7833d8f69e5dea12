package com.selnolia.apps.configurator.util;

import java.util.BitSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is used to create an ordered list of rules during rule selection.
 * Each rule is represented as a bitset. We do a secondary sort based on the number
 * of set bits in each rule.
 */
public class PrioritizedBitSetArray extends SortedArrayList
{
  private static final Logger log = LogManager.getLogger(PrioritizedBitSetArray.class);

  private BitSet m_compareSet = null;

  public PrioritizedBitSetArray(BitSet compareSet)
  {
    m_compareSet = compareSet;
  }

  private int bitSetCardinality(BitSet b)
  {
    return b.cardinality();
  }

  /**
   * Compares the cardinality of the element (restricted to the compare set, if any)
   * with the key.
   * Object keyObj must be of type Integer.
   */
  public int keyCompare(Object keyObj, Object arrayElement)
  {
    // Example: element {0,2,5}, compare set {2,5,7} and key 3 give 2 - 3 = -1.
    Integer key = (Integer) keyObj;
    BitSet elem = (BitSet) arrayElement;
    int ret = 0;
    if (m_compareSet != null)
    {
      // Cloned because and() changes the bitset in place, and the element must keep its bits.
      BitSet compareSet = (BitSet) elem.clone();
      compareSet.and(m_compareSet);
      int c = bitSetCardinality(compareSet);
      ret = c - key.intValue();
      log.debug("keyCompare bits: " + dump(elem) + " compareset:" + dump(compareSet) + " cardinality:" + c + " cur:" + key.intValue() + " ret=" + ret);

    }
    else
      ret = bitSetCardinality(elem) - key.intValue();

    return ret;
  }

  /**
   * Compare two bitsets:
   * - first compare by count of set bits within the compare set
   * - then compare by count of set bits
   *
   * Returns a positive value if right has more set bits than left,
   * 0 if both have the same count, a negative value otherwise.
   */
  public int elementCompare(Object left, Object right)
  {
    BitSet leftBits = (BitSet) left;
    BitSet rightBits = (BitSet) right;
    int ret;

    if (m_compareSet != null)
    {
      BitSet compareLeft = (BitSet) leftBits.clone();
      BitSet compareRight = (BitSet) rightBits.clone();
      compareLeft.and(m_compareSet);
      compareRight.and(m_compareSet); // only care about cardinality of set specified by arg compareSet
      int cRight = bitSetCardinality(compareRight);
      int cLeft = bitSetCardinality(compareLeft);
      // Right minus left, so bitsets with more bits in the compare set compare as smaller. Full
      // cardinality breaks ties.
      ret = cRight - cLeft;
      if (ret == 0)
        ret = bitSetCardinality(rightBits) - bitSetCardinality(leftBits);
    }
    else
      ret = bitSetCardinality(rightBits) - bitSetCardinality(leftBits);

    return ret;
  }

  private String dump(BitSet b1)
  {
    StringBuffer ret = new StringBuffer("{");
    // Uses size(), the allocated bit count, so zeros past the highest set bit are printed too.
    for (int i =0; i < b1.size(); i++)
    {
      if (b1.get(i))
        ret.append("1");
      else
        ret.append("0");
    }
    return ret.toString();
  }
}
