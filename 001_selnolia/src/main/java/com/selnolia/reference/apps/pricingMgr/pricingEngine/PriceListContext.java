/*
 * Holds the price lists that apply to one partner, currency, vertical and optional supplier, plus
 * optional price list assignment attributes. Callers fill it through the constructors,
 * addPriceLists or addPriceList, and then filter it by date with getEffectivePriceListKeys or
 * getEffectivePriceLists. When caching is enabled, savePriceListContext stores the object in the
 * current session under SESSION_NAME. The static retrievePriceListContext reads it back, and
 * isInContext decides whether a stored context can be reused for a new request. The cache flag is
 * static and shared by all instances, while the attribute lookup map is built lazily per instance
 * on the first attribute comparison.
 */
package com.selnolia.reference.apps.pricingMgr.pricingEngine;

import com.selnolia.api.apps.pricingMgr.PriceListAssignmentAttribute;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.PriceListOnlyBean;
import com.selnolia.bean.simple.PriceListOnlyListBean;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaSession;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class represents a temporary subset of price lists based on the following contextual attributes:
 *  - partner key
 *  - currencyt code
 *  - vertical key
 */

public class PriceListContext implements Serializable
{
  private static final Logger log = LogManager.getLogger(PriceListContext.class);

  /**
   * Session attribute key shared by savePriceListContext and retrievePriceListContext, so both
   * must use the same name.
   */
  public static final String SESSION_NAME = "PricingEngine.PriceListContext";

  /**
   * Flag to cache the caching option
   */
  public static Boolean ENABLE_CACHE = null;

  private Long partnerKey;
  private String currencyCode;
  private Long verticalKey;
  private Long supplier;
  /**
   * Assignment attributes this context was built for; null or empty means the context accepts any
   * requested attributes.
   */
  private ArrayList priceListAssignmentAttributes = null;
  /**
   * Nested lookup of group, then name, then type, then value, built from
   * priceListAssignmentAttributes by createAttributesMap on the first attributesMatch call and
   * reused after that.
   */
  private HashMap priceListAssignmentAttributesMap = null;

  private Vector priceLists;


  public PriceListContext()
  {
    priceLists = new Vector();
  }

  public PriceListContext(Vector priceLists)
  {
    this.priceLists = priceLists;
  }


  public PriceListContext(Long partnerKey, String currencyCode, Long verticalKey,
    Long supplier) {
    this(partnerKey, currencyCode, verticalKey, supplier, null, new Vector());
  }

  public PriceListContext(Long partnerKey, String currencyCode, Long verticalKey,
    Long supplier, ArrayList priceListAssignmentAttributes) {
    this(partnerKey, currencyCode, verticalKey, supplier,
      priceListAssignmentAttributes, new Vector());
  }

  /**
   * The given Vector is kept by reference, not copied, so later add calls also change the caller's
   * Vector.
   */
  public PriceListContext(Long partnerKey, String currencyCode, Long verticalKey,
    Long supplier, ArrayList priceListAssignmentAttributes, Vector priceLists)
  {
    this.partnerKey = partnerKey;
    this.currencyCode = currencyCode;
    this.verticalKey = verticalKey;
    this.supplier = supplier;
    this.priceListAssignmentAttributes = priceListAssignmentAttributes;
    this.priceLists = priceLists;
  }


  public Long getPartnerKey()
  {
    return partnerKey;
  }


  public String getCurrencyCode()
  {
    return currencyCode;
  }


  public void setCurrencyCode(String currencyCode)
  {
    this.currencyCode = currencyCode;
  }


  public Long getVerticalKey()
  {
    return verticalKey;
  }

  
  public void setVerticalKey(Long verticalKey)
  {
    this.verticalKey = verticalKey;
  }

  
  public Long getSupplier()
  {
    return supplier;
  }


  public void setSupplier(Long supplier)
  {
    this.supplier = supplier;
  }


  public Vector getPriceLists()
  {
    return priceLists;
  }


  /**
   * A null list is ignored. Each bean becomes a PriceList that points back to this context and is
   * appended; keys already present are not checked, so duplicates are kept.
   */
  public void addPriceLists(PriceListOnlyListBean priceListList)
  {
    if (priceListList != null) {
      ListIterator iterator = priceListList.getIterator();
      while(iterator.hasNext())
      {
        PriceListOnlyBean plBean = (PriceListOnlyBean)iterator.next();
        log.debug("PriceListContext - adding PriceList : " + plBean.getPriceListKey());
        priceLists.add(new PriceList(this, plBean.getPriceListKey(),
          plBean.getStartDateActive(), plBean.getEndDateActive(),
          plBean.getSupplierKey(), plBean.getPartnerName(),
          plBean.getRemotePrices(), plBean.getPricePriority()));
      }
    }
  }


  /**
   * Appends one price list built from the given values, with this context as its owner.
   */
  public void addPriceList(Long priceListKey, Timestamp startDate,
      Timestamp endDate, Long supplier, String supplierName, Boolean remotePrices,
      Long pricePriority){
    PriceList priceList = 
      new PriceList(this, priceListKey, startDate, endDate, supplier, supplierName, remotePrices, pricePriority);
    priceLists.add(priceList);
  }


  public Iterator getPriceListIterator()
  {
    return priceLists.iterator();
  }


  /**
   * A price list is skipped only when it starts after the date or ends before it, so both bounds
   * are inclusive; a list whose end date equals the given date is still returned.
   */
  public ArrayList getEffectivePriceListKeys(Timestamp date)
  {
    /*
     * Get iterator of price list in context and return price
     * list only keys for all price lists in context whose start
     * and end date are current with date passed.
    */
    ArrayList list = new ArrayList();
    Iterator it = this.getPriceListIterator();
    while (it.hasNext()) {
      PriceList priceList = (PriceList)it.next();
      if (priceList.getStartDateActive().after(date) || priceList.getEndDateActive().before(date))
        continue;
      list.add(priceList.getPriceListKey());
    }
    return list;
  }


  /**
   * Uses the same inclusive date test as getEffectivePriceListKeys but returns the PriceList
   * objects instead of their keys.
   */
  public ArrayList getEffectivePriceLists(Timestamp date)
  {
    /*
     * Get iterator of price list in context and return all
     * price lists in context whose start and end date are
     * current with date passed.
    */
    ArrayList list = new ArrayList();
    Iterator it = this.getPriceListIterator();
    while (it.hasNext()) {
      PriceList priceList = (PriceList)it.next();
      if (priceList.getStartDateActive().after(date) || priceList.getEndDateActive().before(date))
        continue;
      list.add(priceList);
    }
    return list;
  }


  public void savePriceListContext()
  {
    // Does nothing when caching is disabled, and also when no current session exists; otherwise
    // any context stored earlier under SESSION_NAME is replaced.
    if (!this.isCachingEnabled())
      return;

    // store the object in the session
    SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
    if(session != null)
    {
      session.setAttribute(SESSION_NAME, this);
    }
  }


  public boolean isCachingEnabled()
  {
    // Locking on the class lets only one thread read the preference and set the shared flag.
    synchronized(PriceListContext.class)
    {
      if (ENABLE_CACHE == null)
      {
        String cache = LegacyPreferences.getString("BusinessRule.C3_Pricing.enablePriceListCache");
        if (cache  != null)
        {
          // Boolean.valueOf gives true only for the text "true" in any letter case, so any other
          // value disables caching; a missing preference enables it.
          ENABLE_CACHE = Boolean.valueOf(cache);
        }
        else
        {
          ENABLE_CACHE = Boolean.TRUE;
        }
        log.info("PriceListCache Enabled="+ENABLE_CACHE);
      }
      return ENABLE_CACHE.booleanValue();
    }
  }


  /**
   * Returns null when there is no current session or nothing is stored; it does not check the
   * cache flag or the context's keys, so callers use isInContext before reusing the result.
   */
  public static PriceListContext retrievePriceListContext()
  {
    // retrieve an object from the session
    SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
    if(session == null)
      return null;
    PriceListContext ctx = (PriceListContext)session.getAttribute(SESSION_NAME);
    return ctx;
  }


  /**
   * Checks if this PriceListContext object can be reused for the given
   * partnerKey and currencyCode.
   */
  public boolean isInContext(Long partnerKey, String currencyCode,
      Long verticalKey, Long supplier)
  {
    return isInContext(partnerKey, currencyCode, verticalKey, supplier, null);
  }

  /**
   * Partner, currency and vertical are compared with equals on this context's own values. The
   * supplier matches when both are null or both are equal. The assignment attributes must then
   * pass attributesMatch.
   */
  public boolean isInContext(Long partnerKey, String currencyCode,
    Long verticalKey, Long supplier, ArrayList assignmentAttributes)
  {
    return
      this.partnerKey.equals(partnerKey) &&
      this.currencyCode.equals(currencyCode) &&
      this.verticalKey.equals(verticalKey) &&
      (
        (this.supplier == null && supplier == null) ||
        (this.supplier != null && this.supplier.equals(supplier))
      ) &&
      this.attributesMatch(assignmentAttributes);
  }

  
  /**
   * Checks that every requested attribute exists in this context at the same group, name, type and
   * value; attributes this context has but the request lacks do not matter. For example, a context
   * holding G/N/T/V matches a request of G/N/T/V, fails G/N/T/W, and fails an empty request.
   */
  protected boolean attributesMatch(ArrayList assignmentAttributes)
  {
    // if this context has no assignment attributes, any attributes match;
    // otherwise the given attributes must be present and all found in this context
    if (priceListAssignmentAttributes == null ||
        priceListAssignmentAttributes.size() <= 0) {
      return true;
    }
    else if (assignmentAttributes == null ||
        assignmentAttributes.size() <= 0) {
      return false;
    }
    
    if (this.priceListAssignmentAttributesMap == null) {
      createAttributesMap();
    }
    
    HashMap groupMap = null;
    HashMap nameMap = null;
    HashMap valueTypeMap = null;
    HashMap valueMap = null;
    
    for (int i = 0; i < assignmentAttributes.size(); i++) {
      PriceListAssignmentAttribute nextAttribute =
          (PriceListAssignmentAttribute)assignmentAttributes.get(i);
      
      groupMap = (HashMap)
        this.priceListAssignmentAttributesMap.get(nextAttribute.getGroupName());
      if (groupMap == null) {
        return false;
      }
      nameMap = (HashMap)groupMap.get(nextAttribute.getName());
      if (nameMap == null) {
        return false;
      }
      valueTypeMap = (HashMap)nameMap.get(nextAttribute.getType());
      if (valueTypeMap == null) {
        return false;
      }
      if (!valueTypeMap.containsKey(nextAttribute.getValue())) {
        return false;
      }
    }
    
    return true;
  }

  
  /**
   * Builds the group, name, type, value map from the attribute list. When two attributes share the
   * same full path, the later one replaces the earlier one, and attributesMatch only tests that
   * the value key is present.
   */
  protected void createAttributesMap()
  {
    HashMap groupMap = null;
    HashMap nameMap = null;
    HashMap valueTypeMap = null;
    HashMap valueMap = null;

    this.priceListAssignmentAttributesMap = new HashMap();
    
    for (int i = 0; i < priceListAssignmentAttributes.size(); i++) {
      PriceListAssignmentAttribute nextAttribute =
          (PriceListAssignmentAttribute)priceListAssignmentAttributes.get(i);

      if (priceListAssignmentAttributesMap.containsKey(nextAttribute.getGroupName())) {
        groupMap =
          (HashMap)priceListAssignmentAttributesMap.get(nextAttribute.getGroupName());
      }
      else {
        groupMap = new HashMap();
        priceListAssignmentAttributesMap.put(nextAttribute.getGroupName(), groupMap);
      }

      if (groupMap.containsKey(nextAttribute.getName())) {
        nameMap = (HashMap)groupMap.get(nextAttribute.getName());
      }
      else {
        nameMap = new HashMap();
        groupMap.put(nextAttribute.getName(), nameMap);
      }
      
      if (nameMap.containsKey(nextAttribute.getType())) {
        valueTypeMap = (HashMap)nameMap.get(nextAttribute.getType());
      }
      else {
        valueTypeMap = new HashMap();
        nameMap.put(nextAttribute.getType(), valueTypeMap);
      }
      
      valueTypeMap.put(nextAttribute.getValue(), nextAttribute);
    }
  }


  /**
   * A price list of the context: its key, effectivity, supplier and priority.
   */
  public static class PriceList implements Serializable
  {
    /**
     * Back reference to the owning context, set by addPriceLists and addPriceList; because both
     * classes are Serializable, serializing a PriceList also serializes its context.
     */
    private PriceListContext context;
    private Long priceListKey;
    private Timestamp startDateActive;
    private Timestamp endDateActive;
    private Long supplierKey;
    private String supplierName;
    private Boolean remotePrices;
    private Long pricePriority;

    public PriceList(PriceListContext context, Long priceListKey, Timestamp startDateActive,
      Timestamp endDateActive, Long supplierKey, String supplierName, Boolean remotePrices,
      Long pricePriority)
    {
      this.context = context;
      this.priceListKey = priceListKey;
      this.startDateActive = startDateActive;
      this.endDateActive = endDateActive;
      this.supplierKey = supplierKey;
      this.supplierName = supplierName;
      this.remotePrices = remotePrices;
      this.pricePriority = pricePriority;
    }

    public PriceListContext getContext()
    {
      return context;
    }

    public Long getPriceListKey()
    {
      return priceListKey;
    }

    public Timestamp getStartDateActive()
    {
      return startDateActive;
    }

    public Timestamp getEndDateActive()
    {
      return endDateActive;
    }

    public Long getSupplierKey()
    {
      return supplierKey;
    }

    public String getSupplierName()
    {
      return supplierName;
    }

    public Boolean getRemotePrices()
    {
      return remotePrices;
    }

    public Long getPricePriority()
    {
      return pricePriority;
    }
  }
}
