/*
 * Declares a configurator model item, whose data is held as named properties. The typed setters
 * store values, and the typed getters read them back, declaring BadTypeException. Many plain
 * accessors cover name, SKU, price, quantity, dates, selection flags and constraint tables.
 * getType from IPresItemBean tells the kind of item (0 model, 1 option class, 2 option item), and
 * WalkModel uses it to pick its option class or option item hook.
 */
package com.selnolia.api.apps.configurator;

import com.selnolia.api.appservices.rulesEngine.BadTypeException;
import com.selnolia.api.appservices.rulesEngine.IListType;
import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.appservices.rulesEngine.IPropertyList;
import com.selnolia.api.appservices.rulesEngine.IRule;
import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.bean.simple.IRdPromotionSelectionBySKUDate;

import java.util.ArrayList;
import java.util.List;

/**
 * A configurator model item (model, option class or option item); its state lives in its
 * properties.
 */
public interface IItemBean extends IPresItemBean {

    /**
     * The set overloads store a property under a name, one per value type (string, list, double,
     * int). set(IProperty) and set(IPropertyList) take properties that are already built.
     */
    void set(String name, String value);

    void set(String name, IListType value);

    void set(String name, double value);

    void set(String name, int value);

    void set(IProperty prop);

    void set(IPropertyList props);

    void setDate(String name, Long value);

    boolean exists(String propName);

    IPropertyList getProperties();

    String getStringProperty(String name) throws BadTypeException;

    Double getNumericProperty(String name) throws BadTypeException;

    Integer getIntegerProperty(String name) throws BadTypeException;

    IListType getListProperty(String name) throws BadTypeException;

    /**
     * Both overloads expand a property string, one against a model and one against a state. The
     * ${name(args)} tokens such strings hold are what IExpansionHandler implementations expand
     * against an IState.
     */
    String getAndExpandProperty(IModelBean model, String value);

    String getAndExpandProperty(String value, IState state);

    String getExpandedDescription(IState state) throws BadTypeException, SelnoliaException;

    void setName(String value);

    void setId(int id);

    int getItemKey();

    void setItemKey(int value);

    void setFullName(String value);

    String getDescription();

    void setDescription(String value);

    String getSKU();

    void setSku(String value);

    /**
     * Entitlement, price and auxiliary prices mirror the fields of IPriceItem, which
     * IConfigurator.applyEntitlementAndPrice receives through an IPricingCache. The getters
     * declare SelnoliaException, but the setters do not.
     */
    boolean getEntitlement() throws SelnoliaException;

    void setEntitlement(boolean entitled);

    double getPrice() throws SelnoliaException;

    void setPrice(double price);

    List getAuxPrices();

    void setAuxPrices(List auxPrices);

    /** The marketing promotion found for the item's SKU, or null. */
    IRdPromotionSelectionBySKUDate getPromotion() throws SelnoliaException;

    void setPromotion(IRdPromotionSelectionBySKUDate promoBean);

    double getLeadTime();

    int getQuantity();

    void setQuantity(int q);

    double getRatio();

    void setRatio(double r);

    void setRawRatio(double r);

    long getStartDate();

    void setStartDate(long date);

    long getEndDate();

    void setEndDate(long date);

    long getLastModified();

    void setLastModified(long d);

    Integer getTabLevel();

    void setTabLevel(int lev);

    void setIsViewable(boolean viewable);

    boolean getIsConstrained();

    void setIsConstrained(boolean constrained);

    int getConstraintType();

    void setConstraintType(int type);

    void setConstraintMessage(String message);

    boolean getIsRulePick();

    void setIsRulePick(boolean isRulePick);

    boolean getIsPickRemoved();

    void setIsPickRemoved(boolean removeit);

    boolean getIsTransient();

    boolean getIsDefaultItem();

    boolean getIgnoreInQuote();

    String getNestedConfiguration();

    void setNestedConfiguration(String nestedConfiguration);

    String getNestedProperties();

    void setNestedProperties(String nestedProperties);

    ArrayList getRulesList();

    void addRule(IRule rule);

    ArrayList getConstraintTables();

    /**
     * The constraint table accessors take an index i, and getConstraintTableCount gives how many
     * tables there are.
     */
    int getConstraintTableCount();

    String getConstraintTableName(int i);

    int getConstraintTableMessageType(int i);

    String getConstraintTableMessage(int i);

    int getConstraintTableSize(int i);

    ArrayList getConstraintTableDomain(int i);

    ArrayList getConstraintTableInclusions(int i);

    ArrayList getConstraintTableExclusions(int i);

    void reset();

    /**
     * Returns Object, so callers cast the copy back to the item type they need.
     */
    Object clone();
}
