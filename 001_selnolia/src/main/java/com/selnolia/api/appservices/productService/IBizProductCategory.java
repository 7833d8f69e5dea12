package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IRdProductCategory;
import com.selnolia.dcm.authentication.User;
import java.util.List;

/**
 * A product category of the catalog tree with its feature types, features and child categories.
 * BizProductCategoryBean is the implementation.
 */
public interface IBizProductCategory extends IRdProductCategory
{
    void delete(DataContext context, ITransaction aTransaction) throws DataServicesException;

    String getDescription();

    List getFeatureAssignments() throws ICCException;

    List getFeatureKeys() throws ICCException;

    List getFeatureTypeKeys();

    Long getIncludeInModelFlag();

    String getName();

    IBizProductCategory getParentCategory();

    Long getParentCategoryKey();

    Long getProductCategoryKey();

    Long getRelatedSequenceNumber();

    Long getRelationType();

    Long getSequenceId();

    void restore(DataContext context, IDsQuery query) throws DataServicesException;

    void restoreFeatureTypeKeys() throws ICCException;

    void setDescription(String value) throws DataServicesException;

    void setImage(String value) throws DataServicesException;

    void setName(String value) throws DataServicesException;

    void setParentCategoryKey(Long value) throws DataServicesException;

    void setProductCategoryKey(Long value) throws DataServicesException;

    boolean restoreAndReturnBoolean() throws ICCException;

    /** The permission bits of the user on the category (1 read, 2 write, 4 insert, 8 delete), -1 for none. */
    int permissions(User user);

    /** True when the user may only read the category. */
    boolean readOnly(User user);

    // used by the catalog import and export (data syndication)

    void setSequenceId(Long value) throws DataServicesException;

    void setDataSheet(String value) throws DataServicesException;

    void setStartDate(java.sql.Timestamp value) throws DataServicesException;

    void setEndDate(java.sql.Timestamp value) throws DataServicesException;

    void setLocale(String value) throws DataServicesException;

    void setOwnedBy(Long value) throws DataServicesException;

    void setAccessKey(Long value) throws DataServicesException;

    void setCreatedBy(Long value) throws DataServicesException;

    void setUpdatedBy(Long value) throws DataServicesException;

    void setCreateDate(java.sql.Timestamp value) throws DataServicesException;

    void setUpdateDate(java.sql.Timestamp value) throws DataServicesException;

    void insert(ITransaction transaction) throws DataServicesException;

    void update(ITransaction transaction) throws DataServicesException;

    /** The Resource rows of the category's resource key. */
    List getResources() throws ICCException;

    /** The feature type assignments (IBizCategoryXTypeHeavyWeight), by name. */
    List getFeatureTypeAssignments() throws ICCException;

    void assignFeature(Long featureKey) throws ICCException;

    void assignFeatureType(Long featureTypeKey) throws ICCException;

    void unassignFeature(Long featureKey) throws ICCException;

    void unassignFeatureType(Long featureTypeKey) throws ICCException;
}
