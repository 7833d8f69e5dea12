/*
 * Keeps a static, shared map from each partner key to the set of lead keys assigned to it, filled
 * from partner/lead key pairs and then queried one partner at a time. init(Vector) resets that map
 * and passes each complete pair to add, which also records each partner and lead seen in two flat
 * tables. The query methods read the map to count a partner's leads, return its lead table, or
 * filter a caller-supplied lead table down to the leads the partner lacks. All state is static and
 * shared by every caller, and the queries expect the map to have been created by an earlier init
 * or add.
 */
package com.selnolia.apps.leadMgmt.bizAPI;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A  class to perform group lead to partner assignement
 */

public class LeadXPartnerHelper {
 /**
   * A standard Apache Logger.
   */
  private final static Logger log = LogManager.getLogger(LeadXPartnerHelper.class);

  /**
   * Maps a partner key to a Hashtable whose keys and values are both that partner's lead keys; it
   * is created lazily by init or add.
   */
  private static Hashtable theSet = null;
  private static Hashtable theLeads = null;
  private static Hashtable thePartners = null;
 /**
  * performs initialisation 
  */
  public static void init(Hashtable partners, Hashtable leads){
    // Returns at once when either table is null or empty; otherwise it only makes sure theSet
    // exists and leaves its contents as they are.
    if ((leads == null) || leads.isEmpty() || (partners == null) || partners.isEmpty()){
      return;
    }
    if (theSet == null){
      theSet = new Hashtable();
    }
  }
 /**
  * Populate internal data from partner/lead key pairs.
  */
  public static void init(Vector partnerXlead){
    if (theSet == null){
      theSet = new Hashtable();
    }
    // Clearing first means the map reflects only this vector's pairs, even when the vector is null
    // or empty.
    theSet.clear();
    if ((partnerXlead == null) || partnerXlead.isEmpty()){
      return;
    }
    Enumeration enumeration = partnerXlead.elements();
    while (enumeration.hasMoreElements()){
      // Each element must be a Long array with the partner key at index 0 and the lead key at
      // index 1.
      Long[] keys = (Long[])enumeration.nextElement();
      if ((keys[0] == null) || (keys[1] == null)){
	continue;
      }
      add(keys[0], keys[1]);
    }
  }
 /**
  * add a pair of partner, lead key
  */
  private static void add(Long partnerKey, Long leadKey){
    if (theSet == null){
      theSet = new Hashtable();
    }
    // A repeated pair leaves the inner table unchanged because the lead key is put over itself;
    // putting the inner table back stores it for a partner seen for the first time.
    Hashtable leads = (Hashtable)theSet.get(partnerKey);
      if (leads == null){
        leads = new Hashtable();
      }
      leads.put(leadKey, leadKey);
      theSet.put(partnerKey, leads);
      
      if (thePartners == null){
	thePartners = new Hashtable();
	}
      thePartners.put(partnerKey, partnerKey);
      

      if (theLeads == null){
	theLeads = new Hashtable();
	}
      theLeads.put(leadKey, leadKey);
  }
  /**
   * Exposed Mthod:
   * Returns the number of leads assigned to the partner
   */
  public static int getPartnerLeadsNumber(Long partnerKey){
    int count = 0;
    // theSet must already exist from init or add; a partner with no entry gives 0.
    Hashtable leads = (Hashtable)theSet.get(partnerKey);
    if (leads != null){
      count = leads.size();
    }
    return count;
  }
 /**
  * return the leads assigned to each partner, keyed by partner
  */
  private static Hashtable getPartnersLeadSet(){
    return theSet;
  }
 /**
  * Exposed Mthod :
  * return all leads assigned to a partner
  */
  public static Hashtable getPartnerLeads(Long partnerKey){
    // Returns the stored inner table itself, so caller edits change the shared map; the result is
    // null for a partner without leads.
    Hashtable leads = (Hashtable)theSet.get(partnerKey);
    return leads;

  }
 /**
  * Exposed Mthod :
  * return all leads not assigned to a partner
  */
  public static Hashtable getUnAssignedLeads(Long partnerKey, Hashtable allLeads){
    Hashtable leads = (Hashtable)theSet.get(partnerKey);
    Hashtable newLeads = null;
    if (leads != null) {
      newLeads = new Hashtable();
      Enumeration enumeration = allLeads.keys();
      while (enumeration.hasMoreElements()){
	Long leadKey = (Long)enumeration.nextElement();
	// contains tests values, which matches here because add stores each lead key as its own value.
	if (!leads.contains(leadKey)){
	  newLeads.put(leadKey, allLeads.get(leadKey));
	}
      }
    }else{
      // A partner with no entry gets a copy of every lead: in main, partner 3 receives all ten
      // keys 10 to 19, while partner 0, holding 10 to 15, receives 16 to 19.
      newLeads = new Hashtable(allLeads);
    }
    return newLeads;
  }
  
  //=====================================================
  // Utility Methods
  //=====================================================
  private static void printHashKeys(final String header, final Hashtable table){
    log.debug(header);
    Enumeration enumeration = table.keys();
    while (enumeration.hasMoreElements()){
      Object key = enumeration.nextElement();
      log.debug(key.toString());
    }
  }
  private static void printHashObjects(final String header, final Hashtable table){
    log.debug(header);
    Enumeration enumeration = table.keys();
    while (enumeration.hasMoreElements()){
      Object key = enumeration.nextElement();
      Object obj = table.get(key);
      log.debug(obj.toString());
    }
  }
  public static void printHashKeyObjects(final String header, final Hashtable table){
    log.debug(header);
    // A null table prints only the header, which happens for partners 3 and 4 in main because
    // getPartnerLeads returns null for them.
    if (table != null){
      Enumeration enumeration = table.keys();
      while (enumeration.hasMoreElements()){
	Object key = enumeration.nextElement();
	Object obj = table.get(key);
	log.debug("key = " + key +
			   " objects: " + obj);
      }
    }
  }
 //=====================================================
 // TEST HELPER
 //=====================================================
 public static void main(String[] args){
   try{
     long[] partners = new long[]{0,1,2,3,4,5,6,7,8,9};
     long[] leads = new long[]{10,11,12,13,14,15,16,17,18,19};
     for (int j = 0; j < 10; j++){
       partners[j] = j;
       leads[j] = 10 + j;
     }
     new LeadXPartnerHelper();
     
     // The fixture gives partner 0 the leads 10 to 15, partner 1 the leads 11 to 16 and partner 2
     // the leads 12 to 15.
     add(new Long(partners[0]),new Long(leads[0]));
     add(new Long(partners[0]),new Long(leads[1]));
     add(new Long(partners[0]),new Long(leads[2]));
     add(new Long(partners[0]),new Long(leads[3]));
     add(new Long(partners[0]),new Long(leads[4]));
     add(new Long(partners[0]),new Long(leads[5]));

     add(new Long(partners[1]),new Long(leads[1]));
     add(new Long(partners[1]),new Long(leads[2]));
     add(new Long(partners[1]),new Long(leads[3]));
     add(new Long(partners[1]),new Long(leads[4]));
     add(new Long(partners[1]),new Long(leads[5]));
     add(new Long(partners[1]),new Long(leads[6]));

     add(new Long(partners[2]),new Long(leads[2]));
     add(new Long(partners[2]),new Long(leads[3]));
     add(new Long(partners[2]),new Long(leads[4]));
     add(new Long(partners[2]),new Long(leads[5]));

     Hashtable globalLeads = new Hashtable();
     for (int i = 0; i < leads.length; i++){
       globalLeads.put(new Long(leads[i]), new Long(leads[i]));
     }
     printHashKeys("GLOBAL LEADS", globalLeads);
     printHashKeyObjects("PARTNERS LEADS", getPartnersLeadSet());
     // Partners 3 and 4 have no pairs, so this loop also runs the null-table and full-copy
     // branches.
     for (int i = 0; i < 5; i++){
       Long partnerKey = new Long(partners[i]);
       String header = "Assigned Leads for partner " + partnerKey.toString();
       printHashKeyObjects(header, getPartnerLeads(partnerKey));
       header = "Unassigned Leads for partner " + partnerKey.toString();
       printHashKeyObjects(header, getUnAssignedLeads(partnerKey, globalLeads));
     }
   }catch(Exception e){
   }
 }
}
