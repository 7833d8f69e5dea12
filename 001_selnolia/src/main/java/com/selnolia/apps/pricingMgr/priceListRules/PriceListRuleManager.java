package com.selnolia.apps.pricingMgr.priceListRules;

import com.selnolia.api.apps.pricingMgr.PriceListAssignmentAttribute;
import com.selnolia.api.apps.pricingMgr.PricingEngineException;
import com.selnolia.api.apps.pricingMgr.priceListRules.IListCache;
import com.selnolia.api.apps.pricingMgr.priceListRules.IListItem;
import com.selnolia.api.apps.pricingMgr.priceListRules.IPriceListRuleCache;
import com.selnolia.api.apps.pricingMgr.priceListRules.IPriceListRuleManager;
import com.selnolia.api.apps.pricingMgr.priceListRules.IPriceListRuleSetBean;
import com.selnolia.api.apps.pricingMgr.priceListRules.ListCacheFactory;
import com.selnolia.api.apps.pricingMgr.priceListRules.PriceListRuleCacheFactory;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignment;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignmentCondition;
import com.selnolia.api.appservices.rulesEngine.BadTypeException;
import com.selnolia.api.appservices.rulesEngine.IListType;
import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.appservices.rulesEngine.IRuleEngine;
import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.appservices.rulesEngine.IStateEntry;
import com.selnolia.api.appservices.rulesEngine.RuleEngineProperty;
import com.selnolia.api.appservices.rulesEngineHelper.IFunctionLoader;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.apps.pricingMgr.pricingEngine.bizAPI.PricingEngineInternalException;
import com.selnolia.bean.simple.IRdPriceListAssignment;
import com.selnolia.bean.simple.PriceListAssignListWithValuesBean;
import com.selnolia.bean.simple.PriceListAssignedListValueBean;
import com.selnolia.bean.simple.PriceListAssignmentListBean;
import com.selnolia.bean.simple.PriceListOnlyBean;
import com.selnolia.bean.simple.PriceListOnlyListBean;
import com.selnolia.dcm.core.SelnoliaAppEnv;

import java.io.File;
import java.io.Reader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * <p>A class to encapsulate the business API behavior of Rules based comparison
 * of a Price List to an array of parameters (some number of attachable properties)</p>
 *
 * <p>   The class parses XML rules files created with Kodiak (the Selnolia rules
 * GUI), which resolve to one or more rules per Price List.  Once a rule or rules are
 * parsed for a particular Price List, they are cached in an IPriceListRuleCache object,
 * for that Price List.
 *
 * <p> Once the rules are parsed and cached, they are fired against the array of properties
 * attached to, e.g., the end user buying or loggin on, or in some other way being
 * entitled to see the prices in this Price List in the pricing mgr.   If the Price List
 * passes the rules, it is entitled to display prices to this user, if not, it should
 * not be included in the results to display to the user. </p>
 *
 * <p>  Each rule is applied sequentially and if a rule says the end-user can have
 * access to the list, it is included and as each rule comes up, the Price List is either
 * rejected or accepted.
 *
 *<p> Sometimes Rule Rule A will say the user cannot have access to the list, but
 * then rule Rule B comes along after Rule A and say he *can* get *access* to the price list
 * at which point the rules program must recognize Rule B as overriding A.
 * A rule can only authoritatively say that the list can access the user.
 * Rules that say the user *cannot* access the list are ignored (no matter how
 * logical) until one happens to come along that DOES say they can, at which point
 * the user must be allowed to access the list and further rules come along that
 * say otherwise are ignored.
 *
**/

public class PriceListRuleManager implements IPriceListRuleManager
{

    private static final Logger LOG = LogManager.getLogger(PriceListRuleManager.class);

    /**
     * Error texts thrown by this class come from this bundle.
     */
    private ResourceBundle rb =
        SelnoliaI18N.getBundle("com.selnolia.reference.apps.pricingMgr.PricingMgrResourceBundle");

    /**
     * the pre-parsed rules/conditions to fire
     */
    IPriceListRuleCache ruleCache = null;

    /** A classloader context to prevent afw caching of functions defined at runtime **/
    private CustomClassLoaderContext customClassLoaderContext =
        new CustomClassLoaderContext();

    /**
     * general quickie method called by outsider to distill out valid price lists for
     * a set of attached properties.  //This method should not be required to open and close
     * the rule transaction context
     */
    public PriceListOnlyListBean filterPriceListsWithRules(
                         PriceListOnlyListBean priceLists, ArrayList assignmentAttributes)
                                           throws PricingEngineException
  {
    // A fresh state is made for every call and shared by all price lists tested in it.
    // getCurrentState returns this state after the call.
    priceState = new PriceListRulesState();
    priceState.setLog(new ArrayList());

    priceState.log("Filtering Available Price Lists With Rules");

    PriceListOnlyListBean newList = null;

    try
    {

      newList = new PriceListOnlyListBean();
    }
    catch (DataServicesException de)
    {
      throw new PricingEngineException(de);
    }

    Iterator plIter = priceLists.getIterator();

    while (plIter.hasNext())
    {

      PriceListOnlyBean plBean = (PriceListOnlyBean) plIter.next();
      priceState.log("TESTING Price List: " + plBean.getName());
      //if the price list passes, and so its on this LIST L, get it
      //if not, get the next price list

      boolean includeThisPriceList = runRulesAgainstPriceList(plBean,
                                         assignmentAttributes);

      // Accepted lists keep their input order in the result.
      if (includeThisPriceList)
      {

        priceState.log("Price List: " + plBean.getName() +
                       " is available to a user with these attached attributes\n");

        try
        {
          newList.add(plBean);
        }
        catch (DataServicesException de)
        {
          throw new PricingEngineException(de);
        }
      }
      else
      {
        //TODO -- possibly need to cache all matched lipstick for each parameter
        //just in case we need it later
        priceState.log( "Price List: " + plBean.getName() + " is  not available to a user with these attached attributes\n");
      }
    }

    return newList;
  }


    /**
     * Returns whether the price list is entitled under its rules, or true when there are no rules
     * to run.
     */
    protected boolean runRulesAgainstPriceList(PriceListOnlyBean priceList,
      ArrayList assignmentAttributes) throws PricingEngineInternalException
  {
    // True is the default: a price list with no rule source, no resolvable rule file or an empty
    // rule set is included.
    boolean includePriceList = true;
    PriceListRuleFileResolver fileResolver = new PriceListRuleFileResolver(priceList.getPriceListKey());

    InputSource ruleReader = fileResolver.getInputSource();

    if (null == ruleReader)
    {
        priceState.log("    No rules exist for this price list.");
        return true;
    }
    File ruleFile = fileResolver.getFile();

    if (ruleFile != null)
    {

      Timestamp rulesUpdateDate = priceList.getRulesUpdateDate();
      long rulesLastModifiedDate = 0;

      if (rulesUpdateDate != null)
      {
        rulesLastModifiedDate = rulesUpdateDate.getTime();
      }

      IPriceListRuleSetBean ruleSet = getRulesForPriceList(fileResolver.getResolvedFilePath(), ruleFile, ruleReader, priceList.getPriceListKey(),
         rulesLastModifiedDate);


      if (ruleSet == null)
      {
        return includePriceList;
      }
      ArrayList rules = ruleSet.getRules();

      // With no rules, the state is not built and nothing is fired.
      if (rules.size() > 0)
      {
        HashMap functionHandlers = null;

        try
        {
          functionHandlers = getFunctionHandlers();
        }
        catch (SelnoliaException ce)
        {
            throw new PricingEngineInternalException(ce);
        }

          // The state must be filled before firing, because the rules read priceListKey, the
          // attached attributes and the condition lists from it.
          createState(priceList, assignmentAttributes, functionHandlers);

          includePriceList = fireRules(ruleSet, functionHandlers);
      }
    }

    return includePriceList;
  }

    /**
     * Fills the shared state with the price list key, the attached attributes and one list
     * property per condition list used by the price list's assignments.
     */
    protected void createState(PriceListOnlyBean priceList,
        ArrayList attributes, HashMap functionHandlers)
                                                throws PricingEngineInternalException
  {

    priceState.setFunctionHandlers(functionHandlers);

    IProperty priceListProperty = null;
    try
    {
      // The priceListKey property is created once per state and overwritten for each later price
      // list, so rules always see the key of the list being tested. Code 3 is the same code used
      // below for Integer attributes.
      priceListProperty = priceState.getProperty("priceListKey");

      if (priceListProperty == null)
      {
        priceListProperty =
          new RuleEngineProperty("priceListKey",
                                 new Integer(priceList
                                         .getPriceListKey()
                                         .intValue()),
                                 3);
      priceState.add(null, priceListProperty, 1);

      }
      else
      {
        priceListProperty = priceState.getProperty("priceListKey");
        priceListProperty
                .setValue(new Integer(priceList
                                 .getPriceListKey()
                                 .intValue()));
      }
    }
    catch (BadTypeException bte)
    {
        throw new PricingEngineInternalException(bte);
    }

    if (attributes != null)
    {

      for (int i = 0; i < attributes.size(); i++)
      {

        IProperty nextProperty = null;

        PriceListAssignmentAttribute attr =
          (PriceListAssignmentAttribute) attributes.get(i);

        String type = attr.getType();

        // Supported attribute types are String, Double, Integer and Date, and a Date value is
        // parsed as a Long. For the numeric types, a value that does not parse throws
        // NumberFormatException. An unknown type throws with CMGT_E_UNRECOGNIZED_ATTR_TYPE, and a
        // null type fails at equals.
        if (type.equals("String"))
        {

          nextProperty =
            new RuleEngineProperty(attr.getName(),
			                       attr.getValue(),
                                   0);
        }
        else if (type.equals("Double"))
        {

          Double dVal = new Double(attr.getValue());
          nextProperty =
            new RuleEngineProperty(attr.getName(), dVal,
                                   1);
        }
        else if (type.equals("Integer"))
        {
          Integer iVal = new Integer(attr.getValue());
          nextProperty =
            new RuleEngineProperty(attr.getName(), iVal,
                     3);
        }
        else if ( type.equals("Date"))
        {

          Long iVal = new Long(attr.getValue());
          nextProperty =
            new RuleEngineProperty(attr.getName(), iVal,
                     4);
        }
        else
        {
          throw new PricingEngineInternalException(
        rb.getString("CMGT_E_UNRECOGNIZED_ATTR_TYPE"));
        }
        priceState.add(attr.getGroupName(), nextProperty,
               1);
      }
    }

    // This is null only if the bean could not be created. A failed restore still returns the bean,
    // which is then walked as is.
    PriceListAssignmentListBean assignments =
      getAssignmentList(priceList.getPriceListKey());

    if (assignments != null)
    {
        Iterator assignIter = assignments.getIterator();
        // Names are gathered across all assignments of this price list without removing
        // duplicates. A list named in several conditions is therefore looked up and added once per
        // occurrence.
        ArrayList listNames = new ArrayList();
        while (assignIter.hasNext())
        {
            IRdPriceListAssignment nextAssignment =
                (IRdPriceListAssignment) assignIter.next();

            try
              {

                  IBizPriceListAssignment assign =
                      (IBizPriceListAssignment) OMWrapper.getObject(
                          IBizPriceListAssignment.class
                              ,nextAssignment );

                  IBizPriceListAssignmentCondition nextRoot =
                      (IBizPriceListAssignmentCondition) assign.getRootCondition();

                    if (nextRoot != null)
                  {
                     listNames = retrieveListsFromConditions(nextRoot, listNames);
                  }
              }
            catch (ICCException ie)
              {
                  throw new PricingEngineInternalException(ie);
              }
        }

      //Turn the retrieved list names into list-type properties
      //and add them to the priceState
      if (listNames != null && listNames.size() > 0)
      {
       try
       {
          ArrayList listCaches = getListCaches(listNames);

          for (int i = 0; i < listCaches.size(); i++)
          {
              IListCache nextCache = (IListCache) listCaches.get(i);
              IListItem listItem = nextCache.get();

              IListType nextList = (IListType)
                  OMWrapper.getObject( IListType.class );

              nextList.setListName
                  (listItem.getListName() );

              List listValues = listItem.getValues();

              if (listValues != null)
              {
                   for (int j = 0; j < listValues.size(); j++)
                    {
                          nextList.addListValue( (String)listValues.get(j) );
                    }
              }
           IProperty listProperty = new
              RuleEngineProperty(listItem.getListName(),
                   nextList, 2 );

           priceState.add(null, listProperty, 1);
          }
       }
       catch (ICCException ice)
       {
            throw new PricingEngineInternalException(ice);
       }

      }
    }
    // The whole state is dumped only at debug level.
    if(LOG.isDebugEnabled())
    {
            priceState.dumpState();
    }
  }

  /**
   * Returns one cache per name that has a stored list. Factory entries younger than
   * NUM_MILLIS_TO_EXPIRATION are reused; the others are rebuilt and stored back.
   */
  private ArrayList getListCaches(ArrayList listNames)
   throws PricingEngineInternalException
  {
      ArrayList listCaches = new ArrayList();

      for (int i = 0; i < listNames.size(); i ++)
      {
        IListCache cache = null;
        String listName = (String) listNames.get(i);

        cache = ListCacheFactory.get(listName);

        // The entry's lastModified is the list's own update date, set in buildListCache, so age is
        // counted from that date rather than from when the entry was cached. With the 20-minute
        // limit, a list updated at 10:00 is read from the database again on every call after
        // 10:20.
        if (cache == null ||
            ( (cache.getLastModified() +
                PriceListRuleManager.NUM_MILLIS_TO_EXPIRATION) < System.
               currentTimeMillis()))
        {
         PriceListAssignListWithValuesBean bean =
                retrieveListForName(listName);

         // A name with no stored list gives no cache and no list property. An expired entry that
         // could not be refreshed stays in the factory unused.
         if (bean != null)
         {
          cache = buildListCache(bean);
          ListCacheFactory.put(cache);
          listCaches.add(cache);
         }
        }
        else
        {
          listCaches.add(cache);
        }
      }

    return listCaches;
  }


  /**
   * Builds a cache holding the list's values in iterator order, stamped with the list's update
   * date. A null update date fails at getTime.
   */
  private IListCache buildListCache(PriceListAssignListWithValuesBean bean)
            throws PricingEngineInternalException
  {
      ArrayList listValues = new ArrayList();
      Iterator valIter = bean.getPriceListAssignedListValueIterator();

      while (valIter.hasNext())
      {
          PriceListAssignedListValueBean valBean = (PriceListAssignedListValueBean) valIter.next();
          listValues.add( valBean.getListValue() );
      }

      IListItem item = new ListItem(bean.getListName(), bean.getDescription(), bean.getUpdateDate(), listValues);

      try {
        IListCache cache = (IListCache) OMWrapper.getObject(IListCache.class);
        cache.setLastModified(item.getLastUpdateDate().getTime());
        cache.put(item);
        return cache;
      } catch (SelnoliaException ce) {
        throw new PricingEngineInternalException(ce);
      }
     
  }

  private PriceListAssignListWithValuesBean retrieveListForName(String listName)
   throws PricingEngineInternalException
  {
    try
    {
      IDsQuery whereClause = null;
      PriceListAssignListWithValuesBean bean =
        (PriceListAssignListWithValuesBean) OMWrapper.getObject(PriceListAssignListWithValuesBean.class);

      whereClause = QueryHelper.newWhereClause("ListName", DsQueryOperators.EQUALS,listName);

      DataContext dc = new DataContext();
      // Access checks are off for this context, so the list is read regardless of the current
      // user's data access.
      dc.disableAccessCheck();

      bean.restore(dc, whereClause);
      QueryHelper.freeQuery(whereClause);
      return bean;
    }
    catch (NoDataFoundException ndfe)
    {
      // A missing list is logged and reported as null; other data errors are rethrown.
      LOG.error(
    "PriceListRuleManager.retrieveListForName could not retrieve a condition list with the name " +
    listName);
      return null;
    }
    catch (ICCException ice)
    {
      throw new PricingEngineInternalException(ice);
    }

  }


  private ArrayList retrieveListsFromConditions(IBizPriceListAssignmentCondition parent, ArrayList lists)
     throws ICCException
  {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Running retrieveListsFromConditions on "
              + parent.getRuleCondition() + " with " + parent.getChildrenSize() + " children." );
      }

      // condition type 0 is a group of child conditions
      if (parent.getConditionType().intValue() == 0)
      {
      // Type 0 groups recurse into every child. Any other condition contributes its second
      // property as a list name when its second function is "list". The same ArrayList is appended
      // to and returned, and a null getFunction2 fails at equals.
      ArrayList children = parent.getChildren();
      Iterator iter = children.iterator();

      while (iter.hasNext())
      {
        IBizPriceListAssignmentCondition child = (IBizPriceListAssignmentCondition)iter.next();
        lists = retrieveListsFromConditions(child, lists);
      }
    }
    else
    {
      if (parent.getFunction2().equals("list"))
      {
        lists.add(parent.getProperty2());
      }
    }

    return lists;
  }





  /**
   * Returns null when the bean cannot be created; creation and restore errors are logged, not
   * thrown.
   */
  private PriceListAssignmentListBean getAssignmentList(Long priceListKey)
  {

    PriceListAssignmentListBean ruleListBean = null;

    try
    {

        ruleListBean = (PriceListAssignmentListBean)
      OMWrapper.getObject(PriceListAssignmentListBean.class);
      // This restore uses a null DataContext, unlike the list lookup, which builds its own
      // context.
      ruleListBean.restore(null, QueryHelper.newWhereClause("PriceListKey",
        DsQueryOperators.EQUALS, priceListKey));
    }
    catch (ObjMgrException ex)
    {
      LOG.error("Could not instantiate ruleListBean");
      ex.printStackTrace();
    }
    catch (DataServicesException ex1)
    {
      LOG.error("Could not restore rule list");
      ex1.printStackTrace();
    }

    return ruleListBean;
  }

  /**
   * The handler map is kept as an application variable under this key, so it is loaded once and
   * shared with any other code that reads the same key.
   */
  private static final String FUNCTION_HANDLERS = "com.selnolia.apps.configurator.main.Configurator.functionHandlers";

  /**
   * <p>Retrieves a HashMap of all of the Kodiak functions, used to pass to
   * the rules engine.</p>
   *
   * @return the function handlers, shared through the application variables
   *
   */
  private synchronized HashMap getFunctionHandlers()
    throws SelnoliaException
  {

    // The field keeps the map after the first call. The synchronized method orders only callers on
    // this instance.
    if (functionHandlers == null)
    {
      functionHandlers = (HashMap)
        SelnoliaAppEnv.getAppVariable(FUNCTION_HANDLERS);

      if (functionHandlers == null)
      {
        IFunctionLoader handlerLoader = (IFunctionLoader)
        OMWrapper.getObjectByName("com.selnolia.api.appservices.rulesEngineHelper.IFunctionLoader");
        functionHandlers = handlerLoader.getFunctionHandlers( (String) null);
        SelnoliaAppEnv.setAppVariable(FUNCTION_HANDLERS, functionHandlers);
      }
    }

    return functionHandlers;
  }


  /** ********************************* RULES ENGINE PART *********** */
  /**
   * A reference to the engine used to fire the pre-parsed rules set.
   **/
  private IRuleEngine ruleEngine = null;
  private HashMap functionHandlers = null;
  /**
   * The state (props that can be referenced in a rule against the pre-parsed rules.
   */
  protected PriceListRulesState priceState = null;


  /** Fires the parsed rules for a price list against the current state.
   * The price list is included if any rule sets includePriceList to "true".
   *
   */

  protected boolean fireRules(IPriceListRuleSetBean ruleSet, HashMap functionHandlers)
     throws PricingEngineInternalException
  {

    // The engine is created once per manager and receives the function handlers only then; maps
    // passed on later calls are not given to it.
    if (ruleEngine == null)
    {

      try {
        ruleEngine = (IRuleEngine)
            OMWrapper.getObjectByName("com.selnolia.api.appservices.rulesEngine.IRuleEngine");
      } catch (ICCException ie) {
        throw new PricingEngineInternalException(ie);
      }

      ruleEngine.setFunctionHandlers(functionHandlers);
    }

    IProperty includePriceListProp = null;

    //TODO check that other scope probably needs to be initialized, really
    //TODO would be in global scope
    try
    {

      // The state is shared by every price list in one filtering call, so the includePriceList
      // value left by the previous price list is cleared before the rules run. Otherwise an
      // earlier "true" would carry over and include this list as well.
      includePriceListProp = priceState.getProperty("includePriceList");

      if (includePriceListProp != null)
      {
          includePriceListProp.setValue(null);
      }
    }
    catch (BadTypeException bte)
    {
      throw new PricingEngineInternalException(bte);
    }

    if(LOG.isDebugEnabled())
    {
        priceState.dumpState();
    }

    ruleEngine.runRules(priceState, ruleSet.getRules());

    if(LOG.isDebugEnabled())
    {
        priceState.dumpState();
    }

    ArrayList includePriceListProps =
        priceState.getMatchingProperties("includePriceList");

    // With no includePriceList entry at all the list is excluded, whereas a price list with no
    // rule source is included without firing anything.
    if (includePriceListProps == null)
    {
       return false;
    }

    boolean include = false;

    // One "true" among all includePriceList entries is enough, and later entries cannot undo it.
    // This is how a rule that grants access overrides earlier rules that deny it. A value that is
    // not a String fails at the cast.
    for (int i = 0; i < includePriceListProps.size(); i++)
    {

      IStateEntry se = (IStateEntry) includePriceListProps.get(i);
      IProperty incProp = se.getProperty();
      String includePriceListStr = (String) incProp.getValue();

      if (includePriceListStr != null && includePriceListStr.equals("true"))
      {
        include = true;
      }
    }

    return include;
  }

  /**
   * <p>Retrieves the rule set for a price list from the rule cache, parsing
   * the rules again when the cache is missing, empty or older than the rule file.</p>
   *
   * @param resolvedName - the pricelist rule filename resolved to work
   * across multiple environments
   * @param ruleFile - the rules file given the full path name
   * @param ruleReader - the rules to be parsed, given as an InputSource
   * @param priceListKey - the key of the price list
   * @param rulesLastModifiedDate - the last update time of the price list rules
   *
   * @return IPriceListRuleSetBean - the parsed rule set putting in the cache
   *
   * @throws PricingEngineInternalException - trouble parsing the rules
   *
   */
    protected IPriceListRuleSetBean getRulesForPriceList(String resolvedName, File ruleFile,
      InputSource ruleReader, Long priceListKey, long rulesLastModifiedDate)
                                  throws PricingEngineInternalException
  {
    IPriceListRuleSetBean loadedRules = null;

    //TODO -- do we need to exclude any type during synchronized context

      //Check and see if cached rules exist for this price list
      ruleCache = PriceListRuleCacheFactory.get(priceListKey);

      if (ruleCache != null)
      {
        // Holding the entry's monitor makes a second caller that found the same entry wait instead
        // of parsing the file at the same time. The replacement from getNew is filled while this
        // lock is still held. A price list with no entry at all is parsed without any lock.
        synchronized (ruleCache)
        {
          if ( (loadedRules = ruleCache.get()) != null)
          {

            // The cache's lastModified is the time of its last parse (see parseRulesAndCache), so
            // cached rules are reused only if they were parsed at or after the file's last
            // modification. The price list's rulesLastModifiedDate plays no part in this check.
            if (ruleCache.getLastModified() >= ruleFile.lastModified())
            {
              return loadedRules;
            }
            else
            {
              //Cache entry is too old. Reset the entry
              LOG.info("PRICE LIST RULES CACHE old, reloading " + resolvedName);
              ruleCache = PriceListRuleCacheFactory.getNew(priceListKey);
              return parseRulesAndCache(ruleFile, ruleReader, ruleCache, priceListKey, rulesLastModifiedDate);
            }
          }
          else
          {
           LOG.info("PRICE LIST RULES CACHE contains an empty cache for pricelist "
            + priceListKey + ", reloading " + resolvedName);

           return parseRulesAndCache(ruleFile, ruleReader, ruleCache, priceListKey, rulesLastModifiedDate);
          }
        }
      }
      else
      {

          LOG.info("PRICE LIST RULES CACHE does not contain " + resolvedName +
          "; loading rules");
          ruleCache = PriceListRuleCacheFactory.getNew(priceListKey);
          return parseRulesAndCache(ruleFile, ruleReader, ruleCache, priceListKey, rulesLastModifiedDate);
      }
 }

    private IPriceListRuleSetBean parseRulesAndCache(File ruleFile, InputSource ruleReader,
        IPriceListRuleCache ruleCache, Long priceListKey, long rulesLastModifiedDate)
            throws PricingEngineInternalException
  {
    IPriceListRuleSetBean parsedRules = parseRules(ruleFile, ruleReader, priceListKey, rulesLastModifiedDate);

      //Then update the cache entry
      ruleCache.setLastModified(System.currentTimeMillis());
      // A null rule set is stored as is; the next lookup sees an empty entry and parses again.
      ruleCache.put(parsedRules);
      return parsedRules;
  }


  /**
   * <p>Accepts a reference to the rules file and its InputSource and parses
   * the rules.</p>
   *
   * @param ruleFile - the file to be parsed (the same as given to the SAX InputSource reference)
   * @param ruleReader - an InputSource reference to the ruleset to be parsed
   * @param priceListKey - the key corresponding to the xml file ruleset
   * @param rulesLastModifiedDate - the last update time of the price list rules
   *
   * @return IPriceListRuleSetBean - the parsed rule loaded
   *
   * @throws PricingEngineInternalException - trouble parsing the rules
   *
   */

  protected IPriceListRuleSetBean parseRules(File ruleFile, InputSource ruleReader, Long priceListKey,
      long rulesLastModifiedDate) throws PricingEngineInternalException
  {
    ArrayList loadedRules = null;

    if (ruleReader == null )
    {
          throw new PricingEngineInternalException(
        rb.getString("CMGT_E_INVALID_RULE_READER"));
    }
    if(ruleFile == null )
    {
        throw new PricingEngineInternalException(
        rb.getString("CMGT_E_INVALID_RULE_FILE"));
    }
    try
    {
      //IGNTODO Maybe the parser used here should be renamed and shared
      //with Consyntree
      XMLReader ruleParser =
        XMLReaderFactory.createXMLReader(
          "org.apache.xerces.parsers.SAXParser");

      if (ruleParser == null)
      {
        throw new PricingEngineInternalException(
          rb.getString("CMGT_E_CREATING_XMLREADER"));
      }

      // do not resolve external entities from the rule files
      ruleParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
      ruleParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      PriceListRuleSetMaker ruleSetMaker =
        new PriceListRuleSetMaker(ruleParser, priceListKey, rulesLastModifiedDate);

      ruleSetMaker.setXMLLastModified(ruleFile.lastModified());

      ruleSetMaker.setCustomClassLoaderContext(customClassLoaderContext);

      ruleParser.setContentHandler(ruleSetMaker);
      ruleParser.setErrorHandler(ruleSetMaker);

      // This gives the parser a non-null system identifier, which SAX uses to name the source in
      // error locations and as the base for relative references.
      if(ruleReader.getSystemId() == null)
      {
           ruleReader.setSystemId("PriceListRuleManager");
      }

      ruleParser.parse(ruleReader);

      loadedRules = ruleSetMaker.getRuleSet();

      // A parse that produced no rules returns null instead of an empty rule set.
      if (loadedRules == null)
      {
        LOG.warn("Failed loading rules from file " +
          ruleFile.toString());
        return null;
      }

    }
    catch (SAXParseException saxE)
    {

      StringBuffer msg = new StringBuffer().append(
        "Error parsing rules in file " + ruleFile.toString());
      msg.append("at line: " + saxE.getLineNumber())
        .append(" column:" + saxE.getColumnNumber());
      msg.append("Details: " + saxE.getMessage());
      LOG.error(msg.toString());

      saxE.getException();
      saxE.printStackTrace();
      throw new PricingEngineInternalException(msg.toString());
    }
    catch(NullPointerException nullEx)
    {
        LOG.error("Missing rules? " + nullEx.toString());
        throw new PricingEngineInternalException(nullEx);
    }
    catch (SAXException saxE)
    {

      saxE.getException();
      throw new PricingEngineInternalException(saxE);
    }
    catch (Exception e)
    {
      throw new PricingEngineInternalException(e);
    }
    finally
    {
       // Only a character stream is closed here; a byte stream set on the InputSource is not
       // closed.
       try
       {
         if(ruleReader != null)
         {
            Reader in = ruleReader.getCharacterStream();
            if(in != null)
            {
               in.close();
            }
         }
       }
       catch(Exception closeEx)
       {
       LOG.warn(" Exception in closing the inputsource  " + closeEx.toString());
       }

    }

      PriceListRuleSetBean ruleSet = new PriceListRuleSetBean();
      ruleSet.setRules(loadedRules);

    return ruleSet;
  }

  public String[] getFunctionNames()
    throws SelnoliaException
  {

    HashMap handlers = getFunctionHandlers();
    Iterator i = handlers.keySet().iterator();
    // HashMap iteration order is unspecified, so the names come back in no fixed order.
    String[] vals = new String[handlers.keySet().size()];
    int j = 0;

    while (i.hasNext())
    {
      String key = (String) i.next();
      vals[j++] = key;
    }

    return vals;
  }

  public IState getCurrentState()
  {

    return priceState;
  }

  /**
   * 1000 * 60 * 20 = 1,200,000 ms, which is 20 minutes.
   */
  public static final long NUM_MILLIS_TO_EXPIRATION = 1000 * 60 * 20;

}
