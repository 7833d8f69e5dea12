package com.selnolia.apps.pricingMgr.pricingAdmin.bizlet;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.appUtils.util.LookupResult;
import com.selnolia.api.apps.pricingMgr.IAuxiliaryPrices;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminConstants;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminException;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.bizlet.PriceListBizlet;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.AuxPriceImportBean;
import com.selnolia.bean.simple.AuxPriceLineBean;
import com.selnolia.bean.simple.AuxPriceLineListBean;
import com.selnolia.bean.simple.LightWeightPartnerBean;
import com.selnolia.bean.simple.PriceItemImportBean;
import com.selnolia.bean.simple.PriceLineBean;
import com.selnolia.bean.simple.PriceLineListBean;
import com.selnolia.bean.simple.PriceListHeaderBean;
import com.selnolia.bean.simple.PriceListHeaderImportBean;
import com.selnolia.bean.simple.PriceListImportBean;
import com.selnolia.bean.simple.PrimaryPriceImportBean;
import com.selnolia.bean.simple.TieredPriceBean;
import com.selnolia.bean.simple.TieredPriceImportBean;
import com.selnolia.bean.simple.TieredPriceListBean;
import com.selnolia.dcm.bizlet.AbstractBizlet;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 A bizlet that imports price lists: the price list header together with
 the primary, tiered and auxiliary price lines of each price item.
 */
public class PriceListBizletImpl extends AbstractBizlet implements PriceListBizlet {

  /**
   * Action value used for Inserting just a price list header
   */
  public static final String OPERATION_INSERT = "Insert";

  /**
   * Action value used for updating just a price list header
   */
  public static final String OPERATION_UPDATE = "Update";

  /**
   * Action value used for Updating or inserting a price list header
   */
  public static final String OPERATION_UPDATE_OR_INSERT = "UpdateOrInsert";

  /**
   * Action value used for Updating or inserting a price list header
   */
  public static final String OPERATION_INSERT_OR_UPDATE = "InsertOrUpdate";

  /**
   * Action value used for Deleting a price item
   */
  public static final String OPERATION_DELETE = "Delete";

  /**
   *   Rule type indicating a primary price
   *
   **/
  protected static final Long PRICING_RULE_PRIMARY = new Long(0);

  /**
   *   Rule type indicating a tiered price
   *
   **/
  protected static final Long PRICING_RULE_TIERED = new Long(1);

  /**
   Name of the ResourceBundle to use for this bizlet
   */
  protected static String PRICING_ADMIN_RESOURCE_BUNDLE =
    "com.selnolia.reference.apps.pricingMgr.pricingAdmin.PricingAdminResourceBundle";

  /**
   Bundle to use for locating text messages
   */
  protected ResourceBundle rb = SelnoliaI18N.getBundle(PRICING_ADMIN_RESOURCE_BUNDLE);

  private static final Logger LOG = LogManager.getLogger(PriceListBizletImpl.class);

  //  Key for the current user
  private Long currentUserKey = null;

  /**
   A two-level import facility.
   <dl>
   <dt>First Level</dt>
   <dd>
   persists the price list header.  If the import bean carries header data,
   the header is imported according to its operation.  Otherwise the existing
   pricelist with the name of the import bean is used.
   </dd>
   <dt>Second Level</dt>
   <dd>
   Each PriceItem found within the importBean is imported into the price list
   according to its operation, including tiered and aux prices.
   </dd>
   </dl>
   */

  public PriceListImportBean importPriceList(PriceListImportBean importBean)
    throws ICCException {

    //  Extract the header information from the import bean and update a header
    //  in the persistence layer.  If there is no header information, then attempt
    //  to get hold of an existing pricelist with the matching name already within ICC.
    if (importBean == null) {
      // A null import bean is rejected with the same message as an unresolvable header.
      throw new PricingAdminException(rb.getString("CMGT_E_INVALID_PRICELIST"));
    }

    // A header import bean takes precedence. The name on importBean is used only when no header
    // data is supplied.
    PriceListHeaderImportBean plhi = importBean.getPriceListHeaderImportBean();
    PriceListHeaderBean plhb = null;

    if (plhi != null) {
      //  Should be a valid new or updated header, perform the update/insert
      plhb = importPriceListHeader(plhi);
    }
    else {
      String plName = importBean.getName();
      if (plName != null) {
        plhb = getExistingPriceListHeader(plName);
      }
    }

    // Null here means one of three things: the header operation was not recognised, no name was
    // given, or no header with that name exists.
    if (plhb == null) {
      //  No header could be imported or located
        throw new PricingAdminException(rb.getString("CMGT_E_INVALID_PRICELIST"));
    }

    // Every price item in this import is attached to this one price list key.
    Long priceListKey = plhb.getPriceListKey();
    if (LOG.isDebugEnabled()) LOG.debug("@@@@ PriceListKey for [" + importBean.getName() + "] is " + priceListKey);

    //  If there are price list items in the importBean, import them into the persistence layer
    int itemCount = importBean.getPriceItemImportCount();
    if (LOG.isDebugEnabled()) LOG.debug("@@@@ # of PriceItems to be imported=" + itemCount);

    // Items are imported in iterator order. An exception from one item stops the loop, and the
    // items before it have already been persisted.
    ListIterator priceItemIter = importBean.getPriceItemImportIterator();
    while (priceItemIter.hasNext()) {
        PriceItemImportBean pi =
            (PriceItemImportBean) priceItemIter.next();
        importPriceItem(priceListKey, pi);
    }

    if (LOG.isDebugEnabled()) LOG.debug("@@@@ PriceListKey for [" + importBean.getName() + "] is " + priceListKey);

    // The same import bean that was passed in is returned.
    return importBean;
  }


  // =================================================  PRICE LIST HEADER METHODS

 /**
   Import the price list header data indicated by the source importBean into the
   persistence layer.  The operation contained in the source importBean is
   performed; for an unknown operation null is returned.  Specific Insert/Update
   methods, performed by importPriceListHeader, are provided in case
   sub-classing of specific actions is needed.

   @param importBean - the source import bean
   @return the persisted pricelistheader bean
 */
  protected PriceListHeaderBean importPriceListHeader(
      PriceListHeaderImportBean importBean)
      throws ICCException {

    PriceListHeaderBean resultBean = null;

    // Operations are matched ignoring case. A null operation matches none of them and falls
    // through to the warning.
    String op = importBean.getOperation();

    if (OPERATION_INSERT.equalsIgnoreCase(op)) {
        resultBean = insertPriceListHeader(importBean);
    }
    else if (OPERATION_UPDATE.equalsIgnoreCase(op)) {
        resultBean = updatePriceListHeader(importBean);
    }
    else if ( OPERATION_UPDATE_OR_INSERT.equalsIgnoreCase( op) ||
              OPERATION_INSERT_OR_UPDATE.equalsIgnoreCase( op)) {
        resultBean = updateOrInsertPriceListHeader(importBean);
    }
    else {
        // No exception is thrown here. The null result makes importPriceList raise
        // CMGT_E_INVALID_PRICELIST.
        LOG.warn( "Invalid Action for PriceListHeader - " + op);
    }

    return resultBean;
  }

 /**
  Inserts a singular pricelistheader from the source import bean.  The action
  indicated by the importBean is ignored.
  <br/>
  This simply calls the
  {@link #updateOrInsertPriceListHeader updateOrInsertPriceListHeader} method.

  @param importBean - the source pricelist header import bean
  @return the persisted pricelist header bean
 */
  protected PriceListHeaderBean insertPriceListHeader(
      PriceListHeaderImportBean importBean)
      throws ICCException {
    return updateOrInsertPriceListHeader(importBean);
  }

 /**
  Updates a singular pricelistheader from the source import bean.  The action
  indicated by the importBean is ignored.

  This simply calls the
  {@link #updateOrInsertPriceListHeader updateOrInsertPriceListHeader} method.
  If the header bean indicated by the source importBean does not already exist,
  it will be created.

  @param importBean - the source pricelist header import bean
  @return the persisted pricelist header bean
 */
  protected PriceListHeaderBean updatePriceListHeader(
      PriceListHeaderImportBean importBean)
      throws ICCException {
    return updateOrInsertPriceListHeader(importBean);
  }

 /**
  Updates a singular pricelistheader from the source import bean, creating the
  header bean if it does not already exist.
  <br/>
  The action indicated by the importBean is ignored.

  @param importBean - the source pricelist header import bean
  @return the persisted pricelist header bean
 */
  protected PriceListHeaderBean updateOrInsertPriceListHeader(
      PriceListHeaderImportBean importBean)
      throws ICCException {

    //  Resolve the customer type for the vertical market
    Long verticalKey = lookupCustomerType(importBean.getVerticalMarket());

    //  Validate if there is enough data to constitute a price list
    //  Any exception thrown will halt the processing
    validatePriceListHeader(importBean);

    //  Ok, there is enough data that we should locate an existing pricelist
    PriceListHeaderBean plBean = getExistingPriceListHeader(
        importBean.getName());

    // By this point the vertical market has been resolved and the currency and supplier have
    // passed validation. A failed check therefore never creates or changes a header.
    if (plBean == null) {
      //  Nope, need to create the pricelistheader bean
      plBean = (PriceListHeaderBean) OMWrapper.getObject(
          PriceListHeaderBean.class);
      // The name is set only when the header is created. It is the lookup key, so the update step
      // never changes it.
      plBean.setName(importBean.getName());
      //  Always set mandatory fields on creation
      setMandatoryFields(plBean);
    }

    //  Apply the changes from the importBean onto the ICC pricelist bean
    updatePriceListHeader(plBean, importBean, verticalKey);

    if (LOG.isDebugEnabled()) LOG.debug( "***** Price List Header:\n"+plBean.toString());

    //  Persist.

    plBean.persist(null);

    return plBean;
  }

 /**
  Obtains the existing pricelist header bean with the matching name.  If no
  such bean is located, then the return value is null.

  @param name - the value of the pricelist name to match.
  @return the matching pricelist header bean or null
 */
  protected PriceListHeaderBean getExistingPriceListHeader(String name)
    throws ICCException {

    PriceListHeaderBean plb = null;
    //  Try to locate the matching pricelistheader
    try {
      plb = (PriceListHeaderBean) OMWrapper.getObject(
          PriceListHeaderBean.class);

      // The name is the only match criterion for a header.
      IDsQuery query =  QueryHelper.newWhereClause(
          "Name",
          DsQueryOperators.EQUALS,
          name);


      DataContext dc = new DataContext();
      // When no header has this name, restore throws NoDataFoundException and null is returned.
      // Any other ICCException propagates to the caller.
      plb.restore(dc, query);
    }
    catch (NoDataFoundException ndfe) {
      //  This is ok, since update or insert is supported
      plb = null;
    }

    return plb;
  }

/**
  Updates the source price list header bean with non-null values from
  the source import bean
*/
  protected void updatePriceListHeader(
      PriceListHeaderBean beanToUpdate,
      PriceListHeaderImportBean importBean,
      Long verticalKey)
      throws ICCException {

    //  Do not change the name as it is the key
    if (importBean.getDescription() != null) {
        // Each field is changed only when the import supplies a non-null value. An import cannot
        // clear a stored value to null.
        beanToUpdate.setDescription(importBean.getDescription());
    }
    if (importBean.getCurrencyCode() != null) {
        beanToUpdate.setCurrencyCode(importBean.getCurrencyCode());
    }
    if (importBean.getSupplierKey() != null) {
        beanToUpdate.setSupplierKey(importBean.getSupplierKey());
    }
    if (importBean.getStartDateActive() != null) {
        beanToUpdate.setStartDateActive(importBean.getStartDateActive());
    }
    if (importBean.getEndDateActive() != null) {
        beanToUpdate.setEndDateActive(importBean.getEndDateActive());
    }
    if (importBean.getPricingStatus() != null) {
        beanToUpdate.setPricingStatus(importBean.getPricingStatus());
    }
    // When called from updateOrInsertPriceListHeader, verticalKey is never null, because
    // lookupCustomerType either returns a new Long or throws.
    if (verticalKey != null) {
        beanToUpdate.setVerticalKey(verticalKey);
    }
}

 /**
  Validates that the source importBean has a currency and supplier indicated.
  The currency must be valid and in the active list of currencies configured
  within ICC.  Note that this validation is intentionally harsh since the
  pricelist header object will not make any sense without the supplier and
  currency.

  @param importBean - the source importBean to validated
  @throws PricingAdminException -
          "CMGT_E_NO_SUPPLIER" - no supplier attribute

          "CMGT_E_INVALID_CURRENCY" - no currecies or invalid currency value
 */
  protected void validatePriceListHeader(PriceListHeaderImportBean importBean)
    throws PricingAdminException {

    // Currency is checked before supplier. A header with both wrong reports the currency error.
    validateCurrency(importBean.getCurrencyCode());

    validateSupplier(importBean.getSupplierKey());
  }

  // =================================================  PRICE ITEM METHODS
/**
   Import the price item data indicated by the source priceItem
   into the persistence layer.
   <br/>
   This method examines the action indicated on the priceItem and performs
   the correct "operation" based on the action.

   @param priceListKey - the instance of the pricelist header bean to which this
   price item is to be persisted
   @param priceItem - the pricing wrapper bean containing the price line and
   all accessory data that is to be persisted.
 */
  protected void importPriceItem(Long priceListKey, PriceItemImportBean priceItem)
    throws ICCException {

    // Operations are matched ignoring case, as for the header. Delete exists only at item level.
    String op = priceItem.getOperation();
    if (OPERATION_INSERT.equalsIgnoreCase(op)) {
        insertPriceItem(priceListKey, priceItem);
    }
    else if (OPERATION_UPDATE.equalsIgnoreCase(op)) {
        updatePriceItem(priceListKey, priceItem);
    }
    else if ( OPERATION_UPDATE_OR_INSERT.equalsIgnoreCase( op) ||
              OPERATION_INSERT_OR_UPDATE.equalsIgnoreCase( op) ) {
        updateOrInsertPriceItem(priceListKey, priceItem);
    }
    else if (OPERATION_DELETE.equalsIgnoreCase(op)) {
        deletePriceItem(priceListKey, priceItem);
    }
    else {
        // An unrecognised operation only logs. The remaining items of the price list are still
        // imported.
        LOG.warn( "Invalid Action [" + op + "] for PriceListItem - " + priceItem.getSKU());
    }
  }

 /**
   Inserts a price item into the target pricelist using the
   the source priceItem as the basis for the creation.  The action specified
   on the source is ignored.
   <br/>
   This simply calls the
   {@link #updateOrInsertPriceItem updateOrInsertPriceItem} method.

   @param priceListKey - the instance of the pricelist header bean to which this
   price item is to be persisted
   @param priceItem - the pricing wrapper bean containing the price line and
   all accessory data that is to be persisted.
 */
  protected void insertPriceItem(Long priceListKey, PriceItemImportBean priceItem)
    throws ICCException {

    updateOrInsertPriceItem(priceListKey, priceItem);
  }

 /**
   Updates a price item into the target pricelist using the
   the source priceItem as the basis for the update or creation.  The action
   specified on the source is ignored.
   <br/>
   This simply calls the
   {@link #updateOrInsertPriceItem updateOrInsertPriceItem} method.
   If an existing price line matching the key fields of the source is
   not found, then a new instance of a price line bean will be created.

   @param priceListKey - the instance of the pricelist header bean to which this
   price item is to be persisted
   @param priceItem - the pricing wrapper bean containing the price line and
   all accessory data that is to be persisted.
 */

  protected void updatePriceItem(Long priceListKey, PriceItemImportBean priceItem)
    throws ICCException {

    updateOrInsertPriceItem(priceListKey, priceItem);
  }

  /**
   Updates or Inserts a price item into the target pricelist using the
   the source priceItem as the basis for the update or creation.  The action
   specified on the source is ignored.
   <br/>
   If an existing price line matching the key fields of the source is
   not found, then a new instance of a price line bean will be created.

   @param priceListKey - the instance of the pricelist header bean to which this
   price item is to be persisted
   @param priceItem - the pricing wrapper bean containing the price line and
   all accessory data that is to be persisted.
   */
  protected void updateOrInsertPriceItem(Long priceListKey, PriceItemImportBean priceItem)
  throws  ICCException {

    if (LOG.isDebugEnabled()) {
        LOG.debug("Method updateOrInsetPriceItem: inserting prices into "
                    + "pricelist with pricelistkey=" + priceListKey);
        LOG.debug("The source PriceItemImportBean=" + priceItem);
    }

    //  Locate the price line to update - ok even if null is returned
    PriceLineBean primaryLine = getExistingPrimaryPrice(priceListKey, priceItem);

    //  Update the attributes for the primary price line
    if (primaryLine != null) {
        // An existing line already matches the import on list key, SKU, dates and supplier, so
        // only the three price values need to be overwritten.
        copyPriceAttributes(primaryLine, priceItem.getPrimaryPriceImportBean());
    }
    else {
        primaryLine = createPrimaryPrice(priceListKey, priceItem);
    }
    //  Persist the primary price line, priceListLineKey is set on the primaryLine instance
    if (LOG.isDebugEnabled()) LOG.debug("Primary price is: " + primaryLine.toString());
    // Validation runs before persisting, so a line with a negative computed price is never saved.
    // The exception also stops the tiered and auxiliary steps for this item.
    validatePrice(primaryLine);
    // The primary line must be persisted before the tiered and auxiliary prices are built. They
    // copy its key fields, and the auxiliary lines also take its PriceListLineKey as their parent
    // key.
    primaryLine.persist(null);
    //  Update the tiered line items
    Long priceLineKey = primaryLine.getPriceListLineKey();

    int tieredPriceCount = priceItem.getTieredPriceImportCount();

    // With no tiered prices in the import, the stored tiered prices for this window are left as
    // they are. They are replaced only when at least one tiered price is supplied.
    if (tieredPriceCount > 0){
        if (LOG.isDebugEnabled()) {LOG.debug(
                "Method updateOrInsetPriceItem: Tiered prices found for price with pricelistkey="
                + priceListKey + " and pricelistlinekey=" + priceLineKey);
                LOG.debug("Number of tiered prices = " + tieredPriceCount);
        }
        //  Update the tiered items
        updateOrInsertTieredPrices(priceListKey, priceItem, primaryLine);
    }
    else if (LOG.isDebugEnabled()){
        LOG.debug("NO tiered prices found for price with pricelistkey="
                    + priceListKey + " and pricelistlinekey=" + priceLineKey);
    }
    //  Update the auxiliary line items
    int auxPriceCount = priceItem.getAuxPriceImportCount();
    // As with the tiered prices, zero imported auxiliary prices leaves the stored auxiliary lines
    // untouched.
    if (auxPriceCount > 0){
        if (LOG.isDebugEnabled()) {LOG.debug(
                "Method updateOrInsetPriceItem: Auxiliary prices found for price with pricelistkey="
                + priceListKey + " and pricelistlinekey=" + priceLineKey);
                LOG.debug("Number of auxiliary prices = " + auxPriceCount);
        }
        //  Update the aux items
        updateOrInsertAuxPrices(priceListKey, priceItem, primaryLine);
    }
    else if (LOG.isDebugEnabled()){
        LOG.debug("NO auxiliary prices found for price with pricelistkey="
            + priceListKey + " and pricelistlinekey=" + priceLineKey);
    }
}


 /**
   Delete a price item from the specified pricelist.  The action specified
   on the source is ignored.  If the price item does not exist, then
   this method is a NO-OP.

   @param priceListKey - the instance of the pricelist header bean from which
   this price item is to be deleted
   @param priceItem - the pricing wrapper bean containing the price line and
   all accessory data that is to be deleted.
 */
  protected void deletePriceItem(Long priceListKey, PriceItemImportBean priceItem)
    throws ICCException {

    if (LOG.isDebugEnabled()) LOG.debug("##### deletePriceItem ["+priceItem.getSKU()+"] from pricelist ["+priceListKey+"] ");

    // delete any aux prices for the price lines
    PriceLineListBean plList = getExistingPrices(priceListKey, priceItem);
    // Auxiliary prices are removed first, by the keys of the lines found, while those lines still
    // exist to supply their keys.
    if (plList != null) {
      deleteAuxPricesForPriceLines(plList);
      // the auxiliary lines share the window, so some lines found are gone now: find the rest again
      plList = getExistingPrices(priceListKey, priceItem);
    }

    // This lookup matches on list key, SKU, start date and end date only. Every stored line in
    // that window is erased, whatever its supplier or rule type.
    if( plList != null && plList.getCount() > 0 ){
      plList.erase();
      plList.persist( null);
    }
  }

 /**
   Locates the existing tiered prices matching the source price item bean
   and deletes them.  The source pricing wrapper bean is used as the basis for
   all fields that find the matching prices including: listKey, SKU, startDate,
   endDate.  New tiered prices are then created from the tiered prices of the
   source bean and persisted.

   @param priceListKey - the instance of the pricelist header bean to which this
   tiered price is to be persisted
   @param newTieredPrices - the pricing wrapper bean containing the tiered prices
   to be persisted
   @param primaryPrice - the primary price line the tiered prices belong to
  */

  protected void updateOrInsertTieredPrices(Long priceListKey,
                                 PriceItemImportBean newTieredPrices,
                                 PriceLineBean primaryPrice)
    throws ICCException {

    //  Get the tiered price(s) within the pricelist and price item window
    TieredPriceListBean tieredPrices = getExistingTieredPrices(priceListKey, newTieredPrices);

    if (LOG.isDebugEnabled()){
        LOG.debug("Existing auxiliary prices (which will be replaced) are as follows:");
        LOG.debug(String.valueOf(tieredPrices));
    }

    //  Now delete them
    if (tieredPrices != null && tieredPrices.getCount() > 0) {
        // Existing tiered prices are matched without a supplier filter. Tiered prices of any
        // supplier in the same list, SKU and date window are erased here.
        tieredPrices.erase();
        tieredPrices.persist(null);
    }

    //  Create a new list for the tiered prices
    TieredPriceListBean tplb = (TieredPriceListBean) OMWrapper.getObject(
        TieredPriceListBean.class);

    //  Create a tiered price for each imported tiered price
    TieredPriceBean tpb;
    // Each new tiered price copies its list key, SKU, dates and supplier from the primary line. It
    // also gets the tiered rule type and the one-time price type, so the next import's
    // getExistingTieredPrices finds it again and replaces it.
    ListIterator iterator = newTieredPrices.getTieredPriceImportIterator();
    while (iterator.hasNext()){
        TieredPriceImportBean tpib = (TieredPriceImportBean) iterator.next();
        tpb = createTieredPriceBean(tpib, primaryPrice);
        //  Always ensure that important attributes are set
        setMandatoryFields(tpb);

        //  Validate and then add the tiered price
        validatePrice(tpb);
        tplb.addTieredPrice(tpb);
    }

    if (LOG.isDebugEnabled()){
        LOG.debug("New tiered prices are: " + tplb.toString());
    }
    //  Persist
    tplb.persist(null);
}

    protected TieredPriceBean createTieredPriceBean(
        TieredPriceImportBean tpib,
        PriceLineBean primaryLine )
        throws ICCException {

        TieredPriceBean tpb = (TieredPriceBean) OMWrapper.getObject(
            TieredPriceBean.class);

        tpb.setUnitListPrice(tpib.getUnitListPrice());
        tpb.setDiscount(tpib.getDiscount());
        tpb.setPriceDifference(tpib.getPriceDifference());
        tpb.setRuleVariable(tpib.getRuleVariable());
        tpb.setSecondRuleVariable(tpib.getSecondRuleVariable());

        //  Copy attributes from the parent price line
        tpb.setPriceListKey(primaryLine.getPriceListKey());
        tpb.setSKU(primaryLine.getSKU());
        tpb.setStartDate(primaryLine.getStartDate());
        tpb.setEndDate(primaryLine.getEndDate());
        tpb.setSupplierID(primaryLine.getSupplierID());

        // The tiered rule type is what getExistingTieredPrices filters on, and it keeps tiered
        // lines out of the primary lookup.
        tpb.setRuleType(PRICING_RULE_TIERED);

        setMandatoryFields(tpb);

        return tpb;
    }

    protected void copyPriceLineAttributes(PriceLineBean primaryLine, Long priceListKey, PriceItemImportBean priceItem)
        throws ICCException {

            //  These are the minimal attributes set on the primary line
            primaryLine.setPriceListKey(priceListKey);
            primaryLine.setSKU(priceItem.getSKU());
            primaryLine.setStartDate(priceItem.getStartDate());
            primaryLine.setEndDate(priceItem.getEndDate());
        primaryLine.setSupplierID(priceItem.getSupplierID());

    }

    protected void copyPriceAttributes(PriceLineBean primaryLine, PrimaryPriceImportBean pi)
      throws ICCException {

          // Unlike the header update, these values are copied as given, so a null in the import
          // replaces the stored value.
          primaryLine.setUnitListPrice(pi.getUnitListPrice());
          primaryLine.setDiscount(pi.getDiscount());
          primaryLine.setPriceDifference(pi.getPriceDifference());

    }

    protected void setMandatoryFields(PriceLineBean primaryLine)
        throws ICCException {

            //  The constructor would be the ideal location for this, however
            //  because it is likely that the user will create us via the
            //  OMWrapper, then constructor based initialization won't work
            primaryLine.setCreatedBy(getCurrentUserKey());
            primaryLine.setOwnedBy(getCurrentUserKey());
            primaryLine.setUpdatedBy(getCurrentUserKey());
            primaryLine.setActiveFlag("Y");
            primaryLine.setPricingStatus(PricingAdminConstants.PRICING_ACTIVE);
            // The one-time price type is required for later lookups. getExistingPrimaryPrice and
            // getExistingTieredPrices both filter on PRICE_TYPE_ONE_TIME_PRICE, so a line without
            // it would not be found and would be inserted again on the next import.
            primaryLine.setPTypeCode(PricingAdminConstants.PRICE_TYPE_ONE_TIME_PRICE);
    }

    protected void setMandatoryFields(PriceListHeaderBean plb)
        throws ICCException{

        //  The constructor would be the ideal location for this, however
        //  because it is likely that the user will create us via the
        //  OMWrapper, then constructor based initialization won't work
        plb.setStorefrontKey(StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());
        plb.setOwnedBy(getCurrentUserKey());
        plb.setCreatedBy(getCurrentUserKey());
        plb.setUpdatedBy(getCurrentUserKey());
        plb.setActiveFlag("Y");
        plb.setAccessKey(new Long(-1));
    }

    /**
     * Creates the primary price line using the specified PriceItemImportBean.
     * It is important to note that this does not modify the existing (or non-existing)
     * price line(s) in the database that must be considered during the import.
     * For that reason it does not save the newly created price line.
     *
     * @param priceListKey - key of the pricelist the price line belongs to
     * @param priceItem - source price item
     *
     * @return new price line bean created using the specified price item as the
     * seed
     *
     * @exception ICCException - generic error condition
     */
    protected PriceLineBean createPrimaryPrice(
        Long priceListKey,
        PriceItemImportBean priceItem)
        throws ICCException {

        PriceLineBean plb = (PriceLineBean) OMWrapper.getObject(
            PriceLineBean.class);

        // The key fields come from the price item, matching those that getExistingPrimaryPrice
        // searches on.
        copyPriceLineAttributes(plb, priceListKey, priceItem);

        copyPriceAttributes(plb, priceItem.getPrimaryPriceImportBean());

        //  Mark as the primary rule
        plb.setRuleType(PRICING_RULE_PRIMARY);

        //  Always ensure that important attributes are set
        setMandatoryFields(plb);

        // The line is returned unsaved. updateOrInsertPriceItem validates and persists it.
        return plb;
    }

    /**
     Locates the corresponding existing PriceLineBean for the specified
     pricelist.  This is determined based on the listkey, the SKU, startdate,
     enddate and supplier ID of the price item.

     @param priceListKey - the instance of the pricelist header bean to which this
     price line belongs
     @param priceItem - the desired price item bean to locate

     @return the PriceLineBean that corresponds to the specified data or <code>null</code>
     if the price line does not yet exist in the persistence layer.
     */
    protected PriceLineBean getExistingPrimaryPrice(
        Long priceListKey,
        PriceItemImportBean priceItem)
      throws ICCException {
      return getExistingPrimaryPrice(
          priceListKey,
          priceItem.getSKU(),
          priceItem.getStartDate(),
          priceItem.getEndDate(),
          priceItem.getSupplierID()
    );
    }

    /**
     Locates the corresponding existing PriceLineBean for the specified
     pricelist.  This is determined based on the listkey, the SKU, startdate,
     enddate and supplier ID, restricted to primary one time price lines.

     @param priceListKey - the instance of the pricelist header bean to which this
     price line belongs
     @param SKU - the line items SKU value
     @param startDate - the line items start date activation date
     @param endDate - the line items end date activation date
     @param supplierID - the line items supplier

     @return the PriceLineBean that corresponds to the specified data or <code>null</code>
     if the price line does not yet exist in the persistence layer.
     */
    protected PriceLineBean getExistingPrimaryPrice(
        Long priceListKey,
        String SKU,
        Timestamp startDate,
        Timestamp endDate,
        Long supplierID)
        throws ICCException {

        PriceLineBean plb = null;

        try{
            plb = (PriceLineBean) OMWrapper.getObject(PriceLineBean.class);

            IDsQuery queryObject =  QueryHelper.newWhereClause(
                "PriceListKey",
                DsQueryOperators.EQUALS,
                priceListKey);

            IDsQuery secondQuery = QueryHelper.newWhereClause(
            "SKU",
            DsQueryOperators.EQUALS,
            SKU);
            queryObject = QueryHelper.joinWhereClauses(queryObject , DsQueryOperators.AND, secondQuery);

            secondQuery = QueryHelper.newWhereClause(
              "StartDate",
              DsQueryOperators.EQUALS,
              startDate);
            queryObject = QueryHelper.joinWhereClauses(queryObject , DsQueryOperators.AND, secondQuery);

            secondQuery = QueryHelper.newWhereClause(
              "EndDate",
              DsQueryOperators.EQUALS,
              endDate);
            queryObject = QueryHelper.joinWhereClauses(queryObject , DsQueryOperators.AND, secondQuery);

            //  Users should provide the supplier since anchors should be per supplier
            secondQuery = QueryHelper.newWhereClause(
              "SupplierID",
              DsQueryOperators.EQUALS,
              supplierID);
            queryObject = QueryHelper.joinWhereClauses(queryObject , DsQueryOperators.AND, secondQuery);

            //  A primary price is variant based on the rule type, tiered prices
            //  have a different type indicated so are ignored
            secondQuery = QueryHelper.newWhereClause(
              "RuleType",
              DsQueryOperators.EQUALS,
              PRICING_RULE_PRIMARY);
            // The rule type filter keeps tiered lines, which share the list key, SKU and dates,
            // out of the primary match.
            queryObject = QueryHelper.joinWhereClauses(queryObject , DsQueryOperators.AND, secondQuery);

            secondQuery = QueryHelper.newWhereClause(
                "PTypeCode",
                DsQueryOperators.EQUALS,
                PricingAdminConstants.PRICE_TYPE_ONE_TIME_PRICE);
            queryObject = QueryHelper.joinWhereClauses(queryObject , DsQueryOperators.AND, secondQuery);

            DataContext dc = new DataContext();
            // When no line matches, NoDataFoundException is caught below and null is returned, so
            // the caller creates a new primary line.
            plb.restore(dc, queryObject);
        }
        catch (NoDataFoundException ndfe) {
            //  This is ok, since update or insert is supported
            plb = null;
        }

        return plb;
    }

    /**
        Locates ALL tiered prices that correspond to the specified pricelist header
        bean, with the values contained in the specified PriceItemImportBean.  The matching
        values will be those having the same SKU, startDate, endDate, Rule Type
        and pricing type of one time.

        @param priceListKey - the instance of the pricelist header bean to which this
        item value is attached;
        @param newTieredPrices - the desired tiered values
    */
    protected TieredPriceListBean getExistingTieredPrices(
        Long priceListKey,
        PriceItemImportBean newTieredPrices)
            throws ICCException {

            return getExistingTieredPrices(
              priceListKey,
              newTieredPrices.getSKU(),
              newTieredPrices.getStartDate(),
              newTieredPrices.getEndDate()
    );
        }

        /**
          Locates ALL tiered prices that correspond to the specified pricelist header
          bean and the specified values.  The matching values will be those having
          the same SKU, startDate, endDate, Rule Type and pricing type of one time.

          @param priceListKey - the instance of the pricelist header bean to which this
          item value is attached;
          @param SKU - the SKU of the tiered prices
          @param startDate - the start date of the tiered prices
          @param endDate - the end date of the tiered prices
          */
        protected TieredPriceListBean getExistingTieredPrices(
            Long priceListKey,
            String SKU,
            Timestamp startDate,
            Timestamp endDate)
                throws ICCException {

            TieredPriceListBean tplb = null;

            try{
                tplb = (TieredPriceListBean) OMWrapper.getObject(TieredPriceListBean.class);
                DataContext dc = new DataContext();
                // Both limits are set to -1 for this lookup. The whole result is erased, so they
                // govern every row that is deleted.
                dc.setMaxResults(-1);
                dc.setNumPerPage(-1);
                // Access checking is disabled, so lines the current user could not otherwise see
                // are still found and replaced.
                dc.disableAccessCheck();
                //  Locate those having the same SKU and Pricelist
                IDsQuery queryObject =  QueryHelper.newWhereClause(
                    "PriceListKey",
                    DsQueryOperators.EQUALS,
                    priceListKey);

                IDsQuery secondQuery = QueryHelper.newWhereClause(
                "SKU",
                DsQueryOperators.EQUALS,
                SKU);
                queryObject = QueryHelper.joinWhereClauses(queryObject , DsQueryOperators.AND, secondQuery);
                //  And which are active for the specified window
                secondQuery = QueryHelper.newWhereClause(
                    "StartDate",
                      DsQueryOperators.EQUALS,
                      startDate);
                    queryObject = QueryHelper.joinWhereClauses(queryObject , DsQueryOperators.AND, secondQuery);

                    secondQuery = QueryHelper.newWhereClause(
                      "EndDate",
                      DsQueryOperators.EQUALS,
                      endDate);
                queryObject = QueryHelper.joinWhereClauses(queryObject , DsQueryOperators.AND, secondQuery);
                //  And which have a rule type matching Tiered
                secondQuery = QueryHelper.newWhereClause(
                        "RuleType",
                        DsQueryOperators.EQUALS,
                        PRICING_RULE_TIERED);
                queryObject = QueryHelper.joinWhereClauses(queryObject , DsQueryOperators.AND, secondQuery);
                //  And a one time price not a reference price
                secondQuery = QueryHelper.newWhereClause(
                    "PTypeCode",
                      DsQueryOperators.EQUALS,
                      PricingAdminConstants.PRICE_TYPE_ONE_TIME_PRICE);
                    queryObject = QueryHelper.joinWhereClauses(
                        queryObject ,
                        DsQueryOperators.AND,
                        secondQuery);

                tplb.restore(dc, queryObject);
            }
            catch (NoDataFoundException ndfe) {
                //  This is ok, since update or insert is supported
                tplb = null;
            }

            return tplb;
        }

    /**
        Locates ALL prices that correspond to the specified pricelist header
        bean, with the values contained in the specified PriceItemImportBean.  The matching
        values will be those having the same SKU, startDate, endDate.

        @param priceListKey - the instance of the pricelist header bean to which this
        item value is attached;
        @param newPrices - the desired values
      */
      protected PriceLineListBean getExistingPrices(
          Long priceListKey,
          PriceItemImportBean newPrices)
              throws ICCException {

              return getExistingPrices(
                priceListKey,
                newPrices.getSKU(),
                newPrices.getStartDate(),
                newPrices.getEndDate()
            );
      }

    /**
        Locates ALL prices that correspond to the specified pricelist header
        bean and the specified values.  The matching values will be those having
        the same SKU, startDate, endDate.

        @param priceListKey - the instance of the pricelist header bean to which this
        item value is attached;
        @param SKU - the SKU of the prices
        @param startDate - the start date of the prices
        @param endDate - the end date of the prices
      */
      protected PriceLineListBean getExistingPrices(
          Long priceListKey,
          String SKU,
          Timestamp startDate,
          Timestamp endDate)
              throws ICCException {

      PriceLineListBean pllb = null;

      try{
          pllb = (PriceLineListBean) OMWrapper.getObject(PriceLineListBean.class);
          DataContext dc = new DataContext();
          dc.setMaxResults(-1);
          dc.setNumPerPage(-1);
          // Access checking is disabled here too, so deletion reaches every line in the window.
          dc.disableAccessCheck();
          IDsQuery queryObject =  QueryHelper.newWhereClause(
              "PriceListKey",
                DsQueryOperators.EQUALS,
                priceListKey);

        IDsQuery secondQuery = QueryHelper.newWhereClause(
                "SKU",
                DsQueryOperators.EQUALS,
                SKU);
            queryObject = QueryHelper.joinWhereClauses(queryObject , DsQueryOperators.AND, secondQuery);

            secondQuery = QueryHelper.newWhereClause(
            "StartDate",
                DsQueryOperators.EQUALS,
                startDate);
            queryObject = QueryHelper.joinWhereClauses(queryObject , DsQueryOperators.AND, secondQuery);

        secondQuery = QueryHelper.newWhereClause(
                "EndDate",
                DsQueryOperators.EQUALS,
                endDate);
          queryObject = QueryHelper.joinWhereClauses(queryObject , DsQueryOperators.AND, secondQuery);

          pllb.restore(dc, queryObject);
      }
      catch (NoDataFoundException ndfe) {
          //  This is ok, since update or insert is supported
          pllb = null;
      }

      return pllb;
  }

    /**
     Replaces the existing auxiliary prices of the price item with new
     auxiliary prices created from the source price item.

     @param priceListKey - the instance of the pricelist header bean the prices belong to
     @param priceItem - the pricing wrapper bean containing the auxiliary prices
     @param primaryPrice - the primary price line the auxiliary prices belong to
  */
    protected void updateOrInsertAuxPrices( Long priceListKey,
                                           PriceItemImportBean priceItem,
                                           PriceLineBean primaryPrice)
      throws ICCException {

    // Existing auxiliary lines are matched on the same list key, SKU, dates and supplier as the
    // primary line. The new lines copy those values from it, so the next import finds them again.
    AuxPriceLineListBean previousPrices = getExistingAuxPrices( priceListKey, priceItem);

    if (LOG.isDebugEnabled()){
        LOG.debug("Existing auxiliary prices (which will be replaced) are as follows:");
        LOG.debug(String.valueOf(previousPrices));
    }

    if( previousPrices != null && previousPrices.getCount() > 0) {
      previousPrices.erase();
      previousPrices.persist( null);
    }

    //  Build the new aux line items
    AuxPriceLineListBean auxPriceList = (AuxPriceLineListBean) OMWrapper.getObject(AuxPriceLineListBean.class);


    AuxPriceLineBean auxPrice = null;

    ListIterator iterator = priceItem.getAuxPriceImportIterator();

    while (iterator.hasNext()){

        AuxPriceImportBean auxImport = (AuxPriceImportBean)iterator.next();
        // The new line takes its list key, SKU, dates, supplier and parent key from the primary
        // line, not from the import bean.
        auxPrice = createAuxPriceLineBean(auxImport, primaryPrice);

        //  Validate and then add the auxiliary price line
        validatePrice(auxPrice);

        auxPriceList.addAuxPriceLine(auxPrice);
    }

    if (LOG.isDebugEnabled()){
        LOG.debug("New auxiliary prices are: " + auxPriceList.toString());
    }

    // Unlike the other persists in this class, this one is given a new DataContext rather than
    // null.
    auxPriceList.persist(new DataContext());
  }

  /**
        Locates ALL aux prices that correspond to the specified pricelist header
        bean, with the values contained in the specified PriceItemImportBean.  The matching
        values will be those having the same SKU, startDate, endDate, supplier and
        Pricelist Header.

        @param priceListKey - the instance of the pricelist header bean to which this
        item value is attached
        @param priceItem - the pricing wrapper bean containing the price line details
    */
    protected AuxPriceLineListBean getExistingAuxPrices(
        Long priceListKey,
        PriceItemImportBean priceItem)
        throws ICCException {

        return getExistingAuxPrices(
            priceListKey,
            priceItem.getSKU(),
            priceItem.getStartDate(),
            priceItem.getEndDate(),
            priceItem.getSupplierID()
    );
    }

    /**
        Locates ALL aux prices that correspond to the specified pricelist header
        bean and the specified values.  The matching values will be those having
        the same SKU, startDate, endDate, supplier and Pricelist Header, with the
        price type code compared against the one time price type.
        <br/>
        The use of the supplierID in the query may be ambiguous if where it is null,
        since this will not restrict based on supplier value which may be undesired
        behavior.

        @param priceListKey - the instance of the pricelist header bean to which this
        item value is attached
        @param sku - the SKU of the prices
        @param startDate - the start date of the prices
        @param endDate - the end date of the prices
        @param supplierID - the supplier of the prices
    */
    protected AuxPriceLineListBean getExistingAuxPrices(
            Long priceListKey,
            String sku,
            Timestamp startDate,
            Timestamp endDate,
                Long supplierID
        )
        throws ICCException {

        AuxPriceLineListBean auxLines = null;

        try{
            auxLines = (AuxPriceLineListBean) OMWrapper.getObject(AuxPriceLineListBean.class);
            //  Locate those having the same SKU and Pricelist
            IDsQuery queryObject =  QueryHelper.newWhereClause(
                    "PriceListKey",
                    DsQueryOperators.EQUALS,
                    priceListKey);

            IDsQuery secondQuery = QueryHelper.newWhereClause(
                "SKU",
                DsQueryOperators.EQUALS,
                sku);
            queryObject = QueryHelper.joinWhereClauses(queryObject , DsQueryOperators.AND, secondQuery);
            //  And which are active for the specified window
            secondQuery = QueryHelper.newWhereClause(
                "StartDate",
                DsQueryOperators.EQUALS,
                startDate);
            queryObject = QueryHelper.joinWhereClauses(queryObject , DsQueryOperators.AND, secondQuery);

            secondQuery = QueryHelper.newWhereClause(
                "EndDate",
                DsQueryOperators.EQUALS,
                endDate);
            queryObject = QueryHelper.joinWhereClauses(queryObject , DsQueryOperators.AND, secondQuery);

                  secondQuery = QueryHelper.newWhereClause(
                          "SupplierID",
                          DsQueryOperators.EQUALS,
                          supplierID);
                queryObject = QueryHelper.joinWhereClauses(queryObject , DsQueryOperators.AND, secondQuery);

            // This clause uses NOT_EQUALS. Every other where clause in this class uses EQUALS.
            secondQuery = QueryHelper.newWhereClause(
                    "PTypeCode",
                    DsQueryOperators.NOT_EQUALS,
                    PricingAdminConstants.PRICE_TYPE_ONE_TIME_PRICE);
                queryObject = QueryHelper.joinWhereClauses(
                    queryObject ,
                    DsQueryOperators.AND,
                    secondQuery);

            DataContext dc = new DataContext();
            // Access checking is disabled, so existing auxiliary lines are replaced regardless of
            // the current user's access.
            dc.disableAccessCheck();
                dc.setNumPerPage(-1);
                dc.setMaxResults(-1);
            auxLines.restore(dc, queryObject);
        }
        catch (NoDataFoundException ndfe) {
            auxLines = null;
        }

        return auxLines;
    }

    /**
   * Creates an aux price line bean from the specified import bean, attached
   * to the specified parent price line.  The price values and price type code
   * are taken from the import bean; pricelist, SKU, dates and supplier are
   * taken from the parent.
   *
   * @param importBean - source of the price values
   * @param parentBean - parent price line the aux price is attached to
   *
   * @return newly created aux price line bean based on the specified input
   * bean.
   *
   * @exception ICCException - generic error condition
   */
  protected AuxPriceLineBean createAuxPriceLineBean(AuxPriceImportBean importBean,
                                                    PriceLineBean parentBean)
    throws ICCException {

    AuxPriceLineBean auxPrice = (AuxPriceLineBean) OMWrapper.getObject(
        AuxPriceLineBean.class
    );

    //  Set price and selection attributes
    auxPrice.setUnitListPrice(importBean.getUnitListPrice());
      auxPrice.setDiscount(importBean.getDiscount());
      auxPrice.setPriceDifference(importBean.getPriceDifference());
      // The price type code comes from the import bean. Primary and tiered lines are instead
      // always forced to the one-time type by setMandatoryFields.
      auxPrice.setPTypeCode(importBean.getPTypeCode());
      auxPrice.setPriceListKey(parentBean.getPriceListKey());
      auxPrice.setSKU(parentBean.getSKU());
      // The parent key is only available once the primary line has been persisted.
      auxPrice.setParentLineKey(parentBean.getPriceListLineKey());
      auxPrice.setStartDate(parentBean.getStartDate());
      auxPrice.setEndDate(parentBean.getEndDate());
      auxPrice.setSupplierID(parentBean.getSupplierID());
      // Auxiliary lines carry the primary rule type, not the tiered one.
      auxPrice.setRuleType(PRICING_RULE_PRIMARY);

    //  Assign default IDs and other attrs
    setMandatoryFields(auxPrice);

    return auxPrice;
  }

    /**
     Assigns mandatory fields.

     */
    protected void setMandatoryFields(AuxPriceLineBean auxBean) throws ICCException{

        //  Assign default IDs and other attrs
        auxBean.setCreatedBy(getCurrentUserKey());
        auxBean.setOwnedBy(getCurrentUserKey());
        auxBean.setUpdatedBy(getCurrentUserKey());
        auxBean.setActiveFlag("Y");
        // PTypeCode is deliberately not set here, so the type copied from the import bean in
        // createAuxPriceLineBean is kept.
        auxBean.setPricingStatus(PricingAdminConstants.PRICING_ACTIVE);

    }

    /**
          Validates that the specified aux price is meaningful.  This is determined
          by the attributes stored within the AuxPriceLineBean.

          @param auxPrice - bean containing the auxiliar prices on which validation
          is requested
    */
      protected void validatePrice(AuxPriceLineBean auxPrice)
          throws PricingAdminException {

          // A null auxiliary line is not validated.
          if (auxPrice != null)  {
              validatePrice(
                auxPrice.getUnitListPrice(),
                auxPrice.getDiscount(),
                auxPrice.getPriceDifference()
            );

          }
      }

  protected void deleteAuxPricesForPriceLines( PriceLineListBean plList) throws ICCException{

        //  Our API accepts a list of keys to delete
        ArrayList keyArray = new ArrayList();

        // One key is collected for each line found. An empty list passes an empty key list to the
        // API.
        ListIterator iter = plList.getIterator();
        while( iter.hasNext()){
          PriceLineBean pl = (PriceLineBean)iter.next();
          keyArray.add( pl.getPriceListLineKey());
        }
        try{

          IAuxiliaryPrices api = (IAuxiliaryPrices) OMWrapper.getObject( IAuxiliaryPrices.class);
          // Deletion goes through IAuxiliaryPrices by parent line key, not through the auxiliary
          // line list bean.
          api.deleteAuxiliaryPrices( keyArray);
        }
        catch( ObjMgrException oe){
          // Both failure types are rethrown as ICCException, so callers only see ICCException.
          throw new ICCException(oe);
        }
        catch( PricingAdminException pe){
          throw new ICCException(pe);
        }

    }

    /**
      Validates that the prices of the specified price line do not produce
      a negative price.

      @param pli - price line to validate; nothing is validated when null
      @exception PricingAdminException - thrown when the price computed from
                 the three components is negative.
  */
    protected void validatePrice(
                  PriceLineBean pli
                  ) throws PricingAdminException {

        //  We can't validate what's not there
        if (pli != null) {
            // A null line is not validated. Otherwise the same computed-price rule applies as for
            // the other overloads.
            validatePrice(
                pli.getUnitListPrice(),
                pli.getDiscount(),
                pli.getPriceDifference()
            );
        }
    }

    /**
        Validates that the specified attributes produce a price that
        is not negative.
        <br/>
        The price is computed as list * (1 + 0.01 * pctDisc) + absDisc.
        If the computed price is less than zero then validation fails.
        <br/>
       @param list - required list price
       @param pctDisc - optional percentage discount, when missing a value of
              zero is assumed
       @param absDisc - optional absolute price difference, when missing a value
              of zero is assumed
       @exception PricingAdminException - thrown when the price computed from
                  the three components is negative.
    */
    protected void validatePrice(BigDecimal list,
                                    BigDecimal pctDisc,
                                    BigDecimal absDisc) throws PricingAdminException {

        //  Compute a total price from the given values
        if (pctDisc == null){
            // A missing discount or difference counts as zero. The list price itself gets no such
            // default.
            pctDisc = new BigDecimal(0);
        }
        if (absDisc == null){
            absDisc = new BigDecimal(0);
        }
        // Worked example: list 200, pctDisc -25 and absDisc 10 give 200 * 0.75 + 10 = 160, which
        // passes. List 50, pctDisc -100 and absDisc -0.01 give -0.01, which fails. A positive
        // pctDisc raises the price, so a discount arrives as a negative percentage.
        BigDecimal realPrice = list.multiply(
            new BigDecimal( 1.0).add(
                pctDisc.multiply(
                    new BigDecimal( "0.01")
                )
            )
        ).add(
            absDisc
        );

        // compareTo ignores scale, so a result of exactly zero at any scale, such as 0.00, passes.
        // Only a strictly negative price is rejected.
        if (realPrice.compareTo(new BigDecimal( 0)) < 0){
            throw new PricingAdminException(rb.getString("CMGT_E_INVALID_PRICE"));
        }
    }

    /**
          Validates that the specified currency is valid with respect to
          currently configured rules.  If no currencies have been configured, or the
          passed in currency is not known, then this will fail.

          @param currencyCode - desired currency
          @exception PricingAdminException - if validation fails
     */
      protected void validateCurrency(String currencyCode)
      throws PricingAdminException {

        //  Locate all known active lookups
        LookupResult[] lookups = null;

        try{
              // A failure to read the currency lookups is rethrown as a PricingAdminException.
              lookups = AppsLookupHelper.getArrayOfCurrencyLookupResults();
        }
        catch( ICCException icce){
              throw new PricingAdminException( icce);
        }

        //  Locate the current value
        for( int i=0; i < lookups.length; i++){
          // The match is exact and case-sensitive. A null currencyCode never matches, so it fails
          // with CMGT_E_INVALID_CURRENCY, as does an empty lookup list.
          if( lookups[i].getString() != null &&
              lookups[i].getString().equals( currencyCode)){
            return;
          }
        }

        //  No match, validation failed
        throw new PricingAdminException( rb.getString("CMGT_E_INVALID_CURRENCY"));
      }


      /**
            Validates that the specified customer type is valid with respect to
            currently configured rules.  If no particular customer grouping have been configured, or the
            passed in type is not known, then this will fail.

            @param customerKey - desired customer type
            @exception PricingAdminException - if validation fails
       */
        protected void validateCustomerType(Long customerKey)
        throws PricingAdminException {

          //  Locate all known active lookups
          LookupResult[] lookups = null;

         try{
            lookups = AppsLookupHelper.getArrayOfCustomerTypeLookupResults();
         }
         catch( ICCException icce){
            throw new PricingAdminException( icce);
         }
          //  Locate the current value
          for( int i=0; i < lookups.length; i++){
            if( customerKey != null &&
                lookups[i].getCode() == customerKey.longValue()){
              return;
            }
          }

          //  No match, validation failed
          throw new PricingAdminException( rb.getString("CMGT_E_INVALID_CUSTOMER_TYPE"));
        }

  /**
        Validates that the specified customer type can be mapped to a code.
        If the passed in type is not known, then this will fail.

        @param customerType - desired customer type
        @exception PricingAdminException - if validation fails
   */
  protected void validateCustomerType(String customerType)
  throws PricingAdminException {

   try {
           // Only whether the lookup throws matters here. The code it returns is discarded.
           AppsLookupHelper.getCodeForCustomerType( customerType);
   }
   catch( ICCException icce) {
           // Any lookup failure is reported as an invalid customer type, and its cause is dropped.
           throw new PricingAdminException( rb.getString("CMGT_E_INVALID_CUSTOMER_TYPE"));
   }
  }

  /**
          Validates that the specified supplier is known within the ICC environment.
          If this cannot be done, then validation fails.  This by default assumes
          that all parties are suppliers.
          <br/>
          This method will not validate that the supplier is authorized to interact
          with the system.

          @param supplierKey - supplier on which validation is desired
          @exception PricingAdminException - if validation fails.
     */
        protected void validateSupplier( Long supplierKey)
        throws PricingAdminException {

        // A missing supplier is reported separately from a supplier that does not exist.
        if( supplierKey == null){
          throw new PricingAdminException( rb.getString("CMGT_E_NO_SUPPLIER"));
        }

        try{
              IDsQuery query = null;
              //  This is a supplier, check the light weight partner
                LightWeightPartnerBean lpb = (LightWeightPartnerBean)OMWrapper.getObject(LightWeightPartnerBean.class);
                // The supplier key is checked against the partner key of a light weight partner.
                // Any partner is accepted as a supplier.
                query =  QueryHelper.newWhereClause(
                        "PartnerKey",
                        DsQueryOperators.EQUALS,
                        supplierKey);
                DataContext dc = new DataContext();
                // Access checking is disabled, so a partner the current user cannot see still
                // validates.
                dc.disableAccessCheck();
                lpb.restore( dc, query);

        }
        catch( NoDataFoundException ndfe) {
                // No matching partner means the supplier is invalid. Other lookup errors are
                // wrapped as they are.
                throw new PricingAdminException( rb.getString("CMGT_E_INVALID_SUPPLIER"));
        }
        catch( ICCException icce){
                throw new PricingAdminException( icce);
        }
        }


      /**
              Maps the vertical key associated with the supplied verticalMarket code.

              @param verticalMarket - display value of the vertical
              @exception PricingAdminException - if validation fails
               */
            protected Long lookupCustomerType(String verticalMarket)
                throws PricingAdminException {

               try{
                 // The vertical market display value is mapped to its code, and that code is
                 // stored as the header's vertical key. An unknown value fails with
                 // CMGT_E_INVALID_CUSTOMER_TYPE before any header validation runs.
                 return new Long(AppsLookupHelper.getCodeForCustomerType( verticalMarket));
               }
              catch( ICCException icce){
                  throw new PricingAdminException( rb.getString("CMGT_E_INVALID_CUSTOMER_TYPE"));
              }
        }

  /**
    * Resolve and return the user currently logged in.
    *
    * @return the key of the authenticated user.
  **/
    protected Long getCurrentUserKey(){

        // The key is read from the current session on first use and then kept. Later calls reuse
        // it for the life of this bizlet instance.
        if (currentUserKey == null)
              currentUserKey = SelnoliaAppEnv.getCurrentSession().getUser().getUserKey();

        return currentUserKey;

    }

}
