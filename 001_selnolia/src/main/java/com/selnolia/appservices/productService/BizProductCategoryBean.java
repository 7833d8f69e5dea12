/*
 * Wraps one product category row in a business bean that adds hierarchy behaviour on top of plain
 * column access. Every column getter and setter delegates to the raw data bean m_iDataBean, while
 * the resource key is kept by the superclass and copied into that bean before each persist or
 * update. Assigning or unassigning features and feature types writes link rows and then cascades
 * to child categories and to the products in the category. Permission checks ask the access
 * control system for a bitmask. Display styles are stored per partner level and, when missing, are
 * looked up through the parent chain, using the messageType field as the hand-off between calls.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.appUtils.util.LookupResult;
import com.selnolia.api.appservices.productService.IBizCategoryXFeatureHeavyWeight;
import com.selnolia.api.appservices.productService.IBizCategoryXFeatureHeavyWeightList;
import com.selnolia.api.appservices.productService.IBizCategoryXType;
import com.selnolia.api.appservices.productService.IBizCategoryXTypeHeavyWeight;
import com.selnolia.api.appservices.productService.IBizCategoryXTypeHeavyWeightList;
import com.selnolia.api.appservices.productService.IBizCategoryXTypeList;
import com.selnolia.api.appservices.productService.IBizFeature;
import com.selnolia.api.appservices.productService.IBizFeatureList;
import com.selnolia.api.appservices.productService.IBizFeatureType;
import com.selnolia.api.appservices.productService.IBizFeatureTypeList;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.appservices.productService.IBizProductCategoryList;
import com.selnolia.api.appservices.productService.IBizProductList;
import com.selnolia.api.appservices.productService.IProdServKey;
import com.selnolia.api.appservices.productService.ProdServOneColumnKey;
import com.selnolia.api.appservices.productService.ProductCategoryCache;
import com.selnolia.api.appservices.productService.helper.PmMvcHelper;
import com.selnolia.api.appservices.productService.util.I18NUtil;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.IRdRoot;
import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.dcm.entitlement.AccessControlFactory;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.CatXDispstyleBean;
import com.selnolia.bean.simple.CatXDispstyleListBean;
import com.selnolia.bean.simple.IAccC3PrimaryRW;
import com.selnolia.bean.simple.IAccProductCategory;
import com.selnolia.bean.simple.IDataProductCategory;
import com.selnolia.bean.simple.IRdProductCategory;
import com.selnolia.bean.simple.ProductMgrACLBean;
import com.selnolia.dcm.authentication.User;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A business bean for one product category. The no-argument constructor creates a fresh data bean,
 * and the other constructor wraps a data bean that was already loaded. List holders for products,
 * child categories and feature types are created lazily. Link changes cascade down the category
 * tree, and display-style lookups walk up it.
 */
public class BizProductCategoryBean extends ProdServEffectiveResource
        implements IBizProductCategory
{
    private static final Logger log =
            LogManager.getLogger(BizProductCategoryBean.class);

    /**
     * The same object is also handed out as IData, IRdRoot, IRdProductCategory and
     * IAccProductCategory, so every view reads and writes the same fields.
     */
    protected IDataProductCategory m_iDataBean; // Raw data bean
    /**
     * Holds the display-style row touched by the last call to
     * setAssignedDisplayStyleByPartnerLevelCode or setAdditionalParametersByPartnerLevelCode. Each
     * call replaces it with a new bean.
     */
    private CatXDispstyleBean dispstyleBean = null;
    /**
     * Kept only in memory and written nowhere by this class.
     */
    private String m_generalflag = null;
    /**
     * Output slot of setParentMessageType. Callers read it right after that call, and any later
     * walk on the same instance overwrites it, including a null result.
     */
    private String messageType = null;
    /**
     * This field and relationType are plain in-memory values, not columns of the data bean.
     */
    private Long relatedSequenceNumber = null;
    private Long relationType = null;

    /**
     * Stays null until setNumberOfProducts is called. No method here computes it.
     */
    private Long mNumProducts;

    public Timestamp getCreateDate()
    {
        return m_iDataBean.getCreateDate();
    }

    /**
     * The lone semicolons after the methods are empty member declarations and have no effect.
     */
    ;

    public void setCreateDate(Timestamp value) throws DataServicesException
    {
        m_iDataBean.setCreateDate(value);
    }

    ;

    public Long getCreatedBy()
    {
        return m_iDataBean.getCreatedBy();
    }

    ;

    public void setCreatedBy(Long value) throws DataServicesException
    {
        m_iDataBean.setCreatedBy(value);
    }

    ;

    public Timestamp getUpdateDate()
    {
        return m_iDataBean.getUpdateDate();
    }

    ;

    public void setUpdateDate(Timestamp value) throws DataServicesException
    {
        m_iDataBean.setUpdateDate(value);
    }

    ;

    public Long getUpdatedBy()
    {
        return m_iDataBean.getUpdatedBy();
    }

    ;

    public void setUpdatedBy(Long value) throws DataServicesException
    {
        m_iDataBean.setUpdatedBy(value);
    }

    ;

    public String getLocale()
    {
        return m_iDataBean.getLocale();
    }

    ;

    public void setLocale(String value) throws DataServicesException
    {
        m_iDataBean.setLocale(value);
    }

    ;

    /**
     * Returning the data bean lets the superclass run its read operations against the raw row.
     */
    protected IRdRoot getIRdRoot()
    {
        return m_iDataBean;
    }

    ;

    /**
     * Builds a one-column key from the current category key. A null key yields a key wrapping
     * null.
     */
    public IProdServKey getPrimaryKey()
    {
        return new ProdServOneColumnKey(getProductCategoryKey());
    }

    /**
     * Matches the column name used in the where clauses of this class, such as the one in
     * getParentCategory.
     */
    protected String getPrimaryKeyName()
    {
        return "ProductCategoryKey";
    }

    ;

    /**
     * Reads column 0 of the key and casts it to Long, so a key holding any other type fails with
     * ClassCastException before the setter runs.
     */
    public void setPrimaryKey(IProdServKey aKey) throws ICCException
    {
        setProductCategoryKey((Long)aKey.getKeyValue(0));
    }

    ;

    /**
     * The three list holders start as null. getProducts and sortProducts need setProducts to have
     * run first, and getProductCategories and sortProductCategories need setProductCategories.
     * getFeatureTypes needs setFeatureTypes or restoreFeatureTypes; otherwise the call
     * dereferences null.
     */
    private IBizProductList plBean = null;
    private IBizProductCategoryList pclBean = null;
    private IBizFeatureTypeList ftlBean = null;

    /**
     * Gets an empty data bean from the object manager by class name, then sets sequence 0 and
     * owner 1 before the effective dates. No resource key is set here; persist and updateWoRestore
     * fetch one when it is still null.
     */
    public BizProductCategoryBean() throws ICCException
    {
        m_iDataBean =
            (IDataProductCategory)OMWrapper.getObjectByName("com.selnolia.bean.simple.ProductCategoryBean"); // Raw
                                                                                                                // data
                                                                                                                // bean
        m_iDataBean.setSequenceId(new Long(0L));
        // Owner 1 is also the default checkPermission falls back to when the owner is null.
        m_iDataBean.setOwnedBy(new Long(1L));

        // Initialize the effective dates.
        EffectiveHelper.initStartEndDate(this);
    }


    /**
     * Declared after the first constructor but initialised by both constructors, because field
     * initialisers run before every constructor body. As a set, it stores a feature type linked
     * twice only once.
     */
    private Set m_setFeatureTypeKeys = new HashSet();

    /**
     * Reuses an already loaded row. It copies the row's resource key into the superclass, but it
     * neither sets the sequence and owner defaults nor initialises the effective dates.
     */
    public BizProductCategoryBean(IDataProductCategory aIDataBean)
    {
        m_iDataBean = aIDataBean;
        super.setResourceKey(aIDataBean.getResourceKey());
    }

    /**
     * Returns a new list, so changes by the caller do not touch the set. The order follows the
     * HashSet, not the link rows, and the list is empty until restoreFeatureTypeKeys has run.
     */
    public List getFeatureTypeKeys()
    {
        return new ArrayList(m_setFeatureTypeKeys);
    }

    protected IData getIData()
    {
        return m_iDataBean;
    }

    public IRdProductCategory getIRdProductCategory()
    {
        return m_iDataBean;
    }

    public IAccProductCategory getIAccProductCategory()
    {
        return m_iDataBean;
    }

    public Long getAccessKey()
    {
        return m_iDataBean.getAccessKey();
    }

    ;

    public void setAccessKey(Long value) throws DataServicesException
    {
        m_iDataBean.setAccessKey(value);
    }

    ;

    public String getDescription()
    {
        return m_iDataBean.getDescription();
    }

    ;

    public void setDescription(String value) throws DataServicesException
    {
        m_iDataBean.setDescription(value);
    }

    ;

    public Timestamp getEndDate()
    {
        return m_iDataBean.getEndDate();
    }

    ;

    public void setEndDate(Timestamp value) throws DataServicesException
    {
        m_iDataBean.setEndDate(value);
    }

    ;

    public String getName()
    {
        return m_iDataBean.getName();
    }

    ;

    public void setName(String value) throws DataServicesException
    {
        m_iDataBean.setName(value);
    }

    ;

    public Long getOwnedBy()
    {
        return m_iDataBean.getOwnedBy();
    }

    ;

    public void setOwnedBy(Long value) throws DataServicesException
    {
        m_iDataBean.setOwnedBy(value);
    }

    ;

    public Long getParentCategoryKey()
    {
        return m_iDataBean.getParentCategoryKey();
    }

    ;

    public void setParentCategoryKey(Long value) throws DataServicesException
    {
        m_iDataBean.setParentCategoryKey(value);
    }

    ;

    public Long getProductCategoryKey()
    {
        return m_iDataBean.getProductCategoryKey();
    }

    ;

    public void setProductCategoryKey(Long value) throws DataServicesException
    {
        m_iDataBean.setProductCategoryKey(value);
    }

    ;

    public Long getSequenceId()
    {
        return m_iDataBean.getSequenceId();
    }

    ;

    public void setSequenceId(Long value) throws DataServicesException
    {
        m_iDataBean.setSequenceId(value);
    }

    ;

    public Timestamp getStartDate()
    {
        return m_iDataBean.getStartDate();
    }

    ;

    public void setStartDate(Timestamp value) throws DataServicesException
    {
        m_iDataBean.setStartDate(value);
    }

    ;

    public String getImage()
    {
        return m_iDataBean.getImage();
    }

    ;

    public void setImage(String value) throws DataServicesException
    {
        m_iDataBean.setImage(value);
    }

    ;

    public String getDataSheet()
    {
        return m_iDataBean.getDataSheet();
    }

    ;

    public void setDataSheet(String value) throws DataServicesException
    {
        m_iDataBean.setDataSheet(value);
    }

    ;

    public String getActiveFlag()
    {
        return m_iDataBean.getActiveFlag();
    }

    ;

    /**
     * These four flag methods without a user ask the data bean. The overloads taking a User
     * further down ask the access control system instead.
     */
    public boolean isDeletable()
    {
        return m_iDataBean.isDeletable();
    }

    ;

    public boolean isInsertable()
    {
        return m_iDataBean.isInsertable();
    }

    ;

    public boolean isWritable()
    {
        return m_iDataBean.isWritable();
    }

    ;

    /**
     * Delegates to a separate data bean method from isWritable, so the two may be answered
     * differently by the data bean.
     */
    public boolean isWriteable()
    {
        return m_iDataBean.isWriteable();
    }

    ;

    /**
     * Makes sure a resource key exists before the row is written. If the superclass has none yet,
     * retrieveUniqueKey obtains one, and an ICCException from that step is rethrown wrapped in a
     * DataServicesException.
     */
    public void persist(DataContext context) throws DataServicesException
    {
        try
        {
            if (getResourceKey() == null)
                super.retrieveUniqueKey();
        }
        catch (ICCException e)
        {
            throw new DataServicesException(e);
        }
        // The superclass holds the resource key, so it must be copied into the data bean;
        // otherwise the row would be written with whatever key the data bean held before.
        m_iDataBean.setResourceKey(getResourceKey());

        getIData().persist(context);
    }

    @Override
    public void restore(DataContext context, IDsQuery query)
        throws DataServicesException
    {
        // A null query falls back to the superclass primary key query on ProductCategoryKey, so
        // restore(context, null) reloads this category by its current key.
        getIData().restore(context, (query == null) ? getPrimaryKeyQuery() : query);

        // Need to set the resource key manually.
        super.setResourceKey(m_iDataBean.getResourceKey());
    }

    /**
     * Follows the same resource key steps as persist, then updates the row without reading it
     * back.
     */
    public void updateWoRestore() throws DataServicesException
    {
        // Set resourcekey
        try
        {
            if (getResourceKey() == null)
                super.retrieveUniqueKey();
        }
        catch (ICCException e)
        {
            throw new DataServicesException(e);
        }
        m_iDataBean.setResourceKey(getResourceKey());

        getIData().updateWoRestore();
    }

    /**
     * Loads the category-to-type link rows for this category, then creates and restores one
     * feature type bean per link, so N links cost one list query plus N restores. With filter
     * true, only types whose isEffective is TRUE are kept; with filter false, all are kept. The
     * result goes into a newly created list holder.
     */
    public void restoreFeatureTypes(boolean filter) throws ICCException
    {
        IBizCategoryXTypeList cxtlBean =
            (IBizCategoryXTypeList)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizCategoryXTypeList");
        cxtlBean.restoreByCategoryKey(getProductCategoryKey());
        List cxts = cxtlBean.getCategoryXTypes();

        List ftBeans = new ArrayList(cxts.size());
        Iterator cxtsItr = cxts.iterator();
        while (cxtsItr.hasNext())
        {
            IBizCategoryXType cxtBean = (IBizCategoryXType)cxtsItr.next();
            Long featureTypeKey = cxtBean.getFeatureTypeKey();
            IBizFeatureType ftBean =
                (IBizFeatureType)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizFeatureType");
            ftBean.setFeatureTypeKey(featureTypeKey);
            // The boolean result of the restore is not checked; the bean is still considered
            // below.
            ftBean.restoreAndReturnBoolean();

            Boolean effective = ftBean.isEffective();
            if (!filter || effective.equals(Boolean.TRUE))
                ftBeans.add(ftBean);
        }
        // Always replaces ftlBean with a new holder, unlike setFeatureTypes, which reuses an
        // existing one.
        ftlBean =
                (IBizFeatureTypeList)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizFeatureTypeList");
        ftlBean.setFeatureTypes(ftBeans);
    }

    /**
     * Reads only the type keys from the link rows, without restoring the feature type beans, which
     * is cheaper than restoreFeatureTypes.
     */
    public void restoreFeatureTypeKeys() throws ICCException
    {
        // Clearing first stops keys from an earlier call, or from a link since removed, from
        // staying in the set.
        m_setFeatureTypeKeys.clear();
        IBizCategoryXTypeList cxtlBean =
            (IBizCategoryXTypeList)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizCategoryXTypeList");
        cxtlBean.restoreByCategoryKey(getProductCategoryKey());
        List cxts = cxtlBean.getCategoryXTypes();

        Iterator cxtsItr = cxts.iterator();
        while (cxtsItr.hasNext())
        {
            IBizCategoryXType cxtBean = (IBizCategoryXType)cxtsItr.next();
            Long featureTypeKey = cxtBean.getFeatureTypeKey();
            m_setFeatureTypeKeys.add(featureTypeKey);
        }
    }

    /**
     * Creates the holder on first use and reuses it afterwards, so a later call replaces the list
     * inside the same holder.
     */
    public void setProducts(List products) throws ICCException
    {
        if (plBean == null)
            plBean =
                    (IBizProductList)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductList");
        plBean.setProducts(products);
    }

    public List getProducts()
    {
        return plBean.getProducts();
    }

    public void sortProducts(Integer sortMethod)
    {
        plBean.sort(sortMethod);
    }

    public void setProductCategories(List productCategories)
        throws ICCException
    {
        if (pclBean == null)
            pclBean =
                    (IBizProductCategoryList)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductCategoryList");
        pclBean.setProductCategories(productCategories);
    }

    public List getProductCategories()
    {
        return pclBean.getProductCategories();
    }

    public void sortProductCategories(Integer sortMethod)
    {
        pclBean.sort(sortMethod);
    }

    public void setFeatureTypes(List ftBeans) throws ICCException
    {
        if (ftlBean == null)
            ftlBean =
                    (IBizFeatureTypeList)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizFeatureTypeList");
        ftlBean.setFeatureTypes(ftBeans);
    }

    public List getFeatureTypes()
    {
        return ftlBean.getFeatureTypes();
    }

    /**
     * Linear scan of the loaded feature types. It returns false when none are loaded, and compares
     * Long values by equality, so new Long(5) matches 5L.
     */
    public boolean containsFeatureType(Long featureTypekey)
    {
        if (ftlBean != null)
        {
            IBizFeatureType ftBean = null;
            Iterator ftlItr = ftlBean.getFeatureTypes().iterator();
            while (ftlItr.hasNext())
            {
                ftBean = (IBizFeatureType)ftlItr.next();
                Long ftKey = ftBean.getFeatureTypeKey();
                if (ftKey.equals(featureTypekey))
                    return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when no feature types are loaded, whereas sortProducts and
     * sortProductCategories need their holder to exist.
     */
    public void sortFeatureTypes(Integer sortMethod)
    {
        if (ftlBean != null)
            ftlBean.sort(sortMethod);
    }
    
    /**
     * The mode comes from the inherited sortMethod field. SORT_BY_SEQUENCE_ID compares sequence
     * ids numerically, and any other value compares names through I18NUtil. The argument must be
     * an IBizProductCategory or the cast fails.
     */
    public int compareTo(Object obj)
    {
        IBizProductCategory bean = (IBizProductCategory)obj;
        if (sortMethod.equals(SORT_BY_SEQUENCE_ID))
            return (this.getSequenceId().compareTo(bean.getSequenceId()));
        else
            return (I18NUtil.compare(this.getName(), bean.getName()));
    }

    /**
    *  This method checks if a specified user has permission to read, write, 
    *  insert, or delete an obj.  This is made possible by the use of a object 
    *  to ACL.  Once an obj has been restored the permissions of the user and 
    *  of the ACL are checked.  The actual checking is done by the 
    *  access control system.
    *
    *  @param  User user
    *  @param  int      thisPermission 
    *
    *  @return boolean true if permitted, false if not permitted.
    *
    */
    public boolean checkPermission(User user, int thisPermission)
    {
        // A null user is denied before the access control system is asked.
        if (user == null)
            return false;
        try
        {
            Long accessKey = getAccessKey();
            Long ownedBy = getOwnedBy();
        
            if (accessKey == null)
                accessKey = PmMvcHelper.getEnterpriseACLKey();
        
            if (ownedBy == null)
                ownedBy = new Long(1);

            // Asks the access control system for the user's permission bitmask on this row,
            // passing the data bean in its IAccC3PrimaryRW view.
            int permissions = 
            AccessControlFactory.get().getPermissions(user, 
                                                          (IAccC3PrimaryRW)this.getIData());
                                                                                
            // Tests one bit of the mask. For example, permissions 5 (read plus insert) & 2 gives
            // 0, so write is denied, while 5 & 4 gives 4, so insert is allowed.
            return (permissions&thisPermission) != 0;

        } catch (ICCException ex)
        {
            // An ICCException is logged and treated as no permission.
            log.error(ex, ex);
            return false;
        } 
    }
    
    /**
     * Read is bit 1; the methods below use 2 for write, 4 for insert and 8 for delete.
     */
    public boolean isReadable(User user)
    {
        return checkPermission(user, 1);
    }

    public boolean isWritable(User user)
    {
        return checkPermission(user, 2);
    }

    public boolean isInsertable(User user)
    {
        return checkPermission(user, 4);
    }

    public boolean isDeletable(User user)
    {
        return checkPermission(user, 8);
    }

    /**
     * Returns false only for a user who can read and also write, delete or insert. A user with
     * read alone, or with no permission at all, gets true. Each call can make up to four access
     * control queries.
     */
    public boolean readOnly(User user)
    {
        boolean flag = true;
        if (isReadable(user)) {
            if (isWritable(user)||isDeletable(user)||isInsertable(user))
                flag = false;
        }
        return flag;
    }
    /**
     * Read gives 1, and write, delete and insert add 2, 8 and 4. Read and write
     * give 3; all four give 15; no permissions give -1.
     */
    public int permissions(User user)
    {
        // Builds the sum from four separate permission checks, so a user with write but not read
        // gets 2.
        int flag = 0;
        if (isReadable(user))
            flag = 1;
        if (isWritable(user))
            flag += 2;
        if (isDeletable(user))
            flag += 8;
        if (isInsertable(user))
            flag += 4;
        return (flag == 0) ? -1 : flag;
    }

    /**
     * Creates an ACL bean for this category's access key and restores it. An
     * InvalidBizobjException from these steps is printed and not rethrown, and acl is returned as
     * it stood at that point, which is null if the bean was never created.
     */
    public ProductMgrACLBean getACL() throws ICCException
    {
        ProductMgrACLBean acl = null;
        try
        {
            acl = (ProductMgrACLBean)
                OMWrapper.
                getObjectByName("com.selnolia.bean.simple.ProductMgrACLBean");
            acl.setAccessKey(getAccessKey());
            acl.restore(-1, false);
        } 
        catch (InvalidBizobjException e)
        {
            e.printStackTrace();
        }
        return acl;
    }

    /**
     * Runs the same steps as getACL and returns another new ACL bean for the same access key.
     */
    public ProductMgrACLBean getProductMgrACL() throws ICCException
    {
        ProductMgrACLBean acl = null;
        try
        {
            acl = (ProductMgrACLBean)
                OMWrapper.
                getObjectByName("com.selnolia.bean.simple.ProductMgrACLBean");
            acl.setAccessKey(getAccessKey());
            acl.restore(-1, false);
        } 
        catch (InvalidBizobjException e)
        {
            e.printStackTrace();
        }
        return acl;
    }


    /**
     * Inserts the category, inherits the parent's feature types and
     * features, and caches it.
     */
    @Override
    public void insert(DataContext context,  ITransaction transaction)
        throws DataServicesException
    {
        try
        {
            // The category row is inserted first, so the link rows added below point to a key that
            // already exists.
            super.insert(context, transaction);

            // Loads the parent category and its type keys, which are copied onto this category
            // below.
            IBizProductCategory parentPC =
                (IBizProductCategory)OMWrapper.getObject(IBizProductCategory.class);
            parentPC.setProductCategoryKey(getParentCategoryKey());
            parentPC.restoreAndReturnBoolean();
            parentPC.restoreFeatureTypeKeys();

            List ftKeys = parentPC.getFeatureTypeKeys();
            // Assign type 8 is the value the cascades in doAssignFeature and doAssignFeatureType
            // pass to child categories, while the public assign methods use 4. A new category
            // therefore receives the parent's types and features as cascaded links.
            doAssignFeatureType(8L, ftKeys);

            List fKeys = parentPC.getFeatureKeys();
            doAssignFeature(8L, fKeys);
            
            // Both cache calls are made only for their effect on the cache for the new key; their
            // return values are dropped.
            ProductCategoryCache.getInstance(null).
            getProductCategorySkeleton(this.getProductCategoryKey());
            
            ProductCategoryCache.getInstance(null).
            getProductCategory(this.getProductCategoryKey());
            
        }
        catch (Exception e)
        {
            // Any exception, from the insert, the parent lookups, the link writes or the cache,
            // leaves as a DataServicesException.
            throw new DataServicesException(e);
        }
    }

    // The delete method is used to delete a Product Category from the database 
    public void delete(ITransaction aTransaction) throws DataServicesException
    {
        // Deleting without a data context passes null through to the full overload.
        delete(null, aTransaction); 
    }

    /**
     * Deletes in this order: unassign every feature type of this category, delete each child
     * category recursively, read the ACL bean, delete the row, remove the linked ACL if any, and
     * free the whole category cache. Each child runs the same sequence, so the whole subtree goes
     * depth-first before this row.
     */
    public void delete(DataContext context, ITransaction aTransaction) 
    throws DataServicesException
    {
        try
        {
            restoreFeatureTypeKeys();
            List ftKeys = getFeatureTypeKeys();
            // Passing false skips the canDeleteDirectly check, so every linked type is removed,
            // including those cascaded from a parent.
            unassignFeatureType(ftKeys, false);

            IBizProductCategoryList pcl = 
                        (IBizProductCategoryList)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductCategoryList");
            pcl.restoreByParentCategoryKey(getProductCategoryKey());
            Iterator pcItr = pcl.getProductCategories().iterator();
            while (pcItr.hasNext())
            {
                IBizProductCategory bean  = (IBizProductCategory)pcItr.next();
                bean.delete(context, aTransaction);
            }
           
            // The ACL bean is read while the category row still exists and is handed to
            // PmMvcHelper only after the row is deleted.
            ProductMgrACLBean aclb = getACL();
        
            super.delete(context, aTransaction);
            PmMvcHelper.deleteConnectingACLifAny(aclb);
           ProductCategoryCache.freeCache();
           
        } 
        catch (ICCException e)
        {
            throw new DataServicesException(e);
        }
    }
    
    public void setGeneralFlag(String flag)
    {
        m_generalflag = flag;
    }

    public String getGeneralFlag()
    {
        return m_generalflag;
    }


    public IBizProductCategory getParentCategory()
    {
        Long parentKey = getParentCategoryKey();
        // A parent key of -1 marks a top-level category, which has no parent bean.
        if (parentKey.intValue() == -1)
            return null;

        IDataProductCategory parentCatBean = null;
        IDsQuery q1 = QueryHelper.newWhereClause("ProductCategoryKey", DsQueryOperators.EQUALS, parentKey);

        try
        {
            parentCatBean = (IDataProductCategory)OMWrapper.getObjectByName("com.selnolia.bean.simple.ProductCategoryBean");
            // Loads the parent row by ProductCategoryKey. Exceptions are printed rather than
            // thrown, and a wrapper is built from parentCatBean in every case.
            parentCatBean.restore(new DataContext(), q1);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return new BizProductCategoryBean(parentCatBean);
        
    }
    
    /**
     * Wraps one key in a list and goes through the list path with direct assign type 4.
     */
    public void assignFeature(Long featureKey) throws ICCException
    {
        ArrayList featureKeys = new ArrayList(1);
        featureKeys.add(featureKey);

        assignFeature(featureKeys);
    }
    
    public void assignFeature(List featureKeys) throws ICCException
    {
        doAssignFeature(4L, featureKeys);
    }
    
    /**
     * Merges the keys into this category's feature links. A key that already has a link gets its
     * assign type ORed with the new type; the other keys get new links. The full key list is then
     * cascaded with type 8 to each child category, which repeats the cascade down the tree, and to
     * every product directly in this category. An empty list returns before any write, and this is
     * what ends the recursion.
     */
    private void doAssignFeature(long type, List featureKeys) throws ICCException
    {
        if (featureKeys.size() == 0)
            return;

        // Works on a copy, so removing matched keys neither alters the caller's list nor the
        // featureKeys that are later passed to children and products.
        List newFeatures = new ArrayList(featureKeys);
        List cxfs = getFeatureAssignments();
        for (int i=0; i < cxfs.size();i++)
        {
            BizCategoryXFeatureHeavyWeightBean cxfBean = (BizCategoryXFeatureHeavyWeightBean)cxfs.get(i);
            Long featureKey = cxfBean.getFeatureKey();
            if (newFeatures.contains(featureKey))
            {   // if this feature is already assigned to this category
                // it won't need to be reassigned.
                long oldType = cxfBean.getAssignType().longValue();
                // ORing keeps the existing bits. For example, an inherited link with type 8 that
                // is then assigned directly with 4 becomes 12, and assigning 4 again leaves 12.
                oldType |= type;

                cxfBean.setAssignType(new Long(oldType));
                cxfBean.update(null);
                // featureKey is a Long, so remove(Object) is chosen and deletes the matching
                // element, not an index.
                newFeatures.remove(featureKey);
            }
        }

        for (int i=0; i < newFeatures.size(); i++)
        {
            IBizCategoryXFeatureHeavyWeight cxfBean = newIBizCategoryXFeatureHeavyWeight();
            cxfBean.setProductCategoryKey(getProductCategoryKey());
            cxfBean.setFeatureKey((Long)newFeatures.get(i));
            cxfBean.setAssignType(new Long(type));
            cxfBean.insert(null);
        }

        IBizProductCategoryList pclBean =  
                        (IBizProductCategoryList)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductCategoryList");
        pclBean.restoreByParentCategoryKey(getProductCategoryKey());
        List childPCs = pclBean.getProductCategories();

        Iterator e = childPCs.iterator();
        BizProductCategoryBean childPCBean = null;
        while (e.hasNext())
        {
            // The cast to this concrete class is needed to reach the private doAssignFeature, so
            // the list holder must return BizProductCategoryBean instances.
            childPCBean = (BizProductCategoryBean)e.next();
            childPCBean.doAssignFeature(8L, featureKeys);
        }

        IBizProductList pxclBean = (IBizProductList)OMWrapper.getObject(IBizProductList.class);
        pxclBean.restoreByProductCategory(getProductCategoryKey());
        List prodBeans = pxclBean.getProducts();
        for (int i=0; i < prodBeans.size(); i++)
        {
            IBizProduct prodBean = (IBizProduct)prodBeans.get(i);
            // Products receive the same full key list with type 8, just like child categories.
            prodBean.assignFeature(8L, featureKeys);
        }
    }

    public void assignFeatureType(Long featureTypeKey) throws ICCException
    {
        ArrayList featureTypeKeys = new ArrayList(1);
        featureTypeKeys.add(featureTypeKey);
        assignFeatureType(featureTypeKeys);
    }
        
    public void assignFeatureType(List featureTypeKeys) throws ICCException
    {
        doAssignFeatureType(4L, featureTypeKeys);
    }

    /**
     * Works like doAssignFeature: existing links have the type ORed in, missing keys get new
     * links, and the full list cascades to child categories with type 8. Unlike features, feature
     * types are not pushed to products.
     */
    private void doAssignFeatureType(long type, List featureTypeKeys) throws ICCException
    {
        if (featureTypeKeys.size() == 0)
            return;

        List newFeatureTypes = new ArrayList(featureTypeKeys);
        List cxfts = getFeatureTypeAssignments();
        for (int i=0; i < cxfts.size();i++)
        {
            BizCategoryXTypeHeavyWeightBean cxftBean = (BizCategoryXTypeHeavyWeightBean)cxfts.get(i);
            Long featureTypeKey = cxftBean.getFeatureTypeKey();
            if (newFeatureTypes.contains(featureTypeKey))
            { // if this feature type is already assigned to this category,
                // it won't need to be reassigned.
                long oldType = cxftBean.getAssignType().longValue();
                oldType |= type;

                cxftBean.setAssignType(new Long(oldType));
                cxftBean.update(null);
                // Removes by value, as in doAssignFeature, so only keys without a link stay for
                // the insert loop.
                newFeatureTypes.remove(featureTypeKey);
            }
        }

        for (int i=0; i < newFeatureTypes.size(); i++)
        {
            IBizCategoryXTypeHeavyWeight cxftBean = newIBizCategoryXTypeHeavyWeight();
            cxftBean.setProductCategoryKey(getProductCategoryKey());
            cxftBean.setFeatureTypeKey((Long)newFeatureTypes.get(i));
            cxftBean.setAssignType(new Long(type));
            cxftBean.insert(null);
        }

        IBizProductCategoryList pclBean =  
                        (IBizProductCategoryList)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductCategoryList");
        pclBean.restoreByParentCategoryKey(getProductCategoryKey());
        List childPCs = pclBean.getProductCategories();
        Iterator e = childPCs.iterator();
        BizProductCategoryBean childPCBean = null;
        while (e.hasNext())
        {
            childPCBean = (BizProductCategoryBean)e.next();
            childPCBean.doAssignFeatureType(8L, featureTypeKeys);
        }
    }

    public void unassignFeature(Long featureKey) throws ICCException
    {
        ArrayList featureKeys = new ArrayList(1);
        featureKeys.add(featureKey);
        unassignFeature(featureKeys);
    }

    public void unassignFeature(List featureKeys) throws ICCException
    {
        unassignFeature(featureKeys, true);
    }

    /**
     * Chooses which of this category's feature links to delete. With bCheck true, links whose
     * canDeleteDirectly is false are kept; with bCheck false, every link matching a key is
     * deleted. Keys with no link here are ignored. The package-private check-free form is also
     * used by products and by the cascades.
     */
    void unassignFeature(List featureKeys, boolean bCheck) throws ICCException
    {
        if (featureKeys.size() == 0)
            return;

        List cxfs = getFeatureAssignments();
        ArrayList unassignableBeans = new ArrayList();
        for (int i=0; i < cxfs.size(); i++)
        {
            BizCategoryXFeatureHeavyWeightBean cxflBean = 
                (BizCategoryXFeatureHeavyWeightBean)cxfs.get(i);

            if (featureKeys.contains(cxflBean.getFeatureKey()))
                if (!bCheck || cxflBean.canDeleteDirectly())
                    unassignableBeans.add(cxflBean);
        }

        doUnassignFeature(unassignableBeans);
    }

    /**
     * Returns the subset of fKeys that may be removed from a product: a key is kept out when any
     * other parent category of the product still has a link for it. For example, with fKeys [A, B]
     * and the product also in category C linked to B, the result is [A]. The parents are restored
     * first so the check sees current data.
     */
    private List getDeletableFeatures(IBizProduct prodBean, List fKeys) throws ICCException
    {
        ArrayList newList = new ArrayList(fKeys);
        
        prodBean.restoreParentCategories();
        List parents = prodBean.getParentCategorys();
        for (int i=0; i < parents.size(); i++)
        {
            IBizProductCategory catBean = (IBizProductCategory)parents.get(i);
            if (!catBean.getProductCategoryKey().equals(
               getProductCategoryKey()))
            {
                // features also assigned through another parent category stay
                List cxfs = catBean.getFeatureAssignments();
                for (int j=0; j < cxfs.size(); j++)
                {
                    BizCategoryXFeatureHeavyWeightBean pxfBean =
                        (BizCategoryXFeatureHeavyWeightBean) cxfs.get(j);
                    if (fKeys.contains(pxfBean.getFeatureKey()))
                        newList.remove(pxfBean.getFeatureKey());
                }
            }
        }

        return newList;
    }

    /**
     * For each product directly in this category, removes only the features that no other parent
     * still gives it. An AGGREGATED product passes the same filtered list to its child products,
     * which are not checked against their own parents.
     */
    private void unassignFeaturesFromChildren(List fKeys) throws ICCException
    {
        IBizProductList pxclBean = (IBizProductList)OMWrapper.getObject(IBizProductList.class);
        pxclBean.restoreByProductCategory(getProductCategoryKey());
        List prodBeans = pxclBean.getProducts();
        for (int i=0; i < prodBeans.size(); i++)
        {
            BizProductBean prodBean = (BizProductBean)prodBeans.get(i);
            List deletableFKeys = getDeletableFeatures(prodBean, fKeys);
            prodBean.unassignFeature(deletableFKeys, false);

            if (prodBean.getComponentType().equals(BizProductBean.AGGREGATED))
            {
                List childprods = prodBean.getChildProducts();
                for (int j=0; j < childprods.size(); j++)
                {
                    BizProductBean childBean = (BizProductBean)childprods.get(j);
                    childBean.unassignFeature(deletableFKeys, false);
                }
            }
        }
    }

    /**
     * Deletes the given link rows, then removes the same feature keys from the products of this
     * category and, without checks, from every child category, which repeats this step down the
     * tree. An empty list returns at once.
     */
    private void doUnassignFeature(List cxfs) throws ICCException
    {
        if (cxfs.size() == 0)
            return;

        // The set drops repeated keys, so a feature linked by several rows is cascaded once.
        Set fKeySet = new HashSet(cxfs.size());
        for (int i=0; i < cxfs.size(); i++)
        {
            BizCategoryXFeatureHeavyWeightBean cxflBean = 
                (BizCategoryXFeatureHeavyWeightBean)cxfs.get(i);
            fKeySet.add(cxflBean.getFeatureKey());
        }
        ArrayList fKeys = new ArrayList(fKeySet);

        for (int i=0; i < cxfs.size(); i++)
        {
            BizCategoryXFeatureHeavyWeightBean cxflBean = 
                (BizCategoryXFeatureHeavyWeightBean)cxfs.get(i);
            cxflBean.delete();
        }

        // The links are already gone at this point; the product step checks only other parent
        // categories, never this one.
        unassignFeaturesFromChildren(fKeys);

        IBizProductCategoryList pclBean =  
                        (IBizProductCategoryList)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductCategoryList");
        pclBean.restoreByParentCategoryKey(getProductCategoryKey());
        List childPCs = pclBean.getProductCategories();
        Iterator e = childPCs.iterator();
        BizProductCategoryBean childPCBean = null;
        while (e.hasNext())
        {
            childPCBean = (BizProductCategoryBean)e.next();
            childPCBean.unassignFeature(fKeys, false);
        }
    }

    public void unassignFeatureType(Long featureTypeKey) throws ICCException
    {
        ArrayList featureKeys = new ArrayList(1);
        featureKeys.add(featureTypeKey);
        unassignFeatureType(featureKeys);
    }
    
    public void unassignFeatureType(List featureTypeKeys) throws ICCException
    {
        unassignFeatureType(featureTypeKeys, true);
    }
    
    /**
     * Same selection as the feature overload: with bCheck false, every link matching a key is
     * deleted; otherwise only those whose canDeleteDirectly is true.
     */
    private void unassignFeatureType(List featureTypeKeys, boolean bCheck) throws ICCException
    {
        if (featureTypeKeys.size() == 0)
            return;

        List cxfts = getFeatureTypeAssignments();
        ArrayList unassignableBeans = new ArrayList();
        for (int i=0; i < cxfts.size(); i++)
        {
            BizCategoryXTypeHeavyWeightBean cxftBean = 
                (BizCategoryXTypeHeavyWeightBean)cxfts.get(i);
            if (featureTypeKeys.contains(cxftBean.getFeatureTypeKey()))
                if (!bCheck || cxftBean.canDeleteDirectly())
                    unassignableBeans.add(cxftBean);
        }

        doUnassignFeatureType(unassignableBeans);
    }

    /**
     * For each selected type link, records the type key, collects the keys of all features of that
     * type, and deletes the link. The collected features are then removed from this category and
     * its products, and the type keys cascade without checks to each child category.
     */
    private void doUnassignFeatureType(List cxfts) throws ICCException
    {
        if (cxfts.size() == 0)
            return;

        List ftKeys = new ArrayList();
        Set featureKeys = new HashSet();
        
        for (int i=0; i < cxfts.size(); i++)
        {
            BizCategoryXTypeHeavyWeightBean cxftBean =
                (BizCategoryXTypeHeavyWeightBean)cxfts.get(i);
            ftKeys.add(cxftBean.getFeatureTypeKey());

            IBizFeatureList flBean =
                        (IBizFeatureList)OMWrapper.getObject(IBizFeatureList.class);
            flBean.restoreByFeatureType(cxftBean.getFeatureTypeKey());
            List features = flBean.getFeatures();
            for (int j=0; j < features.size(); j++)
            {
                IBizFeature f = (IBizFeature)features.get(j);
                featureKeys.add(f.getFeatureKey());
            }
            
            cxftBean.delete();
        }

        ArrayList fkeys = new ArrayList(featureKeys);
        // Removes feature links of the removed types from this category, with no canDeleteDirectly
        // check.
        unassignFeature(fkeys, false);

        // Called on its own because unassignFeature reaches products only through links that exist
        // here. If this category has no link for those features, doUnassignFeature returns early,
        // yet the products are still cleaned here.
        unassignFeaturesFromChildren(fkeys);

        IBizProductCategoryList pclBean =  
                        (IBizProductCategoryList)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductCategoryList");
        pclBean.restoreByParentCategoryKey(getProductCategoryKey());
        List childPCs = pclBean.getProductCategories();
        Iterator e = childPCs.iterator();
        BizProductCategoryBean childPCBean = null;
        while (e.hasNext())
        {
            childPCBean = (BizProductCategoryBean)e.next();
            childPCBean.unassignFeatureType(ftKeys, false);
        }
    }


    /**
     * These four factories are protected, so a subclass can override them. The casts in the assign
     * and unassign methods still expect the BizCategoryX...HeavyWeightBean classes.
     */
    protected IBizCategoryXTypeHeavyWeight newIBizCategoryXTypeHeavyWeight() throws ICCException
    {
        return new BizCategoryXTypeHeavyWeightBean();
    }

    protected IBizCategoryXTypeHeavyWeightList newIBizCategoryXTypeHeavyWeightList() throws ICCException
    {
        return new BizCategoryXTypeHeavyWeightListBean();
    }

    protected IBizCategoryXFeatureHeavyWeight newIBizCategoryXFeatureHeavyWeight() throws ICCException
    {
        return new BizCategoryXFeatureHeavyWeightBean();
    }

    protected IBizCategoryXFeatureHeavyWeightList newIBizCategoryXFeatureHeavyWeightList() throws ICCException
    {
        return new BizCategoryXFeatureHeavyWeightListBean();
    }

    /**
     * Uses ascending Name order. Each call creates a new list holder and reads the links from the
     * store again, so changes made by earlier calls are visible.
     */
    public List getFeatureTypeAssignments() throws ICCException
    {
        return getFeatureTypeAssignments("Name", true);
    }

    public List getFeatureTypeAssignments(String sortCriteria, boolean bSortAscending) throws ICCException
    {
        IBizCategoryXTypeHeavyWeightList pxflBean = newIBizCategoryXTypeHeavyWeightList();
        pxflBean.addSort(sortCriteria, bSortAscending);
        pxflBean.restoreByCategoryKey(getProductCategoryKey());
        List cxfs = pxflBean.getCategoryXTypeHeavyWeights();

        return cxfs;
    }

    public List getFeatureAssignments() throws ICCException
    {
        return getFeatureAssignments("Name", true);
    }

    /**
     * Same pattern as the type links: a new holder, the given sort, and a restore filtered by this
     * category's key.
     */
    public List getFeatureAssignments(String sortCriteria, boolean bSortAscending) throws ICCException
    {
        IBizCategoryXFeatureHeavyWeightList cxflBean = newIBizCategoryXFeatureHeavyWeightList();
        cxflBean.addSort(sortCriteria, bSortAscending);
        cxflBean.restoreByCategoryKey(getProductCategoryKey());
        List cxfs = cxflBean.getCategoryXFeatureHeavyWeights();
        
        return cxfs;
    }

    /**
     * Keys come out in the Name order of the links, and a feature linked by more than one row
     * appears more than once.
     */
    public List getFeatureKeys() throws ICCException
    {
        List fa = getFeatureAssignments();
        List fKeys = new ArrayList(fa.size());
        for (int i=0; i < fa.size(); i++)
        {
                IBizCategoryXFeatureHeavyWeight cxfBean = 
                    (IBizCategoryXFeatureHeavyWeight)fa.get(i);
                fKeys.add(cxfBean.getFeatureKey());
        }
        return fKeys;
    }

            
            /**
             * Restores the existing row for this category and partner level. A non-blank message
             * type is set on it; null or whitespace-only erases it. Without a row, a non-blank
             * message type is stored in a new one, and a blank one changes nothing. The
             * result is also kept in the dispstyleBean field.
             */
            public void setAssignedDisplayStyleByPartnerLevelCode(
            		Long partnerLevelCode, String messageType) 
            throws ICCException
            {
            	try 
            	{
            		dispstyleBean=(CatXDispstyleBean)
            		OMWrapper.getObjectByName
					("com.selnolia.bean.simple.CatXDispstyleBean");
            	dispstyleBean.setProductCategoryKey(getProductCategoryKey());
            	dispstyleBean.setPartnerLevelCode(partnerLevelCode);
            	// Throws NoDataFoundException when no row exists for this category and level; the
            	// catch below reuses the bean with both keys already set.
            	dispstyleBean.restore();
            	if(messageType != null && 
            		messageType.trim().length()>=1)
					dispstyleBean.setDisplayMessageType(messageType);
            	else
            		dispstyleBean.erase();		
            	
            	dispstyleBean.persist();
            	
            	}
            	catch (InvalidBizobjException e) 
            	{
            		// An invalid bean is printed and not rethrown, so the caller sees no failure.
            		e.printStackTrace();
            	}
            	catch (NoDataFoundException e) 
            	{// no row yet for this level: create one with the message type
            		if(messageType != null && 
            			messageType.trim().length()>=1)
            		{
            			dispstyleBean.setDisplayMessageType(messageType);
            			dispstyleBean.persist();
            		}
            	}
            }
              
            /**
             * Each map key must be a Long partner level code and each value a String message type,
             * or the casts fail. Entries are applied one at a time in key-set order, and an
             * ICCException stops the remaining entries.
             */
            public void setAssignedDisplayStyles( Map map) 
            throws ICCException
            {
            	Iterator itr= map.keySet().iterator();
            	while(itr.hasNext())
            	{
            		Object key=itr.next();
            		Long partnerLevelCode=(Long)key;
            		String messageType=(String)map.get(partnerLevelCode);
            		setAssignedDisplayStyleByPartnerLevelCode(partnerLevelCode, messageType);
            	}
            }
            
           
            /**
             * Depth-first over the categories in the iterator: for each one it restores, erases
             * and persists the row for the given level, then recurses into that category's
             * children. A missing row or child list is skipped, and an invalid bean is printed, so
             * the walk goes on with the next category.
             */
            private void clearDescendants(Iterator itr, Long partnerLevelCode) throws ICCException
            {
            CatXDispstyleBean catdispstyleBean = null;
    	    while(itr.hasNext())
			{
				IBizProductCategory cat= (IBizProductCategory)itr.next();
				Long childCatKey=cat.getProductCategoryKey();
			try
			    {
			catdispstyleBean=(CatXDispstyleBean)
			OMWrapper.getObjectByName
				("com.selnolia.bean.simple.CatXDispstyleBean");
			catdispstyleBean.setProductCategoryKey(childCatKey);
			catdispstyleBean.setPartnerLevelCode(partnerLevelCode);
			catdispstyleBean.restore();
			catdispstyleBean.erase();
			catdispstyleBean.persist();
					
			    }
			catch (InvalidBizobjException e) 
			    {
					e.printStackTrace();
			    }
			catch (NoDataFoundException e) 
				{//do nothing when catdispstyleBean object is missing
					
				}
			try
			{
				IBizProductCategoryList pclchild =  
							 (IBizProductCategoryList)OMWrapper.
				getObjectByName("com.selnolia.api.appservices.productService.IBizProductCategoryList");
				pclchild.restoreByParentCategoryKey(childCatKey);
				Iterator itr1= pclchild.getProductCategories().iterator();
				// Recursion happens only when the child has children of its own, which also bounds
				// the depth by the height of the subtree.
				if(itr1.hasNext())
					clearDescendants(itr1, partnerLevelCode);
			}
			    
			catch (InvalidBizobjException e) 
			    {
					e.printStackTrace();
			    }
			catch (NoDataFoundException e) {
			//do nothing when pclchild  object is missing
			}
			} // "while" ends
            	}
            
            /**
             * Starts with the direct children, so this category's own row is left untouched. With
             * a null code, the walk runs once per partner level from the lookup except the last
             * one, since the loop stops at length-1; for a lookup of four levels, three walks run.
             * Each walk takes a new iterator because the previous one is used up. Any exception is
             * printed and not thrown.
             */
            public void clearDisplayStyleforDescendents( Long partnerLevelCode) 
            throws ICCException
            {
            	try {
				IBizProductCategoryList pcl =  
					(IBizProductCategoryList)OMWrapper.
					getObjectByName("com.selnolia.api.appservices.productService.IBizProductCategoryList");
					pcl.restoreByParentCategoryKey(this.getProductCategoryKey());
					Iterator itr=null ;
					if (partnerLevelCode==null){
						
						LookupResult[] Partner_levels=AppsLookupHelper.getArrayOfPartnerLevelLookupResults();
						for ( int i=0;i<Partner_levels.length-1; i++) {
							Long clearDescPartnerCode=new Long(Partner_levels[i].getCode());
							// The child list is restored once and iterated again for each level.
							itr=pcl.getProductCategories().iterator();
							clearDescendants(itr,clearDescPartnerCode);
							
						}
					}else{
					itr=pcl.getProductCategories().iterator();
					clearDescendants(itr,partnerLevelCode);
					}
            	}catch (Exception e)
            	{
            		e.printStackTrace();
            	}
            	
            }
            
            
            
            public String getAdditionalParametersByPartnerLevelCode(Long partnerLevelCode) 
            throws ICCException
            {
            	// This local bean hides the field, so reading parameters leaves the dispstyleBean
            	// field unchanged.
            	CatXDispstyleBean dispstyleBean=null;
            	try
            	{
            	dispstyleBean=(CatXDispstyleBean)
            	OMWrapper.getObjectByName
    			("com.selnolia.bean.simple.CatXDispstyleBean");
    			dispstyleBean.setProductCategoryKey(getProductCategoryKey());
    			dispstyleBean.setPartnerLevelCode(partnerLevelCode);
          		dispstyleBean.restore();
          		// Reads only this category's own row; nothing is inherited from parents. A missing
          		// row gives null.
          		return dispstyleBean.getAdditionalParameter();
            	}
            	catch (NoDataFoundException e) 
            	{//do nothing when dispstyleBean object is missing
            		
            	}catch (Exception e) 
            	{
            		// Any other failure is printed and the method returns null, the same as for a
            		// missing row.
            		e.printStackTrace();
            	}
            	 return null;
            }
            
            /**
             * Updates the existing row; when restore finds none, the parameters are stored in a
             * new row.
             */
            public void setAdditionalParametersByPartnerLevelCode(Long partnerLevelCode, String additionalParameters) 
            throws ICCException
            {
            	try 
            	{
            		// Replaces the dispstyleBean field, just as
            		// setAssignedDisplayStyleByPartnerLevelCode does.
            		dispstyleBean=(CatXDispstyleBean)
            		OMWrapper.getObjectByName
					("com.selnolia.bean.simple.CatXDispstyleBean");
					dispstyleBean.setProductCategoryKey(getProductCategoryKey());
            		dispstyleBean.setPartnerLevelCode(partnerLevelCode);
            		dispstyleBean.restore();
            		dispstyleBean.setAdditionalParameter(additionalParameters);
            		dispstyleBean.persist();
            	}
            	catch (InvalidBizobjException e) 
            	{
            	// An invalid bean is printed and the parameters are not saved.
            	e.printStackTrace();
            	}
            	catch (NoDataFoundException e) 
            	{// no row yet for this level: create one with the parameters
            	dispstyleBean.setAdditionalParameter(additionalParameters);
            	dispstyleBean.persist();
            	}
            }
            
            public Map getAssignedDisplayStyles() 
            throws ICCException
            {
            	// The no-argument form asks for inherited values as well.
            	return getAssignedDisplayStyles(new Boolean(true));
            }
            
            /**
             * Returns a map from partner level code to message type. It reads all rows of this
             * category with one query, then checks each lookup level except the last. A row with a
             * non-null type goes into the map; a level with no row, or with a null type, is
             * queued. Unless bInherit is false, each queued level is then resolved through the
             * parent chain. Any exception makes the method return null.
             */
            public Map getAssignedDisplayStyles(Boolean bInherit) 
            throws ICCException
            {
            	try 
            	{
            		CatXDispstyleListBean dispstyleListBean=null;
            		CatXDispstyleBean dispstyleBean=null;
            		int i=0;
            	Map map=new HashMap();
	        	ArrayList partner_level_codes=new ArrayList();
	        	
	        	LookupResult[] Partner_levels= 
		        	AppsLookupHelper.
		        	getArrayOfPartnerLevelLookupResults();
	        	Iterator itr=null;
	        	boolean found=false;
	        	// get the display styles which are set for this category.
	        	dispstyleListBean=(CatXDispstyleListBean)
	        	OMWrapper.getObjectByName
	        	("com.selnolia.bean.simple.CatXDispstyleListBean");
	        	IDsQuery qry=QueryHelper.newWhereClause
            		("ProductCategoryKey", DsQueryOperators.EQUALS, 
            				getProductCategoryKey());
	        	dispstyleListBean.restore(null, qry);
	        	ListIterator li=null;
	        	// run through the partner levels to see which display styles are set
	        	for(i=0;i<Partner_levels.length-1; i++) 
	        	{
	        		// check if the code of the partner level matches any of the display styles.
	        		li= dispstyleListBean.getIterator();
	        		found=false;
	        		while (li.hasNext())
	        		{
	        			dispstyleBean= (CatXDispstyleBean)li.next();
	        			// if it matches retrieve it, and put it in a map
	        			if(((new Long(Partner_levels[i].getCode())).
	        					equals(dispstyleBean.getPartnerLevelCode())))
	        			{
	        				// A row whose type is null counts as not set, so that level is
	        				// inherited from the parents.
	        				if(dispstyleBean.getDisplayMessageType()!=null){
	        					map.put(dispstyleBean.getPartnerLevelCode(),
	        							dispstyleBean.getDisplayMessageType());
	        				found=true;
	        				}
	        				// Only the first row matching a level is considered.
	        				break;
	        			}
	        		}
	        		// if not set put the level code in a list
	        		 if (found==false)
	        			partner_level_codes.add(
	        					new Long(Partner_levels[i].getCode()));
	        	}
	        	// run through the levels without a display style
	        	// and inherit them from the parent categories
	        	if(partner_level_codes != null &&
	        			(!bInherit.equals(new Boolean(false))) ){
	        	for(i=0; i<partner_level_codes.size();i++)
	        	{
	        		// Each queued level starts a new walk from this category's parent, and its
	        		// result is read from the messageType field right after the walk.
	        		setParentMessageType(getProductCategoryKey(),
	        				(Long)partner_level_codes.get(i));
	        		// The value can be null when no ancestor has a type for that level, so the map
	        		// may hold null values.
	        		map.put(partner_level_codes.get(i),messageType);
	        		
	        	}// for ends.
	        	}
	        	return map;
            	}
            	catch (NoDataFoundException e) 
            	{//do nothing when dispstyleListBean object is missing
            		
            	}
            	catch (Exception e) 
            	{
            		e.printStackTrace();	
            	}
            	return null;
	        	
	        	
            }
            
            /**
             * Looks only at ancestors, never at this category's own row.
             */
            public String getParentMessageType(Long partnerLevelCode) 
            throws ICCException
            {
            	setParentMessageType(getProductCategoryKey(),partnerLevelCode);
            	return messageType;
            }
            
            /**
             * Looks up the display message type for one partner level starting at the parent of
             * categoryKey and walking up the hierarchy. A missing row or a row with a null type
             * moves one level higher, up to the root category (-1), whose rows count too; above it
             * the answer is null. The answer is left in the messageType field, not returned,
             * so callers must read the field right after the call.
             */
            private void setParentMessageType(Long categoryKey, Long partnerLevelCode) 
            throws ICCException
            {
            	// Restores the category to learn its parent, so each level of the walk costs one
            	// restore plus one list query.
            	IBizProductCategory currPC=getCurrentPC(categoryKey);
            	Long parentCategoryKey=currPC.getParentCategoryKey();
            	// A category that names itself as parent ends the walk here instead of recursing
            	// on the same key forever.
            	if (parentCategoryKey == null || parentCategoryKey.equals(categoryKey))
            	{
            		messageType = null;
            		return;
            	}
				boolean missingFlg=false;
				
				CatXDispstyleListBean dispstyleListBean=
					(CatXDispstyleListBean)OMWrapper.
				getObject(CatXDispstyleListBean.class);
				
				IDsQuery qry=QueryHelper.newWhereClause
				("ProductCategoryKey", DsQueryOperators.EQUALS, 
						parentCategoryKey);
// Filters by both the parent category and the partner level; only the first row found is used.
qry=QueryHelper.addWhereClause(qry, DsQueryOperators.AND, "PartnerLevelCode", DsQueryOperators.EQUALS, partnerLevelCode);
				dispstyleListBean.restore(null, qry);
				ListIterator li=dispstyleListBean.getIterator();
				if(li.hasNext())
				{
					CatXDispstyleBean dispstyleBean= (CatXDispstyleBean)li.next(); 
					// The field is set even when the row holds null, and the recursive call below
					// then overwrites it.
					messageType=dispstyleBean.getDisplayMessageType();
					if (messageType==null){
						missingFlg=true;
					}
				}else{
					missingFlg=true;
				}
				if(missingFlg)
				{// look further up the category hierarchy
					// The walk stops when some ancestor row has a non-null message type, when the
					// top of the hierarchy is passed, or when a lookup throws.
					setParentMessageType(parentCategoryKey, partnerLevelCode);
				}
				
            }
            
            
            /**
             * Creates a category bean by name through the object manager and restores it by key.
             * The restore result is not checked, so the bean is returned either way.
             */
            protected IBizProductCategory getCurrentPC(Long pcID) throws ICCException
            {
            	IBizProductCategory currPC = (IBizProductCategory)
            	OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductCategory");
            	currPC.setProductCategoryKey(pcID);
            	currPC.restoreAndReturnBoolean();
            	return currPC;
            }
            
            public String getAssignedDisplayStyleByPartnerLevelCode(Long partnerLevelCode ) 
            throws ICCException
            {
            	return getAssignedDisplayStyleByPartnerLevelCode(partnerLevelCode, new Boolean(true));
            }
            
            /**
             * Levels other than 10, 20, 30 and 40 are replaced by 10; for example, 25 is answered
             * as 10. A non-null type on this category's own row is returned directly. A missing
             * row, or a null type, returns null when bInherit is false and otherwise starts the
             * walk through the parents.
             */
            public String getAssignedDisplayStyleByPartnerLevelCode(Long partnerLevelCode, Boolean bInherit ) 
            throws ICCException
            {
            	// unknown partner levels fall back to level 10
            	if (partnerLevelCode.intValue()!= 10
						&& partnerLevelCode.intValue()!=20
						&& partnerLevelCode.intValue()!=30
						&& partnerLevelCode.intValue()!=40 )
				{
					partnerLevelCode=new Long(10L);
				}
            	boolean missingFlg=false;
            	try 
				{
				CatXDispstyleListBean dispstyleListBean=
					(CatXDispstyleListBean)OMWrapper.
				getObject(CatXDispstyleListBean.class);
				
				IDsQuery qry=QueryHelper.newWhereClause
				("ProductCategoryKey", DsQueryOperators.EQUALS, 
						getProductCategoryKey());
qry=QueryHelper.addWhereClause(qry, DsQueryOperators.AND, "PartnerLevelCode", DsQueryOperators.EQUALS, partnerLevelCode);
				dispstyleListBean.restore(null, qry);
				ListIterator li=dispstyleListBean.getIterator();
				if(li.hasNext()){
					CatXDispstyleBean dispstyleBean= (CatXDispstyleBean)li.next(); 
					String messageType=dispstyleBean.getDisplayMessageType();
					if (messageType!=null){
						return messageType;
					}
					else
						missingFlg=true;
				}
				else
					missingFlg=true;
				if (missingFlg==false){
					return null;
				}
				else if(bInherit.equals(new Boolean(false))){
						return null;
				}
				// Reads the messageType field, which the walk has just set; the local messageType
				// above ends with its block.
				setParentMessageType(getProductCategoryKey(), partnerLevelCode);
				return messageType;
				
				}// end of "try" block
				catch (NoDataFoundException e) 
				{// do nothing when dispstyleListBean object is missing
					// A missing list gives null; any other exception is printed and also gives
					// null.
					return null;
				}
            	catch (Exception e) 
				{
					e.printStackTrace();
				}
				return null;
            }

            @Override
            public void update(DataContext context, ITransaction transaction)
                throws DataServicesException
            {
                super.update(context, transaction);
               // Frees the whole category cache after each update, as delete does, while insert
               // only loads the entries for the new key.
               ProductCategoryCache.freeCache();
            }
            
            
            public Long getNumberOfProducts()
            {
                return mNumProducts;
            }
            
            public void setNumberOfProducts(Long numProds)
            {
                mNumProducts = numProds;
            }
            
            public void setRelatedSequenceNumber(Long relatedSequenceNumber)
            {
                this.relatedSequenceNumber = relatedSequenceNumber;
            }
            
            public Long getRelatedSequenceNumber()
            {
                return relatedSequenceNumber;
            }
            
            public Long getRelationType()
            {
                return relationType;
            }

            
            public void setRelationType
                (Long relationType)
            {
                this.relationType = relationType;
            }
            public Long getIncludeInModelFlag()
                {
                    return m_iDataBean.getIncludeInModelFlag();
                }
        
            public void setIncludeInModelFlag(Long value) throws DataServicesException
                {
                // Delegates to the data bean like the other column setters, so the value is
                // written only by a later persist or update.
                m_iDataBean.setIncludeInModelFlag(value);
                }

}
