package com.selnolia.apps.pricingMgr.pmSelnolia.core;

import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.apps.pricingMgr.IPriceRetriever;
import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.pricingMgr.pmSelnolia.rules.PricingContext;
import com.selnolia.apps.pricingMgr.pricingEngine.bizAPI.PricingEngineInternalException;
import com.selnolia.bean.simple.AuxPriceLineDataBean;
import com.selnolia.bean.simple.AuxPriceLineDataListBean;
import com.selnolia.bean.simple.AuxPriceLineListBean;
import com.selnolia.bean.simple.IRdLightWeightPartner;
import com.selnolia.bean.simple.PriceLineDataBean;
import com.selnolia.bean.simple.PriceLineDataListBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.reference.apps.pricingMgr.pricingEngine.PriceListContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractPriceSelect
    implements IPriceRetriever
{
    private static final Logger LOG = LogManager.getLogger(AbstractPriceSelect.class);

    /**
     * Retrieves the primary price information for the SKU list based on partner
     * profile and provided effectivity date
     * @param listItems Vector - the list of SKUs and quantities for which primary price information is requested
     * @param selectDate Timestamp - the date for which price information should be returned
     * @param priceListContext PriceListContext - the PriceListContext object
     * @throws PricingEngineInternalException - Thrown in case of an internal exception
     * @return Vector - containing PriceLineDataBean objects with the active primary price rules
     */
    public abstract Vector retrievePrimaryPrices(Vector listItems,
                                               Timestamp selectDate,
                                               PriceListContext priceListContext)
               throws PricingEngineInternalException;

    /**
     * A null partner key yields a context whose partner is null, because getPartner returns null
     * for it.
     */
    protected PricingContext getPricingContext( Long partnerKey )
        throws PricingEngineInternalException
    {
        PricingContext context = new PricingContext();
        context.setPartner(getPartner(partnerKey));
        return context;
    }

    protected IRdLightWeightPartner getPartner( Long partnerKey )
              throws PricingEngineInternalException
    {
        if (null == partnerKey )
            return null;

        IRdLightWeightPartner partner = null;

        try {

            Long loggedInUserPartnerKey = null;
            SelnoliaSession curSession = SelnoliaAppEnv.
                              getCurrentSession();
            if (curSession != null)
            {
                User curUser = User.getCurrentUser();
                if (curUser != null)
                {
                    loggedInUserPartnerKey = curUser.getPartnerKey();
                }
            }

            IPartnerMgrAPI iPartnerMgrAPI =(IPartnerMgrAPI)OMWrapper.
                               getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");

            // Only when the key matches the current session user's partner is the logged-in user's
            // partner used. Without a session or user, every key goes through the general lookup
            // by key.
            if (loggedInUserPartnerKey != null &&
                partnerKey.compareTo(loggedInUserPartnerKey) == 0)
            {
                partner =
                         iPartnerMgrAPI.getLoggedInUsersLightWeightPartner();
            }

            else
            {
                partner = iPartnerMgrAPI.getLightWeightPartner(partnerKey, false);
            }

            LOG.debug("got partner bean for : " + partnerKey);
            return partner;

        } catch (ProfileMgrException e) {
            throw new PricingEngineInternalException(e);
        } catch (ICCException icce) {
            throw new PricingEngineInternalException(icce);
        }

    }


    /**
     * For a given list of price bean & price lists fill in the inherited information
     * like priority, supplier, etc.
     * @param priceLines - The pricebeans
     * @param priceLists - The price-list master relationship information
     * @throws PricingEngineInternalException
     * @return PriceLineDataListBean - the fully filled in price lines
     */
    protected PriceLineDataListBean fillInInheritedInfo(PriceLineDataListBean priceLines, List priceLists)
        throws PricingEngineInternalException
    {
        // All four maps are keyed by price list key. If two entries in priceLists share a key, the
        // later one's values win.
        Map listSupplierMap = new HashMap();
        Map listStartDateMap = new HashMap();
	    Map listEndDateMap = new HashMap();
        Map listPriorityMap = new HashMap();

        for(int i=0; i<priceLists.size(); i++)
        {
            PriceListContext.PriceList priceList = (PriceListContext.PriceList)priceLists.get(i);
            listSupplierMap.put(priceList.getPriceListKey(), priceList.getSupplierKey());
            priceList.getStartDateActive();
            priceList.getEndDateActive();
            listStartDateMap.put(priceList.getPriceListKey(), priceList.getStartDateActive());
            listEndDateMap.put(priceList.getPriceListKey(), priceList.getEndDateActive());
            listPriorityMap.put(priceList.getPriceListKey(), priceList.getPricePriority());
        }

        Iterator it = priceLines.getIterator();
        // A null iterator is treated as an empty list.
        while(it != null && it.hasNext())
        {
            PriceLineDataBean pb = (PriceLineDataBean)it.next();
            // Values already on a line are kept. Only null supplier, start, end and price priority
            // are taken from the line's price list. If the line's list key is not in priceLists,
            // the field stays null.
            if(pb.getSupplierID()==null)
                try
                {
                    pb.setSupplierID((Long)listSupplierMap.get(pb.getPriceListKey()));
                } catch(ICCException e) {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    throw new PricingEngineInternalException("Cannot populate line with supplier information: " + sw.toString());
                }
            if(pb.getStartDate()==null)
            {
                try
                {
                    pb.setStartDate((Timestamp)listStartDateMap.get(pb.getPriceListKey()));
                } catch(ICCException e) {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    throw new PricingEngineInternalException("Cannot populate line with start date information: " + sw.toString());
                }
            }
            if(pb.getEndDate()==null)
            {
                try
                {
                    pb.setEndDate((Timestamp)listEndDateMap.get(pb.getPriceListKey()));
                } catch(ICCException e) {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    throw new PricingEngineInternalException("Cannot populate line with start date information: " + sw.toString());
                }
            }
            try
            {
                if(pb.getPricePriority() == null)
                {
                    pb.setPricePriority((Long)listPriorityMap.get(pb.getPriceListKey()));
                }
                // Unlike the price priority, this is always overwritten with the list's priority,
                // even when the line has its own. PriorityCompare uses this value as its tiebreak,
                // so it must reflect the list, not the line.
                pb.setPriceListPricePriority( (Long)listPriorityMap.get(pb.getPriceListKey()) );

            } catch(ICCException e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                throw new PricingEngineInternalException("Cannot populate line with priority information: " + sw.toString());
            }
        }
        // The hook runs after the base fields are filled, so overrides can rely on them.
        fillInAdditionalInheritedInfo(priceLines, priceLists);

        return priceLines;
    }

    /**
     * Fill-in any additional inherited Information. Implement in extending class.
     * Default implementation does nothing.
     * @param priceLines
     * @param priceLists
     * @throws PricingEngineInternalException
     * @return PriceLineDataListBean
     */
    protected PriceLineDataListBean fillInAdditionalInheritedInfo(PriceLineDataListBean priceLines, List priceLists)
        throws PricingEngineInternalException
    {
        return priceLines;
    }

/**
 * Helper method to retrieve aux prices for pricebean from auxillary hashtable map
 * @param SKU The SKU for the primary price bean
 * @param supplierID The supplierID for the primary price bean
 * @param startDate Start date of effectivity of the primary price bean
 * @param endDate End date of effectivity of primary price bean
 * @param auxPricesMap The Auxillary Prices map
 * @throws PricingEngineInternalException
 * @return AuxPriceLineListBean containing AuxPriceLineBean for given parameters
 */
  protected AuxPriceLineListBean getAuxPricesFromMap(String SKU, Long supplierID, Timestamp startDate,
                                                   Timestamp endDate, HashMap auxPricesMap)
      throws PricingEngineInternalException
  {
    AuxPriceLineDataListBean auxPrices = null;

    // This lookup must mirror addAuxPricesToMap: SKU, then the supplier key as a string, then
    // start and end date strings concatenated. supplierID must not be null. Any missing level
    // returns null rather than an empty list.
    HashMap skuMap = (HashMap)auxPricesMap.get(SKU);
    if(skuMap == null)
    {
      return null;
    }
    HashMap supplierMap = (HashMap)skuMap.get(supplierID.toString());
    if(supplierMap == null)
    {
      return null;
    }
    String effectivityStr = getDateString(startDate) + getDateString(endDate);
    auxPrices = (AuxPriceLineDataListBean)supplierMap.get(effectivityStr);

    if(auxPrices != null)
    {
      try
      {
          // Stored data beans are converted one by one. The returned list is a new object, and the
          // map's contents are not modified.
          PricingMgrHelper helper = (PricingMgrHelper)OMWrapper.
                                    getObject(PricingMgrHelper.class);
          AuxPriceLineListBean convertedAuxPrices = (AuxPriceLineListBean)OMWrapper.getObject(AuxPriceLineListBean.class);
          for (Iterator j=auxPrices.getIterator(); j.hasNext(); ) {
              AuxPriceLineDataBean bean = (AuxPriceLineDataBean)j.next();
              convertedAuxPrices.addAuxPriceLine(helper.
                  convertAuxPriceLineDataBeanToAuxPriceLineBean(bean));
          }
          return convertedAuxPrices;
      } catch (ICCException icce) {
          throw new PricingEngineInternalException(icce);
      }
    }
    return null;
  }

    /**
     * Helper method to create a map of price beans by listkey, sku, supplier key
     * and effectivity key
     * @param priceLines The PriceLineDataListBean
     * @return The map of price beans by listkey, sku, supplier key and
     * effectivity key
     */
  protected HashMap createPriceListMap(PriceLineDataListBean priceLines)
  {
    Long listKey;
    String sku, effectivity;
    Long supplierKey;

    HashMap priceListMap = new HashMap();

    HashMap skuMap;
    HashMap supplierMap;
    HashMap effectivityMap;
    Vector ruleVector;

     for (ListIterator iterator = priceLines.getIterator();
           iterator.hasNext(); )
     {
        PriceLineDataBean priceLine = (PriceLineDataBean)iterator.next();

        listKey = priceLine.getPriceListKey();
        sku = priceLine.getSKU();
        supplierKey = priceLine.getSupplierID();
        effectivity = getEffectivityKey(priceLine);

        if(priceListMap.containsKey(listKey))
        {
          skuMap = (HashMap)priceListMap.get(listKey);
        } else {
          skuMap = new HashMap();
          priceListMap.put(listKey, skuMap);
        }

        if(skuMap.containsKey(sku))
        {
          supplierMap = (HashMap)skuMap.get(sku);
        } else {
          supplierMap = new HashMap();
          skuMap.put(sku, supplierMap);
        }

        if(supplierMap.containsKey(supplierKey))
        {
          effectivityMap = (HashMap)supplierMap.get(supplierKey);
        } else {
          effectivityMap = new HashMap();
          supplierMap.put(supplierKey, effectivityMap);
        }

        if(effectivityMap.containsKey(effectivity))
        {
          ruleVector = (Vector)effectivityMap.get(effectivity);
        } else {
          ruleVector = new Vector();
          effectivityMap.put(effectivity, ruleVector);
        }

        ruleVector.add(priceLine);
    }
    return priceListMap;
  }

    /**
     * Returns the effectivity key for a price line bean based on the start-date and the end-date
     * of the price line bean
     * @param priceLine The PriceLineDataBean for which the effectivity key should be created
     * @return The effectivity key
     */
  protected String getEffectivityKey(PriceLineDataBean priceLine)
  {
    // A null date contributes an empty string. For example, a line with only an end date yields
    // just that end date's formatted text.
    String effectivity = getDateString(priceLine.getStartDate()) + getDateString(priceLine.getEndDate());
    return effectivity;
  }

  protected String getDateString(Timestamp time)
  {
    String strDate = (time==null) ? "" : com.selnolia.api.apps.appUtils.FormattingUtils.formatDate(time);
    return strDate;
  }

  /**
   * Helper method to create a map of aux-prices by SKU, supplier key
   * and effectivity key
   * @param priceLines The PriceLineDataListBean
   * @throws PricingEngineInternalException
   * @return The map of aux-prices by SKU, supplier key and
   * effectivity key
   */
  protected HashMap createAuxPricesMap(PriceLineDataListBean priceLines)
              throws PricingEngineInternalException
  {
    PriceLineDataBean bean;

    Iterator iter = priceLines.getIterator();
    HashMap skuMap = new HashMap();

    while (iter.hasNext() )
    {
        bean = (PriceLineDataBean)iter.next();
        if(bean.getAuxPriceLineDataCount() > 0)
        {
            addAuxPricesToMap(skuMap, bean.getAuxPriceLineDataIterator(),
                              bean.getSKU(), bean.getSupplierID(),
                              bean.getStartDate(), bean.getEndDate());
        }
    }
    return skuMap;
  }

  /**
   * Helper method to create the map by sku, supplier key & effectivity
   * @param skuMap The HashMap in which we'll add the aux-prices structured by sku
   * @param pricesIter The iterator containing the aux-prices
   * @param sku The SKU for the primary price
   * @param supplierID The supplier key for the primary price
   * @param startDate The start date for the primary price
   * @param endDate The end date for the primary price
   * @throws PricingEngineInternalException
   */
   protected void addAuxPricesToMap(HashMap skuMap, ListIterator pricesIter,
                                  String sku, Long supplierID, Timestamp startDate,
                                  Timestamp endDate)
          throws PricingEngineInternalException
  {
    HashMap supplierMap=null;
    HashMap effectivityMap=null;
    AuxPriceLineDataBean priceLine=null;
    AuxPriceLineDataListBean auxList = null;
    String effectivity=null;

    try {
        // Structures are created only when at least one aux price exists. An empty iterator leaves
        // skuMap unchanged, and the loop below is then skipped, so auxList is never used while
        // null.
        if (pricesIter.hasNext()) {
            priceLine = (AuxPriceLineDataBean) pricesIter.next();
            effectivity = getDateString(startDate) + getDateString(endDate);

            if (skuMap.containsKey(sku)) {
                supplierMap = (HashMap) skuMap.get(sku);
            }
            else {
                supplierMap = new HashMap();
                skuMap.put(sku, supplierMap);
            }

            // supplier entries are keyed by the supplier key's string form
            if (supplierMap.containsKey(supplierID.toString())) {
                effectivityMap = (HashMap) supplierMap.get(supplierID.toString());
            }
            else {
                effectivityMap = new HashMap();
                supplierMap.put(supplierID.toString(), effectivityMap);
            }

            if (effectivityMap.containsKey(effectivity)) {
                auxList = (AuxPriceLineDataListBean)
                          effectivityMap.get(effectivity);
            }
            else {
                // A new list is created only for a new effectivity key. Otherwise later calls
                // append to the existing one.
                auxList = (AuxPriceLineDataListBean) OMWrapper.getObject(AuxPriceLineDataListBean.class);
                effectivityMap.put(effectivity, auxList);
            }

            auxList.add(priceLine);
        }
        while (pricesIter.hasNext()) {
            auxList.add( (AuxPriceLineDataBean) pricesIter.next());
        }
    } catch (ICCException icce) {
        throw new PricingEngineInternalException(icce);
    }
  }

    protected PriceLineDataListBean getPriceLines(Vector lineItems,
                                                ArrayList priceListKeys,
                                                Timestamp date)
        throws PricingEngineInternalException
    {
        // Null inputs, an empty item list, or items that are all frozen return null, not an empty
        // list. Callers must handle null.
        if(lineItems == null || priceListKeys == null)
        {
            return null;
        }

        LOG.debug("> PricingEngine.getPriceLines2");
        PriceLineDataListBean priceLines = null;
        try {
            priceLines = (PriceLineDataListBean) OMWrapper.
                         getObject(PriceLineDataListBean.class);
        } catch (ICCException e) {
            throw new PricingEngineInternalException(e);
        }


        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        dc.setNumPerPage(-1);
        dc.disableAccessCheck();
        IDsQuery query =
                     QueryHelper.newWhereClause("PriceListKey",
                DsQueryOperators.EQUALS,
                priceListKeys);
        ArrayList skus = new ArrayList();
        int n = lineItems.size();
        if(n == 0)
        {
            return null;
        }
        for(int i=0; i<n; i++)
        {
            // Frozen items are excluded from the SKU filter, so their prices are not re-read here.
            // A SKU appearing on several items is added once per item.
            if(! ((PricingLineItem)lineItems.elementAt(i)).getFreezeFlag())
            {
                skus.add(((PricingLineItem)lineItems.elementAt(i)).getSKU());
            }
        }
        if(skus.size() == 0)
        {
            return null;
        }
        IDsQuery query2 = QueryHelper.newWhereClause("SKU",
                DsQueryOperators.EQUALS,
                skus);
        query = QueryHelper.joinWhereClauses(query,
                                             DsQueryOperators.AND,
                                             query2);
        // A null date means the current time at the moment of the call.
        if (date == null)
        {
            Calendar cal = Calendar.getInstance();
            date = new Timestamp(cal.getTime().getTime());
        }
        // restrict to lines effective on the given date (open-ended start/end allowed)
        query2 = QueryHelper.newWhereClause("StartDate",
                                            DsQueryOperators.EQUALS,
                                            null);
        query2 = QueryHelper.addWhereClause(query2,
                                            DsQueryOperators.OR,
                                            "StartDate",
                                            DsQueryOperators.LE,
                                            date);
        query = QueryHelper.joinWhereClauses(query,
                                             DsQueryOperators.AND,
                                             query2);
        query2 = QueryHelper.newWhereClause("EndDate",
                                            DsQueryOperators.EQUALS,
                                            null);
        query2 = QueryHelper.addWhereClause(query2,
                                            DsQueryOperators.OR,
                                            "EndDate",
                                            DsQueryOperators.GE,
                                            date);
        query = QueryHelper.joinWhereClauses(query,
                                             DsQueryOperators.AND,
                                             query2);
        // The sort is set before restore so results come back ordered by price list key, then SKU,
        // then rule type, all ascending. insertSort places the list key ahead of the other sort
        // keys.
        priceLines.insertSort("PriceListKey", true);
        priceLines.addSort("SKU", true);
        priceLines.addSort("RuleType", true);
        try { priceLines.restore(dc, query);
        } catch(InvalidBizobjException e) {
            throw new PricingEngineInternalException(e);
        } catch(ICCException e) {
            throw new PricingEngineInternalException(e);
        }
        LOG.debug("< PricingEngine.getPriceLines2");
        return priceLines;
    }

}
