/*
 * Collects the criteria of a query against a data list: named search parameters, data-service
 * queries with optional extra info under shared keys, date ranges, sort fields, a routed flag and
 * partner user details, all of which print writes to the debug log. String search values are
 * converted by reflection to the return type of the matching getter on the object bean that
 * corresponds to the list bean. Method lookups are cached by name in transient maps that come back
 * null after deserialization and are then rebuilt lazily. A list bean is required at construction,
 * and any later replacement must be of the same class.
 */
package com.selnolia.apps.commerce.query;

import com.selnolia.api.apps.commerce.IRouteStatusConstants;
import com.selnolia.api.apps.commerce.query.CommerceQueryException;
import com.selnolia.api.apps.commerce.query.ICommerceQuery;
import com.selnolia.api.apps.commerce.query.ICommerceQueryDateField;
import com.selnolia.api.apps.commerce.query.ICommerceQueryPartnerUserInfo;
import com.selnolia.api.apps.commerce.query.ICommerceQuerySortField;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.LightWeightShoppingCartsListBean;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommerceQuery implements ICommerceQuery, Serializable {

  private static final Logger log = LogManager.getLogger(CommerceQuery.class);

  protected HashMap                        searchParameters = new HashMap();
  protected HashMap                        dsQueries = new HashMap();
  protected HashMap                        extraInfoForDsQueries = new HashMap();
  protected ArrayList                      sortFields = new ArrayList();
  protected ArrayList                      dateFields = new ArrayList();
  /**
   * Name index over dateFields holding the last field added under each name, while getDateField
   * returns the first match in the list, so duplicate names can give different answers.
   */
  protected HashMap                        dateFieldsMap = new HashMap();
  protected Boolean                        isRouted = new Boolean(false);
  protected IDataList                      listBean = null;
  protected ICommerceQueryPartnerUserInfo  partnerUserInfo = null;
  /**
   * Keyed by method name alone, so of overloaded methods only the one getMethods lists last is
   * kept.
   */
  protected transient HashMap              commerceQueryMethods = new HashMap();
  protected transient HashMap              listBeanMethods = new HashMap();

  public CommerceQuery(IDataList listBean) throws CommerceQueryException {
    if(listBean == null)
      throw new CommerceQueryException("CMGT_E_COMMERCE_QUERY_INVALID_LIST");
    setListBean(listBean);

    //cache the commerceQueryMethods
    Method[] methods = this.getClass().getMethods();

    for(int i=0; i<methods.length; i++) {
      commerceQueryMethods.put(methods[i].getName(), methods[i]);
    }
  }

  public void setListBean(IDataList listBean) throws CommerceQueryException {
    if(listBean == null)
      throw new CommerceQueryException("CMGT_E_COMMERCE_QUERY_INVALID_LIST");

    // A replacement must have exactly the same class name; the cached getter map then still fits
    // and is not rebuilt.
    if(this.listBean !=null) {
      if(! listBean.getClass().getName().equals(this.listBean.getClass().getName()) )
        throw new CommerceQueryException("CMGT_E_COMMERCE_QUERY_INVALID_LIST");
      else
        this.listBean = listBean;
    }
    else {
      this.listBean = listBean;
      // Only the first list bean triggers the reflective scan of getters.
      initializeListBeanMethods();
    }
  }

  //initialize the listBeanMethods, used by addSearchParameter() to look up getter types
  protected void initializeListBeanMethods() {
    try {
      if(listBean==null)
        return;

      // Derive the object bean name from the list bean name (XListBean -> XBean)
      String listBeanName = listBean.getClass().getName();
      int index = listBeanName.indexOf("ListBean");
      // Everything from the first ListBean onward becomes Bean, e.g.
      // LightWeightShoppingCartsListBean gives LightWeightShoppingCartsBean; a name without
      // ListBean makes substring throw, which is caught and logged, leaving the map empty.
      String objectBeanName = listBeanName.substring(0, index) + "Bean";
      // Getters are read from an object-bean instance supplied by the object manager, not from the
      // list bean itself.
      Object objectBean = OMWrapper.getObjectByName(objectBeanName);

      Method [] methods = objectBean.getClass().getMethods();
      for(int i=0; i<methods.length; i++) {
        listBeanMethods.put(methods[i].getName(), methods[i]);
      }

    } catch(Exception e) {
        log.error(e.getMessage());
    }
  }

  protected HashMap getListBeanMethods() {
    // The field is transient, so it is null only after deserialization, when it is recreated and
    // refilled.
    if(listBeanMethods != null)
      return listBeanMethods;

    listBeanMethods = new HashMap();
    initializeListBeanMethods();
    return listBeanMethods;
  }

  protected HashMap getCommerceQueryMethods() {
    if(commerceQueryMethods != null)
      return commerceQueryMethods;

    commerceQueryMethods = new HashMap();

    //cache the commerceQueryMethods
    Method[] methods = this.getClass().getMethods();

    for(int i=0; i<methods.length; i++) {
      commerceQueryMethods.put(methods[i].getName(), methods[i]);
    }
    return commerceQueryMethods;
  }

  public IDataList getListBean() {
    return listBean;
  }

  public void setPartnerUserInfo(ICommerceQueryPartnerUserInfo  partnerUserInfo) {
    this.partnerUserInfo = partnerUserInfo;
  }

  public ICommerceQueryPartnerUserInfo getPartnerUserInfo() {
    return partnerUserInfo;
  }

  public void addSearchParameter(String  searchParameter,
                                 String  value) {
    try {

      // Blank or null values are dropped without touching an existing entry.
      if(value == null || value.trim().length()==0)
        return;

      String methodName = "get" + searchParameter;
      Method method = (Method)getListBeanMethods().get(methodName);
      // Fall back to the "getTemp" getter
      if(method == null) {
        methodName = "getTemp" + searchParameter;
        method = (Method)getListBeanMethods().get(methodName);
        if(method==null) {
          log.debug("Didnt add " + searchParameter);
          return;
        }
      }
      // The getter's return type picks the stored type through its single-String constructor, e.g.
      // a Long getter and value 42 store new Long(42); a primitive return type has no
      // constructors, so nothing is added.
      Class paramType = method.getReturnType();
      if(paramType!=null) {
            Class paramsToConstructor[] = new Class[1];
            paramsToConstructor[0] = value.getClass();

            Constructor constructor = paramType.getConstructor(paramsToConstructor);

            Object args[] = new Object[1];
            args[0] = value;

            Object valueOfParam = constructor.newInstance(args);
            log.debug("Added " + searchParameter);

            // valueOfParam is typed Object, so this call binds to the Object overload and stores
            // the value instead of recursing.
            addSearchParameter(searchParameter, valueOfParam);
      }
    }
    catch(Exception e) {
      // Missing constructors and unparseable values land here and are only logged.
      log.info(e.getMessage());
    }
  }

  public void addSearchParameter(String searchParameter, Object value) {
    searchParameters.put(searchParameter, value);
  }

  public Object removeSearchParameter(String searchParameter) {
    return searchParameters.remove(searchParameter);
  }

  public Object getSearchParameter(String parameterName) {
    return searchParameters.get(parameterName);
  }

  public HashMap getSearchParameters() {
    return searchParameters;
  }

  public void addDsQuery(String key, IDsQuery dsQuery, Object extraInfo) {
    if(key == null || key.trim().length() == 0)
      return;

    // A blank key or null query is ignored; extra info is stored only when non-null, so re-adding
    // a key with null extra info keeps the earlier extra info.
    if(dsQuery != null) {
      dsQueries.put(key, dsQuery);
      if(extraInfo != null)
        extraInfoForDsQueries.put(key, extraInfo);
    }
  }

  public IDsQuery removeDsQuery(String key) {
    // Removes the extra info with the query so both maps stay keyed alike.
    extraInfoForDsQueries.remove(key);
    return (IDsQuery)dsQueries.remove(key);
  }

  public HashMap getDsQueries() {
    return dsQueries;
  }

  public Object getExtraInfoForDsQueryMap() {
    return extraInfoForDsQueries;
  }

  public Object getExtraInfoForDsQuery(String key) {
    if(key == null || key.trim().length() == 0)
      return null;
    return extraInfoForDsQueries.get(key);
  }

  public void setIsRouted(Boolean isRouted) {
    this.isRouted = isRouted;
  }

  public Boolean getIsRouted() {
    return isRouted;
  }

  public void addDateField(ICommerceQueryDateField dateField) {
    dateFields.add(dateField);
    // An unnamed date field stays in the list but cannot be found through the map or getDateField.
    if(dateField.getDateFieldName() != null)
      dateFieldsMap.put(dateField.getDateFieldName(), dateField);
  }

  public ICommerceQueryDateField getDateField(String dateFieldName) {
    int noDateFields = dateFields.size();

    for(int i=0; i<noDateFields; i++) {
      ICommerceQueryDateField dateField = (ICommerceQueryDateField)dateFields.get(i);
      if((dateField.getDateFieldName() != null) &&
         (dateField.getDateFieldName().equals(dateFieldName) == true)) {
        return dateField;
      }
    }
    return null;
  }

  public ArrayList getDateFields() {
    return dateFields;
  }

  public HashMap getDateFieldsMap() {
    return dateFieldsMap;
  }

  public void addSortField(ICommerceQuerySortField sortField) {
    sortFields.add(sortField);
  }

  public void addSortField(String sortFieldName, Boolean sortOrder) {
    try {
      // Any failure creating or filling the sort field is swallowed and nothing is added.
      ICommerceQuerySortField commerceSortField = (ICommerceQuerySortField)OMWrapper.getObject(ICommerceQuerySortField.class);
      commerceSortField.setSortField(sortFieldName);
      commerceSortField.setSortOrder(sortOrder);
      addSortField(commerceSortField);
    }
    catch(Exception e) { }
  }

  public ArrayList getSortFields() {
    return sortFields;
  }

  public void clearSortFields() {
    sortFields.clear();
  }

  public void print() {
    HashMap srchParams = getSearchParameters();
    Set keys = srchParams.keySet();
    Iterator iter = keys.iterator();
    while(iter.hasNext()) {
      String key = (String)iter.next();
      Object value = srchParams.get(key);
      if(value != null) {
        log.debug(key + " : " + value.toString());
      }
    }
    Boolean isRouted = getIsRouted();
    if((isRouted != null) &&
       (isRouted.booleanValue() == true)) {
       // A routed query is reported as matching either of the two routed status codes.
       log.debug("RouteStatusCode :" + IRouteStatusConstants.ROUTED + " OR " + IRouteStatusConstants.ROUTED_NEW);
    }
    ICommerceQueryPartnerUserInfo partnerUserInfo = getPartnerUserInfo();
    if(partnerUserInfo != null) {
      partnerUserInfo.print();
    }

    HashMap dsQueries = getDsQueries();
    if(dsQueries != null) {
      keys = dsQueries.keySet();
      iter = keys.iterator();
      while(iter.hasNext()) {
        String key = (String)iter.next();
        log.debug("Query Added For Key: " + key);
        Object o = getExtraInfoForDsQuery(key);
        if(o != null) {
          log.debug("Extra Info For Key: " + key + " " + o.toString());
        }
        IDsQuery dsQuery = (IDsQuery)dsQueries.get(key);
      }
    }

    ArrayList dates = getDateFields();
    int noDateFields = dates.size();
    for(int i=0; i<noDateFields; i++) {
      ICommerceQueryDateField dateField = (ICommerceQueryDateField)dates.get(i);
      log.debug(dateField.getDateFieldName() + " : ");
      if(dateField.getStartDate() != null) {
        log.debug(" > " + dateField.getStartDate());
      }
      if(dateField.getEndDate() != null) {
        log.debug(" < " + dateField.getEndDate());
      }
      log.debug("");
    }

    ArrayList sorts = getSortFields();
    int noSortFields = sorts.size();
    // With no sort fields, reports the default sort field and order the object manager supplies
    // for the interface name, if it can be obtained.
    if(noSortFields == 0){
      try{
        ICommerceQuerySortField commerceSortField = (ICommerceQuerySortField)OMWrapper.getObjectByName("com.selnolia.api.apps.commerce.query.ICommerceQuerySortField");
        log.debug("No Sort Field Specified : - Will Use " + commerceSortField.getSortField() + " In Order " + commerceSortField.getSortOrder());
      }
      catch(Exception e){
        log.debug("No Sort Field Specified ");
      }
    }

    for(int i=0; i<noSortFields; i++) {
      ICommerceQuerySortField sortField = (ICommerceQuerySortField)sorts.get(i);
      log.debug("Sort By " + sortField.getSortField() + " In Order " + sortField.getSortOrder());
    }
  }

  //test
  public static void main(String[] args) {
      try {
          // Prints the parameter type names of each public method, one method per line.
          CommerceQuery query = new CommerceQuery(new LightWeightShoppingCartsListBean());
          Method[] methods = query.getClass().getMethods();
          for(int i=0; i<methods.length; i++) {
            Class[] params = methods[i].getParameterTypes();
            for(int j=0; j<params.length; j++) {
              System.out.print(params[j].getName() + " ");
            }
            System.out.println("");
          }
      }catch(Exception e) {}
  }
}
