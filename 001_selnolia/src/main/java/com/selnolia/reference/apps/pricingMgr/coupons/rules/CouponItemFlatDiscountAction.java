/*
 * Applies a flat coupon discount to one target cart line in the rules-engine state, repeated
 * getTimesToApply times. perform copies the coupon's ID from its couponLine entry onto
 * cart.couponID and reads the target line's coupon flags, its SKU and the ID of the coupon already
 * applied there. If this coupon is exclusive and the line already has a coupon, or the line
 * already carries an exclusive coupon, it records a localized error under this coupon's ID and
 * stops. Otherwise it adds amount times getTimesToApply to the discount total, marks the line,
 * records a line-item discount and clears cart.couponID.
 */
package com.selnolia.reference.apps.pricingMgr.coupons.rules;

import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.appservices.rulesEngine.IStateEntry;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.ItemFlatDiscountAction;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CouponItemFlatDiscountAction extends ItemFlatDiscountAction
{
    private static final Logger LOG = LogManager.getLogger(CouponItemFlatDiscountAction.class);
  /**
   * Index of the cart line this coupon discounts, kept as given; m_targetItemName is built from
   * it.
   */
  protected int m_idxTargetSKU = -1;
  /**
   * When true, this coupon is refused on a line that already has a coupon, and once applied it
   * sets isExclusiveDiscounted so later coupon actions that check that flag are refused.
   */
  protected boolean m_isExclusive = false;
  /**
   * State entry name of the target line, for example "line[2]" when idxTargetSKU is 2; the line's
   * flags, SKU and applied coupon are all read through it.
   */
  protected String m_targetItemName = null;


  public CouponItemFlatDiscountAction(int idxCoupon, int idxTargetSKU,
                                      double amount, boolean isExclusive)
  {
    super(idxCoupon, amount);
    m_targetItemName = "line[" + idxTargetSKU + "]";
    // Runs after super so the inherited m_item is already set; it replaces any m_itemName the
    // superclass chose, so couponID and sku are looked up under couponLine[...].
    m_itemName = "couponLine[" + m_item + "]";
    m_idxTargetSKU = idxTargetSKU;
    m_isExclusive = isExclusive;
  }


  public void perform(IState state)
  {
    if(LOG.isDebugEnabled())
    {
      LOG.debug("Dumping state before adding a line item discount entry in CouponItemFlatDiscountAction.perform method");
      state.dumpState();
    }

    IStateEntry couponIDEntry = getString(state, m_itemName,
                                                       "couponID");
    // toString is used, so couponID is the stored value's string form whatever its type.
    String couponID = couponIDEntry.getProperty().getValue().toString();
    // Publishes this coupon's ID at cart level while the action runs; the reset near the end is
    // not reached on the error returns, which leave it set.
    IStateEntry tempCouponIDEntry = getString(state,"cart",
                                                           "couponID");
    tempCouponIDEntry.getProperty().setValue(couponID);
    IStateEntry discountEntry = getNumeric(state, "discount");
    getNumeric(state, m_targetItemName, "quantity");
    IStateEntry isCuponDiscountedEntry =
        getInteger(state,m_targetItemName,"isCuponDiscounted");
    IStateEntry isExclusiveDiscountedEntry =
        getInteger(state,m_targetItemName,
                                 "isExclusiveDiscounted");
    // Flags are stored as Integers and any positive value counts as set; the cast needs the entry
    // to hold an Integer.
    boolean isCuponDiscounted =
        ((Integer)isCuponDiscountedEntry.getProperty().getValue()).intValue() > 0;
    boolean isExclusiveDiscounted =
        ((Integer)isExclusiveDiscountedEntry.getProperty().getValue()).intValue() > 0;
    IStateEntry exclusiveDiscountEntryTargetSKU =
        getString(state,m_targetItemName,"sku");
    String targetSku = (String)exclusiveDiscountEntryTargetSKU.getProperty().
        getValue();
    IStateEntry discountEntryCoupon =
        getString(state,m_targetItemName,"DiscountedCoupon");
    // ID of the coupon already applied to this line, read here only so the error messages can name
    // it.
    String discountedCoupon = (String) discountEntryCoupon.getProperty().getValue();

    //If coupon is exclusive and another coupon has already been applied on
    // this item, give an error message.
    if(m_isExclusive && isCuponDiscounted)
    {
      ResourceBundle r = SelnoliaI18N.getBundle(
          "com.selnolia.reference.apps.pricingMgr.PricingMgrResourceBundle");
      MessageFormat form = new MessageFormat(r.getString("CMGT_E_EXCLUSIVE_COUPON"));
      Object[] formatObject = new Object[] { discountedCoupon,
          targetSku
      };
      String errorMessage = form.format(formatObject);
      // The error is keyed by this coupon's ID, and the return skips all discount updates.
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

    IProperty prop = discountEntry.getProperty();
    double currentDiscount = prop.doubleValue();
    // Adds the flat amount once per application, for example amount 5.0, getTimesToApply 3 and a
    // current total of 2.0 give 17.0.
    prop.setValue(new Double(m_amount*getTimesToApply()
                             +
                             currentDiscount
                 ));

    // Marks the line and stores this coupon's ID, so the checks above see it for any later coupon
    // on the same line.
    isCuponDiscountedEntry.getProperty().setValue(new Integer(1));
    discountEntryCoupon.getProperty().setValue(couponID);
    // Only an exclusive coupon sets the exclusive flag; a plain coupon leaves it as it was.
    if(this.m_isExclusive)
    {
      isExclusiveDiscountedEntry.getProperty().setValue(new Integer(1));
    }

    //Add a record of this discount action.
    this.addLineItemDiscountEntry(state,true,this.m_amount,getTimesToApply());
    // Clears the cart-level coupon ID once this coupon has been applied.
    tempCouponIDEntry.getProperty().setValue("");
    if(LOG.isDebugEnabled())
    {
      LOG.debug("Dumping state after adding a line item discount entry in CouponItemFlatDiscountAction.perform method");
      state.dumpState();
    }
  }

}
