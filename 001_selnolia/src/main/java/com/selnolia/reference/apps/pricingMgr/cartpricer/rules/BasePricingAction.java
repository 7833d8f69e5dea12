package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.apps.pricingMgr.PricingActionRecord;
import com.selnolia.api.apps.pricingMgr.cartpricer.IPricingState;
import com.selnolia.api.appservices.rulesEngine.IAction;
import com.selnolia.api.appservices.rulesEngine.IListType;
import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.appservices.rulesEngine.IStateEntry;
import com.selnolia.api.appservices.rulesEngine.RuleEngineProperty;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the cart pricer's actions. An action works on one item of the pricing state: the cart
 * ("cart"), a line ("line[i]"), a coupon line ("couponLine[i]") or a supplier ("supplier[key]").
 * It reads and writes the item's properties through getNumeric, getString and getInteger, which
 * create a missing property with a zero (or empty) value, and records the discounts it gives in
 * the state as PricingActionRecord objects.
 * <p>
 * The rule that fires the action tells it which rule it belongs to (setRuleInfo) and how many
 * times to apply it (setTimesToApply, 1 unless the rule says otherwise).
 */
public abstract class BasePricingAction implements IAction {

  private static final Logger LOG = LogManager.getLogger(BasePricingAction.class);

  /** Index of the item acted on (line or coupon line). */
  protected int m_item = -1;

  /** Path of the item acted on in the state. */
  protected String m_itemName = "cart";

  /** The number of times the action is applied. */
  protected int m_timesToApply = 1;

  /** Amounts given as absolute values (true) or as percentages (false). */
  protected boolean m_isAbsolute = true;

  protected long m_ruleKey = 0;
  protected long m_ruleType = 0;
  protected long m_ruleCategory = 10;
  protected String m_ruleName = null;
  protected String m_ruleDescription = null;
  protected boolean m_isFlatFee = false;

  public BasePricingAction() {
  }

  /**
   * @param item the index of the line the action works on
   */
  public BasePricingAction(int item) {
    m_item = item;
    m_itemName = "line[" + item + "]";
  }

  public abstract void perform(IState state);

  /**
   * Tells the action the rule it belongs to, for the discount records it writes.
   */
  public void setRuleInfo(long ruleKey, long ruleType, long ruleCategory, String ruleName, String ruleDescription) {
    m_ruleKey = ruleKey;
    m_ruleType = ruleType;
    m_ruleCategory = ruleCategory;
    m_ruleName = ruleName;
    m_ruleDescription = ruleDescription;
  }

  public int getTimesToApply() {
    return m_timesToApply;
  }

  public void setTimesToApply(int timesToApply) {
    m_timesToApply = timesToApply;
  }

  public String getItemName() {
    return m_itemName;
  }

  /** Entry of a numeric (Double) property of the action's item. */
  protected IStateEntry getNumeric(IState state, String name) {
    return getNumeric(state, m_itemName, name);
  }

  /** Entry of a numeric (Double) property; created with 0 when missing. */
  protected IStateEntry getNumeric(IState state, String path, String name) {
    return getEntry(state, path, name, new Double(0.0), 1);
  }

  /** Entry of a String property; created empty when missing. */
  protected IStateEntry getString(IState state, String path, String name) {
    return getEntry(state, path, name, "", 0);
  }

  /** Entry of an Integer property; created with 0 when missing. */
  protected IStateEntry getInteger(IState state, String path, String name) {
    return getEntry(state, path, name, new Integer(0), 3);
  }

  private IStateEntry getEntry(IState state, String path, String name, Object initial, int type) {
    IStateEntry entry = state.getStateEntry(path, name);
    if (entry == null) {
      state.add(path, new RuleEngineProperty(name, initial, type), 1);
      entry = state.getStateEntry(path, name);
    } else if (entry.getProperty() == null) {
      entry.setProperty(new RuleEngineProperty(name, initial, type));
    }
    return entry;
  }

  /**
   * The line property an item discount adds to: "discount" for a pricing rule, "shipDiscount"
   * (off the line's share of the shipping charge) for a shipping rule (category 20).
   */
  protected String getDiscountProperty() {
    return (m_ruleCategory == 20) ? "shipDiscount" : "discount";
  }

  /**
   * The unit amount a percentage item discount is taken of: the line's unit price, or for a
   * shipping rule its shipping charge per unit.
   */
  protected double getUnitBase(IState state) {
    if (m_ruleCategory == 20) {
      double quantity = getDouble(state, m_itemName, "quantity");
      return (quantity > 0) ? getDouble(state, m_itemName, "shipCharge") / quantity : 0.0;
    }
    return getDouble(state, m_itemName, "price");
  }

  /** The number of lines (line[0], line[1] ...) in the state. */
  protected static int getLineCount(IState state) {
    return countItems(state, "line");
  }

  /** The number of coupon lines (couponLine[0] ...) in the state. */
  protected static int getCouponLineCount(IState state) {
    return countItems(state, "couponLine");
  }

  private static int countItems(IState state, String prefix) {
    int n = 0;
    while (state.getStateEntry(prefix + "[" + n + "]", "quantity") != null) {
      n++;
    }
    return n;
  }

  /** The supplier whose shipping the supplier actions work on (cart.currentSupplierIndex). */
  protected String getCurrentSupplier(IState state) {
    return getText(state, "cart", "currentSupplierIndex");
  }

  /** The suppliers of the cart (cart.supplierKeys), as key strings. */
  protected static List getSupplierKeys(IState state) {
    IStateEntry entry = state.getStateEntry("cart", "supplierKeys");
    if (entry == null || !(entry.getValue() instanceof IListType)) {
      return new ArrayList();
    }
    return ((IListType) entry.getValue()).getValues();
  }

  /** True when the line belongs to the supplier (its supplierKey property). */
  protected boolean isSupplierLine(IState state, String line, String supplierKey) {
    return supplierKey != null && supplierKey.equals(getText(state, line, "supplierKey"));
  }

  /** Value of a numeric property as a double (0 when missing). */
  protected double getDouble(IState state, String path, String name) {
    return getNumeric(state, path, name).getProperty().doubleValue();
  }

  /** Sets a numeric property. */
  protected void setDouble(IState state, String path, String name, double value) {
    getNumeric(state, path, name).getProperty().setValue(new Double(value));
  }

  /** Value of a String property ("" when missing). */
  protected String getText(IState state, String path, String name) {
    Object value = getString(state, path, name).getProperty().getValue();
    return (value == null) ? "" : value.toString();
  }

  /**
   * Records a discount the action gave on its item: the amount of money per application
   * (positive for a reduction) for quantityAppliedTo units. The SKU is the item's current "sku" property ("cart"
   * for the cart), the coupon the state's cart.couponID while a coupon rule runs.
   */
  protected void addLineItemDiscountEntry(IState state, boolean isCoupon, double amount, int quantityAppliedTo) {
    String sku = getItemSku(state);
    String couponID = isCoupon ? getText(state, "cart", "couponID") : null;
    int discountType = isWholeLine() ? PricingActionRecord.DISCOUNT_TYPE_WHOLE_LINE : PricingActionRecord.DISCOUNT_TYPE_PARTIAL;
    PricingActionRecord record = new PricingActionRecord(discountType, m_ruleKey, m_ruleType, m_ruleCategory,
        m_ruleName, m_ruleDescription, isCoupon, m_isAbsolute, "", sku, quantityAppliedTo, amount,
        m_isAbsolute ? 0.0 : getPercentage(), m_isFlatFee, m_isFlatFee ? getFlatFee() : 0.0, couponID);
    addRecord(state, record);
  }

  /**
   * Records that a coupon could not be applied, with the message to show.
   */
  protected void addErrorEntry(IState state, String couponID, String message) {
    String sku = getItemSku(state);
    PricingActionRecord record = new PricingActionRecord(PricingActionRecord.DISCOUNT_TYPE_ERROR, m_ruleKey, m_ruleType,
        m_ruleCategory, m_ruleName, m_ruleDescription, true, m_isAbsolute, message, sku, 0, 0.0, 0.0, false, 0.0, couponID);
    addRecord(state, record);
  }

  /** The percentage (a fraction, 0.1 for ten percent off) of a percentage action. */
  protected double getPercentage() {
    return 0.0;
  }

  /** The flat fee of a flat fee action, recorded negated. */
  protected double getFlatFee() {
    return 0.0;
  }

  /** The "sku" property of the action's item, "cart" when the item has none. */
  private String getItemSku(IState state) {
    IStateEntry entry = state.getStateEntry(m_itemName, "sku");
    Object value = (entry == null) ? null : entry.getValue();
    if (value == null || value.toString().length() == 0) {
      return "cart";
    }
    return value.toString();
  }

  /** True when the discounts of this action cover the whole quantity of its line. */
  protected boolean isWholeLine() {
    return false;
  }

  private void addRecord(IState state, PricingActionRecord record) {
    if (state instanceof IPricingState) {
      ((IPricingState) state).addDiscountEntry(record);
    } else {
      LOG.warn("discount record dropped, the state is no pricing state: " + record);
    }
  }

  /** Writes the property as a new Double value (for callers holding the IProperty). */
  protected static void add(IProperty property, double amount) {
    property.setValue(new Double(property.doubleValue() + amount));
  }
}
