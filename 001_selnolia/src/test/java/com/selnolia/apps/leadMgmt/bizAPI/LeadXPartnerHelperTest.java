/*
 * Checks the static lead-to-partner helper. main loads sample pairs, and init replaces them with
 * the given partner and lead pairs. The lookups then count a partner's leads, return them keyed by
 * lead, or filter a table of all leads down to those the partner does not hold.
 */
package com.selnolia.apps.leadMgmt.bizAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * The group lead-to-partner assignment helper: its main (the README's bin/run line) and the
 * partner/lead pairs it is given.
 */
public class LeadXPartnerHelperTest {

  @Test
  public void mainAssignsTheSampleLeads() {
    LeadXPartnerHelper.main(new String[0]);
    // Partner 3 has no leads in the sample data, and the count is 0 rather than an error.
    assertEquals(6, LeadXPartnerHelper.getPartnerLeadsNumber(Long.valueOf(0)));
    assertEquals(4, LeadXPartnerHelper.getPartnerLeadsNumber(Long.valueOf(2)));
    assertEquals(0, LeadXPartnerHelper.getPartnerLeadsNumber(Long.valueOf(3)));
  }

  @Test
  public void pairsGiveEachPartnerItsLeadsAndTheOthers() {
    Vector pairs = new Vector();
    pairs.add(new Long[] {Long.valueOf(7), Long.valueOf(70)});
    pairs.add(new Long[] {Long.valueOf(7), Long.valueOf(71)});
    pairs.add(new Long[] {Long.valueOf(8), Long.valueOf(70)});
    // Lead 72 belongs to no partner, so it stays among the open leads of any partner.
    pairs.add(new Long[] {null, Long.valueOf(72)});
    LeadXPartnerHelper.init(pairs);

    assertEquals(2, LeadXPartnerHelper.getPartnerLeadsNumber(Long.valueOf(7)));
    assertTrue(LeadXPartnerHelper.getPartnerLeads(Long.valueOf(8)).containsKey(Long.valueOf(70)));
    assertNull("earlier pairs are dropped", LeadXPartnerHelper.getPartnerLeads(Long.valueOf(0)));

    Hashtable all = new Hashtable();
    for (long k = 70; k <= 72; k++) {
      all.put(Long.valueOf(k), "lead " + k);
    }
    // Of leads 70 to 72, partner 8 holds only 70, so 71 and 72 remain with their values from the
    // table. Partner 9 holds none and gets all three back.
    Hashtable open = LeadXPartnerHelper.getUnAssignedLeads(Long.valueOf(8), all);
    assertEquals(2, open.size());
    assertEquals("lead 71", open.get(Long.valueOf(71)));
    assertEquals(3, LeadXPartnerHelper.getUnAssignedLeads(Long.valueOf(9), all).size());
  }
}
