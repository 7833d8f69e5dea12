/*
 * Applies a percentage coupon discount to a single unit of one target cart line in the
 * rules-engine state. perform copies the coupon's ID from its couponLine entry onto cart.couponID
 * and reads the target line's coupon flags, SKU and previously applied coupon. It records a
 * localized error and stops if this coupon is exclusive and the line already has a coupon, or if
 * the line already carries an exclusive coupon. Otherwise it derives a per-unit price from the
 * line's extendedPrice and quantity and takes m_percentage of it. It adds that discount once to
 * the total, flags the line, records the discount with a count of 1 and clears cart.couponID.
 */
package com.selnolia.reference.apps.pricingMgr.coupons.rules;

import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.appservices.rulesEngine.IStateEntry;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.ItemSingleUnitPercentageDiscountAction;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CouponItemSingleUnitPercentageDiscountAction extends
    ItemSingleUnitPercentageDiscountAction
{
    private static final Logger LOG = LogManager.getLogger(CouponItemSingleUnitPercentageDiscountAction.class);
  /**
   * Index of the cart line this coupon discounts, kept as given; m_targetItemName is built from
   * it.
   */
  protected int m_idxTargetSKU = -1;
  /**
   * State entry name of the target line, for example "line[1]" for idxTargetSKU 1; it is the
   * source of the price, quantity, flags and SKU.
   */
  protected String m_targetItemName = null;
  /**
   * When true, this coupon is refused on a line that already has a coupon, and once applied it
   * sets isExclusiveDiscounted for later coupon actions to check.
   */
  protected boolean m_isExclusive = false;


 public CouponItemSingleUnitPercentageDiscountAction(int idxCoupon, int idxTargetSKU,
                                            double percentage,
                                            boolean isExclusive)
  {
      super(idxCoupon, percentage);
      m_targetItemName = "line[" + idxTargetSKU + "]";
      // Runs after super so the inherited m_item is set, and it replaces any m_itemName the
      // superclass chose, so the coupon's fields come from couponLine[...].
      m_itemName = "couponLine[" + m_item + "]";
      m_idxTargetSKU = idxTargetSKU;
      m_isExclusive = isExclusive;
  }


  public void perform(IState state)
  {
    if(LOG.isDebugEnabled())
    {
      LOG.debug("Dumping state before adding a line item discount entry in CouponItemSingleUnitPercentageDiscountAction.perform method");
      state.dumpState();
    }

    IStateEntry couponIDEntry = getString(state, m_itemName,
                                                       "couponID");
    String couponID = couponIDEntry.getProperty().getValue().toString();
    IStateEntry tempCouponIDEntry = getString(state,"cart",
                                                           "couponID");
    // Publishes the coupon ID at cart level during the action; only the success path resets it,
    // and the error returns leave it set.
    tempCouponIDEntry.getProperty().setValue(couponID);

    // The state key keeps the spelling isCuponDiscounted used by the other coupon actions, so all
    // of them read and write the same flag.
    IStateEntry isCouponDiscountedEntry =
        getInteger(state,m_targetItemName,"isCuponDiscounted");
    IStateEntry isExclusiveDiscountedEntry =
        getInteger(state,m_targetItemName,
                                 "isExclusiveDiscounted");
    // Any positive Integer counts as set; the cast needs the entry to hold an Integer.
    boolean isCouponDiscounted =
        ((Integer)isCouponDiscountedEntry.getProperty().getValue()).intValue() > 0;
    boolean isExclusiveDiscounted =
        ((Integer)isExclusiveDiscountedEntry.getProperty().getValue()).intValue() > 0;
    IStateEntry exclusiveDiscountEntryTargetSKU =
        getString(state,m_targetItemName,"sku");
    String targetSku = (String)exclusiveDiscountEntryTargetSKU.getProperty().
        getValue();
    IStateEntry discountEntryCoupon =
        getString(state,m_targetItemName,"DiscountedCoupon");
    // ID of the coupon already on the line, used only to fill the error messages.
    String discountedCoupon = (String) discountEntryCoupon.getProperty().getValue();

    //If coupon is exclusive and another coupon has already been applied on
    // this item, give an error message.
    if(m_isExclusive && isCouponDiscounted)
    {
      ResourceBundle r = SelnoliaI18N.getBundle(
          "com.selnolia.reference.apps.pricingMgr.PricingMgrResourceBundle");
      MessageFormat form = new MessageFormat(r.getString("CMGT_E_EXCLUSIVE_COUPON"));
      Object[] formatObject = new Object[] { discountedCoupon,
          targetSku
      };
      String errorMessage = form.format(formatObject);
      // The error is keyed by this coupon's ID, and the return skips the price calculation.
      addErrorEntry(state, couponID, errorMessage);
      return;
    }

    //If a coupon has already been applied on this item and it was an exclusive
    // coupon, give an error message.
    if(isExclusiveDiscounted)
    {
      ResourceBundle r = SelnoliaI18N.getBundle(
          "com.selnolia.reference.apps.pricingMgr.PricingMgrResourceBundle");
      MessageFormat form = new MessageFormat(r.getString("CMGT_E_EXCLUSIVE_COUPON_ALREADY"));
      Object[] formatObject = new Object[] { discountedCoupon,
          targetSku
      };
      String errorMessage = form.format(formatObject);
      addErrorEntry(state, couponID, errorMessage);
      return;
    }

    IStateEntry couponSkuEntry = getString(state, m_itemName,
        "sku");
    // Copies the target line's SKU onto the coupon line, linking the coupon to the item it
    // discounted.
    couponSkuEntry.getProperty().setValue(targetSku);

    IStateEntry targetSKUExtendedPriceEntry =
        getNumeric(state,m_targetItemName,"extendedPrice");

    getNumeric(state, "extendedPrice");
    IStateEntry targetSKUQuantityEntry =
        getNumeric(state,m_targetItemName,"quantity");
    double targetSKUQuantityEntryExtendedPrice =
        targetSKUExtendedPriceEntry.getProperty().doubleValue();
    double targetSKUQuantityEntryQty =
        targetSKUQuantityEntry.getProperty().doubleValue();
    // The per-unit price is extendedPrice over quantity, for example 45.0 over 3 gives 15.0; this
    // is double division, so a quantity of 0 gives Infinity or NaN instead of throwing.
    double targetSKUSingleItemExtendedPrice = (
        targetSKUQuantityEntryExtendedPrice/targetSKUQuantityEntryQty);
    // m_percentage multiplies the price as it is, so 0.1 on 15.0 gives 1.5; nothing here divides
    // it by 100.
    double discount = targetSKUSingleItemExtendedPrice * m_percentage;

    IStateEntry couponDiscountEntry = getNumeric(state,"discount");
    IProperty prop = couponDiscountEntry.getProperty();
    double currentDiscount = prop.doubleValue();
    // Adds the discount for one unit only, with no getTimesToApply factor, so 1.5 on a current
    // total of 4.0 gives 5.5 whatever the quantity.
    prop.setValue(new Double(discount
                             +
                             currentDiscount
                 ));

    // Marks the line and stores this coupon's ID, so later coupon actions on the line see them in
    // their checks.
    isCouponDiscountedEntry.getProperty().setValue(new Integer(1));
    discountEntryCoupon.getProperty().setValue(couponID);
    // Only an exclusive coupon sets the exclusive flag.
    if(this.m_isExclusive)
    {
      isExclusiveDiscountedEntry.getProperty().setValue(new Integer(1));
    }

    //Add a record of this discount action.
    addLineItemDiscountEntry(state,true,discount,1);
    // Clears the cart-level coupon ID once this coupon has been applied.
    tempCouponIDEntry.getProperty().setValue("");
    if(LOG.isDebugEnabled())
    {
      LOG.debug("Dumping state after adding a line item discount entry in CouponItemSingleUnitPercentageDiscountAction.perform method");
      state.dumpState();
    }
  }



}
