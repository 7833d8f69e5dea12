package com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI;

import com.selnolia.api.apps.pricingMgr.IAuxiliaryPrices;
import com.selnolia.api.apps.pricingMgr.IPriceType;
import com.selnolia.api.apps.pricingMgr.IPriceTypeHelper;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceListLines;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPricingEventProducer;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminException;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.pricingMgr.pmSelnolia.core.PricingMgrHelper;
import com.selnolia.bean.simple.AuxPriceLineBean;
import com.selnolia.bean.simple.AuxPriceLineListBean;
import com.selnolia.bean.simple.IAccPriceListLine;
import com.selnolia.bean.simple.IRdAuxPriceLineList;
import com.selnolia.bean.simple.IRdPriceListLineList;
import com.selnolia.bean.simple.PriceLineBean;
import com.selnolia.bean.simple.PriceListLineBean;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.reference.apps.pricingMgr.pricingAdmin.bean.PriceLineAuxPricesBean;
import com.selnolia.reference.apps.pricingMgr.pricingAdmin.bean.PriceLinesBean;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads, clones, creates, updates and deletes auxiliary price lines hung under a parent price list
 * line by ParentLineKey. Store failures are rethrown as PricingAdminException.
 */
public class AuxiliaryPrices implements IAuxiliaryPrices {
  private static final Logger LOG = LogManager.getLogger(AuxiliaryPrices.class);
  public AuxiliaryPrices() {}


  public void deleteAuxiliaryPrices(ArrayList priceLineKeys) throws PricingAdminException {
    deleteAuxiliaryPrices(priceLineKeys, null);
  }

  public void deleteAuxiliaryPrices(ArrayList priceLineKeys, ArrayList priceTypeCodes) throws PricingAdminException {
    try {
      AuxPriceLineListBean auxPrices = (AuxPriceLineListBean)OMWrapper.getObject(AuxPriceLineListBean.class);
      IDsQuery dq = getAuxPricesQueryByParentLineKeys(priceLineKeys);
      if (dq == null) {
        return;
      }
      // A null or empty code list deletes aux prices of every type under the given parents.
      if ((priceTypeCodes != null) && (priceTypeCodes.size() > 0)) {
        IDsQuery subQuery = null;
        ListIterator ptIter = priceTypeCodes.listIterator();
        while (ptIter.hasNext()) {
          subQuery = QueryHelper.addWhereClause(subQuery,
                                                DsQueryOperators.OR,
                                                "PTypeCode",
                                                DsQueryOperators.EQUALS,
                                                (Long)ptIter.next());
        }
        dq = QueryHelper.joinWhereClauses(dq, DsQueryOperators.AND, subQuery);
      }
      DataContext context = new DataContext();
      context.setNumPerPage(-1);
      context.setMaxResults(-1);
      auxPrices.restore(context, dq);
      // Erase and persist run only when something was restored, so an empty match leaves the store
      // untouched.
      if (auxPrices.getCount() > 0) {
        auxPrices.erase();
        auxPrices.persist();
      }
    } catch (ICCException icce) {
      throw new PricingAdminException(icce);
    }
  }

  public void deleteAuxPricesWithKeys(ArrayList pricelineKeys) throws PricingAdminException {
    AuxPriceLineListBean prices = null;
    try {
      prices = (AuxPriceLineListBean)OMWrapper.getObject(AuxPriceLineListBean.class);
      // Selects aux lines by their own keys, unlike deleteAuxiliaryPrices, which selects by parent
      // line key.
      IDsQuery dq = getPricesQueryByPriceLineKeys(pricelineKeys);
      if (dq == null) {
        return;
      }
      DataContext context = new DataContext();
      context.setNumPerPage(-1);
      context.setMaxResults(-1);
      prices.restore(context, dq);
      if (prices.getCount() > 0) {
        ListIterator auxIter = prices.getIterator();
        // The pricing event uses the SKU and price list of the first restored line only. It is
        // raised before the lines are erased.
        AuxPriceLineBean price = (AuxPriceLineBean)auxIter.next();
        PricingEventProducer eventProd = new PricingEventProducer();
        eventProd.createProductPricingModifiedEvent(price.getSKU(), price.getPriceListKey());
        prices.erase();
        prices.persist(new DataContext());
      }
    } catch (ICCException oe) {
      throw new PricingAdminException(oe);
    }
  }

  public IRdAuxPriceLineList getAuxPricelinesForPrices(PriceLinesBean priceLines) throws PricingAdminException {
    // Null or empty input returns null rather than an empty list.
    if ((priceLines != null) && (priceLines.getCount() > 0)) {
      ArrayList priceLineKeys = new ArrayList();
      PriceLineBean plBean = null;
      ListIterator li = priceLines.getListIterator();
      while (li.hasNext()) {
        plBean = (PriceLineBean)li.next();
        priceLineKeys.add(plBean.getPriceListLineKey());
      }
      return getAuxPricelinesForPriceLineKeys(priceLineKeys);
    }
    return null;
  }

  public IRdAuxPriceLineList getAuxPricelinesForPrices(IRdPriceListLineList priceLines) throws PricingAdminException {
    // Null or empty input returns null rather than an empty list.
    if ((priceLines != null) && (priceLines.getCount() > 0)) {
      ArrayList priceLineKeys = new ArrayList();
      PriceListLineBean plBean = null;
      ListIterator li = priceLines.getIterator();
      while (li.hasNext()) {
        plBean = (PriceListLineBean)li.next();
        priceLineKeys.add(plBean.getPriceListLineKey());
      }
      return getAuxPricelinesForPriceLineKeys(priceLineKeys);
    }
    return null;
  }

  protected IRdAuxPriceLineList getAuxPricelinesForPriceLineKeys(ArrayList priceLineKeys) throws PricingAdminException {
    try {
      AuxPriceLineListBean auxPrices = (AuxPriceLineListBean)OMWrapper.getObject(AuxPriceLineListBean.class);
      IDsQuery dq = getAuxPricesQueryByParentLineKeys(priceLineKeys);
      DataContext context = new DataContext();
      context.setNumPerPage(-1);
      context.setMaxResults(-1);
      auxPrices.restore(context, dq);
      return auxPrices;
    } catch (ICCException oe) {
      throw new PricingAdminException(oe);
    }
  }

  /*
   * Retrieve all auxiliary prices related to the specified parent price
   * @param The auxiliary price's parent PriceListLineKey
   * @return The AuxPriceLineListBean with auxiliary prices.
   */
  public AuxPriceLineListBean getAuxiliaryPricesByParentPriceLine (Long parentLineKey) throws
    PricingAdminException {
    AuxPriceLineListBean listBean = null;
    try {
      listBean = (AuxPriceLineListBean)OMWrapper.getObject(AuxPriceLineListBean.class);
      IDsQuery dq = QueryHelper.newWhereClause("ParentLineKey", DsQueryOperators.EQUALS, parentLineKey);
      DataContext context = new DataContext();
      context.setNumPerPage(-1);
      context.setMaxResults(-1);
      listBean.restore(context, dq);
    }
    catch(ICCException icce) {
      throw new PricingAdminException(icce);
    }
    return listBean;
  }

  /**
   * Every line gets the same parent key, dates and supplier; the rest of each line is copied from
   * its source.
   */
  public AuxPriceLineListBean cloneAuxPriceLineListBean(AuxPriceLineListBean auxListBean, Long parentLineKey, Timestamp startDate, Timestamp endDate, Long supplierID) throws ICCException {
    AuxPriceLineListBean listBean = (AuxPriceLineListBean)OMWrapper.getObject(AuxPriceLineListBean.class);
    AuxPriceLineBean auxBean = null;
    AuxPriceLineBean clonedBean = null;
    ListIterator li = auxListBean.getIterator();
    while (li.hasNext()) {
      auxBean = (AuxPriceLineBean)li.next();
      clonedBean = cloneAuxLineBean(auxBean, parentLineKey, startDate, endDate, supplierID);
      listBean.addAuxPriceLine(clonedBean);
    }
    return listBean;
  }
  
  /**
   * Builds new, unpersisted beans; auxListBean itself is left untouched.
   */
  public AuxPriceLineListBean cloneAuxPriceLineListBean(AuxPriceLineListBean auxListBean) throws ICCException {
    AuxPriceLineListBean listBean = (AuxPriceLineListBean)OMWrapper.getObject(AuxPriceLineListBean.class);
    AuxPriceLineBean auxBean = null;
    AuxPriceLineBean clonedBean = null;
    ListIterator li = auxListBean.getIterator();
    while (li.hasNext()) {
      auxBean = (AuxPriceLineBean)li.next();
      clonedBean = cloneAuxLineBean(auxBean);
      listBean.addAuxPriceLine(clonedBean);
    }
    return listBean;
  }

  /**
   * Makes a copy for a new parent line. PriceListLineKey is left unset, the dates, supplier and
   * parent are replaced by the arguments, and the owner and audit users become the current session
   * user. The clone is not persisted.
   */
  protected AuxPriceLineBean cloneAuxLineBean(AuxPriceLineBean auxBean,
                                              Long parentLineKey,
                                              Timestamp startDate,
                                              Timestamp endDate,
                                              Long supplierID) throws ICCException {
    AuxPriceLineBean clonedBean = (AuxPriceLineBean)OMWrapper.getObject(AuxPriceLineBean.class);
    Long currentUserKey = SelnoliaAppEnv.getCurrentSession().getUser().getUserKey();
    clonedBean.setPriceListKey(auxBean.getPriceListKey());
    clonedBean.setSKU(auxBean.getSKU());
    clonedBean.setUnitListPrice(auxBean.getUnitListPrice());
    clonedBean.setDiscount(auxBean.getDiscount());
    clonedBean.setPriceDifference(auxBean.getPriceDifference());
    clonedBean.setObsoleteDate(auxBean.getObsoleteDate());
    clonedBean.setOwnedBy(currentUserKey);
    clonedBean.setUpdatedBy(currentUserKey);
    clonedBean.setCreatedBy(currentUserKey);
    clonedBean.setActiveFlag(auxBean.getActiveFlag());
    clonedBean.setPricingStatus(auxBean.getPricingStatus());
    clonedBean.setRuleType(auxBean.getRuleType());
    clonedBean.setStartDate(startDate);
    clonedBean.setEndDate(endDate);
    clonedBean.setSupplierID(supplierID);
    clonedBean.setPTypeCode(auxBean.getPTypeCode());
    clonedBean.setParentLineKey(parentLineKey);
    clonedBean.setRuleVariable(auxBean.getRuleVariable());
    clonedBean.setRuleConstant(auxBean.getRuleConstant());
    clonedBean.setSecondRuleVariable(auxBean.getSecondRuleVariable());
    clonedBean.setSecondRuleConstant(auxBean.getSecondRuleConstant());
    clonedBean.setReplacesKey(auxBean.getReplacesKey());
    clonedBean.setSupplierContract(auxBean.getSupplierContract());
    clonedBean.setCost(auxBean.getCost());
    clonedBean.setPTypeString(auxBean.getPTypeString());
    return clonedBean;
  }

  /**
   * Field-for-field copy that keeps the PriceListLineKey, parent and audit users. Persisting it
   * would therefore refer to the same line key as auxBean.
   */
  public AuxPriceLineBean cloneAuxLineBean(AuxPriceLineBean auxBean) throws ICCException {
    AuxPriceLineBean clonedBean = (AuxPriceLineBean)OMWrapper.getObject(AuxPriceLineBean.class);
    clonedBean.setPriceListKey(auxBean.getPriceListKey());
    clonedBean.setSKU(auxBean.getSKU());
    clonedBean.setUnitListPrice(auxBean.getUnitListPrice());
    clonedBean.setDiscount(auxBean.getDiscount());
    clonedBean.setPriceDifference(auxBean.getPriceDifference());
    clonedBean.setObsoleteDate(auxBean.getObsoleteDate());
    clonedBean.setOwnedBy(auxBean.getOwnedBy());
    clonedBean.setUpdatedBy(auxBean.getUpdatedBy());
    clonedBean.setCreatedBy(auxBean.getCreatedBy());
    clonedBean.setActiveFlag(auxBean.getActiveFlag());
    clonedBean.setPricingStatus(auxBean.getPricingStatus());
    clonedBean.setRuleType(auxBean.getRuleType());
    clonedBean.setStartDate(auxBean.getStartDate());
    clonedBean.setEndDate(auxBean.getEndDate());
    clonedBean.setSupplierID(auxBean.getSupplierID());
    clonedBean.setPTypeCode(auxBean.getPTypeCode());
    clonedBean.setParentLineKey(auxBean.getParentLineKey());
    clonedBean.setPriceListLineKey(auxBean.getPriceListLineKey());
    clonedBean.setRuleVariable(auxBean.getRuleVariable());
    clonedBean.setRuleConstant(auxBean.getRuleConstant());
    clonedBean.setSecondRuleVariable(auxBean.getSecondRuleVariable());
    clonedBean.setSecondRuleConstant(auxBean.getSecondRuleConstant());
    clonedBean.setReplacesKey(auxBean.getReplacesKey());
    clonedBean.setSupplierContract(auxBean.getSupplierContract());
    clonedBean.setCost(auxBean.getCost());
    clonedBean.setPTypeString(auxBean.getPTypeString());
    return clonedBean;
  }

  /*
   * Query to retrieve auxiliary prices that have the same price type, parent
   * price and same product for the specified parent price and price type.
   */
  protected IDsQuery getAuxPriceQueryByParentAndType (PriceLineBean parentPriceline, Long priceTypeCode) {
    IDsQuery q1 = null;
    IDsQuery q = null;
    Long parentKey = parentPriceline.getPriceListLineKey();
    String sku = parentPriceline.getSKU();
    Long priceListKey = parentPriceline.getPriceListKey();
    q = QueryHelper.newWhereClause("ParentLineKey", DsQueryOperators.EQUALS, parentKey);
    q1 = QueryHelper.newWhereClause("PTypeCode", DsQueryOperators.EQUALS, priceTypeCode);
    q = QueryHelper.joinWhereClauses(q, DsQueryOperators.AND, q1);
    q1 = QueryHelper.newWhereClause("SKU", DsQueryOperators.EQUALS, sku);
    q = QueryHelper.joinWhereClauses(q, DsQueryOperators.AND, q1);
    q1 = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, priceListKey);
    q = QueryHelper.joinWhereClauses(q, DsQueryOperators.AND, q1);
    return q;
  }

  /**
   * Returns null for a null or empty key list. Some callers pass that null straight on to restore or
   * to a join.
   */
  protected IDsQuery getAuxPricesQueryByParentLineKeys(ArrayList priceLineKeys) {
    IDsQuery q1 = null;
    IDsQuery q2 = null;
    boolean firstIteration = true;
    if (priceLineKeys != null) {
      for (int i = 0; i < priceLineKeys.size(); i++) {
        q2 = QueryHelper.newWhereClause("ParentLineKey", DsQueryOperators.EQUALS, (Long)priceLineKeys.get(i));
        if (firstIteration) {
          q1 = q2;
          firstIteration = false;
        } else {
          q1 = QueryHelper.joinWhereClauses(q1, DsQueryOperators.OR, q2);
        }
      }
    }
    return q1;
  }

  /*
   * Internal method called by addNewAuxPrice(). Extracts the data from oneTimePrice and
   * creates and persists a new auxiliary price line associated with oneTimePrice.
   * @param priceTypeCode The price type code
   * @param unitListPrice The auxiliary price's list price
   * @param discount The auxiliary price's discount
   * @param priceDifference The auxiliary price's price difference
   * @param oneTimePrice The price that the new auxiliary price line will be associated
   *        to by ParentLineKey.
   * @return The newly created auxiliary pricelineBean, or null if oneTimePrice is not
   *         a one time price
   */
  protected AuxPriceLineBean createNewAuxPriceFromOneTimePrice (Long priceTypeCode, BigDecimal unitListPrice, BigDecimal discount,
    BigDecimal priceDifference, PriceLineBean oneTimePrice) throws PricingAdminException {
    AuxPriceLineBean newBean = null;
    try{
      IPriceListLines priceLinesAPI = (IPriceListLines)OMWrapper.getObject(IPriceListLines.class);
      // A non one time parent returns null before anything is built or persisted.
      if(!priceLinesAPI.isOneTimePrice(oneTimePrice)){
        return null;
      }
      newBean = (AuxPriceLineBean)OMWrapper.getObject(AuxPriceLineBean.class);
      newBean = (AuxPriceLineBean)OMWrapper.getObject(AuxPriceLineBean.class);
      newBean.setParentLineKey(oneTimePrice.getPriceListLineKey());
      newBean.setPTypeCode(priceTypeCode);
      newBean.setUnitListPrice(unitListPrice);
      newBean.setDiscount(discount);
      newBean.setPriceDifference(priceDifference);
      // The aux line takes its dates, status, SKU, supplier and price list from the parent, so it
      // follows the parent's schedule.
      newBean.setStartDate(oneTimePrice.getStartDate());
      newBean.setEndDate(oneTimePrice.getEndDate());
      newBean.setObsoleteDate(oneTimePrice.getObsoleteDate());
      newBean.setPricingStatus(oneTimePrice.getPricingStatus());
      newBean.setSKU(oneTimePrice.getSKU());
      newBean.setSupplierContract(oneTimePrice.getSupplierContract());
      newBean.setSupplierID(oneTimePrice.getSupplierID());
      newBean.setPriceListKey(oneTimePrice.getPriceListKey());
      newBean.setRuleType(oneTimePrice.getRuleType());
      Long currentUserKey = SelnoliaSession.getCurrentSession().getUser().getUserKey();
      newBean.setCreatedBy(currentUserKey);
      newBean.setUpdatedBy(currentUserKey);
      newBean.setOwnedBy(currentUserKey);
      newBean.setActiveFlag("Y");
      if (LOG.isDebugEnabled()) {
        LOG.debug("New auxiliary price line bean = "+ newBean);
      }
      // Persisted immediately, unlike the in-memory changes made by
      // updateAuxPricesForOneTimePrice.
      newBean.persist(new DataContext());
    }
    catch(ICCException de){
      throw new PricingAdminException(de);
    }
    return newBean;
  }

  /*
   * Called by updateExistingPriceline(). Updates and persists a single
   * auxiliary pricelineBean
   * @param plBean The auxiliary priceline to be updated
   * @param unitListPrice The auxiliary price's new list price
   * @param discount The auxiliary price's new discount
   * @param priceDifference The auxiliary price's new price difference
   */
  public AuxPriceLineBean updateAuxPriceline(AuxPriceLineBean plBean,
                                             BigDecimal unitListPrice,
                                             BigDecimal discount, BigDecimal priceDifference) throws PricingAdminException{
    try{
      plBean.setUnitListPrice(unitListPrice);
      plBean.setDiscount(discount);
      plBean.setPriceDifference(priceDifference);
      if (LOG.isDebugEnabled()) {
        LOG.debug("Persisting updated bean as follows: ");
        LOG.debug(plBean);
      }
      // Persists right away. Null arguments overwrite the stored values with null.
      plBean.persist(null);
    }catch(ICCException de){
      throw new PricingAdminException(de);
    }
    return plBean;
  }

  /*
   * Called by updateAuxPricesFromList(). Adds a new auxPrice based on newly entered
   * AuxPriceLine data from the user and data from the existing one time
   * PriceLine.
   */
  public void addNewAuxPrice(AuxPriceLineBean auxInfo, PriceLineBean oneTimePrice)
    throws PricingAdminException{
    // The created bean is discarded. If oneTimePrice is not a one time price, nothing is created
    // and the caller gets no signal.
    createNewAuxPriceFromOneTimePrice(auxInfo.getPTypeCode(), auxInfo.getUnitListPrice(),
                                              auxInfo.getDiscount(), auxInfo.getPriceDifference(), oneTimePrice);
  }

  /*
   * Checks the current set of auxiliary prices to see
   * which ones are "missing": Return list is modified to include empty (special) auxiliary
   * pricelineBeans that the user need not fill in but which will be available so that
   * updateAuxPricesFromList() will recognize that an add is required on the missing price type.
   * @param currentPrices A list of currently existing auxiliary prices, not
   *      necessarily for all price types.
   * @return A (disconnected) AuxPriceLineListBean with special entries added to
   *      fill in missing pricetypes.
   */
  public AuxPriceLineListBean addMissingPriceTypes(AuxPriceLineListBean currentPrices)
    throws PricingAdminException {
    // Both the price types and the current prices are walked in a single pass with one shared
    // iterator, so this relies on both lists being in ascending price type code order; the shared
    // iterator is never reset between price types.
    Vector priceTypes = getVectorOfPriceTypes();
    AuxPriceLineBean beanForMissingPriceType  = null;
    AuxPriceLineListBean existingPrices = null;
    try {
      // The dummies are inserted into this fresh list filled from currentPrices, not into
      // currentPrices. A null currentPrices leaves it empty.
      existingPrices = (AuxPriceLineListBean)OMWrapper.getObject(AuxPriceLineListBean.class);
      if (currentPrices != null) {
        currentPrices.copyBean(existingPrices, false, true);
      }
    } catch (ICCException oe) {
      throw new PricingAdminException(oe);
    }
    ListIterator existingPriceIter = existingPrices.getIterator();
    ListIterator priceTypesIter = priceTypes.listIterator();
    while (priceTypesIter.hasNext()){
      IPriceType nextPriceTypeObj = (IPriceType)priceTypesIter.next();
      Long nextPriceTypeCode = nextPriceTypeObj.getPriceTypeCode();
      beanForMissingPriceType = null;
      // Holds -1 when the inner loop reads no element, so the check after the loop treats the type
      // as missing, as long as codes are above -1.
      Long existingPriceTypeCode = new Long(-1);
      while(existingPriceIter.hasNext()){
        AuxPriceLineBean nextExistingPrice = (AuxPriceLineBean)existingPriceIter.next();
        existingPriceTypeCode = nextExistingPrice.getPTypeCode();
        // If exists, exit out of the loop.
        if(existingPriceTypeCode.compareTo(nextPriceTypeCode) >  0){
          // You've gone too far, add the item, and move the iterator back.
          existingPriceIter.previous();
          beanForMissingPriceType =createDummyBean(nextPriceTypeObj);
          // You've added the new item, now move forward again.
          existingPriceIter.add(beanForMissingPriceType);
          existingPriceIter.next();
          // Since you've passed the value, move out of the inner loop, no need go
          // any further.
          break;
        }else if (existingPriceTypeCode.compareTo(nextPriceTypeCode) == 0){
          // Match found, stop the inner loop.
          break;
        }
      }
      // Once you've reached the end, or appropriate place, see if we've missed
      // the list item altogether.
      // If you still haven't added the missing item, you need to do so now, either
      // because you've reached the end of the list, or you've gone way beneath the
      // value representing the item, and need to add the item.
      if(nextPriceTypeCode.compareTo(existingPriceTypeCode) > 0){
         beanForMissingPriceType = createDummyBean(nextPriceTypeObj);
         existingPriceIter.add(beanForMissingPriceType);
         existingPriceIter.next();
      }
    }
    return existingPrices;
  }

  /*
   * Called by addMissingPriceTypes(). Creates empty AuxPriceLineBeans for display.
   * They have no priceListLineKey, so updateAuxPricesFromList() adds them as new prices.
   */
  protected AuxPriceLineBean createDummyBean(IPriceType priceType)
    throws PricingAdminException{
    Long priceTypeCode = priceType.getPriceTypeCode();
    AuxPriceLineBean plBean = null;
    try{
      plBean = (AuxPriceLineBean)OMWrapper.getObject(AuxPriceLineBean.class);
      plBean.setPTypeCode(priceTypeCode);
      plBean.setPTypeString(priceType.getPriceTypeDescription());
      plBean.setDiscount(null);
      plBean.setPriceDifference(null);
    }catch(ICCException e){
      throw new PricingAdminException(e);
    }
    return plBean;
  }

  /*
   * Returns a vector of all price types
   */
  protected Vector getVectorOfPriceTypes() throws PricingAdminException{
    // The failure is wrapped here, because the lookup of the helper is the only step here that
    // declares ICCException.
    IPriceTypeHelper priceHelper = null;
    try {
      priceHelper = (IPriceTypeHelper)OMWrapper.getObject(IPriceTypeHelper.class);
    } catch (ICCException e) {
      throw new PricingAdminException(e);
    }
    return priceHelper.getAllPriceTypes();
  }

  /*
   * Iterates over the list it takes as a parameter and updates the auxiliary prices
   * of the one time price. The pricelineKey of each pricelineBean contained in the
   * list is the key of the AuxPriceLineBean to be updated. If the supplied key is
   * null, a new auxiliary price is created for the one time price. If the one time
   * price is currently active, a product pricing modified event is raised.
   * @param existingAuxPricelines The currently existing auxiliary prices.
   * @param updateInfo The list containing auxiliary pricelineBeans to be added
   * or updated.
   * @param oneTimePrice The one time price the auxiliary prices belong to.
   */
  public void updateAuxPricesFromList(AuxPriceLineListBean existingAuxPricelines,
                                      ArrayList updateInfo, PriceLineBean oneTimePrice)
                                      throws PricingAdminException {
    if(existingAuxPricelines == null){
      throw new PricingAdminException("updateAuxPricesFromList parameter existingAuxPricelines has null value.");
    }
    if(updateInfo == null){
      throw new PricingAdminException("updateAuxPricesFromList parameter updateInfo has null value.");
    }
    if(oneTimePrice == null){
      throw new PricingAdminException("updateAuxPricesFromList parameter oneTimePrice has null value.");
    }
    ListIterator li = updateInfo.listIterator();
    while(li.hasNext()){
      AuxPriceLineBean plBean = (AuxPriceLineBean)li.next();
      Long lineKey = plBean.getPriceListLineKey();
      // A null key marks a row still to be created, such as a dummy from addMissingPriceTypes. Any
      // other key must match an existing aux line, or updateExistingPriceline throws.
      if(lineKey == null){
        addNewAuxPrice(plBean, oneTimePrice);
      } else {
        updateExistingPriceline(plBean, existingAuxPricelines);
      }
    }
    // Decide if we should force an event...
    Timestamp currentTime = new Timestamp((new Date()).getTime());
    Timestamp startDate = oneTimePrice.getStartDate();
    Timestamp endDate = oneTimePrice.getEndDate();
    // If we're currently in the active schedule...
    if( ((startDate == null) || (currentTime.compareTo(startDate) >= 0))
            &&
        ((endDate == null) || (currentTime.compareTo(endDate) <= 0)) ){
      // Create the catalog update event by creating a PricingEventProducer.
      try{
        IPricingEventProducer eventProd =
        (IPricingEventProducer)OMWrapper.getObject(IPricingEventProducer.class);
        eventProd.createProductPricingModifiedEvent(oneTimePrice.getSKU(),
                                                    oneTimePrice.getPriceListKey());
      }catch(ICCException e){
        throw new PricingAdminException(e);
      }
    }
  }

  /*
   * Called by updateAuxPricesFromList(). Every bean in existingAuxPricelines whose
   * priceListLineKey matches the one in updateBean is updated; if none matches,
   * an exception is thrown.
   */
  protected void updateExistingPriceline(AuxPriceLineBean updateBean,
                                         AuxPriceLineListBean existingAuxPricelines) throws PricingAdminException {
    if(updateBean == null){
      throw new PricingAdminException("updateExistingPriceline parameter updateBean has null value.");
    }
    if(existingAuxPricelines == null){
      throw new PricingAdminException("updateExistingPriceline parameter existingAuxPricelines has null value.");
    }
    AuxPriceLineBean updatedBean = null;
    ListIterator li = existingAuxPricelines.getIterator();
    while(li.hasNext()){
      AuxPriceLineBean existingBean = (AuxPriceLineBean)li.next();
      // Every existing bean with the same key is updated, not just the first, and each is
      // persisted on its own. Reading getPriceListLineKey() here means every existing bean must
      // carry a key.
      if(existingBean.getPriceListLineKey().equals(updateBean.getPriceListLineKey())){
        updatedBean = updateAuxPriceline(existingBean, updateBean.getUnitListPrice(),
                               updateBean.getDiscount(), updateBean.getPriceDifference());
      }
    }
    // Reached when no existing bean matched. Beans matched by earlier entries of the same update
    // list stay persisted.
    if(updatedBean == null){
      throw new PricingAdminException("Auxiliary priceListLineKey does not match any existing key.");
    }
  }

  /**
  * Method gets the related auxiliary info, updates in memory, returns updated auxprices.
  * The changes are not persisted here.
  */
  public AuxPriceLineListBean updateAuxPricesForOneTimePrice (ArrayList priceTypeCodesList, Long parentPriceListLineKey,
    BigDecimal listPriceValue, int listPriceChangeType, BigDecimal pctDiscountValue, int pctDiscountChangeType,
    BigDecimal absDiscountValue, int absDiscountChangeType, Long currentUserKey)throws PricingAdminException {

    // Retrieve aux prices for particular One Time Price & and pricetypes selected.
    AuxPriceLineListBean auxPrices = getAuxPricesForOTPAndType(priceTypeCodesList,parentPriceListLineKey);
    // The beans are changed in memory only. The caller must hand the result to saveAuxPrices for
    // the changes to be stored.
    Iterator auxPricesIter = auxPrices.getIterator();
    try {
    while (auxPricesIter.hasNext()) {
      AuxPriceLineBean auxPriceBean = (AuxPriceLineBean) auxPricesIter.next();
      int decimalPlaces = PricingMgrHelper.getDefaultDecimalPrecision();
      IPriceListLines priceLinesAPI =	(IPriceListLines)OMWrapper.getObject(IPriceListLines.class);
      // Change type 1 sets the value outright. Types 2 and 3 pass the value to getUnitPrice as its
      // third or fourth argument, applied to the current field. Any other type leaves the field
      // unchanged. The same scheme is used for both discount fields.
      switch (listPriceChangeType) {
        case 1:
          auxPriceBean.setUnitListPrice(listPriceValue);
          break;
        case 2:
          auxPriceBean.setUnitListPrice(priceLinesAPI.getUnitPrice(decimalPlaces, auxPriceBean.getUnitListPrice(), listPriceValue, null));
          break;
        case 3:
          auxPriceBean.setUnitListPrice(priceLinesAPI.getUnitPrice(decimalPlaces, auxPriceBean.getUnitListPrice(), null, listPriceValue));
          break;
        default:
          break;
      }
      switch (pctDiscountChangeType) {
        case 1:
          auxPriceBean.setDiscount(pctDiscountValue);
          break;
        case 2:
          auxPriceBean.setDiscount(priceLinesAPI.getUnitPrice(decimalPlaces, auxPriceBean.getDiscount(), pctDiscountValue, null));
          break;
        case 3:
          auxPriceBean.setDiscount(priceLinesAPI.getUnitPrice(decimalPlaces, auxPriceBean.getDiscount(), null, pctDiscountValue));
          break;
        default:
          break;
      }
      switch (absDiscountChangeType) {
        case 1:
          auxPriceBean.setPriceDifference(absDiscountValue);
            break;
        case 2:
          auxPriceBean.setPriceDifference(priceLinesAPI.getUnitPrice(decimalPlaces, auxPriceBean.getPriceDifference(), absDiscountValue, null));
            break;
        case 3:
          auxPriceBean.setPriceDifference(priceLinesAPI.getUnitPrice(decimalPlaces, auxPriceBean.getPriceDifference(), null, absDiscountValue));
            break;
        default:
          break;
      }
      // UpdatedBy is set on every restored line, even when all three change types leave the prices
      // alone.
      auxPriceBean.setUpdatedBy(currentUserKey);
    }
    }catch(ICCException de){
      throw new PricingAdminException(de);
    }
    return auxPrices;
  }

  /**
  * Retrieves the auxiliary prices of the given parent price line, restricted to the
  * given price types.
  */
  protected AuxPriceLineListBean getAuxPricesForOTPAndType (ArrayList priceTypeCodesList, Long parentPriceListLineKey) throws PricingAdminException{
    AuxPriceLineListBean auxPrices = null;
    try {
      auxPrices = (AuxPriceLineListBean) OMWrapper.getObject(AuxPriceLineListBean.class);

      // Add key to array to conform with getAuxPricesQueryByParentLineKeys method
      ArrayList priceLineKeys = new ArrayList();
      if (parentPriceListLineKey != null)
        priceLineKeys.add(parentPriceListLineKey);

      // With a null parent key the key list is empty and the query is null, so only the price type
      // clause, if any, restricts the restore.
      IDsQuery dq = getAuxPricesQueryByParentLineKeys(priceLineKeys);
      if (priceTypeCodesList != null) {
        ListIterator priceTypeIter = priceTypeCodesList.listIterator();
        IDsQuery subquery = null;
        // Process first time outside of loop so that we can start to join.
        if (priceTypeIter.hasNext()) {
           subquery = QueryHelper.newWhereClause("PTypeCode", DsQueryOperators.EQUALS, (Long) priceTypeIter.next());
        }
                  //only executed if needed,skips in case of single price type
        while (priceTypeIter.hasNext()) {
          subquery = QueryHelper.addWhereClause(subquery,
                                                DsQueryOperators.OR,
                                                "PTypeCode",
                                                DsQueryOperators.EQUALS,
                                                (Long)priceTypeIter.next());
        }
        dq = QueryHelper.joinWhereClauses(dq,
                                          DsQueryOperators.AND,
                                          subquery);
      }
      DataContext context = new DataContext();
      context.setNumPerPage(-1);
      context.setMaxResults(-1);
      auxPrices.restore(context, dq);
    }catch(ICCException e){
      throw new PricingAdminException(e);
    }
    return auxPrices;
  }

  /**
   * Maps each price list line key to whether at least one aux price has it as parent. Null input
   * gives an empty map, and an empty list gives an empty map as well.
   */
  public HashMap collectAuxPricesState(IRdPriceListLineList priceListLineList) throws PricingAdminException {
    HashMap auxPricesInfoMap = new HashMap();
    if (priceListLineList != null) {
      // A single query fetches the aux prices for all the lines, and each line is then looked up
      // in that result.
      IRdAuxPriceLineList auxPricesBean = getAuxPricelinesForPrices(priceListLineList);
      PriceLineAuxPricesBean auxPricesInfoBean = new PriceLineAuxPricesBean(auxPricesBean);
      ListIterator li = priceListLineList.getIterator();
      while (li.hasNext()) {
        IAccPriceListLine plBean = (IAccPriceListLine) li.next();
        Long priceListLineKey = plBean.getPriceListLineKey();
        boolean auxPricesExist = auxPricesInfoBean.isThereAnAuxPrice(priceListLineKey);
        auxPricesInfoMap.put(priceListLineKey, new Boolean(auxPricesExist));
      }
    }
    return auxPricesInfoMap;
  }


  /**
   * Same shape as getAuxPricesQueryByParentLineKeys, but it matches the aux lines' own
   * PriceListLineKey instead of their parent key, and it also returns null for a null or empty
   * list.
   */
  protected IDsQuery getPricesQueryByPriceLineKeys(ArrayList pricelineKeys) {
    IDsQuery q1 = null;
    IDsQuery q2 = null;
    boolean firstIteration = true;
    if (pricelineKeys != null) {
      for (int i = 0; i < pricelineKeys.size(); i++) {
        q2 = QueryHelper.newWhereClause("PriceListLineKey",DsQueryOperators.EQUALS,(Long)pricelineKeys.get(i));
        if (firstIteration) {
          q1 = q2;
          firstIteration = false;
        } else {
          q1 = QueryHelper.joinWhereClauses(q1,DsQueryOperators.OR,q2);
        }
      }
    }
    return q1;
  }

  /**
   * A null list is ignored without error.
   */
  public void saveAuxPrices(AuxPriceLineListBean auxPrices) throws PricingAdminException {
    try {
      if (auxPrices != null) {
        auxPrices.persist(new DataContext());
      }
    } catch (ICCException e) {
      throw new PricingAdminException(e);
    }
  }
}
