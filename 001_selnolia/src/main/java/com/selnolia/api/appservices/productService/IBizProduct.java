/*
 * Declares the full business view of a catalog product on top of IPresProduct: getters and setters
 * for its stored fields, persistence calls, and operations for supersession, assemblies,
 * configuration, feature and supplier assignment, related items and prices. Most setters and the
 * persistence calls declare DataServicesException, while the rule operations declare the broader
 * ICCException. Some reads, such as getAssemblyItems and getParentCategorys, declare no exception
 * and have a restore method beside them that can fail.
 */
package com.selnolia.api.appservices.productService;

import com.selnolia.api.appservices.configuredItem.ILineItemContainer;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IAccProduct;
import com.selnolia.dcm.authentication.User;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A product of the catalog with its business rules: supersession, assemblies, configuration,
 * related items, suppliers, features and prices. BizProductBean is the implementation; the
 * object map names it for "com.selnolia.api.appservices.productService.IBizProduct".
 */
public interface IBizProduct extends IPresProduct
{
    /**
     * The single-key and list overloads take the same primitive assign type; unassignFeature has
     * matching single-key and list overloads with no type argument.
     */
    void assignFeature(long type, Long featureKey) throws ICCException;

    void assignFeature(long type, List featureKeys) throws ICCException;

    /**
     * Only adding suppliers takes a userKey; unassignSuppliers takes the partner keys alone.
     */
    void assignSuppliers(List partnerKeys, Long userKey) throws ICCException;

    boolean availableToCatalog() throws ICCException;

    /**
     * Belongs with getSupersedingProductID, getTopSupersedingProduct, isInSupersessionDependentSet
     * and setSupersededProduct, the members that deal with the supersession chain.
     */
    boolean checkSupersessionLoop() throws ICCException;

    void computePrice() throws ICCException;

    void delete(boolean physicalDelete) throws ICCException;

    List getAssemblyItems();

    List getAssignedProductCategories() throws ICCException;

    /**
     * Takes a SKU argument rather than this product's own ID, and can fail with ICCException.
     */
    Long getAvailability(String sku) throws ICCException;


    List getChildProducts() throws ICCException;

    Long getComponentSubType();

    Long getComponentType();

    Timestamp getCreateDate();

    Long getCreatedBy();

    String getDataSheet();

    String getDescription();

    Timestamp getEndDate();

    List getFeatureAssignments() throws ICCException;

    IAccProduct getIAccProduct();

    String getImage();

    Long getIncludeInModelFlag();

    Boolean getIsAssembly();

    Boolean getIsConfigurable();

    Boolean getIsSuperseded() throws ICCException;

    String getKeyProductData();

    String getLargeImage();

    Long getLeadTime();

    Long getMfgKey();

    String getMfgSKU();

    Long getMinimumOrderQuantity();

    Long getModelKey();

    String getName();

    List getParentCategorys();

    String getParentProductID();

    Boolean getPickupableFlag();

    Long getPreConfigFlag();

    BigDecimal getPrice();

    List getProductCategoryKeys() throws ICCException;


    Long getProductStatusCode();

    BigDecimal getQtyPerUnit();

    IDsQuery getRPQuery();

    List getRelatedItemSortList(IBizProduct prodBean, Long itemType, Long relationId, String prodMgr) throws ICCException;

    /**
     * Covers several relation ids in one call and returns a Map, whereas getRelatedItemSortList
     * covers a single relation and returns a List.
     */
    Map getRelatedItemSortListsWithPrice(Long itemType, List relationIds) throws ICCException;

    List getRelatedProducts() throws ICCException;

    /**
     * The sellable, service, include-in-model, preconfiguration and valid flags are Long codes,
     * while the shippable, pickupable and shipping discount flags are Boolean objects, so compare
     * each in its own type.
     */
    Long getSellableFlag();

    String getSellingModelName();

    Long getSequenceNumber();

    Long getServiceFlag();

    Long getServiceMaintenanceModelKey();

    String getServiceMaintenanceModelName();

    Boolean getShippableFlag();

    Boolean getShippingDiscountFlag();

    Timestamp getStartDate();

    String getSupersedingProductID();

    ArrayList getSupplierPrices();

    List getSuppliers() throws ICCException;

    IBizProduct getTopSupersedingProduct() throws ICCException;

    String getUnitOfMeasure();

    Long getUnitOfMeasureCode();

    Timestamp getUpdateDate();

    Long getUpdatedBy();

    Long getValidFlag();

    void insert(DataContext context, ITransaction transaction) throws DataServicesException;

    /**
     * Returns an int, whereas isInSupersessionDependentSet returns a boolean.
     */
    int isInAssemblyDependentSet(IBizProduct pb) throws ICCException;

    boolean isInSupersessionDependentSet(IBizProduct pb) throws ICCException;

    boolean isSeparatelySellable();

    /**
     * Gives the user's permissions as an int; readOnly gives the yes-or-no answer for the same
     * user.
     */
    int permissions(User user);

    /** True when the user may only read the product. */
    boolean readOnly(User user);

    /**
     * The persistence calls come in several forms: insert and update with a context and a
     * transaction or with a transaction alone, persist and restore with a context, and
     * updateWoRestore with no argument. Choose the one that matches how the caller holds its
     * transaction.
     */
    void persist(DataContext context) throws DataServicesException;

    void removeAssemblyItems() throws ICCException;

    void removeConfiguration() throws ICCException;

    void restore(DataContext context, IDsQuery query) throws DataServicesException;

    /**
     * getAssemblyItems declares no exception, whereas this restore and
     * restoreShowableAssemblyItems can fail with ICCException.
     */
    void restoreAssemblyItems() throws ICCException;

    /**
     * Returns the ILineItemContainer type that saveConfiguration accepts, so a configuration can
     * be read, changed and written back as one object; restoreXMLConfiguration returns it as a
     * String instead.
     */
    ILineItemContainer restoreConfiguration() throws ICCException;

    /**
     * getParentCategorys declares no exception, whereas this restore can fail with ICCException.
     */
    void restoreParentCategories() throws ICCException;

    void restoreShowableAssemblyItems() throws ICCException;

    String restoreXMLConfiguration() throws ICCException;

    void setAccessKey(Long value) throws DataServicesException;

    List setChildProducts(List aList) throws ICCException;

    void setComponentSubType(Long value) throws DataServicesException;

    void setComponentType(Long value) throws DataServicesException;

    void setCreateDate(Timestamp value) throws DataServicesException;

    void setCreatedBy(Long value) throws DataServicesException;

    void setDataSheet(String value) throws DataServicesException;

    void setDescription(String value) throws DataServicesException;

    void setEndDate(Timestamp value) throws DataServicesException;

    void setImage(String value) throws DataServicesException;

    void setIncludeInModelFlag(Long includeInModelFlag) throws DataServicesException;

    /**
     * setIsEntitled, setPrice, setQuantity, setSelected, setSupersededProduct and setResourceKey
     * declare no exception at all, unlike the setters around them that declare
     * DataServicesException.
     */
    void setIsEntitled(Boolean isEntitled);

    void setKeyProductData(String keyProductData) throws DataServicesException;

    void setLargeImage(String largeImage) throws DataServicesException;

    void setLeadTime(Long value) throws DataServicesException;

    void setLocalUpdateFlag(String value) throws DataServicesException;

    void setLocale(String value) throws DataServicesException;

    void setMfgKey(Long id) throws DataServicesException;

    void setMfgSKU(String n) throws DataServicesException;

    void setMinimumOrderQuantity(Long q) throws DataServicesException;

    void setModelKey(Long value) throws DataServicesException;

    void setName(String value) throws DataServicesException;

    void setOwnedBy(Long value) throws DataServicesException;

    void setParentProductID(String value) throws DataServicesException;

    void setPickupableFlag(Boolean value) throws DataServicesException;

    void setPrice(BigDecimal price);

    void setProductID(String value) throws DataServicesException;

    void setProductStatusCode(Long c) throws DataServicesException;

    void setQtyPerUnit(BigDecimal value) throws DataServicesException;

    void setQuantity(Long quantity);

    void setSelected(Boolean selected);

    void setSellableFlag(Long value) throws DataServicesException;

    void setSequenceNumber(Long sequenceNumber) throws DataServicesException;

    void setServiceFlag(Long value) throws DataServicesException;

    void setServiceMaintenanceModelKey(Long value) throws DataServicesException;

    void setShippableFlag(Boolean value) throws DataServicesException;

    void setShippingDiscountFlag(Boolean value) throws DataServicesException;

    void setStartDate(Timestamp value) throws DataServicesException;

    /**
     * Takes a product object, whereas setSupersedingProductID takes an ID string and can fail with
     * DataServicesException.
     */
    void setSupersededProduct(IBizProduct aSupersededProduct);

    void setSupersedingProductID(String value) throws DataServicesException;

    void setUnitOfMeasure(String value) throws DataServicesException;

    void setUnitOfMeasureCode(Long value) throws DataServicesException;

    void setUpdateDate(Timestamp value) throws DataServicesException;

    void setUpdatedBy(Long value) throws DataServicesException;

    void setValidFlag(Long value) throws DataServicesException;

    void unassignSuppliers(List partnerKeys) throws ICCException;

    void updateWoRestore() throws DataServicesException;

    /** Loads the product's current promotion; TRUE when it has one. */
    Boolean restorePromotion() throws ICCException;

    /**
     * Restores this product and reports the outcome as a boolean, the same method that
     * IBizFeature, IBizDomain and IBizIndexSet declare.
     */
    boolean restoreAndReturnBoolean() throws ICCException;

    Boolean isEffective();

    Long getResourceKey();

    void setResourceKey(Long resourceKey);

    /**
     * Returns the list of resources, separate from the single key that getResourceKey and
     * setResourceKey handle.
     */
    List getResources() throws ICCException;

    void insert(ITransaction transaction) throws DataServicesException;

    void update(ITransaction transaction) throws DataServicesException;

    void update(DataContext context, ITransaction transaction) throws DataServicesException;

    // used by the catalog import (data syndication)

    List getChildProductIDs() throws ICCException;

    void unassignFeature(Long featureKey) throws ICCException;

    void unassignFeature(List featureKeys) throws ICCException;

    /** Relates products (itemType RELATED_PRODUCT_META_TYPE) or categories (RELATED_CATEGORY_META_TYPE, keys as text). */
    void assignRelatedItems(List relItemIDs, Long itemType, Long relationId) throws ICCException;

    /**
     * Takes the same itemType and relationId arguments as assignRelatedItems, so the values used
     * to relate items are the ones needed to unrelate them.
     */
    void unassignRelatedItems(List relItemIDs, Long itemType, Long relationId) throws ICCException;

    /** relItems: related item ID -> sequence number as text. */
    void updateRelatedItemsSortOrder(java.util.Map relItems, Long itemType, Long relationId) throws ICCException;

    /** The related products (IBizProduct) or categories (IBizProductCategory) of one relation. */
    List getRelatedItems(Long itemType, Long relationId) throws ICCException;

    void saveConfiguration(com.selnolia.api.appservices.configuredItem.ILineItemContainer aContainer) throws ICCException;
}
