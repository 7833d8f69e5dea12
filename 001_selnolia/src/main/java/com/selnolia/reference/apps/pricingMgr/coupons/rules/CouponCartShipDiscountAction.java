package com.selnolia.reference.apps.pricingMgr.coupons.rules;

import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.appservices.rulesEngine.IStateEntry;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.BasePricingAction;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the shipping coupons: takes a discount off the shipping charge of the supplier being
 * priced (cart.currentSupplierIndex), after the order level shipping rules. The discount is added
 * to the supplier's couponShipDiscount and to the coupon line's shipDiscount. Exclusivity works
 * like for the cart coupons, with the cart's isShipCouponDiscounted and isShipExclusiveDiscounted
 * flags.
 */
public abstract class CouponCartShipDiscountAction extends BasePricingAction {

  private static final Logger LOG = LogManager.getLogger(CouponCartShipDiscountAction.class);

  protected boolean m_isExclusive = false;

  protected double m_amount = 0.0;

  public CouponCartShipDiscountAction(int cartIndex, double amount, boolean isExclusive) {
    m_item = cartIndex;
    m_itemName = "couponLine[" + cartIndex + "]";
    m_amount = amount;
    m_isExclusive = isExclusive;
    m_ruleCategory = 20;
  }

  /**
   * @param discountable what is left of the supplier's discountable shipping charge
   * @return the discount this coupon gives on it
   */
  protected abstract double getShipDiscount(double discountable);

  public void perform(IState state) {
    IStateEntry couponIDEntry = getString(state, m_itemName, "couponID");
    String couponID = couponIDEntry.getProperty().getValue().toString();
    IStateEntry tempCouponIDEntry = getString(state, "cart", "couponID");
    tempCouponIDEntry.getProperty().setValue(couponID);

    IStateEntry discountedEntry = getInteger(state, "cart", "isShipCouponDiscounted");
    IStateEntry exclusiveEntry = getInteger(state, "cart", "isShipExclusiveDiscounted");
    IStateEntry discountedCouponEntry = getString(state, "cart", "DiscountedShipCoupon");
    boolean isDiscounted = ((Integer) discountedEntry.getProperty().getValue()).intValue() > 0;
    boolean isExclusiveDiscounted = ((Integer) exclusiveEntry.getProperty().getValue()).intValue() > 0;
    String discountedCoupon = (String) discountedCouponEntry.getProperty().getValue();
    // A shipping coupon already applied for an earlier supplier of the cart is this same coupon.
    boolean sameCoupon = couponID.equals(discountedCoupon);

    if ((m_isExclusive && isDiscounted && !sameCoupon) || (isExclusiveDiscounted && !sameCoupon)) {
      ResourceBundle r = SelnoliaI18N.getBundle("com.selnolia.reference.apps.pricingMgr.PricingMgrResourceBundle");
      String key = (m_isExclusive && isDiscounted) ? "CMGT_E_EXCLUSIVE_COUPON_CART" : "CMGT_E_EXCLUSIVE_COUPON_ALREADY_CART";
      String errorMessage = new MessageFormat(r.getString(key)).format(new Object[] { discountedCoupon });
      addErrorEntry(state, couponID, errorMessage);
      tempCouponIDEntry.getProperty().setValue("");
      return;
    }

    String supplier = "supplier[" + getCurrentSupplier(state) + "]";
    double discountable = getDouble(state, supplier, "postOrderRulesShipChargeDiscountable")
        - getDouble(state, supplier, "couponShipDiscount");
    if (discountable < 0.0) {
      discountable = 0.0;
    }
    double discount = getShipDiscount(discountable);
    if (discount > discountable) {
      discount = discountable;
    }
    if (discount < 0.0) {
      discount = 0.0;
    }
    setDouble(state, supplier, "couponShipDiscount", getDouble(state, supplier, "couponShipDiscount") + discount);
    setDouble(state, m_itemName, "shipDiscount", getDouble(state, m_itemName, "shipDiscount") + discount);
    getString(state, m_itemName, "sku").getProperty().setValue("cart");

    discountedEntry.getProperty().setValue(new Integer(1));
    discountedCouponEntry.getProperty().setValue(couponID);
    if (m_isExclusive) {
      exclusiveEntry.getProperty().setValue(new Integer(1));
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("shipping coupon " + couponID + " takes " + discount + " off " + supplier);
    }
    addLineItemDiscountEntry(state, true, discount, 1);
    tempCouponIDEntry.getProperty().setValue("");
  }
}
