/*
 * Holds one line of a configured item as a tree: each LineItem keeps its product data, prices,
 * rule engine properties and child lines, and each child points back at its parent. addLineItem
 * does the linking, and full names, printing, price locking, compression and cloning walk the tree
 * from the top down. Properties are looked up by name with get and changed or added with set, and
 * preserveProperty saves a property's first value under a prefixed name before it is changed.
 */
package com.selnolia.appservices.configuredItem;

import com.selnolia.api.appservices.configuredItem.ILineItem;
import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.appservices.rulesEngine.RuleEngineProperty;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Concrete implementation of ILineItem. A child's full name is its parent's full name, a dot and
 * its own name.
 */
public class LineItem implements ILineItem, Serializable {

    private static final Logger log = LogManager.getLogger(LineItem.class);

    private String m_sku = null;
    private String m_name = null;
    /**
     * Used only while the line has no parent; addLineItem clears it, since a child's name comes
     * from its parent's.
     */
    private String m_fullName = null;
    private String m_description = null;
    private int m_quantity = 0;
    private BigDecimal m_price = null;
    private String m_value = null;
    private String m_itemId = null;
    private Long m_itemKey = null;
    private Long m_commerceItemKey = null;
    private Double m_leadTime = null;
    private boolean m_visible = true;
    private boolean m_rulePicked = false;
    /**
     * Three states: null when the line does not say, else the locked flag; getPriceLockedFlag
     * exposes the null.
     */
    private Boolean m_priceLocked = null;
    private List m_auxPrices = new ArrayList();
    private List m_properties = new ArrayList();
    /**
     * getLineItems returns this list itself, not a copy.
     */
    private ArrayList m_children = new ArrayList();
    /**
     * Set only by addLineItem on the parent; drives getFullName.
     */
    private LineItem m_parent = null;

    public LineItem() {
    }

    public LineItem(String sku, String name, String description, Integer quantity, BigDecimal price,
                    String value, String itemId, Long itemKey, Boolean visible, Boolean rulePicked) {
        m_sku = sku;
        m_name = name;
        m_description = description;
        // Null boxes fall back to defaults: quantity 0, visible true, rule-picked false.
        m_quantity = quantity == null ? 0 : quantity.intValue();
        m_price = price;
        m_value = value;
        m_itemId = itemId;
        m_itemKey = itemKey;
        m_visible = visible == null || visible.booleanValue();
        m_rulePicked = rulePicked != null && rulePicked.booleanValue();
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public String getFullName() {
        // Recurses up to the root, so root 'pc', child 'disk' and grandchild 'ssd' give
        // 'pc.disk.ssd'; only the root's own full name is used.
        if (m_parent != null) {
            return m_parent.getFullName() + "." + m_name;
        }
        return m_fullName != null ? m_fullName : m_name;
    }

    public void setFullName(String fullName) {
        m_fullName = fullName;
    }

    public String getSku() {
        return m_sku;
    }

    public void setSku(String sku) {
        m_sku = sku;
    }

    public String getDescription() {
        return m_description;
    }

    public void setDescription(String description) {
        m_description = description;
    }

    public int getQuantity() {
        return m_quantity;
    }

    public void setQuantity(int quantity) {
        m_quantity = quantity;
    }

    public BigDecimal getPrice() {
        return m_price;
    }

    public void setPrice(BigDecimal price) {
        m_price = price;
    }

    public String getValue() {
        return m_value;
    }

    public void setValue(String value) {
        m_value = value;
    }

    public String getItemId() {
        return m_itemId;
    }

    public void setItemId(String itemId) {
        m_itemId = itemId;
    }

    public Long getItemKey() {
        return m_itemKey;
    }

    public void setItemKey(Long itemKey) {
        m_itemKey = itemKey;
    }

    public Long getCommerceItemKey() {
        return m_commerceItemKey;
    }

    public void setCommerceItemKey(Long key) {
        m_commerceItemKey = key;
    }

    public Double getLeadTime() {
        return m_leadTime;
    }

    /**
     * Boxes the primitive; the Double overload below accepts null to clear the lead time.
     */
    public void setLeadTime(double leadTime) {
        m_leadTime = new Double(leadTime);
    }

    public void setLeadTime(Double leadTime) {
        m_leadTime = leadTime;
    }

    public boolean getIsVisible() {
        return m_visible;
    }

    public void setIsVisible(boolean visible) {
        m_visible = visible;
    }

    public boolean getIsRulePicked() {
        return m_rulePicked;
    }

    public void setIsRulePicked(boolean rulePicked) {
        m_rulePicked = rulePicked;
    }

    /**
     * False when the line does not say.
     */
    public boolean getIsPriceLocked() {
        return m_priceLocked != null && m_priceLocked.booleanValue();
    }

    public void setIsPriceLocked(boolean locked) {
        m_priceLocked = Boolean.valueOf(locked);
    }

    /**
     * Sets this line's flag, then asks each child through ILineItem to do the same, so the whole
     * subtree holds the same explicit value.
     */
    public void setIsPriceLockedRecursive(boolean locked) {
        setIsPriceLocked(locked);
        for (int i = 0; i < m_children.size(); i++) {
            ((ILineItem) m_children.get(i)).setIsPriceLockedRecursive(locked);
        }
    }

    public Boolean getPriceLockedFlag() {
        return m_priceLocked;
    }

    public void setPriceLockedFlag(Boolean locked) {
        m_priceLocked = locked;
    }

    public List getAuxilaryPrices() {
        return m_auxPrices;
    }

    public void setAuxilaryPrices(List auxPrices) {
        // Null resets to an empty list so getters never return null; a given list is kept as is,
        // not copied.
        m_auxPrices = auxPrices == null ? new ArrayList() : auxPrices;
    }

    public List getProperties() {
        return m_properties;
    }

    public void setProperties(List properties) {
        m_properties = properties == null ? new ArrayList() : properties;
    }

    public IProperty get(String name) {
        // Linear search by name; the first match wins, and a null name returns null without
        // looking.
        for (int i = 0; name != null && i < m_properties.size(); i++) {
            IProperty p = (IProperty) m_properties.get(i);
            if (name.equals(p.getName())) {
                return p;
            }
        }
        return null;
    }

    public void set(String name, Object value) {
        // An existing property keeps its type and only its value changes; a new one gets its type
        // from typeOf.
        IProperty p = get(name);
        if (p != null) {
            p.setValue(value);
        } else {
            m_properties.add(new RuleEngineProperty(name, value, typeOf(value)));
        }
    }

    /**
     * The type code of a value: 0 String, 1 Double, 2 list, 3 Integer, 4 Long, 5 BigDecimal,
     * 6 date.
     */
    private static int typeOf(Object value) {
        // Checks run in a fixed order; a null value, or any other class, falls through to 0.
        if (value instanceof Double) {
            return 1;
        }
        if (value instanceof com.selnolia.api.appservices.rulesEngine.IListType) {
            return 2;
        }
        if (value instanceof Integer) {
            return 3;
        }
        if (value instanceof Long) {
            return 4;
        }
        if (value instanceof BigDecimal) {
            return 5;
        }
        if (value instanceof Date) {
            return 6;
        }
        return 0;
    }

    public void preserveProperty(String name) {
        // The names of preserved properties are kept in one property as a newline-separated list.
        IProperty saved = get(LineItemContainer.SAVED_PROPERTIES);
        String names = saved == null ? "" : (String) saved.getValue();
        StringTokenizer st = new StringTokenizer(names == null ? "" : names, "\n");
        while (st.hasMoreTokens()) {
            if (st.nextToken().equals(name)) {
                // the value from before the first change is kept
                return;
            }
        }
        // Example: saved 'color' plus 'size' gives 'color\nsize'; the first name stands alone with
        // no leading newline.
        names = (names == null || names.length() == 0) ? name : names + "\n" + name;
        if (saved == null) {
            m_properties.add(new RuleEngineProperty(LineItemContainer.SAVED_PROPERTIES, names, 0));
        } else {
            saved.setValue(names);
        }
        IProperty current = get(name);
        // A property that does not exist yet is only named in the list, with no saved copy.
        if (current != null) {
            m_properties.add(new RuleEngineProperty(LineItemContainer.SAVED_PROPERTY_PREFIX + name,
                                                    current.getValue(), current.getType()));
        }
    }

    public ArrayList getLineItems() {
        return m_children;
    }

    public void addLineItem(ILineItem item) {
        // The child must be a LineItem; clearing its own full name makes it follow the parent's.
        LineItem li = (LineItem) item;
        li.m_parent = this;
        li.m_fullName = null;
        m_children.add(li);
    }

    /**
     * Compresses the lines below first, then drops child lines of quantity 0 that have no lines
     * of their own.
     */
    public void compress(int depth) {
        // Walks backwards so a removal does not shift children not yet visited. Each child is
        // compressed before it is judged, so a quantity-0 child whose only child also has quantity
        // 0 and no lines loses that child and is then removed itself.
        for (int i = m_children.size() - 1; i >= 0; i--) {
            LineItem child = (LineItem) m_children.get(i);
            child.compress(depth + 1);
            if (child.getQuantity() <= 0 && child.getLineItems().size() == 0) {
                m_children.remove(i);
            }
        }
    }

    public String buildString(String indent, boolean recursive) {
        StringBuffer buf = new StringBuffer();
        // Example line: '    2 x pc.disk [D1] @ 49.90 = 500'; each level adds four spaces, and
        // sku, price and value appear only when set.
        buf.append(indent).append(getQuantity()).append(" x ").append(getFullName());
        if (m_sku != null) {
            buf.append(" [").append(m_sku).append("]");
        }
        if (m_price != null) {
            buf.append(" @ ").append(m_price);
        }
        if (m_value != null) {
            buf.append(" = ").append(m_value);
        }
        buf.append("\n");
        if (recursive) {
            for (int i = 0; i < m_children.size(); i++) {
                buf.append(((LineItem) m_children.get(i)).buildString(indent + "    ", true));
            }
        }
        return buf.toString();
    }

    /**
     * Deep copy of the tree: children are cloned and re-linked through addLineItem, properties are
     * rebuilt as new RuleEngineProperty objects holding the same values, and the auxiliary price
     * list is a new list over the same elements.
     */
    public Object clone() {
        LineItem ret = new LineItem(m_sku, m_name, m_description, new Integer(m_quantity), m_price, m_value,
                                    m_itemId, m_itemKey, Boolean.valueOf(m_visible), Boolean.valueOf(m_rulePicked));
        // Kept for a copied root; a cloned child has it cleared again by addLineItem.
        ret.m_fullName = m_fullName;
        ret.m_commerceItemKey = m_commerceItemKey;
        ret.m_leadTime = m_leadTime;
        ret.m_priceLocked = m_priceLocked;
        ret.m_auxPrices = new ArrayList(m_auxPrices);
        ret.m_properties = new ArrayList();
        for (int i = 0; i < m_properties.size(); i++) {
            IProperty p = (IProperty) m_properties.get(i);
            ret.m_properties.add(new RuleEngineProperty(p.getName(), p.getValue(), p.getType()));
        }
        for (int i = 0; i < m_children.size(); i++) {
            ret.addLineItem((ILineItem) ((LineItem) m_children.get(i)).clone());
        }
        return ret;
    }

    /**
     * Trim drops the trailing newline of the single-line form.
     */
    public String toString() {
        return buildString("", false).trim();
    }
}
