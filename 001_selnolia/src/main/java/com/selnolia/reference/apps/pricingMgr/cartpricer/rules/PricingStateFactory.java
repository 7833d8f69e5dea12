/*
 * Builds the rules-engine pricing state for a cart and later copies the engine's results back onto
 * that cart. getState validates the line items, then fills named nodes with properties: "cart" for
 * header values, "supplier[key]" for each supplier address, "line[i]" for each regular line and
 * "couponLine[i]" for each coupon line. When feature-based pricing is enabled, it also loads
 * product-to-feature links that are valid on the cart's pricing date. releaseState must receive
 * the state that getState built for the same cart, because it finds entries by those node names
 * and line indexes. It reads them back into line discounts, coupon differences, cart totals and
 * per-supplier shipping charges.
 */
package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.apps.pricingMgr.PricingActionRecord;
import com.selnolia.api.apps.pricingMgr.PricingCart;
import com.selnolia.api.apps.pricingMgr.PricingDiscount;
import com.selnolia.api.apps.pricingMgr.PricingEngineBadItemException;
import com.selnolia.api.apps.pricingMgr.PricingEngineInvalidCurrencyException;
import com.selnolia.api.apps.pricingMgr.PricingEngineInvalidVerticalException;
import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.api.apps.pricingMgr.SupplierShippingInfoBean;
import com.selnolia.api.apps.pricingMgr.cartpricer.ICartPricer;
import com.selnolia.api.apps.pricingMgr.cartpricer.IPricingState;
import com.selnolia.api.apps.pricingMgr.cartpricer.IPricingStateFactory;
import com.selnolia.api.appservices.customerSegmentation.helper.UserSegmentHelper;
import com.selnolia.api.appservices.rulesEngine.IListType;
import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.appservices.rulesEngine.IStateEntry;
import com.selnolia.api.appservices.rulesEngine.RuleEngineProperty;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.ProductXFeatureLinkBean;
import com.selnolia.bean.simple.ProductXFeatureLinkListBean;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no fields, so one instance can serve any number of carts; everything is passed through the
 * two interface methods.
 */
public class PricingStateFactory implements IPricingStateFactory {

  private static final Logger LOGGER = LogManager.getLogger( PricingStateFactory.class );

  public PricingStateFactory() {}

  /**
   * Returns a new state object, or null when the cart has neither regular nor coupon line items.
   * Throws ICCException when regular lines exist but the cart has no supplier addresses. Throws
   * one of the PricingEngine exceptions when a line with a non-blank SKU is not filled, or its
   * currency or vertical market differs from the first line's.
   */
  @Override
  public IPricingState getState( ICartPricer cartPricer, PricingCart shoppingCart ) throws Exception {

    Vector lineItems = shoppingCart.getLineItems();
    ArrayList skusList = new ArrayList();

    IPricingState state = null;
    // The whole header, supplier and line setup runs only when there is at least one regular line;
    // coupon-only carts get a smaller header further down.
    if ( lineItems.size() > 0 ) {
      // determine currency and vertical market
      PricingLineItem alineItem = ( PricingLineItem ) lineItems.get( 0 );
      // The first line's currency and vertical market are the reference values that every later
      // non-blank line is checked against. If the first line's currency is null, every line with a
      // non-blank SKU fails the currency check.
      String currency = alineItem.getCurrency();
      String vertical = alineItem.getVerticalMarket();

      // create spine nodes (cart, line[0], ..., line[N])
      IProperty verticalMarketProperty = new RuleEngineProperty( "verticalMarket", new String( "" + shoppingCart.getVerticalMarket() ), 0 );
      IProperty customerTypeProperty = new RuleEngineProperty( "customerType", new String( "" + shoppingCart.getCustomerType() ), 0 );

      List assignedSegments = null;

      // The segment list stays empty when the cart has no user key or the helper returns null;
      // otherwise each segment key is added in its string form.
      IListType segmentList = (IListType) OMWrapper.getObject( IListType.class );

      if ( shoppingCart.getUserKey() != null ) {
        assignedSegments = UserSegmentHelper.getUserSegmentsKeys( shoppingCart.getUserKey() );

        if ( assignedSegments != null ) {

          Iterator iter = assignedSegments.iterator();

          while ( iter.hasNext() ) {
            segmentList.addListValue( "" + iter.next() );
          }
        }
      }

      // Across this method the third constructor argument is 0 for string values, 1 for Double
      // values and 2 for list values.
      IProperty assignedSegmentsProperty = new RuleEngineProperty( "assignedSegments", segmentList, 2 );

      IProperty currencyProperty = new RuleEngineProperty( "currency", new String( "" + shoppingCart.getCurrency() ), 0 );
      // Counts every regular line, including lines whose SKU is null or blank; for example three
      // lines give 3.0.
      IProperty skuCountProperty = new RuleEngineProperty( "skuCount", new Double( lineItems.size() ), 1 );

      state = (IPricingState) OMWrapper.getObject( IPricingState.class );

      IProperty noneShippableProperty = new RuleEngineProperty( "noneShippable", new String( "" + shoppingCart.isNoneShippable() ), 0 );

      ResourceBundle bundle = SelnoliaI18N.getBundle( "com.selnolia.api.apps.appUtils.CommonResourceBundle" );

      Map suppXaddMap = shoppingCart.getSupplierXAddress();
      // A null or empty supplier-address map stops pricing with the localized "noSupplierInfo"
      // message before any supplier or line node is added.
      if ( suppXaddMap == null || suppXaddMap.size() == 0 ) {
        LOGGER.error( "The PricingCart does not contain Supplier information." );
        String error = bundle.getString( "noSupplierInfo" );
        throw new ICCException( error );
      }

      Set supplierKeySet = suppXaddMap.keySet();
      Iterator supplierKeysIt = supplierKeySet.iterator();

      IListType supplierKeys = (IListType) OMWrapper.getObject( IListType.class );
      Map suppliersXShipCharges = shoppingCart.getSupplierXshippingCharge();
      for ( ; supplierKeysIt.hasNext(); ) {

        // Supplier keys are cast to Long, so the address map must be keyed by Long. The
        // shipping-charge map is read with the key's string form instead, which matches the map
        // that releaseState writes.
        Long supplierKey = (Long) supplierKeysIt.next();

        supplierKeys.addListValue( supplierKey.toString() );
        String supplierPathName = "supplier[" + supplierKey + "]";

        // Attach properties for this supplier
        IProperty supplierSubTotalProperty = new RuleEngineProperty( "supplierSubtotal", new Double( 0 ), 1 );
        IProperty supplierNonShippSubTotProperty = new RuleEngineProperty( "supplierNonShippableSubtotal", new Double( 0 ), 1 );

        // Use the cart's existing shipping charge for this supplier when the
        // rules are to run against existing shipping charges.
        Double displayShipCharge = new Double( 0 );
        // The charge is taken over only when the cart asks for rules to run against existing
        // charges and a charge exists for this supplier; otherwise it starts at 0. For example,
        // with the flag set and "42" mapped to 9.5, supplier[42] starts at 9.5.
        if ( shoppingCart.getRunRulesAgainstExistingShippingCharges() && suppliersXShipCharges != null &&
            suppliersXShipCharges.get( supplierKey.toString() ) != null ) {
          displayShipCharge = (Double) suppliersXShipCharges.get( supplierKey.toString() );
        }

        IProperty displayShipChargeProperty = new RuleEngineProperty( "displayShipCharge", displayShipCharge, 1 );

        // Looks the bean up again with the same Long key; the cast means the map's values must be
        // SupplierShippingInfoBean.
        SupplierShippingInfoBean supplierShippingInfoBean = (SupplierShippingInfoBean) shoppingCart.getSupplierXAddress().
            get( supplierKey );

        // String concatenation turns a null field into the text "null", so rules see "null" rather
        // than a missing value.
        IProperty orderAddressStateCodeProperty = new RuleEngineProperty( "orderAddressStateCode", new String( "" +
            supplierShippingInfoBean.getStateCode() ), 0 );

        IProperty orderAddressPostalCodeProperty = new RuleEngineProperty( "orderAddressPostalCode", new String( "" +
            supplierShippingInfoBean.getPostalCode() ), 0 );
        IProperty orderAddressCountryCodeProperty = new RuleEngineProperty( "orderAddressCountryCode", new String( "" +
            supplierShippingInfoBean.getCountryCode() ), 0 );

        IProperty orderAddressCityProperty = new RuleEngineProperty( "orderAddressCity", new String( "" +
            supplierShippingInfoBean.getCity() ), 0 );
        IProperty orderAddressCountryProperty = new RuleEngineProperty( "orderAddressCountry", new String( "" +
            supplierShippingInfoBean.getCountry() ), 0 );
        IProperty shipCompleteProperty = new RuleEngineProperty( "shipComplete", new String( "" +
            supplierShippingInfoBean.getShipComplete() ), 0 );

        IProperty shippingMethodProperty = new RuleEngineProperty( "shippingMethod", new String( "" +
            supplierShippingInfoBean.getShippingMethod() ), 0 );

        IProperty supplierShippableTotal = new RuleEngineProperty( "supplierShippableTotal", new Double( 0 ), 1 );

        // Each supplier node gets the same eleven properties; the three subtotal and total values
        // start at 0 for the rules to fill.
        state.add( supplierPathName, supplierSubTotalProperty, 1 );
        state.add( supplierPathName, supplierNonShippSubTotProperty, 1 );
        state.add( supplierPathName, displayShipChargeProperty, 1 );
        state.add( supplierPathName, orderAddressStateCodeProperty, 1 );
        state.add( supplierPathName, orderAddressPostalCodeProperty, 1 );
        state.add( supplierPathName, orderAddressCountryCodeProperty, 1 );
        state.add( supplierPathName, orderAddressCityProperty, 1 );
        state.add( supplierPathName, orderAddressCountryProperty, 1 );
        state.add( supplierPathName, shipCompleteProperty, 1 );
        state.add( supplierPathName, shippingMethodProperty, 1 );
        state.add( supplierPathName, supplierShippableTotal, 1 );
      }

      // releaseState reads this list back to find every supplier node, so each supplier whose node
      // was created above must appear here.
      IProperty supplierListProperty = new RuleEngineProperty( "supplierKeys", supplierKeys, 2 );

      state.add( "cart", supplierListProperty, 1 );

      IProperty aggregatedDisplayShipChargeProperty = new RuleEngineProperty( "aggregatedDisplayShipCharge", new Double( 0 ), 1 );

      state.add( "cart", aggregatedDisplayShipChargeProperty, 1 );

      // The supplier index and coupon ID start as empty strings on the cart node.
      IProperty currentSupplierIndexProperty = new RuleEngineProperty( "currentSupplierIndex", "", 0 );
      state.add( "cart", currentSupplierIndexProperty, 1 );

      state.add( "cart", noneShippableProperty, 1 );

      state.add( "cart", verticalMarketProperty, 1 );
      state.add( "cart", customerTypeProperty, 1 );
      state.add( "cart", assignedSegmentsProperty, 1 );
      state.add( "cart", currencyProperty, 1 );
      state.add( "cart", skuCountProperty, 1 );

      IProperty currentCouponIDProperty = new RuleEngineProperty( "couponID", "", 0 );
      state.add( "cart", currentCouponIDProperty, 1 );

      boolean enableFeatureRules = true;
      // Feature rules stay enabled unless the preference is exactly "false" in any letter case; a
      // missing or other value keeps them on.
      String enableFeatureRulesRule = LegacyPreferences.getProperty( "BusinessRule.Quotes.enableFeatureBasedPricingRules" );
      if ( enableFeatureRulesRule != null && enableFeatureRulesRule.equalsIgnoreCase( "false" ) ) {
        enableFeatureRules = false;
      }

      // Build the feature-to-products and product-to-features maps
      // for the products in the cart.
      HashMap ftrXProducts = new HashMap();
      HashMap productXFtrs = new HashMap();
      // When feature rules are off both maps stay empty, so every line later gets an empty feature
      // list and the cart's feature map is not set.
      if ( enableFeatureRules ) {
        ArrayList products = new ArrayList();

        Vector priceLines = shoppingCart.getLineItems();
        for ( int idx = 0; idx < priceLines.size(); ++idx ) {
          products.add( ( (PricingLineItem) priceLines.get( idx ) ).getSKU() );
        }

        // The products list is never empty here because this block runs only when the cart has
        // line items, so restoreFeatures returns a loaded bean rather than null.
        ProductXFeatureLinkListBean pxflBean =
            restoreFeatures( products, shoppingCart.getEffectivePricingDate() );

        // Fills both maps from the loaded links, then stores the feature-to-products map on the
        // cart so that it is available after this method returns.
        getFtrProductsMaps( pxflBean, ftrXProducts, productXFtrs );

        // add the FtrXProducts map to the input pricingCart
        shoppingCart.setFeatureXProducts( ftrXProducts );
      }

      // create line nodes and seed properties from line items
      for ( int i = 0; lineItems != null && i < lineItems.size(); i++ ) {
        // get pricing line item
        PricingLineItem lineItem = ( PricingLineItem ) lineItems.get( i );
        // The index i in "line[i]" must match the cart's line order, because releaseState pairs
        // state nodes with line items by the same index.
        String lineName = "line[" + i + "]";

        // Lines whose SKU is null or only whitespace skip every check but still get a full line
        // node below.
        if ( lineItem.getSKU() != null ) {
          // check the line item data
          if ( lineItem.getSKU().trim().length() > 0 ) {
            if ( lineItem.isFilled() == false ) {
              throw new PricingEngineBadItemException();
            }
            // A null currency on the first line, or any line whose currency differs from it,
            // rejects the whole cart; the vertical-market check below works the same way.
            if ( currency == null || currency.equals( lineItem.getCurrency() ) == false ) {
              throw new PricingEngineInvalidCurrencyException();
            }
            if ( vertical == null || vertical.equals( lineItem.getVerticalMarket() ) == false ) {
              throw new PricingEngineInvalidVerticalException();
            }
          }
        }
        // create line properties
        IProperty priceProperty = new RuleEngineProperty( "price", new Double( lineItem.getBasePrice() ), 1 );
        IProperty skuProperty = new RuleEngineProperty( "sku", lineItem.getSKU(), 0 );
        // The property name carries the SKU, so rules can test a quantity per product; SKU "AB1"
        // with quantity 3 gives "sku:AB1" = 3.0.
        IProperty skuQtyProperty = new RuleEngineProperty( "sku:" + lineItem.getSKU(), new Double( lineItem.getQuantity() ), 1 );
        IProperty quantityProperty = new RuleEngineProperty( "quantity", new Double( lineItem.getQuantity() ), 1 );
        IProperty isNonTaxableProperty = new RuleEngineProperty( "isNonTaxable", new Double( 0.0 ), 1 );
        IProperty perUnitDiscountProperty = new RuleEngineProperty( "perUnitDiscount", new Double( 0.0 ), 1 );
        IProperty percentageProperty = new RuleEngineProperty( "percentage", new Double( 0.0 ), 1 );

        // extended, taxable and non-taxable amounts of the line
        IProperty extendedPriceProperty = new RuleEngineProperty( "extendedPrice", new Double( 0.0 ), 1 );

        IProperty taxableAmountProperty = new RuleEngineProperty( "taxableAmount", new Double( 0.0 ), 1 );

        IProperty nonTaxableAmountProperty = new RuleEngineProperty( "nonTaxableAmount", new Double( 0.0 ), 1 );

        // Both flags are stored as the strings "true" or "false".
        IProperty chargeForShippingProperty = new RuleEngineProperty( "chargeForShipping", new String( "" + lineItem.isShippable() ), 0 );

        IProperty shipDiscountEligibleProperty = new RuleEngineProperty( "shipDiscountEligible", new String( "" +
            lineItem.isEligibleForShipDiscounts() ), 0 );

        IProperty supplierKeyProperty = new RuleEngineProperty( "supplierKey", new String( "" + lineItem.getSupplierID() ), 0 );

        // The supplier ID is part of the property name, for example "supplier[42]:extendedPrice"
        // on a line whose supplier is 42.
        IProperty supplierExtPriceProperty = new RuleEngineProperty( "supplier[" + lineItem.getSupplierID() +
            "]:extendedPrice", new Double( 0 ), 1 );

        IProperty supplierExtNonShippablePriceProperty = new RuleEngineProperty( "supplier[" + lineItem.getSupplierID() +
            "]:extendedNonShippablePrice", new Double( 0 ), 1 );

        // discount properties
        double discountPerQty = lineItem.getBasePrice() - lineItem.getUnitPrice();
        // The starting discount is the unit-price reduction times quantity; base 10.0, unit price
        // 8.0 and quantity 3 give 2.0 per unit and 6.0 in total.
        double totalDiscount = lineItem.getQuantity() * discountPerQty;
        IProperty discountProperty = new RuleEngineProperty( "discount", new Double( totalDiscount ), 1 );

        // add properties to pricing state
        state.add( lineName, priceProperty, 1 );
        state.add( lineName, skuProperty, 1 );
        state.add( lineName, skuQtyProperty, 1 );
        state.add( lineName, quantityProperty, 1 );
        state.add( lineName, discountProperty, 1 );
        state.add( lineName, perUnitDiscountProperty, 1 );
        state.add( lineName, percentageProperty, 1 );
        state.add( lineName, isNonTaxableProperty, 1 );
        state.add( lineName, taxableAmountProperty, 1 );
        state.add( lineName, nonTaxableAmountProperty, 1 );
        state.add( lineName, extendedPriceProperty, 1 );
        state.add( lineName, supplierKeyProperty, 1 );
        state.add( lineName, supplierExtPriceProperty, 1 );
        state.add( lineName, supplierExtNonShippablePriceProperty, 1 );

        state.add( lineName, chargeForShippingProperty, 1 );
        state.add( lineName, shipDiscountEligibleProperty, 1 );

        // SKUs without feature links, including the null SKU, find no entry and get an empty
        // feature list.
        ArrayList ftrs = (ArrayList) productXFtrs.get( lineItem.getSKU() );

        IListType featuresForThisSKU = (IListType) OMWrapper.getObject( IListType.class );
        if ( ftrs != null ) {
          for ( int j = 0; j < ftrs.size(); ++j ) {
            // add each feature key of this SKU to the list
            Long ftrKey = (Long) ftrs.get( j );
            featuresForThisSKU.addListValue( ftrKey.toString() );
          }
        }

        IProperty ftrListProperty = new RuleEngineProperty( "featureList", featuresForThisSKU, 2 );

        // feature list of line[x]
        state.add( lineName, ftrListProperty, 1 );

        skusList.add( lineItem.getSKU() );

      }
    }

    // create line nodes and seed properties from coupon line items
    Vector couponLineItems = shoppingCart.getCouponLineItems();
    // Coupon lines are processed whether or not regular lines exist, and go into the same state.
    for ( int i = 0; couponLineItems != null && i < couponLineItems.size(); i++ ) {

      // True only on the first coupon when the cart had no regular lines; that state gets only
      // four header properties and no supplier nodes.
      if ( state == null ) {
        // if no non-coupon line items and thus state, create state and header
        PricingLineItem alineItem = ( PricingLineItem ) couponLineItems.get( 0 );
        alineItem.getCurrency();
        alineItem.getVerticalMarket();

        IProperty verticalMarketProperty = new RuleEngineProperty( "verticalMarket", new String( "" +
            shoppingCart.getVerticalMarket() ), 0 );
        IProperty customerTypeProperty = new RuleEngineProperty( "customerType", new String( "" +
            shoppingCart.getCustomerType() ), 0 );

        List assignedSegments = UserSegmentHelper.getUserSegmentsKeys( shoppingCart.getUserKey() );
        IProperty assignedSegmentsProperty = new RuleEngineProperty( "assignedSegments", assignedSegments, 2 );

        IProperty currencyProperty = new RuleEngineProperty( "currency", new String( "" +
            shoppingCart.getCurrency() ), 0 );

        state = (IPricingState) OMWrapper.getObject( IPricingState.class );

        state.add( "cart", verticalMarketProperty, 1 );
        state.add( "cart", customerTypeProperty, 1 );
        state.add( "cart", assignedSegmentsProperty, 1 );
        state.add( "cart", currencyProperty, 1 );

      }

      // get pricing line item
      PricingLineItem lineItem = ( PricingLineItem ) couponLineItems.get( i );
      // Coupon nodes use their own index sequence, so "couponLine[0]" and "line[0]" can both
      // exist.
      String lineName = "couponLine[" + i + "]";

      // create line properties
      IProperty priceProperty = new RuleEngineProperty( "price", new Double( 0.0 ), 1 );
      IProperty skuProperty = new RuleEngineProperty( "sku", lineItem.getSKU(), 0 );
      IProperty couponIDProperty = new RuleEngineProperty( "couponID", lineItem.getSKU(), 0 );
      IProperty quantityProperty = new RuleEngineProperty( "quantity", new Double( lineItem.getQuantity() ), 1 );

      // discount properties
      double discountPerQty = 0.0;

      // The per-unit discount is fixed at 0.0, so every coupon line's discount starts at 0
      // whatever its quantity.
      double totalDiscount = lineItem.getQuantity() * discountPerQty;

      IProperty discountProperty = new RuleEngineProperty( "discount", new Double( totalDiscount ), 1 );

      // add properties to pricing state
      state.add( lineName, priceProperty, 1 );
      state.add( lineName, skuProperty, 1 );
      state.add( lineName, couponIDProperty, 1 );
      state.add( lineName, quantityProperty, 1 );
      state.add( lineName, discountProperty, 1 );
    }

    // The dump runs only when debug logging is on and a state was actually built.
    if ( LOGGER.isDebugEnabled() ) {
      if ( state != null ) {
        LOGGER.debug( "Dumping state after state creation in PricingStateFactory.getState method" );
        state.dumpState();
      }
    }

    // Null when both the regular and coupon line lists are empty or null.
    return state;
  }

  /**
   * Loads product-to-feature links for the given products whose start date is on or before the
   * effective date and whose end date is on or after it. Returns null without a query when the
   * list is empty.
   */
  private static ProductXFeatureLinkListBean restoreFeatures( final List productIDs, Timestamp effectiveDate ) throws ICCException {

    ProductXFeatureLinkListBean pxflBean = null;

    if ( productIDs.size() > 0 ) {
      pxflBean = (ProductXFeatureLinkListBean) OMWrapper.getObject( ProductXFeatureLinkListBean.class );

      // Both date bounds are inclusive; with a date of June 1, a link running from June 1 to June
      // 30 matches.
      IDsQuery dq1 = QueryHelper.newWhereClause( "StartDate", DsQueryOperators.LE, effectiveDate );
      dq1 = QueryHelper.joinWhereClauses( dq1, DsQueryOperators.AND, QueryHelper.newWhereClause( "EndDate", DsQueryOperators.GE, effectiveDate ) );
      dq1 = QueryHelper.joinWhereClauses( dq1, DsQueryOperators.AND, QueryHelper.newWhereClause( "ProductID", DsQueryOperators.EQUALS, productIDs ) );

      DataContext dc = new DataContext();
      dc.setNumPerPage( -1 );
      dc.setMaxResults( -1 );
      dc.enableAccessCheck();
      pxflBean.restore( dc, dq1 );
    }
    return pxflBean;

  }

  /**
   * Fills the two caller-owned maps in place from the loaded links. Each link adds one entry to
   * each map, so a link loaded twice appears twice in both lists.
   */
  private static void getFtrProductsMaps( ProductXFeatureLinkListBean pxflBean, HashMap featureToProductMap,
      HashMap productToFeatureMap ) throws ICCException {

    Iterator iter = pxflBean.getIterator();
    while ( iter.hasNext() ) {
      ProductXFeatureLinkBean pfBean = (ProductXFeatureLinkBean) iter.next();
      String productID = pfBean.getProductID();
      Long featureKey = pfBean.getFeatureKey();

      // For links (P1, 7), (P1, 9) and (P2, 7) the result is feature 7 to [P1, P2] and feature 9
      // to [P1], with P1 to [7, 9] and P2 to [7].
      ArrayList productList = (ArrayList) featureToProductMap.get( featureKey );
      if ( productList == null ) {
        productList = new ArrayList();
        featureToProductMap.put( featureKey, productList );
      }

      productList.add( productID );

      ArrayList featureList = (ArrayList) productToFeatureMap.get( productID );
      if ( featureList == null ) {
        featureList = new ArrayList();
        productToFeatureMap.put( productID, featureList );
      }

      featureList.add( featureKey );

    }

  }

  /**
   * Writes the engine's results back to the cart and its line items: non-coupon SKU discounts go
   * onto regular lines, coupon totals onto coupon lines, and header discounts and shipping charges
   * onto the cart.
   */
  @Override
  public void releaseState( IPricingState state, ICartPricer cartPricer, PricingCart shoppingCart ) {

    Vector lineItems = shoppingCart.getLineItems();

    if ( LOGGER.isDebugEnabled() ) {
      LOGGER.debug( "Dumping state just before releasing it in PricingStateFactory.releaseState method" );
      state.dumpState();
    }

    // group the discount entries by SKU so they can be added to the
    // matching line items.
    Vector headerLevelDiscounts = state.getDiscountEntries();
    // Discount records are grouped by SKU so each regular line can pick up all of its records in
    // one lookup.
    HashMap skuToDiscountMap = new HashMap();

    Iterator hLIter = headerLevelDiscounts.iterator();
    while ( hLIter.hasNext() ) {
      PricingActionRecord nextDiscount = (PricingActionRecord) hLIter.next();
      String discountSKU = nextDiscount.getSku();
      // Records with a null SKU or the SKU "cart" are header-level and never go onto a line.
      if ( discountSKU != null && !discountSKU.equals( "cart" ) ) {

        ArrayList skuDiscountList = (ArrayList) skuToDiscountMap.get( discountSKU );
        if ( skuDiscountList == null ) {
          skuDiscountList = new ArrayList();
          skuDiscountList.add( nextDiscount );
          skuToDiscountMap.put( discountSKU, skuDiscountList );

        } else {
          skuDiscountList.add( nextDiscount );
        }
      }
    }

    // iterate through non-coupon line items and update line item discounts
    int i;
    // Works by index, so line i of the cart must still be the line that getState stored as
    // "line[i]".
    for ( i = 0; lineItems != null && i < lineItems.size(); i++ ) {
      PricingLineItem lineItem = ( PricingLineItem ) lineItems.get( i );
      String lineName = "line[" + i + "]";

      // grab valued properties
      IStateEntry stateEntry = null;

      stateEntry = state.getStateEntry( lineName, "price" );
      stateEntry = state.getStateEntry( lineName, "sku" );
      IStateEntry skuEntry = stateEntry;

      stateEntry = state.getStateEntry( lineName, "quantity" );

      stateEntry = state.getStateEntry( lineName, "discount" );

      stateEntry = state.getStateEntry( lineName, "extendedPrice" );

      // The SKU comes from the state node, not the line item, so a rule that changes the node's
      // SKU changes which discounts this line receives.
      String lineSKU = (String) skuEntry.getProperty().getValue();
      ArrayList skuDiscountList = (ArrayList) skuToDiscountMap.get( lineSKU );
      if ( skuDiscountList != null ) {
        for ( int j = 0; j < skuDiscountList.size(); ++j ) {
          PricingActionRecord nextRecord = (PricingActionRecord) skuDiscountList.get( j );
          // Category 20 is kept only when the rule category is exactly 20; every other category
          // becomes 10.
          int discountCategory = 10;
          if ( nextRecord.getRuleCategory() == 20L ) {
            discountCategory = 20;
          }

          // Coupons are handled separately, so only the other discounts
          // are added to the line item here.
          if ( !nextRecord.getIsCoupon() ) {
            // For discount type 1 the applied quantity is the whole line quantity, for example 4
            // on a four-unit line, instead of the record's own count.
            int qtyAppliedTo = nextRecord.getQuantityAppliedTo();
            if ( nextRecord.getDiscountType() == 1 ) {
              qtyAppliedTo = new Long( lineItem.getQuantity() ).intValue();
            }
            // The absolute discount is stored with its sign flipped; a record discount of 3.0
            // becomes -3.0 on the line.
            PricingDiscount newLineDiscount =
                new PricingDiscount( 0.0, nextRecord.getAbsoluteDiscount() * -1.0, qtyAppliedTo,
                    nextRecord.getRuleName(),
                    nextRecord.getRuleDescription(), discountCategory );

            lineItem.addDiscount( newLineDiscount );
          }
        }
      }
    }

    // remember # non-coupon line items for updating the supplier
    // shipping charges later
    int numNonCouponLineItems = lineItems.size();

    // iterate through coupon line items and put discount total on discount
    // property
    lineItems = shoppingCart.getCouponLineItems();
    // Coupon lines are matched by index to "couponLine[i]" in the same way as regular lines.
    for ( i = 0; lineItems != null && i < lineItems.size(); i++ ) {
      PricingLineItem lineItem = ( PricingLineItem ) lineItems.get( i );
      String lineName = "couponLine[" + i + "]";

      // grab valued properties (don't really need all these)
      IStateEntry stateEntry = null;

      stateEntry = state.getStateEntry( lineName, "price" );
      stateEntry = state.getStateEntry( lineName, "sku" );
      stateEntry = state.getStateEntry( lineName, "quantity" );

      stateEntry = state.getStateEntry( lineName, "discount" );
      IStateEntry discountEntry = stateEntry;

      stateEntry = state.getStateEntry( lineName, "extendedPrice" );

      // update corresponding lineItem object with discount

      double discountOnCoupon = 0.0;
      // A discount property that is absent counts as 0, so the coupon's difference becomes -0.0.
      if ( discountEntry.getProperty() != null ) {
        discountOnCoupon = discountEntry.getProperty().doubleValue();
      }

      // The difference is the negated coupon discount; a discount of 5.0 gives a difference of
      // -5.0.
      lineItem.setDifference( -discountOnCoupon );
    }

    // update header-level discount
    IStateEntry stateEntry = null;

    stateEntry = state.getStateEntry( "cart", "total" );
    IStateEntry totalEntry = stateEntry;

    stateEntry = state.getStateEntry( "cart", "discount" );
    IStateEntry discountEntry = stateEntry;

    stateEntry = state.getStateEntry( "cart", "percentage" );
    IStateEntry percentageEntry = stateEntry;

    // All three header entries must be present with numeric values here; total, percentage and
    // discount are read as doubles.
    double total = totalEntry.getProperty().doubleValue();
    double percentage = percentageEntry.getProperty().doubleValue();
    double discount = discountEntry.getProperty().doubleValue();

    // The percentage is applied as a fraction of the total; total 200.0, percentage 0.1 and
    // discount 5.0 give 25.0.
    double totalDiscount = total * percentage + discount;
    shoppingCart.setTotalDiscount( totalDiscount );
    shoppingCart.setDiscounts( state.getDiscountEntries() );

    shoppingCart.setSKUDiscountTable( state.getSKUDiscountTable() );

    // Supplier nodes exist only when the cart had regular lines, so shipping charges are written
    // back only then.
    if ( numNonCouponLineItems > 0 ) {
      // Update the supplier shipping charges
      Map suppXshipCharge = new HashMap();
      stateEntry = state.getStateEntry( "cart", "supplierKeys" );
      IStateEntry supplierKeysEntry = stateEntry;
      IListType supplierValuesKeys = (IListType) supplierKeysEntry.getProperty().getValue();
      List supplierKeys = supplierValuesKeys.getValues();
      for ( int k = 0; k < supplierKeys.size(); k++ ) {
        stateEntry = state.getStateEntry( "supplier[" + supplierKeys.get( k ) + "]", "displayShipCharge" );
        IStateEntry suppDisplayShipChargeEntry = stateEntry;
        // Keys are the string forms stored by getState, so the map written here is the same shape
        // that getState reads on a later run against existing charges.
        suppXshipCharge.put( supplierKeys.get( k ), suppDisplayShipChargeEntry.getProperty().getValue() );
      }

      stateEntry = state.getStateEntry( "cart", "aggregatedDisplayShipCharge" );
      IStateEntry aggregatedDisplayShipChargeEntry = stateEntry;

      stateEntry = state.getStateEntry( "cart", "aggregatedFinalShipCharge" );
      IStateEntry aggregatedShipChargeEntry = stateEntry;

      // A missing entry counts as 0; getState seeds only the display aggregate, not the final one.
      double aggregatedDisplayShipCharge = 0;
      if ( aggregatedDisplayShipChargeEntry != null )
        aggregatedDisplayShipCharge = aggregatedDisplayShipChargeEntry.getProperty().doubleValue();
      double aggregatedShipCharge = 0;
      if ( aggregatedShipChargeEntry != null )
        aggregatedShipCharge = aggregatedShipChargeEntry.getProperty().doubleValue();

      // The ship discount is display charge minus final charge; 15.0 and 10.0 give 5.0.
      double totalShipDiscount = aggregatedDisplayShipCharge - aggregatedShipCharge;
      shoppingCart.setTotalShipDiscount( totalShipDiscount );
      shoppingCart.setSupplierXshippingCharge( suppXshipCharge );
    }

  } // end of releaseState

}
