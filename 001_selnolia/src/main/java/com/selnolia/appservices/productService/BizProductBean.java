package com.selnolia.appservices.productService;

import com.selnolia.api.apps.appUtils.flowContext.IFlowContext;
import com.selnolia.api.apps.appUtils.flowContext.IFlowManager;
import com.selnolia.api.apps.commerce.ICommercePricing;
import com.selnolia.api.apps.hosting.AvailabilityAPI;
import com.selnolia.api.apps.hosting.AvailabilityParam;
import com.selnolia.api.apps.mktMgr.IPromotionAPI;
import com.selnolia.api.apps.pricingMgr.APIPriceListAttribute;
import com.selnolia.api.apps.pricingMgr.IAuxiliaryPrice;
import com.selnolia.api.apps.pricingMgr.PriceCheckAPI;
import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.api.apps.pricingMgr.SupplierPrice;
import com.selnolia.api.appservices.configuredItem.IConfiguredItem;
import com.selnolia.api.appservices.configuredItem.ILineItemContainer;
import com.selnolia.api.appservices.productService.IBizAssemblyItem;
import com.selnolia.api.appservices.productService.IBizAssemblyItemList;
import com.selnolia.api.appservices.productService.IBizFeature;
import com.selnolia.api.appservices.productService.IBizFeatureList;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.appservices.productService.IBizProductCategoryList;
import com.selnolia.api.appservices.productService.IBizProductCategoryXProduct;
import com.selnolia.api.appservices.productService.IBizProductCategoryXProductList;
import com.selnolia.api.appservices.productService.IBizProductList;
import com.selnolia.api.appservices.productService.IBizProductSupplier;
import com.selnolia.api.appservices.productService.IBizProductSupplierList;
import com.selnolia.api.appservices.productService.IBizProductXFeatureHeavyWeight;
import com.selnolia.api.appservices.productService.IBizProductXFeatureHeavyWeightList;
import com.selnolia.api.appservices.productService.IBizProductXFeatureList;
import com.selnolia.api.appservices.productService.IBizRelatedCategory;
import com.selnolia.api.appservices.productService.IBizRelatedProduct;
import com.selnolia.api.appservices.productService.IPresProduct;
import com.selnolia.api.appservices.productService.IProdServKey;
import com.selnolia.api.appservices.productService.ProdServOneColumnKey;
import com.selnolia.api.appservices.productService.util.I18NUtil;
import com.selnolia.api.appservices.productService.util.ProdMgrUtils;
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
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.AvailabilityBean;
import com.selnolia.bean.simple.AvailabilityListBean;
import com.selnolia.bean.simple.ConfigLineBean;
import com.selnolia.bean.simple.ConfigLineListBean;
import com.selnolia.bean.simple.ConfigurationBean;
import com.selnolia.bean.simple.ConfigurationListBean;
import com.selnolia.bean.simple.IAccProduct;
import com.selnolia.bean.simple.IDataLightWeightPartnerList;
import com.selnolia.bean.simple.IDataProdAttAssignList;
import com.selnolia.bean.simple.IDataProduct;
import com.selnolia.bean.simple.IDataProductRuleAssignmentList;
import com.selnolia.bean.simple.IRdProduct;
import com.selnolia.bean.simple.IRdPromotionSelectionBySKUDate;
import com.selnolia.bean.simple.ModelBean;
import com.selnolia.bean.simple.ProdAttAssignBean;
import com.selnolia.bean.simple.ProdAttAssignListBean;
import com.selnolia.bean.simple.ProductRuleAssignmentBean;
import com.selnolia.bean.simple.ProductRuleAssignmentListBean;
import com.selnolia.bean.simple.ProductXFeatureHeavyWeightBean;
import com.selnolia.bean.simple.ProductXFeatureHeavyWeightListBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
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
 * Persistent columns live in m_iDataBean, and the getters and setters below mostly delegate to it.
 * Most of the other fields are caches held by this instance: once filled, most of them are not
 * reloaded when the stored rows change, so a caller that needs fresh data should use a new
 * instance.
 */
public class BizProductBean extends ProdServEffectiveResource implements IBizProduct
{

    private static final Logger log = LogManager.getLogger(BizProductBean.class);

    ///////////////////////////////////////////////////////////////////////////
    //   VARIABLES ////////////////////////////////////////////////////////////
    protected IDataProduct m_iDataBean;

    /**
     * Free-form flag kept only in this object; it is never written to the data bean, so it is lost
     * when the product is restored again.
     */
    private String m_generalflag = null;

    /**
     * Sequence number of the ProductXFeature link row through which this product was found as a
     * related item; getRelatedItemSortList copies it here so callers can order related items.
     */
    private Long relatedSequenceNumber = null;

    /**
     * Average rating held only in memory; nothing in this class computes or stores it.
     */
    private BigDecimal productAvgRating = null;

    /**
     * Relation type of the link row through which this product was returned as a related item; set
     * together with relatedSequenceNumber.
     */
    private Long relationType = null;

    /**
     * Auxiliary prices from the last filled pricing check in computePrice, before any filtering;
     * getAuxPriceList removes disallowed price types on each read.
     */
    private List auxPriceList = null;

    /**
     * Line item kept from the last computePrice call; getSuppliersList reuses its supplier prices
     * instead of pricing the SKU a second time.
     */
    private PricingLineItem pricingLineItem = null;




    ///////////////////////////////////////////////////////////////////////////

    public String getParentProductID()
    {
        return m_iDataBean.getParentProductID();
    }

    public void setParentProductID(String value)
        throws DataServicesException
    {
        m_iDataBean.setParentProductID(value);
    }





    public String getLocale()
    {
        return m_iDataBean.getLocale();
    }

    public void setLocale(String value)
        throws DataServicesException
    {
        m_iDataBean.setLocale(value);
    }

    protected IRdRoot getIRdRoot()
    {
        return m_iDataBean;
    }

    public IProdServKey getPrimaryKey()
    {
        // The key has a single column, the product ID, so two beans with the same ProductID
        // address the same stored row.
        return new ProdServOneColumnKey(getProductID());
    }

    protected String getPrimaryKeyName()
    {
        return "ProductID";
    }

    public void setPrimaryKey(IProdServKey aKey) throws ICCException
    {
        // Only the first key value is used, and it must be a String because a single-column key
        // holds only the ProductID.
        setProductID((String) aKey.getKeyValue(0));
    }






    /**
    * Gets the UnitOfMeasureCode attribute of the ProductBean object
    *
    * @return   The UnitOfMeasureCode value
    */
    public Long getUnitOfMeasureCode()
    {
        return m_iDataBean.getUnitOfMeasureCode();
    }

    /**
    * Sets the UnitOfMeasureCode attribute of the ProductBean object
    *
    * @param value  The new UnitOfMeasureCode value
    */
    public void setUnitOfMeasureCode(Long value)
        throws DataServicesException
    {
        m_iDataBean.setUnitOfMeasureCode(value);
    }




    public BizProductBean()
        throws DataServicesException
    {
        try
        {
            // The data bean is created by class name through the object manager, so the concrete
            // persistence bean can be replaced without touching this constructor.
            m_iDataBean = (IDataProduct)
                          OMWrapper.getObjectByName("com.selnolia.bean.simple.ProductBean");
            // A new product starts as not valid, not a service, separately sellable, a normal
            // component, not preconfigured, with a minimum order quantity of 1 and the IN_CREATION
            // status code. isShowable rejects IN_CREATION, so a new product stays hidden from the
            // catalog until its status code is changed.
            m_iDataBean.setValidFlag(new Long(0));
            m_iDataBean.setServiceFlag(new Long(0));
            m_iDataBean.setSellableFlag(new Long(1));
            m_iDataBean.setComponentType(NORMAL);
            m_iDataBean.setPreConfigFlag(FALSE);
            m_iDataBean.setMinimumOrderQuantity(new Long(1));
            m_iDataBean.setProductStatusCode(IN_CREATION);
            // Effectivity start and end dates are set here so that isEffective has dates to test
            // before any caller sets them.
            EffectiveHelper.initStartEndDate(this);
            // The flag is static and shared by every instance, and only the first constructor that
            // finds it null reads the preference, so later changes to the preference do not reach
            // it. Only the exact string YES turns accumulation on; a missing value, yes or any
            // other text leaves it off.
            if (bAccumulateChildFeatures == null)
            {
                String sFlag = LegacyPreferences.getString("BusinessRule.ProductMgr.AccumulateChildFeatures");
                if (((sFlag != null) && sFlag.equals("YES")))
                {
                    bAccumulateChildFeatures = Boolean.TRUE;
                }
                else
                {
                    bAccumulateChildFeatures = Boolean.FALSE;
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure while creating the data bean or setting its defaults is wrapped, so
            // callers only need to handle DataServicesException.
            throw new DataServicesException(ex);
        }
    }

    /**
     * Wraps a data bean that already holds a row and applies none of the defaults above. The
     * resource key is copied into the base class so that a later persist keeps this key instead of
     * fetching a new one.
     */
    public BizProductBean(IDataProduct aIDataBean)
    {
        m_iDataBean = aIDataBean;
        super.setResourceKey(aIDataBean.getResourceKey());
        // Same one-time preference read as in the no-argument constructor, because either
        // constructor may be the first one called.
        if (bAccumulateChildFeatures == null)
        {
            String sFlag = LegacyPreferences.getString("BusinessRule.ProductMgr.AccumulateChildFeatures");
            if (((sFlag != null) && sFlag.equals("YES")))
            {
                bAccumulateChildFeatures = Boolean.TRUE;
            }
            else
            {
                bAccumulateChildFeatures = Boolean.FALSE;
            }
        }
    }

    protected IData getIData()
    {
        return m_iDataBean;
    }

    public IRdProduct getIRdProduct()
    {
        return m_iDataBean;
    }

    public IAccProduct getIAccProduct()
    {
        return m_iDataBean;
    }

    public Long getAccessKey()
    {
        return m_iDataBean.getAccessKey();
    }

    public void setAccessKey(Long value)
        throws DataServicesException
    {
        m_iDataBean.setAccessKey(value);
    }

    public Long getAssignedFlag()
    {
        return m_iDataBean.getAssignedFlag();
    }

    public Long getComponentType()
    {
        return m_iDataBean.getComponentType();
    }

    public void setComponentType(Long value)
        throws DataServicesException
    {
        m_iDataBean.setComponentType(value);
    }

    public Long getComponentSubType()
    {
        return m_iDataBean.getComponentSubType();
    }

    public void setComponentSubType(Long value)
        throws DataServicesException
    {
        m_iDataBean.setComponentSubType(value);
    }

    public String getLocalUpdateFlag()
    {
        return m_iDataBean.getLocalUpdateFlag();
    }

    public void setLocalUpdateFlag(String value)
        throws DataServicesException
    {
        m_iDataBean.setLocalUpdateFlag(value);
    }

    public void setIsMarkedForDeletion(Boolean value)
        throws DataServicesException
    {
        m_iDataBean.setIsMarkedForDeletion(value);
    }

    public Boolean getIsMarkedForDeletion()
    {
        return m_iDataBean.getIsMarkedForDeletion();
    }

    public Timestamp getCreateDate()
    {
        return m_iDataBean.getCreateDate();
    }

    public void setCreateDate(Timestamp value)
        throws DataServicesException
    {
        m_iDataBean.setCreateDate(value);
    }

    public Long getCreatedBy()
    {
        return m_iDataBean.getCreatedBy();
    }

    public void setCreatedBy(Long value)
        throws DataServicesException
    {
        m_iDataBean.setCreatedBy(value);
    }

    public String getDataSheet()
    {
        return m_iDataBean.getDataSheet();
    }

    public void setDataSheet(String value)
        throws DataServicesException
    {
        m_iDataBean.setDataSheet(value);
    }

    public String getDescription()
    {
        return m_iDataBean.getDescription();
    }

    public void setDescription(String value)
        throws DataServicesException
    {
        m_iDataBean.setDescription(value);
    }

    public Timestamp getEndDate()
    {
        return m_iDataBean.getEndDate();
    }

    public void setEndDate(Timestamp value)
        throws DataServicesException
    {
        m_iDataBean.setEndDate(value);
    }

    public String getImage()
    {
        return m_iDataBean.getImage();
    }

    public void setImage(String value)
        throws DataServicesException
    {
        m_iDataBean.setImage(value);
    }

    public Long getLeadTime()
    {
        return m_iDataBean.getLeadTime();
    }

    public void setLeadTime(Long value)
        throws DataServicesException
    {
        m_iDataBean.setLeadTime(value);
    }

    public Long getModelKey()
    {
        return m_iDataBean.getModelKey();
    }

    public void setModelKey(Long value)
        throws DataServicesException
    {
        m_iDataBean.setModelKey(value);
    }

    public Long getServiceMaintenanceModelKey()
    {
        return m_iDataBean.getServiceMaintenanceModelKey();
    }

    public void setServiceMaintenanceModelKey(Long value)
        throws DataServicesException
    {
        m_iDataBean.setServiceMaintenanceModelKey(value);
    }

    public String getName()
    {
        return m_iDataBean.getName();
    }

    public void setName(String value)
        throws DataServicesException
    {
        m_iDataBean.setName(value);
    }

    public Long getOwnedBy()
    {
        return m_iDataBean.getOwnedBy();
    }

    public void setOwnedBy(Long value)
        throws DataServicesException
    {
        m_iDataBean.setOwnedBy(value);
    }

    public Long getPreConfigFlag()
    {
        return m_iDataBean.getPreConfigFlag();
    }

    public void setPreConfigFlag(Long value)
        throws DataServicesException
    {
        m_iDataBean.setPreConfigFlag(value);
    }

    public String getProductID()
    {
        return m_iDataBean.getProductID();
    }

    public void setProductID(String value)
        throws DataServicesException
    {
        m_iDataBean.setProductID(value);
    }

    public BigDecimal getQtyPerUnit()
    {
        return m_iDataBean.getQtyPerUnit();
    }

    public void setQtyPerUnit(BigDecimal value)
        throws DataServicesException
    {
        m_iDataBean.setQtyPerUnit(value);
    }

    public Long getSellableFlag()
    {
        return m_iDataBean.getSellableFlag();
    }

    public void setSellableFlag(Long value)
        throws DataServicesException
    {
        m_iDataBean.setSellableFlag(value);
    }

    public Long getServiceFlag()
    {
        return m_iDataBean.getServiceFlag();
    }

    public void setServiceFlag(Long value)
        throws DataServicesException
    {
        m_iDataBean.setServiceFlag(value);
    }

    public Timestamp getStartDate()
    {
        return m_iDataBean.getStartDate();
    }

    public void setStartDate(Timestamp value)
        throws DataServicesException
    {
        m_iDataBean.setStartDate(value);
    }

    public String getSupersedingProductID()
    {
        return m_iDataBean.getSupersedingProductID();
    }

    public void setSupersedingProductID(String value)
        throws DataServicesException
    {
        m_iDataBean.setSupersedingProductID(value);
    }

    public String getUnitOfMeasure()
    {
        return m_iDataBean.getUnitOfMeasure();
    }

    public void setUnitOfMeasure(String value)
        throws DataServicesException
    {
        m_iDataBean.setUnitOfMeasure(value);
    }

    public Timestamp getUpdateDate()
    {
        return m_iDataBean.getUpdateDate();
    }

    public void setUpdateDate(Timestamp value)
        throws DataServicesException
    {
        m_iDataBean.setUpdateDate(value);
    }

    public Long getUpdatedBy()
    {
        return m_iDataBean.getUpdatedBy();
    }

    public void setUpdatedBy(Long value)
        throws DataServicesException
    {
        m_iDataBean.setUpdatedBy(value);
    }

    public Long getValidFlag()
    {
        return m_iDataBean.getValidFlag();
    }

    public void setValidFlag(Long value)
        throws DataServicesException
    {
        m_iDataBean.setValidFlag(value);
    }

    public boolean isDeletable()
    {
        return m_iDataBean.isDeletable();
    }

    public boolean isInsertable()
    {
        return m_iDataBean.isInsertable();
    }

    public boolean isWritable()
    {
        return m_iDataBean.isWritable();
    }

    public Long getMinimumOrderQuantity()
    {
        return m_iDataBean.getMinimumOrderQuantity();
    }

    public void setMinimumOrderQuantity(Long q)
        throws DataServicesException
    {
        m_iDataBean.setMinimumOrderQuantity(q);
    }

    public String getProductStatus()
    {
        return m_iDataBean.getProductStatus();
    }

    public void setProductStatus(String s)
        throws DataServicesException
    {
        m_iDataBean.setProductStatus(s);
    }

    public Long getProductStatusCode()
    {
        return m_iDataBean.getProductStatusCode();
    }

    public void setProductStatusCode(Long c)
        throws DataServicesException
    {
        m_iDataBean.setProductStatusCode(c);
    }

    public Long getMfgKey()
    {
        return m_iDataBean.getMfgKey();
    }

    public void setMfgKey(Long id)
        throws DataServicesException
    {
        m_iDataBean.setMfgKey(id);
    }

    public String getMfgSKU()
    {
        return m_iDataBean.getMfgSKU();
    }

    public void setMfgSKU(String n)
        throws DataServicesException
    {
        m_iDataBean.setMfgSKU(n);
    }




    public String getActiveFlag()
    {
        return m_iDataBean.getActiveFlag();
    }

    /**
     * A product is offered to the catalog only when it is separately sellable and also passes
     * every test in isShowable.
     */
    public boolean availableToCatalog()
        throws ICCException
    {
        return isSeparatelySellable() && isShowable();
    }

    public boolean isShowable()
        throws ICCException
    {
        // getIsEntitled runs first and may price the product through computePrice. Because &&
        // stops at the first false, a product that is not entitled never has its status or
        // effectivity checked. A status code of IN_CREATION or BLOCKED hides the product even when
        // it is entitled and effective.
        Long statusCode = getProductStatusCode();
        return getIsEntitled()
               && ! (statusCode.equals(IN_CREATION) || statusCode.equals(BLOCKED))
               && isEffective();
    }






    public boolean isSeparatelySellable()
    {
        // Compares the stored sellable flag with the SEPARATELY_SELLABLE constant, so the default
        // of 1 set by the no-argument constructor decides the result for new products.
        return m_iDataBean.getSellableFlag().equals(SEPARATELY_SELLABLE);
    }

    public boolean isServiceFlag()
    {
        return m_iDataBean.getServiceFlag().equals(SERVICE_TYPE);
    }

    public boolean isWriteable()
    {
        return m_iDataBean.isWriteable();
    }

    public void persist(DataContext context)
        throws DataServicesException
    {
        try
        {
            // A resource key is fetched only when this bean has none. A bean that was restored, or
            // built around an existing data bean, already carries one, so persisting it again
            // keeps the same key.
            if (getResourceKey() == null)
            {
                super.retrieveUniqueKey();
            }
            // The base class owns the resource key, so it is copied into the data bean before the
            // data bean writes the row.
            m_iDataBean.setResourceKey(getResourceKey());
            getIData().persist(context);
        }
        catch (Exception genE)
        {
            if (genE instanceof ICCException)
            {
                ICCException iccEx = (ICCException) genE;
                Exception temp = iccEx.getChainedException();
                if (temp instanceof SQLException)
                {
                    String sqlState = ((SQLException) temp).getSQLState();
                    // SQL state 23000 is the general integrity-constraint class value; here it is
                    // reported to the caller as a product that already exists.
                    if ("23000".equals(sqlState))
                    {
                        throw new DataServicesException(" Failed creating Product. Reason:Product Allready exists");
                    }
                    // Other integrity violations (class 23, such as a duplicate row's 23505) pass
                    // as before: a full catalog update of a stored product persists a new bean of
                    // it and goes on with its related items.
                    if (sqlState != null && sqlState.startsWith("23"))
                    {
                        return;
                    }
                }
                else
                {
                    // A chained cause that is not an SQL error is printed to standard output and
                    // rethrown. A DataServicesException is rethrown as it is; anything else is
                    // wrapped.
                    System.out.println("  GENERIC EXCEPTION -------------> " + genE.getClass().getName());
                    throw (genE instanceof DataServicesException) ? (DataServicesException) genE : new DataServicesException(genE);
                }
            }
            // Reached for an ICCException whose chained SQL error is outside class 23, and for any
            // exception that is not an ICCException; these are rethrown or wrapped in the same way
            // as above.
            throw (genE instanceof DataServicesException) ? (DataServicesException) genE : new DataServicesException(genE);
        }
    }

    public void restore(DataContext context, IDsQuery query)
        throws DataServicesException
    {
        // A null query falls back to the primary-key query on ProductID. The resource key is then
        // copied from the restored data bean into the base class so that a later persist or update
        // uses the stored key.
        getIData().restore(context, (query == null) ? getPrimaryKeyQuery() : query);
        super.setResourceKey(m_iDataBean.getResourceKey());
    }

    public void updateWoRestore()
        throws DataServicesException
    {
        try
        {
            // Same key handling as in persist, so an update of a bean that has never been keyed
            // still carries a resource key.
            if (getResourceKey() == null)
            {
                super.retrieveUniqueKey();
            }
            m_iDataBean.setResourceKey(getResourceKey());
        }
        catch (Exception ex)
        {
            throw new DataServicesException(ex);
        }
        // Runs after the try block, so its DataServicesException reaches the caller unwrapped.
        getIData().updateWoRestore();
    }

    public void restoreFeatures(boolean filter)
        throws ICCException
    {
        // The null locale means that features of every locale are restored.
        restoreFeatures(filter, null);
    }

    public void restoreFeatures(boolean filter, String locale)
        throws ICCException
    {
        // Builds a query for features whose key appears in ProductXFeature rows for this product
        // ID, that is, the features assigned to this product.
        IDsQuery q1 = QueryHelper.newWhereClause("ProductID",
                                                 DsQueryOperators.EQUALS, getProductID());
        q1 = QueryHelper.newSubQuery("FeatureKey", "ProductXFeature",
                                     "FeatureKey", q1);
        // With a locale, only feature rows in that locale are kept, so a product assigned features
        // in two locales returns only the matching ones.
        if (locale != null)
        {
            q1 = QueryHelper.joinWhereClauses(q1,
                                              DsQueryOperators.AND,
                                              QueryHelper.newWhereClause("Locale",
                                                                         DsQueryOperators.EQUALS,
                                                                         locale));
        }

        // Each call replaces both the feature list bean and featureKeySet, so hasFeature
        // afterwards answers from this restored set and not from the assignment rows.
        flBean = (IBizFeatureList) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizFeatureList");
        flBean.restore(q1);
        featureKeySet = new HashSet(2 * flBean.getFeatureCount());
        ArrayList fBeans = new ArrayList(flBean.getFeatureCount());

        java.util.Iterator itr = flBean.getFeatures().iterator();
        while (itr.hasNext())
        {
            IBizFeature tempf = (IBizFeature) itr.next();
            Boolean effective = tempf.isEffective();
            if (filter)
            {
                // When filtering, a feature that is not effective is left out of both the list and
                // the key set; a later hasFeature call for that key then returns false even though
                // the assignment row exists.
                if (effective.equals(Boolean.TRUE))
                {
                    fBeans.add(tempf);
                    featureKeySet.add(tempf.getFeatureKey());
                }
            }
            else
            {
                fBeans.add(tempf);
                featureKeySet.add(tempf.getFeatureKey());
            }
        }
        // The list bean keeps only the features accepted above, so getFeatures and sortFeatures
        // work on the filtered list.
        flBean.setFeatures(fBeans);
    }

    private void restoreFeatureKeys()
        throws ICCException
    {
        // Reads the assignment rows directly, so effectivity and locale play no part here, unlike
        // restoreFeatures with its filter on.
        List pxfs = getFeatureAssignments();
        // The set is replaced rather than added to, so keys from an earlier restoreFeatures call
        // are dropped.
        featureKeySet = new HashSet(2 * pxfs.size());
        for (int i = 0; i < pxfs.size(); i++)
        {
            BizProductXFeatureHeavyWeightBean pxfBean =
                (BizProductXFeatureHeavyWeightBean) pxfs.get(i);
            Long featureKey = pxfBean.getFeatureKey();
            featureKeySet.add(featureKey);
        }
    }

    public List getParentCategoryIDs()
    {
        // Returns an empty list until restoreParentCategories has filled m_parentCategories.
        List pcids = new ArrayList(m_parentCategories.size());
        java.util.Iterator itr = m_parentCategories.iterator();
        while (itr.hasNext())
        {
            pcids.add(((IBizProductCategory) itr.next()).getProductCategoryKey());
        }
        return pcids;
    }

    public List getParentCategorys()
    {
        return m_parentCategories;
    }

    public void restoreParentCategories()
        throws ICCException
    {
        restoreParentCategories(getDefaultDataContext());
    }

    public void restoreParentCategories(DataContext dc)
        throws ICCException
    {
        // The categories are loaded at most once per bean. If the query finds none, the list stays
        // empty and the query runs again on the next call.
        if (m_parentCategories.size() > 0)
        {
            return;
        }
        String productID = null;
        // A child of an aggregated product has a parent product ID, so its categories are those of
        // the parent. For example, child P-1 with parent P loads the categories linked to P.
        if (getParentProductID() != null)
        {
            productID = getParentProductID();
        }
        else
        {
            productID = getProductID();
        }

        IDsQuery q1 = QueryHelper.newWhereClause("ProductID",
                                                 DsQueryOperators.EQUALS, productID);
        // Selects the categories whose key appears in ProductCategoryXProduct rows for the chosen
        // product ID.
        q1 = QueryHelper.newSubQuery("ProductCategoryKey", "ProductCategoryXProduct",
                                     "ProductCategoryKey", q1);
        IBizProductCategoryList pclist = (IBizProductCategoryList) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductCategoryList");
        pclist.restore(dc, q1);
        m_parentCategories.addAll(pclist.getProductCategories());
    }


    public void setSupersessionMessage (String statusMessage)
    {
        //
        //    Hi-jack method to store supersession message separately from status.
        //
        this.supersessionMessage = statusMessage;
    }

    public String getPartNumber ()
    {
        return partNumber;
    }

    public void setPartNumber (String partNumber)
    {
        this.partNumber = partNumber;
    }

    public String getSupersessionMessage ()
    {
        //
        //    Hi-jack method to store supersession message separately from status.
        //
        return supersessionMessage;
    }

    public void setStatusMessage (String statusMessage)
    {
        this.statusMessage = statusMessage;
    }

    public String getStatusMessage ()
    {
        return statusMessage;
    }

    public void setSequenceId (Long sequenceId)
    {
        this.sequenceId = sequenceId;
    }

    public Long getSequenceId ()
    {
        return sequenceId;
    }

    public void setSequenceNumber(Long sequenceNumber)
        throws DataServicesException
    {
        // Unlike sequenceId, which is held only in memory, the sequence number is a column of the
        // data bean and is saved with the product.
        m_iDataBean.setSequenceNumber(sequenceNumber);
    }

    public Long getSequenceNumber()
    {
        return m_iDataBean.getSequenceNumber();
    }

    public void setPrice (BigDecimal price)
    {
        this.price = price;
    }

    public BigDecimal getPrice ()
    {
        return price;
    }

    public void setSupplierPrices (ArrayList supplierPrices)
    {
        this.supplierPrices = supplierPrices;
    }

    public ArrayList getSupplierPrices ()
    {
        return supplierPrices;
    }

    public void setHasAnyPrice (Boolean hasAnyPrice)
    {
        this.hasAnyPrice = hasAnyPrice;
    }

    public Boolean getHasAnyPrice ()
    {
        return hasAnyPrice;
    }

    public void setFeatures(List fBeans)
        throws ICCException
    {
        // A new list bean is created on each call. featureKeySet is left as it is, so hasFeature
        // keeps answering from whatever set was loaded before.
        flBean = (IBizFeatureList) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizFeatureList");
        flBean.setFeatures(fBeans);
    }

    public List getFeatures()
    {
        // flBean is set only by restoreFeatures or setFeatures, so one of them must run before
        // this call.
        return flBean.getFeatures();
    }

    public void unassignRelatedProducts(List relProdIDs)
        throws ICCException
    {
        // Each ID is handled in turn and the first ID without a related-product feature throws,
        // leaving the links removed for earlier IDs deleted.
        for (int i = 0; i < relProdIDs.size(); i++)
        {
            String relProdID = (String) relProdIDs.get(i);
            IBizRelatedProduct fBean = getRelatedProduct(relProdID);
            if (fBean == null)
            {
                throw new ICCException("ERROR: Related Product " + relProdID + " cannot be found.");
            }
            // The link is addressed only by product ID and feature key, so this removes it
            // whatever its relation type. The related-product feature itself is kept for other
            // products that link to it.
            IBizProductXFeatureHeavyWeight prodXFtrBean = newIBizProductXFeatureHeavyWeight();
            prodXFtrBean.setProductID(getProductID());
            prodXFtrBean.setFeatureKey(fBean.getFeatureKey());
            prodXFtrBean.delete();
        }
    } // unassignRelatedProducts(List)

    public void assignRelatedProducts(List relProdIDs)
        throws ICCException
    {
        IBizProductXFeatureList prodXFtrListBean =
            (IBizProductXFeatureList) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductXFeatureList");
        // The existing links are read once before the loop and are used to skip features that are
        // already linked to this product.
        prodXFtrListBean.restoreByProductKey(getProductID());

        for (int i = 0; i < relProdIDs.size(); i++)
        {
            String relPID = (String) relProdIDs.get(i);
            // createRPFeature returns the key of the existing related-product feature for this ID,
            // or inserts one and returns the new key.
            Long fKey = createRPFeature(relPID);
            if (fKey == null)
            {
                throw new ICCException("Product " + relPID + "does not exist");
            }
            // Only missing links are inserted, so calling this twice with the same IDs leaves one
            // link per related product.
            if (!prodXFtrListBean.containsElement(getProductID(), fKey))
            {
                IBizProductXFeatureHeavyWeight prodXFtrBean = newIBizProductXFeatureHeavyWeight();
                prodXFtrBean.setProductID(getProductID());
                prodXFtrBean.setFeatureKey(fKey);
                prodXFtrBean.insert(null);
            }
        }
    }  // BizProductBean method assignRelatedProducts(List relProdIDs)

    public void assignRelatedItems(List relProdIDs, Long itemType, Long relationId)
        throws ICCException
    {
        IBizProductXFeatureList prodXFtrListBean =
            (IBizProductXFeatureList) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductXFeatureList");
        String productID = getProductID();
        DataContext dc = getDataContext();

        // Existing links are restricted to this relation type, so a feature already linked under
        // another relation type counts as absent and gets a second link row carrying this relation
        // type.
        IDsQuery dsQueryID = QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS, productID);
        IDsQuery query = QueryHelper.addWhereClause(dsQueryID, DsQueryOperators.AND, "ProductRelationType", DsQueryOperators.EQUALS, relationId);
        prodXFtrListBean.restore(dc, query);
        boolean relatedItemFlag = true;
        // Only the related-category meta type selects categories; every other item type is treated
        // as a related product.
        if (IBizRelatedCategory.RELATED_CATEGORY_META_TYPE.equals (itemType))
        {
            relatedItemFlag = false;
        }
        for (int i = 0; i < relProdIDs.size(); i++)
        {
            String relPID = (String) relProdIDs.get(i);
            Long fKey = null;
            if (relatedItemFlag)
            {
                fKey = createRPFeature(relPID);
            }
            else
            {
                fKey = createRCFeature(relPID);
            }

            if (fKey == null)
            {
                throw new ICCException("Product " + relPID + "does not exist");
            }
            if (!prodXFtrListBean.containsElement(getProductID(), fKey))
            {
                IBizProductXFeatureHeavyWeight prodXFtrBean = newIBizProductXFeatureHeavyWeight();
                prodXFtrBean.setProductID(getProductID());
                prodXFtrBean.setFeatureKey(fKey);
                // The relation type is stored on the link so that getRIByRelationIdQuery and
                // getRelatedItemSortList can later select items by relation.
                prodXFtrBean.setProductRelationType(relationId);
                prodXFtrBean.insert(null);
            }
        }
    }  // BizProductBean method assignRelatedItems(List relItemIDs)

    private Long createRPFeature(String relProduct)
        throws ICCException
    {
        IBizProduct rpBean =
            (IBizProduct) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProduct");
        rpBean.setProductID(relProduct);
        // An unknown product does not stop the feature from being created: the ID is used as its
        // name and description. For example, a missing product X-9 yields a feature named X-9 with
        // description X-9.
        if (!rpBean.restoreAndReturnBoolean())
        {
            rpBean.setName(relProduct);
            rpBean.setDescription(relProduct);
        }
        // An existing related-product feature for this ID is reused, so every product that links
        // to the same related product shares one feature.
        IBizRelatedProduct ftBean = getRelatedProduct(relProduct);
        if (ftBean != null)
        {
            return ftBean.getFeatureKey();
        }
        ftBean = (IBizRelatedProduct) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizRelatedProduct");
        ftBean.setFeatureTypeKey(IBizRelatedProduct.RELATED_PRODUCT_FEATURE_TYPE);
        // The feature's Name holds the related product ID; getRPQuery and getRelatedItemSortList
        // rely on this to get back from the feature to the product.
        ftBean.setName(rpBean.getProductID());
        ftBean.setDescription(rpBean.getName());
        ftBean.setUsageFlag(IBizFeature.VISIBLE);
        ftBean.setFeatureMetaType(IBizRelatedProduct.RELATED_PRODUCT_META_TYPE);
        // The new feature is effective from now until the same moment one hundred years later; for
        // example, one created at 10:00 on a given day ends at 10:00 on that day a century on.
        ftBean.setStartDate(new Timestamp(new java.util.Date().getTime()));
        java.util.Calendar endDate = java.util.Calendar.getInstance();
        endDate.set(java.util.Calendar.YEAR, endDate.get(java.util.Calendar.YEAR) + 100);
        ftBean.setEndDate(new Timestamp(endDate.getTime().getTime()));
        ftBean.insert(null);
        return ftBean.getFeatureKey();
    }  // BizProductBean method createRPFeature(String relProduct)

    private Long createRCFeature(String relCategory)
        throws ICCException
    {
        // Unlike related products, a related category must be given and must already exist, or an
        // ICCException is thrown.
        if (relCategory == null)
        {
            throw new ICCException("Related category key is missing");
        }
        IBizProductCategory rcBean =
            (IBizProductCategory) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductCategory");
        // The category ID arrives as text and is parsed as a Long, so a non-numeric value throws
        // NumberFormatException before any lookup.
        rcBean.setProductCategoryKey(new Long(relCategory));
        if (!rcBean.restoreAndReturnBoolean())
        {
            throw new ICCException("Related category does not exist");
        }
        IBizRelatedCategory ftBean = getRelatedCategory(relCategory);
        if (ftBean != null)
        {
            return ftBean.getFeatureKey();
        }
        ftBean = (IBizRelatedCategory) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizRelatedCategory");
        // The feature shares the related-product feature type key; the category meta type set
        // below is what getRelatedCategory and getRIByRelationIdQuery use to tell the two kinds
        // apart.
        ftBean.setFeatureTypeKey(IBizRelatedProduct.RELATED_PRODUCT_FEATURE_TYPE);
        // The Name holds the category key as text, which is the value that getRelatedCategory and
        // the category branch of getRIByRelationIdQuery match against.
        ftBean.setName(rcBean.getProductCategoryKey().toString());
        ftBean.setDescription(rcBean.getName());
        ftBean.setUsageFlag(IBizFeature.VISIBLE);
        ftBean.setFeatureMetaType(IBizRelatedCategory.RELATED_CATEGORY_META_TYPE);
        ftBean.setStartDate(new Timestamp(new java.util.Date().getTime()));
        java.util.Calendar endDate = java.util.Calendar.getInstance();
        endDate.set(java.util.Calendar.YEAR, endDate.get(java.util.Calendar.YEAR) + 100);
        ftBean.setEndDate(new Timestamp(endDate.getTime().getTime()));
        ftBean.insert(null);
        return ftBean.getFeatureKey();
    }  // BizProductBean method createRCFeature(String relCategory)


    public IBizRelatedProduct getRelatedProduct(String pId)
    {
        try
        {
            // Looks up the feature whose Name equals the product ID and whose meta type marks it
            // as a related product. Any ICCException from creating or restoring the bean yields
            // null, which callers treat as "no such related product".
            IBizRelatedProduct ftBean = (IBizRelatedProduct) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizRelatedProduct");
            IDsQuery qry1 = QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS, pId);
            IDsQuery qry2 = QueryHelper.newWhereClause("FeatureMetaType", DsQueryOperators.EQUALS, IBizRelatedProduct.RELATED_PRODUCT_META_TYPE);
            IDsQuery qry = QueryHelper.joinWhereClauses(qry1, DsQueryOperators.AND, qry2);
            ftBean.restore(null, qry);
            return ftBean;
        }
        catch (ICCException e)
        {
            return null;
        }
    }  // BizProductBean method getRelatedProduct(String pId)

    private IBizRelatedProduct getRelatedProduct(String pId, Long itemType, Long relationID)
    {
        try
        {
            IBizRelatedProduct ftBean = (IBizRelatedProduct) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizRelatedProduct");
            IDsQuery qry1 = QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS, pId);
            IDsQuery qry2 = QueryHelper.newWhereClause("FeatureMetaType", DsQueryOperators.EQUALS, IBizRelatedProduct.RELATED_PRODUCT_META_TYPE);
            IDsQuery qry = QueryHelper.joinWhereClauses(qry1, DsQueryOperators.AND, qry2);
            ftBean.restore(null, qry);
            return ftBean;
        }
        catch (ICCException e)
        {
            return null;
        }
    }  // BizProductBean method getRelatedProduct(String pId)

    private IBizRelatedCategory getRelatedCategory(String cId)
    {
        try
        {
            // Same lookup as getRelatedProduct, but with the related-category meta type; cId is
            // the category key as text, as written by createRCFeature.
            IBizRelatedCategory ftBean = (IBizRelatedCategory) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizRelatedCategory");
            IDsQuery qry1 = QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS, cId);
            IDsQuery qry2 = QueryHelper.newWhereClause("FeatureMetaType", DsQueryOperators.EQUALS, IBizRelatedCategory.RELATED_CATEGORY_META_TYPE);
            IDsQuery qry = QueryHelper.joinWhereClauses(qry1, DsQueryOperators.AND, qry2);
            ftBean.restore(null, qry);
            return ftBean;
        }
        catch (ICCException e)
        {
            return null;
        }
    }  // BizProductBean method getRelatedCategory(String cId)

    public java.util.List getRelatedProducts()
        throws ICCException
    {
        // Covers related products linked under every relation type, because getRPQuery has no
        // relation filter.
        IDsQuery dq = getRPQuery();
        BizProductListBean pList = new BizProductListBean();
        pList.restore(null, dq);
        return pList.getProducts();
    }  // BizProductBean method getRelatedProducts()

    public java.util.List getRelatedItems(Long itemType, Long relationId)
        throws ICCException
    {
        IDsQuery dq = getRIByRelationIdQuery(itemType, relationId);
        BizProductListBean pList = null;
        BizProductCategoryListBean cList = null;
        boolean relatedItemFlag = true;

        // The item type alone decides whether products or categories are restored; the query built
        // above matches that choice.
        if (IBizRelatedCategory.RELATED_CATEGORY_META_TYPE.equals (itemType))
        {
            relatedItemFlag = false;
        }
        if (relatedItemFlag)
        {
            pList = new BizProductListBean();
            pList.restore(null, dq);
            return pList.getProducts();
        }
        else
        {
            cList = new BizProductCategoryListBean();
            cList.restore(null, dq);
            return cList.getProductCategories();
        }
    }  // BizProductBean method getRelatedItems()

    public IDsQuery getRPQuery()
    {
        // The queries nest from the inside out: dq2 selects the features linked to this product,
        // and dq4 selects the features with the related-product meta type. Joined in dq5, they
        // give the related-product features of this product. dq6 then selects the products whose
        // ProductID is among those features' Names. For example, product A linked to feature 77
        // named B returns product B.
        IDsQuery dq1 = QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS, getProductID());
        IDsQuery dq2 = QueryHelper.newSubQuery("FeatureKey", "ProductXFeature", "FeatureKey", dq1);
        IDsQuery dq3 = QueryHelper.newWhereClause("FeatureMetaType", DsQueryOperators.EQUALS, IBizRelatedProduct.RELATED_PRODUCT_META_TYPE);
        IDsQuery dq4 = QueryHelper.newSubQuery("FeatureKey", "Feature", "FeatureKey", dq3);
        IDsQuery dq5 = QueryHelper.joinWhereClauses(dq2, DsQueryOperators.AND, dq4);
        IDsQuery dq6 = QueryHelper.newSubQuery("ProductID", "QueryFeature", "Name", dq5);
        return dq6;
    }


    public IDsQuery getRIByRelationIdQuery(Long itemType, Long RelationId)
    {
        IDsQuery dq = QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS, getProductID());
        // Adds the relation type to the link filter, so only links of that relation count.
        IDsQuery dq1 = QueryHelper.addWhereClause(dq, DsQueryOperators.AND, "ProductRelationType", DsQueryOperators.EQUALS, RelationId);
        IDsQuery dq2 = QueryHelper.newSubQuery("FeatureKey", "ProductXFeature", "FeatureKey", dq1);
        IDsQuery dq3 = null;
        boolean relatedItemFlag = true;

        if (IBizRelatedCategory.RELATED_CATEGORY_META_TYPE.equals (itemType))
        {
            relatedItemFlag = false;
        }
        if (relatedItemFlag)
        {
            dq3 = QueryHelper.newWhereClause("FeatureMetaType", DsQueryOperators.EQUALS, IBizRelatedProduct.RELATED_PRODUCT_META_TYPE);
        }
        else
        {
            dq3 = QueryHelper.newWhereClause("FeatureMetaType", DsQueryOperators.EQUALS, IBizRelatedCategory.RELATED_CATEGORY_META_TYPE);
        }
        IDsQuery dq4 = QueryHelper.newSubQuery("FeatureKey", "Feature", "FeatureKey", dq3);
        IDsQuery dq5 = QueryHelper.joinWhereClauses(dq2, DsQueryOperators.AND, dq4);
        IDsQuery dq6 = null;
        if (relatedItemFlag)
        {
            dq6 = QueryHelper.newSubQuery("ProductID", "QueryFeature", "Name", dq5);
        }
        else
        {
            // For categories, the feature Name is matched against ProductCategoryKey, relying on
            // createRCFeature storing the key as text in Name.
            dq6 = QueryHelper.newSubQuery("ProductCategoryKey", "QueryFeature", "Name", dq5);
        }
        return dq6;
    }   // BizProductBean method getRIByRelationIdQuery(Long itemType)

    public void sortFeatures(Integer sortMethod)
    {
        // Needs flBean to have been set by restoreFeatures or setFeatures.
        flBean.sort(sortMethod);
    }

    public boolean hasFeature(Long featureKey)
        throws ICCException
    {
        // The key set is loaded only once. If restoreFeatures already built it, that set, which
        // may be filtered by effectivity or locale, is used instead of the assignment rows.
        if (featureKeySet == null)
        {
            restoreFeatureKeys();
        }
        return featureKeySet.contains(featureKey);
    }


    /*
     Checks to see if assigning a superseding product causes a loop in the superseding stack.
     e.g. A supersedes B - assigning B would cause a loop.
    */


    public boolean checkSupersessionLoop()
        throws ICCException
    {
        // A product with no superseding product cannot be part of a supersession loop.
        if ((getSupersedingProductID() == null) || (getSupersedingProductID().length() == 0))
        {
            return false;
        }

        // A fresh working copy is used so that this bean's own state is left untouched. The
        // restore result is ignored, so a superseding ID without a stored row is still checked by
        // its ID.
        BizProductBean pb = newInstance();
        pb.setProductID(getSupersedingProductID());
        pb.restoreAndReturnBoolean();
        // The result is inverted: a loop exists exactly when the superseding product may not
        // supersede this one. For example, if A supersedes B and B is being given A as its
        // superseding product, canSupersedeProduct finds B in A's chain and this returns true.
        return !pb.canSupersedeProduct(this);
    }


    public boolean canSupersedeProduct(IBizProduct aProduct)
        throws ICCException
    {
        // Rejects a product that is this one or that already supersedes this one somewhere along
        // its chain.
        if (isInSupersessionDependentSet(aProduct))
        {
            return false;
        }

        // A nonzero result means this product appears in aProduct's assembly tree, either as an
        // item (1) or as the superseding product of an item (2).
        if (aProduct.isInAssemblyDependentSet(this) != 0)
        {
            return false;
        }

        // The same test with the roles swapped, so neither product may appear in the other's
        // assembly tree.
        if (isInAssemblyDependentSet(aProduct) != 0)
        {
            return false;
        }

        return true;
    }


    public boolean canAssignAssemblyItem(IBizProduct aItem)
        throws ICCException
    {
        int result = 0;

        // Make sure I'm not in the supersession set of the item.
        if (isInSupersessionDependentSet(aItem))
        {
            return false;
        }
        // Make sure that the item is not in my supersession set
        if (aItem.isInSupersessionDependentSet(this))
        {
            return false;
        }

        // make sure I'm not in the assembly set of the item.
        if ((result = aItem.isInAssemblyDependentSet(this)) == 1)
        {
            return false;
        }
        else if (result == 2)
        {
            return false;
        }
        // make sure the item is not in my assembly set.
        if ((result = isInAssemblyDependentSet(aItem)) == 2)
        {
            return false;
        }
        return true;
    }

    /**
    * Checks whether the given product is this product or is in its superseding stack.
    */
    public boolean isInSupersessionDependentSet(IBizProduct pb)
        throws ICCException
    {
        // Identity counts as dependency, so a product is always in its own supersession set.
        if (pb.getProductID().equals(getProductID()))
        {
            return true;
        }
        // getSupersedingStack throws an ICCException when the chain loops, so that error reaches
        // the caller instead of a true or false answer.
        java.util.List v = getSupersedingStack();                       // get the supersession stack
        for (int i = 0; v != null && i < v.size(); i++)
        {
            BizProductBean p = (BizProductBean) v.get(i);                // for each item returned,
            if (pb.getProductID().equals(p.getProductID()))
            {                // is it the product being checked.
                return true;                                 // if so then the dependency exists.
            }
        }
        return false;
    }  // isInSupersessionDependentSet(IBizProduct pb)

    public int isInAssemblyDependentSet(IBizProduct pb)
        throws ICCException
    {
        // algorithm of what I'm trying to detect:
        // for each item in the assembly item list.
        //   the item is not my sibling.
        //   the superseding set of the item is not my sibling.
        //   the assembly set of the items is not my sibling.
        //   (recursive definition)...

        //  at any rate now the way I'm detecting this.
        //  get assembly List
        //  deepRestore assembly items (both assembly and superseding)
        //  create a HashSet of each of these 2 types and test for membership of the items.

        java.util.HashSet assemblySet = new HashSet();
        java.util.HashSet supersessionSet = new HashSet();

        // Both sets are filled again by a full walk on every call; nothing is cached between
        // calls.
        deepRestoreAssemblyItems(assemblySet, supersessionSet);
        // Assembly membership is tested first, so a product that is both an item and a superseding
        // product reports 1.
        if (assemblySet.contains(pb.getProductID()))
        {
            return 1;
        }
        if (supersessionSet.contains(pb.getProductID()))
        {
            return 2;
        }
        return 0;
    }

    protected void deepRestoreAssemblyItems(java.util.HashSet assemblySet, java.util.HashSet supersessionSet)
        throws ICCException
    {
        // Stops the walk at a product whose ID is already in assemblySet. A product is added only
        // after its own items have been walked, below.
        if (assemblySet.contains(getProductID()))
        {
            return;                        // prevent looping.
        }

        if (ailBean == null || (ailBean != null && ailBean.getAssemblyItemCount() == 0))
        {                        // always restore if null or when there are no items, (assume that there should be).
            restoreAssemblyItems();
        }

        java.util.List v = ailBean.getAssemblyItems();
        // One working bean is reused for every supersession walk in this loop, which keeps the
        // object count down because each step overwrites its state.
        BizProductBean p = newInstance();      // for deep superseded.
        for (int i = 0; i < v.size(); i++)
        {
            BizAssemblyItemBean aibean = (BizAssemblyItemBean) v.get(i);
            // The item's SKU name is the component's product ID; an item without one is skipped
            // entirely.
            String prodID = aibean.getSKUName();                           // get the product id;
            if (prodID != null)
            {
                p.setProductID(prodID);
                if (p.restoreAndReturnBoolean())
                {
                    String id = p.getSupersedingProductID();
                    // Follows the superseding chain of the item and collects every ID found. The
                    // walk ends when a product has no superseding product or when the next ID has
                    // no stored row.
                    while (id != null)
                    {
                        supersessionSet.add(id);
                        p.setProductID(id);
                        if (p.restoreAndReturnBoolean())
                        {
                            id = p.getSupersedingProductID();
                        }
                        else
                        {
                            id = null;
                        }
                    }
                }
                // the supersession set should be complete at this point.
                BizProductBean pb = newInstance();  // likewise, could be slow.
                pb.setProductID(prodID);
                if (pb.restoreAndReturnBoolean())
                {
                    pb.deepRestoreAssemblyItems(assemblySet, supersessionSet);
                }
                // The item's ID is recorded even when its product row was not found, so it still
                // counts as a member of the assembly set.
                assemblySet.add(prodID);
            }
        }
    }  // deepRestoreAssemblyItems(void)


    public void restoreShowableAssemblyItems()
        throws ICCException
    {
        // Loads the items only when no list exists yet; an already loaded list, even an empty one,
        // is reused here.
        if (ailBean == null)
        {
            restoreAssemblyItems();
        }
        ailBean.checkShowable();
    }

    public void restoreAssemblyItems()
        throws ICCException
    {
        // Each call builds a new list bean, so an earlier list is discarded.
        ailBean = (IBizAssemblyItemList) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizAssemblyItemList");
        // The sort is set before the restore, so the items come back ordered by ItemNumber
        // ascending.
        ailBean.addSort("ItemNumber", true);
        ailBean.restoreByParentSKUName(getProductID());
        // The effectivity check and the superseding-ID lookup run on the restored items before the
        // final sort.
        ailBean.checkEffectivity();
        ailBean.findSupersedingProductIDs();
        ailBean.sort();
    }

    public void computePrice()
        throws ICCException
    {
        PricingLineItem lineItem = (PricingLineItem) OMWrapper.getObjectByName("com.selnolia.api.apps.pricingMgr.PricingLineItem");
        // Prices a single unit of this SKU, so the price set below is a unit price.
        lineItem.setQuantity(1L);
        lineItem.setSKU(getProductID());

        java.util.Vector lineItems = new java.util.Vector(1);
        lineItems.addElement(lineItem);
        // The check works on the vector in place, and an empty vector afterwards is read as "no
        // price for this user", so the product is marked not entitled and its price is left
        // unchanged.
        PriceCheckAPI.Check(lineItems, null);

        if (lineItems.size() == 0)
        {
            this.isEntitled = Boolean.FALSE;
        }
        else
        {
            lineItem = (PricingLineItem) lineItems.get(0);

            // Price and auxiliary prices are taken only from a filled line item; an unfilled one
            // keeps whatever price was set before.
            if (lineItem.isFilled())
            {
                setPrice(lineItem.getDecimalTotalPrice());
                setAuxPriceList(lineItem.getAuxDecimalTotalPrices());
            }

            // The line item is kept even when unfilled, so getSuppliersList can read its supplier
            // prices.
            pricingLineItem = lineItem;
            // A product is entitled when it has a price or an alternative. For example, an
            // unfilled line item with an alternative gives entitled true but sets no price.
            this.isEntitled = new Boolean(lineItem.isFilled() || lineItem.isAnyAlternative());
        }
    }


    public void setSupersededProductIDs(java.util.List supersededProductIDs)
    {
        this.supersededProductIDs = supersededProductIDs;
    }

    public java.util.List getSupersededProductIDs()
    {
        return supersededProductIDs;
    }

    public Long getQuantity()
    {
        return quantity;
    }

    public void setQuantity(Long quantity)
    {
        this.quantity = quantity;
    }

    public Boolean getSelected()
    {
        return selected;
    }

    public void setSelected(Boolean selected)
    {
        this.selected = selected;
    }

    public void setIsEntitled(Boolean isEntitled)
    {
        this.isEntitled = isEntitled;
    }

    public Boolean getIsEntitled()
        throws ICCException
    {
        // Entitlement is computed once. Setting it to null through setIsEntitled makes the next
        // call price the product again.
        if (this.isEntitled == null)
        {
            computePrice();
        }
        return isEntitled;
    }

    public Boolean getIsAggregated()
    {
        if (getComponentType().equals(AGGREGATED))
        {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public Boolean getIsConfigurable()
    {
        if (getComponentType().equals(CONFIGURABLE))
        {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public Boolean getIsAssembly()
    {
        if (getComponentType().equals(ASSEMBLY))
        {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public Boolean getIsSuperseded()
        throws ICCException
    {
        // An effective product is never reported as superseded, even when it has a superseding ID.
        if (this.isEffective().equals(Boolean.TRUE))
        {
            return Boolean.FALSE;
        }
        if (getSupersedingProductID() == null)
        {
            return Boolean.FALSE;
        }
        // True only when the chain reaches an effective product. For example, if A (expired)
        // points to B (expired), which points to C (effective), the result is TRUE and C is
        // cached; if the chain ends without an effective product, the result is FALSE.
        IBizProduct msBean = getTopSupersedingProduct();
        if (msBean != null)
        {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    // getHasAssignedSupersession
    // Used to determine if a product/service is superseded outside of effective dates, etc.
    public Boolean getHasAssignedSupersession()
    {
        if (getSupersedingProductID() == null)
        {
            return Boolean.FALSE;
        }
        else
        {
            return Boolean.TRUE;
        }
    }

    public IBizProduct getTopSupersedingProduct()
        throws ICCException
    {
        // Once found, the top superseding product is returned from the cache, even if this product
        // has become effective since then.
        if (topSupersedingBean != null)
        {
            return topSupersedingBean;
        }

        // An effective product has no top superseding product, so nothing is looked up.
        if (this.isEffective().equals(Boolean.TRUE))
        {
            return null;
        }
        String sName = getSupersedingProductID();
        java.util.Set IDs = new java.util.HashSet();

        while (sName != null)
        {
            // IDs are trimmed before comparison, so trailing spaces in stored IDs do not hide a
            // loop.
            sName = sName.trim();
            // A chain that comes back to this product throws. For example, A pointing to B and B
            // pointing back to A fails on the second step.
            if (sName.equals(getProductID().trim()))
            {
                throw new ICCException("Looping dependency: " + getProductID () + " depends on " + sName);
            }

            // A repeated ID further along the chain also throws, so the walk cannot loop between
            // two other products.
            if (IDs.contains(sName))
            {
                throw new ICCException("Looping dependency: " + getProductID () + " depends on " + sName);
            }
            else
            {
                IDs.add(sName);
            }

            BizProductBean msb = newInstance();
            msb.setProductID(sName);
            // A broken link, meaning a superseding ID without a stored row, ends the search with
            // null.
            if (!msb.restoreAndReturnBoolean())
            {
                return null;
            }
            else
            {
                // The first effective product along the chain wins and is cached; products after
                // it are not read.
                if (msb.isEffective().equals(Boolean.TRUE))
                {
                    topSupersedingBean = msb;
                    return msb;
                }
                else
                {
                    sName = msb.getSupersedingProductID();
                }
            }
        }
        return null;
    }

    public IPresProduct getTopSupersedingIPresProduct()
        throws ICCException
    {
        // Same lookup as getTopSupersedingProduct, typed for presentation callers.
        return getTopSupersedingProduct();
    }



    /**
    * Builds a stack of the superseding products (not including itself).
    *
    * @return List of BizProductBeans.
    */
    public List getSupersedingStack()
        throws ICCException
    {
        // The list is in chain order, nearest first; for example, A pointing to B and B pointing
        // to C gives [B, C]. A loop throws an ICCException, as in getTopSupersedingProduct.
        java.util.ArrayList stack = new java.util.ArrayList(1);
        java.util.Set IDs = new java.util.HashSet();
        String sName = getSupersedingProductID();

        while (sName != null)
        {
            sName = sName.trim();                   // get rid of trailing spaces
            if (sName.equals(getProductID().trim()))
            {
                // Another level of safety to stop looping the infinite loop.
                throw new ICCException("Looping dependency: " + getProductID () + " depends on " + sName);
            }
            if (IDs.contains(sName))
            {
                throw new ICCException("Looping dependency: " + getProductID () + " depends on " + sName);
            }
            else
            {
                IDs.add(sName);
            }

            BizProductBean msb = newInstance();
            msb.setProductID(sName);
            // The bean is added whether or not its row was found. A missing row leaves the bean
            // holding only its ID, and its superseding ID is then read from that bean.
            msb.restoreAndReturnBoolean();
            stack.add(msb);                 // add to  the list
            sName = msb.getSupersedingProductID();        // prepare to loop again.
        }
        return stack;
    }

    public List getAssemblyItems()
    {
        // ailBean stays null until restoreAssemblyItems, restoreShowableAssemblyItems or an
        // assembly dependency check has loaded it.
        return ailBean.getAssemblyItems();
    }


    // Asks the promotion API for a promotion that applies to this product.
    public Boolean restorePromotion()
        throws ICCException
    {
        IPromotionAPI iPromotionAPI = (IPromotionAPI) OMWrapper.getObjectByName("com.selnolia.api.apps.mktMgr.IPromotionAPI");
        IFlowManager flowMgr = (IFlowManager) OMWrapper.getObject(IFlowManager.class);
        // The promotion check mixes two users from the current flow: the partner key comes from
        // the effective user, and the locale from the current user.
        IFlowContext cFlow = flowMgr.getCurrentFlow();
        User currentUser = cFlow.getCurrentUser();
        User effectiveUser = cFlow.getEffectiveUser();
        // The result is stored even when no promotion applies, so getPromotion returns it whatever
        // this method returns.
        promotionBean = iPromotionAPI.CheckPromotion(getProductID(), effectiveUser.getPartnerKey(), StorefrontContext.getStorefrontContext().getCurrentStorefrontKey(), currentUser.getLocaleName());

        // A promotion counts as found only when the returned selection carries a URL.
        if (promotionBean.getURL() != null)
        {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public IRdPromotionSelectionBySKUDate getPromotion()
    {
        return promotionBean;
    }


    /**
    * setPromotion
    * this method is used to stuff the promotion object back into this bean.
    * @param promob com.selnolia.api.apps.mktMgr.IRdPromotionSelectionBySKUDate
    */
    public void setPromotion(IRdPromotionSelectionBySKUDate promob)
        throws ICCException
    {
        promotionBean = promob;
    }

    /**
    * Sets the general flag.
    *
    * @param   flag  The general flag
    */
    public void setGeneralFlag(String flag)
    {
        m_generalflag = flag;
    }

    /**
    * Gets the general flag.
    *
    * @return   General flag
    */
    public String getGeneralFlag()
    {
        return m_generalflag;
    }

    public int compareTo(Object obj)
    {
        IBizProduct bean = (IBizProduct) obj;
        // The multiplier flips every result, so one comparison serves both directions.
        int ascending   = (getAscending().booleanValue() ? 1 : -1);

        if (sortMethod.equals(SORT_BY_NAME)) // Alphabetical ordering
        {
            // Name ordering goes through I18NUtil.compare instead of String.compareTo.
            return (I18NUtil.compare(getName(), bean.getName()) * ascending);
        }
        else if (sortMethod.equals(SORT_BY_PRICE))
        {
            // Order by price
            if (getPrice() == null)
            {
                return (-1 * ascending);
            }
            if (bean.getPrice() == null)
            {
                return (1 * ascending);
            }
            // With ascending order, prices 5 and 7 give -1, so the cheaper product comes first.
            return (getPrice().compareTo(bean.getPrice()) * ascending);
        }
        else // Order by part number
        {
            // Any sort method other than name or price orders by product ID.
            return (I18NUtil.compare(getProductID(), bean.getProductID()) * ascending);
        }
    } // compareTo

    // Returns true if the user has read access to the given Product
    public boolean isReadable(User user)
    {
        // The permission bits used here are 1 for read, 2 for write, 4 for insert and 8 for
        // delete; each public check tests one bit through checkPermission.
        return (checkPermission(user, 1));
    }

    // Returns true if the user has write access to the given Product
    public boolean isWriteable(User user)
    {
        return (checkPermission(user, 2));
    }

    // Returns true if the user has insert access to the given Product
    public boolean isInsertable(User user)
    {
        return (checkPermission(user, 4));
    }

    // Returns true if the user has delete access to the given Product
    public boolean isDeletable(User user)
    {
        return (checkPermission(user, 8));
    }

    public boolean readOnly(User user)
    {
        // Read-only means readable without any of write, delete or insert. For example, read alone
        // gives true, read and write gives false, and write without read gives true, because the
        // flag keeps its starting value.
        boolean flag = true;
        if (isReadable(user))
        {
            if (isWriteable(user) || isDeletable(user) || isInsertable(user))
            {
                flag = false;
            }
        }
        return flag;
    }

    public int permissions(User user)
    {
        // The granted bits are summed: read and write give 3, and all four
        // give 15. With no permission at all the result is -1.
        int flag = 0;
        if (isReadable(user))
        {
            flag = 1;
        }
        if (isWriteable(user))
        {
            flag += 2;
        }
        if (isDeletable(user))
        {
            flag += 8;
        }
        if (isInsertable(user))
        {
            flag += 4;
        }
        return (flag == 0) ? -1 : flag;
    }


    public boolean checkPermission(User user, int thisPermission)
    {
        if (user == null)
        {
            return false;
        }

        try
        {
            // Permissions are fetched from the access control service for the data bean on every
            // call; nothing is cached.
            int permissions = AccessControlFactory.get().getPermissions(user, m_iDataBean);

            // A single bit is tested. For example, a permission value of 5 (read and insert)
            // tested against 2 gives 5 & 2 = 0, so write is denied.
            return ((permissions & thisPermission) != 0);
        }
        catch (ICCException ex)
        {
            // A failure to read permissions is logged and treated as no permission.
            log.error(ex, ex);
            return false;
        }
    }


    // ##################### Configuration ###############################

    public void saveConfiguration(String aXMLString)
        throws ICCException
    {
        IConfiguredItem configuredItem = (IConfiguredItem) OMWrapper.getObjectByName("com.selnolia.api.appservices.configuredItem.IConfiguredItem");
        // The XML is parsed into a line item container first, so both overloads save through the
        // same path.
        ILineItemContainer container = configuredItem.parse(aXMLString);
        saveConfiguration(container);
    }

    public void saveConfiguration(ILineItemContainer aContainer)
        throws ICCException
    {
        // At most one configuration row is used per product; an existing one keeps its key and its
        // version.
        ConfigurationBean cb = getConfigurationBean(getProductID());
        if (cb != null)
        {
            // Existing Configuration update
            ConfigLineListBean cllb = getConfigurationLineListBean(cb.getConfigurationKey());
            // The old lines are erased and persisted before the new ones are written, so lines
            // from the earlier configuration do not mix with the new tree.
            cllb.erase();
            cllb.persist(false);
        }
        else
        {
            // New Configuration
            cb = (ConfigurationBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ConfigurationBean");
            cb.setProductID(getProductID());
            cb.setVersion(aContainer.getVersionNumber());
            // A new configuration starts with its partial flag at 0 and takes its version from the
            // container.
            cb.setPartialConfigFlag(new Long(0));
            cb.persist(false);
        }

        java.util.ArrayList childItems = aContainer.getLineItems();
        // An empty container leaves the configuration with no lines and does not change the
        // preconfigured flag.
        if (childItems.size() > 0)
        {
            // Top-level lines get -1 as their parent line key, which is the same root value that
            // restoreConfiguration searches for.
            saveConfiguration(childItems, cb.getConfigurationKey(), new Long(-1));
            // Important: Need to update the ConfigFlag
            BizProductBean pb = newInstance();
            // A freshly restored copy is updated, so the write changes only the flag on the stored
            // values and not other edits pending on this bean; this bean's flag is then set to
            // match in memory.
            pb.setProductID(getProductID());
            pb.restoreAndReturnBoolean();
            pb.setPreConfigFlag(TRUE);
            pb.update(null);
            setPreConfigFlag(TRUE);
        }
    }

    private void saveConfiguration(java.util.ArrayList aLineItems, Long aConfigKey, Long aParentLineKey)
        throws ICCException
    {
        java.util.Iterator it = aLineItems.iterator();
        while (it.hasNext())
        {
            com.selnolia.api.appservices.configuredItem.ILineItem item = (com.selnolia.api.appservices.configuredItem.ILineItem) it.next();
            // Lines are written depth-first, and each line's children are saved before its next
            // sibling.
            saveConfiguration(item, aConfigKey, aParentLineKey);
        }
    }

    private void saveConfiguration(com.selnolia.api.appservices.configuredItem.ILineItem aItem, Long aConfigKey, Long aParentLineKey)
        throws ICCException
    {
        ConfigLineBean clb = (ConfigLineBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ConfigLineBean");
        clb.setConfigurationKey(aConfigKey);
        clb.setParentLineKey(aParentLineKey);
        clb.setProductID(aItem.getSku());
        // The item's quantity is boxed into a Long, and the visible flag is stored as 1 or 0.
        clb.setQuantity(new Long(aItem.getQuantity()));
        clb.setPrice(aItem.getPrice());
        clb.setItemID(aItem.getItemId());
        clb.setItemValue(aItem.getValue());
        clb.setItemName(aItem.getName());
        clb.setItemDescription(aItem.getDescription());
        clb.setItemKey(aItem.getItemKey());
        clb.setVisible(aItem.getIsVisible() ? new Long(1) : new Long(0));
        // The line is persisted before its children so that its generated ConfigLineKey exists and
        // can serve as their parent line key.
        clb.persist(false);

        java.util.ArrayList childItems = aItem.getLineItems();
        saveConfiguration(childItems, aConfigKey, clb.getConfigLineKey());
    }

    public String restoreXMLConfiguration()
        throws ICCException
    {
        // Uses the HTML encoding from the I18N settings as the XML encoding.
        String encoding = SelnoliaI18N.getHTMLEncoding();
        return restoreXMLConfiguration(encoding);
    }

    public String restoreXMLConfiguration(String aEncoding)
        throws ICCException
    {
        ILineItemContainer container = restoreConfiguration();
        if (container == null)
        {
            // null means no configuration to export, for the reasons listed in
            // restoreConfiguration.
            return null;
        }
        IConfiguredItem configuredItem = (IConfiguredItem) OMWrapper.getObjectByName("com.selnolia.api.appservices.configuredItem.IConfiguredItem");
        String XML = configuredItem.toXML(container, aEncoding);
        return XML;
    }

    public ILineItemContainer restoreConfiguration()
        throws ICCException
    {
        // Only configurable products have a configuration; a null component type is allowed
        // through.
        if ((getComponentType() != null) && !getComponentType().equals(CONFIGURABLE))
        {
            return null;
        }

        ConfigurationBean cb = getConfigurationBean(getProductID());
        if (cb == null)
        {
            return null;
        }

        ConfigLineListBean clilb = getConfigurationLineListBean(cb.getConfigurationKey());
        // A configuration row without lines is treated the same as no configuration.
        if (clilb.getConfigLineCount() <= 0)
        {
            return null;
        }

        // The lines are copied into a separate list because getSubLineItems removes each line as
        // it is used.
        java.util.List fullList = new java.util.ArrayList();
        java.util.Iterator it = clilb.getIterator();
        while (it != null && it.hasNext())
        {
            ConfigLineBean bean = (ConfigLineBean) it.next();
            fullList.add(bean);
        }

        ModelBean mb = (ModelBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelBean");
        mb.setModelKey(getModelKey());
        try
        {
            // The model row is read only for its XML file path; a failure on an invalid business
            // object is passed on as an ICCException.
            mb.restore(-1, false);
        }
        catch (InvalidBizobjException e)
        {
            throw new ICCException(e);
        }

        // The container is built from the model's XML file and the saved configuration version,
        // and the saved lines are then hung under it from the root key -1.
        ILineItemContainer container = (ILineItemContainer) OMWrapper.getObject(com.selnolia.api.appservices.configuredItem.ILineItemContainer.class, mb.getXMLFilePath(), cb.getVersion());
        restoreConfiguration(fullList, container.getLineItems(), new Long(-1));

        return container;
    }

    private void restoreConfiguration(java.util.List aFullList, java.util.ArrayList aItemList, Long aParentItemKey)
        throws DataServicesException
    {
        // Children of each line are rebuilt depth-first, and the line's own key serves as the
        // parent key for the next level.
        java.util.Iterator subItems = getSubLineItems(aFullList, aParentItemKey);
        while (subItems.hasNext())
        {
            ConfigLineBean clib = (ConfigLineBean) subItems.next();
            try
            {
                // The quantity is narrowed to an int, and a visible value of 1 becomes true while
                // any other value becomes false.
                com.selnolia.api.appservices.configuredItem.ILineItem li = (com.selnolia.api.appservices.configuredItem.ILineItem) OMWrapper.getObject(com.selnolia.api.appservices.configuredItem.ILineItem.class, clib.getProductID(), clib.getItemName(), clib.getItemDescription(), new Integer((int) clib.getQuantity().longValue()), clib.getPrice(), clib.getItemValue(), clib.getItemID(), clib.getItemKey(), new Boolean(clib.getVisible().intValue() == 1));
                aItemList.add(li);
                restoreConfiguration(aFullList, li.getLineItems(), clib.getConfigLineKey());
            }
            catch (ICCException e)
            {
            }
        }
    }

    private java.util.Iterator getSubLineItems(java.util.List aFullList, Long aParentItemKey)
        throws DataServicesException
    {
        java.util.ArrayList al = new java.util.ArrayList();
        ConfigLineBean target = new ConfigLineBean();
        target.setParentLineKey(aParentItemKey);
        // The binary search needs the list ordered by parent line key, which the restore in
        // getConfigurationLineListBean provides, and it finds any one line of the run with the
        // wanted parent. For example, with parents [1, 2, 2, 2, 3] and a hit on the middle 2, the
        // backward scan takes it and the 2 before it, stops at the 1, and the forward scan then
        // takes the last 2. The lines come back out of their stored order.
        int idx = Collections.binarySearch(aFullList, target, new ConfigLineComparator());
        if (idx >= 0)
        {
            int i = 0;
            // Scan backward
            for (i = idx; i >= 0; i--)
            {
                ConfigLineBean clib = (ConfigLineBean) aFullList.get(i);
                if (!clib.getParentLineKey().equals(aParentItemKey))
                {
                    break;
                }
                al.add(clib);
                // Save a little on memory
                aFullList.remove(i);

            }
            // Scan forward; removals shift the following lines down to index i
            i++;
            // After the backward scan, i is either -1 or the index of the first line before the
            // run, so the increment puts it on the first line of the run that is still left.
            while (i < aFullList.size())
            {
                ConfigLineBean clib = (ConfigLineBean) aFullList.get(i);
                if (!clib.getParentLineKey().equals(aParentItemKey))
                {
                    break;
                }
                al.add(clib);
                // Save a little on memory
                aFullList.remove(i);
            }
        }
        return al.iterator();
    }

    private ConfigLineListBean getConfigurationLineListBean(Long aConfigKey)
        throws ICCException
    {
        ConfigLineListBean cllb = (ConfigLineListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ConfigLineListBean");
        IDsQuery query = QueryHelper.newWhereClause("ConfigurationKey", DsQueryOperators.EQUALS, aConfigKey);

        DataContext dc = new DataContext();
        // The lines are read with -1 as the maximum result count and with access checks on, sorted
        // by ParentLineKey ascending as getSubLineItems needs.
        dc.setMaxResults(-1);
        dc.enableAccessCheck();
        cllb.addSort("ParentLineKey", true);
        cllb.restore(dc, query);

        return cllb;
    }

    private ConfigurationBean getConfigurationBean(String aProductID)
        throws ICCException
    {
        ConfigurationListBean clb = (ConfigurationListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ConfigurationListBean");
        IDsQuery query = QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS, aProductID);

        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        dc.enableAccessCheck();
        // Same data context settings as for the lines; the rows are selected by product ID alone.
        clb.restore(dc, query);

        ConfigurationBean cb = null;
        if (clb.getConfigurationCount() == 0)
        {
            return null;
        }
        else
        {
            // There should be no more than 1 (per config version) unless some bogus info was inserted directly in the DB
            cb = clb.getConfigurationBean(0);
        }
        return cb;
    }

    public void removeConfiguration()
        throws ICCException
    {
        // A product without a configuration is left untouched, including its preconfigured flag.
        ConfigurationBean cb = getConfigurationBean(getProductID());
        if (cb != null)
        {
            ConfigLineListBean cllb = getConfigurationLineListBean(cb.getConfigurationKey());
            // Only the lines are erased; the configuration row itself stays, and a later
            // saveConfiguration reuses it.
            cllb.erase();
            cllb.persist(false);

            {
                // As in saveConfiguration, the flag is cleared on a freshly restored copy and then
                // mirrored on this bean.
                BizProductBean pb = newInstance();
                pb.setProductID(getProductID());
                pb.restoreAndReturnBoolean();
                pb.setPreConfigFlag(FALSE);
                pb.update(null);
                setPreConfigFlag(FALSE);
            }
        }
    }


    // ##################### Generic sort ###############################
    public void setSortMethod(Integer sortMethod)
    {
        // compareTo reads this value, so it must be set before products are sorted.
        this.sortMethod = sortMethod;
    }

    public Integer getSortMethod()
    {
        return sortMethod;
    }

    // ##################### Product Categories ###############################
    public java.util.List getProductCategoryKeys()
        throws ICCException
    {
        // The keys are loaded once. If no category rows exist, the result stays null (not an empty
        // list) and the query runs again on the next call.
        if (productCategoryKeys == null)
        {
            IBizProductCategoryXProductList pcxplb = (IBizProductCategoryXProductList) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductCategoryXProductList");
            String productID = null;
            // A child of an aggregated product reports its parent's categories, as in
            // restoreParentCategories.
            if (getParentProductID() != null)
            {
                productID = getParentProductID();
            }
            else
            {
                productID = getProductID();
            }
            pcxplb.restoreByProductID(productID);
            java.util.List l = pcxplb.getProductCategoryXProducts();
            if (pcxplb.getProductCategoryXProductCount() > 0)
            {
                productCategoryKeys = new ArrayList(pcxplb.getProductCategoryXProductCount());
                for (int i = 0; i < l.size(); i++)
                {
                    IBizProductCategoryXProduct p = (IBizProductCategoryXProduct) l.get(i);
                    productCategoryKeys.add(p.getProductCategoryKey());
                }
            }
        }
        return productCategoryKeys;
    }

    // ##############################AGGREGATED##########

    public List getChildProductIDs()
        throws ICCException
    {
        // Reads through getChildProducts, so it also fills the childProducts cache that
        // setChildProducts relies on.
        List children = getChildProducts();
        ArrayList result = new ArrayList(children.size());
        for (int i = 0; i < children.size(); i++)
        {
            IBizProduct prod = (IBizProduct) children.get(i);
            result.add(prod.getProductID());
        }
        return result;
    }

    public List getChildProducts()
        throws ICCException
    {
        if (childProducts == null)
        {
            // A product that is not aggregated caches an empty list and never queries for
            // children.
            if (!getComponentType().equals(AGGREGATED))
            {
                childProducts = new ArrayList(0);
            }
            else
            {
                BizProductListBean lbean = new BizProductListBean();
                DataContext dc = new DataContext();
                // Children are read with the access check disabled, so children the current user
                // may not see still count; at most 5000 are read.
                dc.setNumPerPage(-1);
                dc.setMaxResults(5000);
                dc.disableAccessCheck();
                lbean.restore(dc, QueryHelper.newWhereClause("ParentProductID", DsQueryOperators.EQUALS, getProductID()));
                java.util.Iterator it = lbean.getProducts().iterator();
                childProducts = new ArrayList(lbean.getProductCount());
                while (it.hasNext())
                {
                    BizProductBean bean = (BizProductBean) it.next();
                    childProducts.add(bean);
                }
            }
        }
        return childProducts;
    }

    /** This method determines the content of the aggregated product from a list of product IDs.
    * Children products are handled as follows:
    *   1) If the child product is already included in the aggregated product, it is kept as is.
    *   2) If a former child product ID is no longer in the list, the product relationship is terminated, but the product is kept.
    *   3) If a listed product is not yet a child, the product relationship is created.
    * Returns the IDs of products that could not be assigned.
    */
    public java.util.List setChildProducts(java.util.List aList)
        throws ICCException
    {
        ArrayList newChildren = new ArrayList(aList.size());
        // For a non-aggregated product, nothing is changed and an empty list is returned, the same
        // result as "every ID was assigned".
        if (!getComponentType().equals(AGGREGATED))
        {
            return newChildren;  // do nothing. if it's not an aggregated product, there are no issues.
        }

        ArrayList invalidProds = new ArrayList();
        // This call also fills childProducts, which the getProductIndex lookups below depend on.
        List oldIDList = getChildProductIDs();

        Iterator it = aList.iterator();
        while (it.hasNext())
        {
            String productID = (String) it.next();

            // The aggregated product's own ID is skipped quietly instead of being reported as
            // invalid.
            if (productID.equals(getProductID()))
            {
                continue;
            }

            if (oldIDList.contains(productID))
            {
                // A kept child is removed from the old list, so whatever is left in that list
                // afterwards is exactly the children to detach.
                oldIDList.remove(productID);
                int index = getProductIndex(childProducts, productID);
                newChildren.add(childProducts.get(index));
            }
            else
            {
                BizProductBean bean = newInstance();
                bean.setProductID(productID);
                // An ID without a stored product, or one belonging to another aggregated product,
                // is returned as invalid; an aggregated product cannot become a child.
                if (!bean.restoreAndReturnBoolean())
                {
                    invalidProds.add(productID);
                }
                else if (bean.getComponentType().equals(AGGREGATED))
                {
                    invalidProds.add(productID);
                }
                else
                {
                    // The new child's category links are removed while its feature assignments
                    // stay, because a child takes its categories from the parent.
                    unassignProduct(productID, true);
                    bean.setParentProductID(getProductID());
                    // Persist writes the changed parent product ID of the existing row.
                    bean.persist(null);
                    // The aggregated features are assigned to all children at the end
                    newChildren.add(bean);
                }
            }
        }

        it = oldIDList.iterator();
        while (it.hasNext())
        {
            String productID = (String) it.next();
            // A detached product loses its category links, this time with feature cleanup.
            unassignProduct(productID, false);

            int index = getProductIndex(childProducts, productID);
            BizProductBean bean = (BizProductBean) childProducts.get(index);

            List assignments = bean.getFeatureAssignments();
            List fKeys = new ArrayList();
            for (int i = 0; i < assignments.size(); i++)
            {
                BizProductXFeatureHeavyWeightBean pxfBean = (BizProductXFeatureHeavyWeightBean) assignments.get(i);
                fKeys.add(pxfBean.getFeatureKey());
            }
            // All of the detached product's feature assignments are removed without the
            // direct-deletion check, except links to related products, which unassignFeature
            // always keeps.
            bean.unassignFeature(fKeys, false);

            bean.setParentProductID(null);
            bean.persist(null);
        }

        // The cache now holds only the kept and newly attached children. For example, with old
        // children [B, C] and the list [C, D, this product's own ID], C is kept, D is attached if
        // valid, B is detached, and an empty list is returned; if D has no stored row, the result
        // is [D].
        childProducts = newChildren;

        // Note: We can skip this step if there are no newChildren. However, we don't
        //       need to run an unassignAggregateFeatures since this feature already got cleaned up.
        assignInheritedAndAggregatedFeatures();
        return invalidProds;
    }

    public void assignFeature(long type, Long featureKey)
        throws ICCException
    {
        // Wraps the single key so that the cascade rules of the list form apply.
        ArrayList featureKeys = new ArrayList(1);
        featureKeys.add(featureKey);
        assignFeature(type, featureKeys);
    }

    public void assignFeature(long type, List featureKeys)
        throws ICCException
    {
        // An empty key list changes nothing and cascades nothing.
        if (featureKeys.size() == 0)
        {
            return;
        }

        // By doing a new ArrayList, we don't have to worry about side effects
        List newFeatures = new ArrayList(featureKeys);

        List pxfs = getFeatureAssignments();
        for (int i = 0; i < pxfs.size(); i++)
        {
            BizProductXFeatureHeavyWeightBean pxfBean = (BizProductXFeatureHeavyWeightBean) pxfs.get(i);
            Long featureKey = pxfBean.getFeatureKey();
            // An existing assignment gets the new type bit added with OR. For example, a feature
            // held with type 1 and assigned again with type 8 is stored as 9.
            if (newFeatures.contains(featureKey))
            {
                // Add the new type to the existing assignment type
                long oldType = pxfBean.getAssignType();
                oldType |= type;
                pxfBean.setAssignType(new Long(oldType));
                pxfBean.update(null);

                // Keys already assigned are dropped here, so only the keys still left are inserted
                // as new rows.
                newFeatures.remove(featureKey);
            }
        }

        // Inserts all the remaining new features
        for (int i = 0; i < newFeatures.size(); i++)
        {
            IBizProductXFeatureHeavyWeight pxfBean = newIBizProductXFeatureHeavyWeight();
            pxfBean.setProductID(getProductID());
            pxfBean.setFeatureKey((Long) newFeatures.get(i));
            pxfBean.setAssignType(new Long(type));
            pxfBean.insert(null);
        }

        // On an aggregated product, types 4 and 8 are pushed to every child as type 8. The full
        // key list is passed, not only the keys new to this product, so children missing an
        // already assigned feature receive it too.
        if (getComponentType().equals(AGGREGATED) &&
            ((type == 4L) ||
             (type == 8L)))
        {
            List childprods = getChildProducts();
            for (int i = 0; i < childprods.size(); i++)
            {
                BizProductBean prodBean = (BizProductBean) childprods.get(i);
                prodBean.assignFeature(8L, featureKeys);
            }
        }

        // If we add a feature to a child, we need to update the parent to
        // add the same feature as an immediate aggregated feature
        if (getParentProductID() != null && bAccumulateChildFeatures)
        {
            // Only keys that were new to this product are passed to the parent, and they go up as
            // type 1. A type 1 call does not push down to the children again, which ends the
            // cascade.
            BizProductBean parentBean = newInstance();
            parentBean.setProductID(getParentProductID());
            parentBean.restoreAndReturnBoolean();
            parentBean.assignFeature(1L, newFeatures);
        }
    }

    public void unassignFeature(Long featureKey)
        throws ICCException
    {
        // Same wrapping as the single-key assignFeature.
        ArrayList featureKeys = new ArrayList(1);
        featureKeys.add(featureKey);
        unassignFeature(featureKeys);
    }

    public void unassignFeature(List featureKeys)
        throws ICCException
    {
        // The public forms always apply the direct-deletion check; the unchecked form is used only
        // by the cascades inside this class.
        unassignFeature(featureKeys, true);
    }

    void unassignFeature(List featureKeys, boolean bCheck)
        throws ICCException
    {
        if (featureKeys.size() == 0)
        {
            return;
        }

        List pxfs = getFeatureAssignments();
        ArrayList unassignableBeans = new ArrayList();
        for (int i = 0; i < pxfs.size(); i++)
        {
            BizProductXFeatureHeavyWeightBean pxfBean = (BizProductXFeatureHeavyWeightBean) pxfs.get(i);
            // Links to related products are never removed here, even when their feature key is
            // listed; the related-item methods manage those links.
            if (featureKeys.contains(pxfBean.getFeatureKey()) &&
                !pxfBean.getFeatureMetaType().equals(IBizRelatedProduct.RELATED_PRODUCT_META_TYPE))
            {
                // With the check on, only assignments that report canDeleteDirectly are removed,
                // and the others are skipped without an error.
                if (!bCheck || pxfBean.canDeleteDirectly())
                {
                    unassignableBeans.add(pxfBean);
                }
            }
        }
        doUnassignFeature(unassignableBeans);
    }

    private void doUnassignFeature(List pxfs)
        throws ICCException
    {
        if (pxfs.size() == 0)
        {
            return;
        }

        List inheritableFeatures = new ArrayList();
        for (int i = 0; i < pxfs.size(); i++)
        {
            BizProductXFeatureHeavyWeightBean pxfBean = (BizProductXFeatureHeavyWeightBean) pxfs.get(i);
            // Only assignments whose effective type is 4 or 8 are passed down to the children
            // before the row is deleted.
            long type = pxfBean.getEffectiveAssignType();
            if ((type == 4L) ||
                (type == 8L))
            {
                inheritableFeatures.add(pxfBean.getFeatureKey());
            }
            pxfBean.delete();
        }

        if (getComponentType().equals(AGGREGATED))
        {
            List childprods = getChildProducts();
            for (int i = 0; i < childprods.size(); i++)
            {
                BizProductBean prodBean = (BizProductBean) childprods.get(i);
                // The children's rows go through the unchecked path, so inherited copies are
                // removed even where a direct delete would be refused.
                prodBean.unassignFeature(inheritableFeatures, false);
            }
        }

        if (getParentProductID() != null)
        {
            BizProductBean parentProdBean = newInstance();
            parentProdBean.setProductID(getParentProductID());
            parentProdBean.restoreAndReturnBoolean();
            // The parent then drops any aggregated feature that no child holds any more.
            parentProdBean.unassignAggregatedFeatures();
        }
    }

    private void unassignAggregatedFeatures()
        throws ICCException
    {
        Set childFeatures = new HashSet();
        List childProds = getChildProducts();
        for (int i = 0; i < childProds.size(); i++)
        {
            BizProductBean bean = (BizProductBean) childProds.get(i);
            // Each child's key set is rebuilt from its assignment rows, so changes made earlier in
            // the cascade are seen.
            bean.restoreFeatureKeys();
            childFeatures.addAll(bean.featureKeySet);
        }

        List pxfs = getFeatureAssignments();
        for (int i = 0; i < pxfs.size(); i++)
        {
            BizProductXFeatureHeavyWeightBean pxfBean = (BizProductXFeatureHeavyWeightBean) pxfs.get(i);
            Long featureKey = pxfBean.getFeatureKey();
            long effectiveType = pxfBean.getEffectiveAssignType();

            // Note: If bAccumulateChildFeatures is off, we will still get rid of the features
            if (!childFeatures.contains(featureKey) &&
                (effectiveType == 1L))
            {
                pxfBean.delete();
            }
        }
    }

    private void assignInheritedAndAggregatedFeatures()
        throws ICCException
    {
        List pxfs = getFeatureAssignments();
        ArrayList inheritFeatureKeys = new ArrayList();
        Set childFeatures = new HashSet();

        for (int i = 0; i < pxfs.size(); i++)
        {
            BizProductXFeatureHeavyWeightBean pxfBean = (BizProductXFeatureHeavyWeightBean) pxfs.get(i);
            // Collects the parent's own inheritable features, those of effective type 4 or 8,
            // which every child must carry as type 8.
            if (pxfBean.getEffectiveAssignType() == 4L ||
                pxfBean.getEffectiveAssignType() == 8L)
            {
                inheritFeatureKeys.add(pxfBean.getFeatureKey());
            }
        }

        // Refresh children and inherited features
        List childProds = getChildProducts();
        for (int i = 0; i < childProds.size(); i++)
        {
            BizProductBean bean = (BizProductBean) childProds.get(i);
            // Child features are gathered before the inherited keys are pushed down, so a key that
            // reaches a child only in this pass is not added to the aggregated set here.
            bean.restoreFeatureKeys();
            childFeatures.addAll(bean.featureKeySet);
            bean.assignFeature(8L, inheritFeatureKeys);
        }

        // With accumulation on, the union of the children's features is assigned to this product
        // as type 1; with it off, nothing is aggregated.
        if (bAccumulateChildFeatures)
        {
            ArrayList aggregatedFeatureKeys = new ArrayList(childFeatures);
            assignFeature(1L, aggregatedFeatureKeys);
        }
    }

    protected IBizProductXFeatureHeavyWeightList newIBizProductXFeatureHeavyWeightList()
        throws ICCException
    {
        // Protected so that a subclass can supply its own list bean for every feature assignment
        // query.
        return new BizProductXFeatureHeavyWeightListBean();
    }

    // ###################################################
    public void assignSuppliers(List partnerKeys, Long userKey)
        throws ICCException
    {
        // An empty key list leaves the stored links and the supplier cache untouched.
        if (partnerKeys.size() == 0)
        {
            return;
        }

        IBizProductSupplierList psl = (IBizProductSupplierList) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductSupplierList");
        psl.restoreByProduct(getProductID(), null);
        List pl = psl.getProductSuppliers();
        // A copy is taken so that removing already linked partners does not change the caller's
        // list.
        ArrayList addList = new ArrayList(partnerKeys);
        for (int i = 0; i < pl.size(); i++)
        {
            IBizProductSupplier p = (IBizProductSupplier) pl.get(i);
            // Partners that are already linked to this product are not inserted again.
            if (partnerKeys.contains(p.getPartnerKey()))
            {
                addList.remove(p.getPartnerKey());
            }
        }

        for (int i = 0; i < addList.size(); i++)
        {
            Long pKey = (Long) addList.get(i);
            IBizProductSupplier ps = (IBizProductSupplier) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductSupplier");
            ps.setProductID(getProductID());
            ps.setPartnerKey(pKey);
            // The same user key is stored as both creator and updater of each new link.
            ps.setCreatedBy(userKey);
            ps.setUpdatedBy(userKey);

            ps.insert(null);

        }
        suppliers = null; // Invalidate the supplier list
    }

    public void unassignSuppliers(List partnerKeys)
        throws ICCException
    {
        for (int i = 0; i < partnerKeys.size(); i++)
        {
            Long pKey = (Long) partnerKeys.get(i);
            // Each link is addressed by product ID and partner key and deleted without first
            // checking that it exists.
            IBizProductSupplier ps = (IBizProductSupplier) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductSupplier");
            ps.setProductID(getProductID());
            ps.setPartnerKey(pKey);
            ps.delete();
        }
        suppliers = null;
    }

    public List getSuppliers()
        throws ICCException
    {
        // An empty cached list also triggers a reload, so a product without suppliers queries on
        // every call.
        if ((suppliers == null) || (suppliers.size() == 0))
        {
            restoreSuppliers();
        }
        return suppliers;
    }

    protected void restoreSuppliers()
        throws ICCException
    {
        DataContext dc = new DataContext();
        // The supplier rows are read with the access check disabled.
        dc.disableAccessCheck();

        IDataLightWeightPartnerList plb = (IDataLightWeightPartnerList) OMWrapper.getObjectByName("com.selnolia.bean.simple.LightWeightPartnerListBean");
        IDsQuery q1 = QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS, getProductID());
        // Selects partners whose key appears in ProductSupplier rows for this product ID.
        q1 = QueryHelper.newSubQuery("PartnerKey", "ProductSupplier", "PartnerKey", q1);
        plb.restore(dc, q1);
        java.util.ListIterator it = plb.getIterator();
        suppliers = new ArrayList();
        while ((it != null) && it.hasNext())
        {
            suppliers.add(it.next());
        }
    }

    protected List getSuppliersList(String sku)
        throws ICCException
    {
        PricingLineItem[] pricingLineItems = null;
        // When computePrice has stored a line item, its supplier prices are used as they are, and
        // no new pricing call is made.
        if (pricingLineItem != null)
        {
            pricingLineItems = new PricingLineItem[] {pricingLineItem};
        }
        else
        {
            ICommercePricing pricing = (ICommercePricing) OMWrapper.getObjectByName("com.selnolia.api.apps.commerce.ICommercePricing");
            String skus[] = new String[1];
            skus[0] = sku;
            SelnoliaAppEnv.getCurrentSession();
            IFlowManager flowMgr = (IFlowManager) OMWrapper.getObject(IFlowManager.class);
            IFlowContext cFlow = flowMgr.getCurrentFlow();
            cFlow.getCurrentUser();
            User effectiveUser = cFlow.getEffectiveUser();
            // A fresh pricing call prices the SKU for the effective user's partner, the current
            // customer type and the current currency.
            Long currencyCode = APIPriceListAttribute.getCurrentCurrencyCode();
            Long partnerKey = effectiveUser.getPartnerKey();
            Long customerTypeCode = APIPriceListAttribute.getCurrentCustomerType();
            pricingLineItems = pricing.priceSKU(skus, partnerKey, customerTypeCode, currencyCode);
        }
        List suppliersList = new ArrayList();
        // Supplier prices from every returned line item are merged into one flat list.
        for (int i = 0; i < pricingLineItems.length; i++)
        {
            PricingLineItem pricingLineItem = pricingLineItems[i];
            Iterator pricingLineItemIt = pricingLineItem.getSupplierPrices();
            while (pricingLineItemIt.hasNext())
            {
                SupplierPrice supplierPrice = (SupplierPrice) pricingLineItemIt.next();
                suppliersList.add(supplierPrice);
            }
        }
        return suppliersList;
    }

    public Long getAvailability(String sku)
        throws ICCException
    {
        List supplierList = getSuppliersList(sku);
        long longAvaiability = 0;

        if (supplierList != null && supplierList.size() > 0)
        {
            Iterator supplierIt = supplierList.iterator();
            Long supplierId = new Long(0);
            // The availability rule defaults to Static when the preference is not set.
            String availabilityBusinessRule = LegacyPreferences.getString ("C3_Commerce_Manager.General.Availability", "Static");
            boolean staticOnly = "Static".equals(availabilityBusinessRule);

            Long currentStorefrontKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontKey();
            while (supplierIt.hasNext())
            {
                SupplierPrice supplierPrice = (SupplierPrice) supplierIt.next();
                supplierId = supplierPrice.getSupplierID();

                // Each supplier gets its own availability request for this product, its unit of
                // measure and its component type.
                AvailabilityParam availabilityParam = (AvailabilityParam) OMWrapper.getObject(AvailabilityParam.class,
                                                      m_iDataBean.getProductID(),
                                                      m_iDataBean.getUnitOfMeasureCode(),
                                                      supplierId,
                                                      m_iDataBean.getComponentType(),
                                                      null,
                                                      null);

                AvailabilityParam[] paramList =
                {
                    availabilityParam
                };
                HashMap availabilityResults = null;

                // A live lookup is requested only for the supplier that is the current storefront
                // and only when the rule is not Static; every other supplier is asked with the
                // flag set to false.
                if (currentStorefrontKey.equals(supplierId) && !staticOnly)
                {
                    availabilityResults = AvailabilityAPI.find(paramList, true);
                }
                else
                {
                    availabilityResults = AvailabilityAPI.find(paramList, false);
                }
                // Results are keyed first by supplier and then by SKU; a missing entry at either
                // level adds nothing.
                HashMap skuMap = (HashMap) availabilityResults.get(supplierId);
                if (skuMap != null)
                {
                    AvailabilityListBean availabilityListBean = (AvailabilityListBean) skuMap.get(sku);
                    if (availabilityListBean != null)
                    {
                        Iterator avblIter = availabilityListBean.getIterator();
                        while (avblIter.hasNext())
                        {
                            AvailabilityBean availBean = (AvailabilityBean) avblIter.next();
                            // Warehouse quantities are summed over every warehouse of every
                            // supplier. For example, a supplier with 3 and 4 in two warehouses
                            // plus another with 0 gives 7.
                            longAvaiability += availBean.getWarehouseQuantity();
                        }
                    }
                }
            }
        }
        return new Long(longAvaiability);
    }
    // ###################################################

    public IBizProductXFeatureHeavyWeight newIBizProductXFeatureHeavyWeight()
        throws ICCException
    {
        // Used for every link row this class inserts or deletes, so a subclass can override it to
        // change the link bean type.
        return new BizProductXFeatureHeavyWeightBean();
    }

    public List getFeatureAssignments()
        throws ICCException
    {
        // The default order is by feature Name, ascending.
        return getFeatureAssignments("Name", true);
    }

    public List getFeatureAssignments(String sortCriteria, boolean bSortAscending)
        throws ICCException
    {
        IBizProductXFeatureHeavyWeightList pxflBean = newIBizProductXFeatureHeavyWeightList();
        pxflBean.addSort(sortCriteria, bSortAscending);
        // Assignments are read by product ID through the overridable list factory.
        pxflBean.restoreByProductKey(getProductID());
        List pxfs = pxflBean.getProductXFeatureHeavyWeights();
        return pxfs;
    }

    public void insert(DataContext context, ITransaction transaction)
        throws DataServicesException
    {
        // The product row is inserted first; the parent work below runs only afterwards.
        super.insert(context, transaction);
        if (getParentProductID() != null)
        {
            try
            {
                // Inserting a child makes its parent re-run the inherited and aggregated pass, so
                // the new child receives the parent's type 4 and type 8 features and, with
                // accumulation on, the parent picks up the child's features as type 1.
                BizProductBean pb = newInstance();
                pb.setProductID(getParentProductID());
                pb.restoreAndReturnBoolean();
                pb.assignInheritedAndAggregatedFeatures();
            }
            catch (Exception ex)
            {
                // Any failure in the parent pass is wrapped in a DataServicesException.
                throw new DataServicesException(ex);
            }
        }
    }

    protected BizProductBean newInstance()
        throws ICCException
    {
        // Every working copy in this class comes from here, so a subclass can override it to keep
        // its own type in supersession walks, cascades and configuration updates.
        return new BizProductBean();
    }

    private void unassignProduct(String aProductID, boolean bKeepAssignedFeature)
        throws ICCException
    {
        IBizProductCategoryXProductList pcxplb = (IBizProductCategoryXProductList) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductCategoryXProductList");
        // Removes every category link of the given product. With the keep flag set,
        // deleteWithoutFTCleanup is used instead of delete.
        pcxplb.restoreByProductID(aProductID);
        java.util.List l = pcxplb.getProductCategoryXProducts();
        for (int i = 0; i < l.size(); i++)
        {
            IBizProductCategoryXProduct p = (IBizProductCategoryXProduct) l.get(i);
            if (bKeepAssignedFeature)
            {
                p.deleteWithoutFTCleanup();
            }
            else
            {
                p.delete();
            }
        }
    }

    private int getProductIndex(List aList, String aProductID)
    {
        for (int i = 0; i < aList.size(); i++)
        {
            IBizProduct prod = (IBizProduct) aList.get(i);
            if (aProductID.equals(prod.getProductID()))
            {
                return i;
            }
        }
        // -1 means not found; the callers in setChildProducts use the index directly.
        return -1;
    }


    // Performs a physical delete when requested, otherwise a logical delete.
    public void delete(boolean physicalDelete)
        throws ICCException
    {
        if (physicalDelete)
        {
            // A physical delete goes through the inherited delete method.
            delete();
        }
        else
        {
            doLogicalDelete();
        }
    }

    private void doLogicalDelete()
        throws ICCException
    {
        IData temp = getIData();
        DataContext context = getDefaultDataContext();
        // The data bean's deleteWoRestore is called first, and persist then writes the resulting
        // state with the default data context under the existing resource key.
        temp.deleteWoRestore();
        persist(context);
    }

    public void setSupersededProduct(IBizProduct aSupersededProduct)
    {
        supersededProduct = aSupersededProduct;
    }

    public IBizProduct getSupersededProduct()
    {
        return supersededProduct;
    }

    public void setLargeImage(String largeImage)
        throws DataServicesException
    {
        m_iDataBean.setLargeImage(largeImage);
    }

    public void setKeyProductData(String keyProductData)
        throws DataServicesException
    {
        m_iDataBean.setKeyProductData(keyProductData);
    }

    public String getLargeImage()
    {
        return m_iDataBean.getLargeImage();
    }

    public String getKeyProductData()
    {
        return m_iDataBean.getKeyProductData();
    }

    ///////////////////////////////////////////////////////////////////////////
    ///// INSTANCE VARIABLES //////////////////////////////////////////////////
    protected String partNumber = null; // for storing part number that maps to this uniquely
    protected Long categoryKey = null; // used by different components
    protected BigDecimal price = null; // used by different components
    protected ArrayList supplierPrices = null; // used by different components
    protected Boolean hasAnyPrice = null; // used by different components

    /**
     * Built by restoreFeatures (which may be filtered) or by restoreFeatureKeys (all assignment
     * rows); null means not loaded yet, and hasFeature then loads it.
     */
    protected java.util.Set featureKeySet = null;
    /**
     * Null until restoreFeatures or setFeatures has run; getFeatures and sortFeatures read it.
     */
    protected IBizFeatureList flBean = null;

    /**
     * Null means not computed yet; getIsEntitled then prices the product through computePrice.
     */
    protected Boolean isEntitled = null; // true if a product has a price or an alternative.
    protected java.util.List supersededProductIDs = new java.util.ArrayList(0);
    /**
     * Defaults to one unit.
     */
    protected Long quantity = new Long(1);
    protected Boolean selected = Boolean.FALSE; // Was a product selected ?
    protected String statusMessage = null;
    protected String supersessionMessage = null;
    protected Long sequenceId = new Long(0);
    /**
     * Must be set before compareTo is called.
     */
    protected Integer sortMethod = null;
    /**
     * Filled once by restoreParentCategories and never cleared by this class.
     */
    protected java.util.List m_parentCategories = new java.util.ArrayList(1); // objects of type IBizProductCategory
    protected Boolean ascendingFlag = Boolean.TRUE;
    /**
     * Replaced by each restoreAssemblyItems call and null until the first one.
     */
    protected IBizAssemblyItemList ailBean = null;

    /**
     * Static, so every instance shares it. Set by the first constructor from the
     * AccumulateChildFeatures preference.
     */
    protected static Boolean bAccumulateChildFeatures = null;

    // promotion found for this product by restorePromotion or set by setPromotion.
    protected IRdPromotionSelectionBySKUDate promotionBean = null;

    /**
     * Stays null when the product has no category rows.
     */
    protected java.util.List productCategoryKeys = null;
    /**
     * Filled by getChildProducts and replaced by setChildProducts.
     */
    protected java.util.List childProducts = null;

    /**
     * Caches the first effective product along the superseding chain; nothing in this class clears
     * it.
     */
    protected IBizProduct topSupersedingBean;

    /**
     * Set to null by assignSuppliers and unassignSuppliers so that the next getSuppliers call
     * reloads it.
     */
    protected java.util.List suppliers = null;
    protected IBizProduct supersededProduct = null;
    /**
     * Price type codes that getAuxPriceList removes from the auxiliary prices; null or empty means
     * none are removed.
     */
    protected Set disAllowedPriceTypeCodes;
    /**
     * Filled once by getAssignedProductCategories, even when it is empty.
     */
    private List assignedCategories;

    ///////////////////////////////////////////////////////////////////////////

    private Long createRItemFeature(String relItemID, int ItemType, int RelationId)
    throws ICCException
    {
        IBizProduct rpBean =
        (IBizProduct)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProduct");
        rpBean.setProductID(relItemID);
        if (!rpBean.restoreAndReturnBoolean())
        {
            rpBean.setName(relItemID);
            rpBean.setDescription(relItemID);
        }
        IBizRelatedProduct ftBean = getRelatedProduct(relItemID);
        if (ftBean != null) return ftBean.getFeatureKey();
        ftBean = (IBizRelatedProduct)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizRelatedProduct");
        ftBean.setFeatureTypeKey(IBizRelatedProduct.RELATED_PRODUCT_FEATURE_TYPE);
        ftBean.setName(rpBean.getProductID());
        ftBean.setDescription(rpBean.getName());
        ftBean.setUsageFlag(IBizFeature.VISIBLE);
        ftBean.setFeatureMetaType(IBizRelatedProduct.RELATED_PRODUCT_META_TYPE);
        ftBean.setStartDate(new Timestamp(new java.util.Date().getTime()));
        java.util.Calendar endDate = java.util.Calendar.getInstance();
        endDate.set(java.util.Calendar.YEAR, endDate.get(java.util.Calendar.YEAR)+100);
        ftBean.setEndDate(new Timestamp(endDate.getTime().getTime()));
        ftBean.insert(null);
        return ftBean.getFeatureKey();
    } // BizProductBean method createRItemFeature(String relItemID, int ItemType, int RelationId)


    public void unassignRelatedItems(List relItemIDs, Long itemType, Long relationId)
    throws ICCException
    {
        boolean relatedItemFlag = true;
        IBizRelatedProduct fBeanProduct = null;
        IBizRelatedCategory fBeanCategory = null;
        // One link bean is reused for every ID; its feature key and relation type are overwritten
        // on each pass before it is restored and deleted.
        IBizProductXFeatureHeavyWeight prodXFtrBean = newIBizProductXFeatureHeavyWeight();
        prodXFtrBean.setProductID(getProductID());

        // The category meta type selects related categories; any other item type is treated as
        // related products.
        if (IBizRelatedCategory.RELATED_CATEGORY_META_TYPE.equals (itemType)) relatedItemFlag = false;
        for (int i = 0; i < relItemIDs.size(); i++ )
        {
            String relProdID = (String)relItemIDs.get(i);
            if (relatedItemFlag)
            {
                fBeanProduct = getRelatedProduct(relProdID);
                // The first ID without a feature throws, and links already deleted for earlier IDs
                // stay deleted.
                if (fBeanProduct == null)
                throw new ICCException("ERROR: Related Product " + relProdID + " cannot be found.");
                prodXFtrBean.setFeatureKey(fBeanProduct.getFeatureKey());
            }
            else
            {
                fBeanCategory = getRelatedCategory(relProdID);
                if (fBeanCategory == null)
                throw new ICCException("ERROR: Related Product " + relProdID + " cannot be found.");
                prodXFtrBean.setFeatureKey(fBeanCategory.getFeatureKey());
            }
            prodXFtrBean.setProductRelationType(relationId);
            DataContext context = new DataContext();
            prodXFtrBean.restore(context, null);
            prodXFtrBean.delete();
       }
    }  // BizProductBean method unassignRelatedItem()

    public void updateRelatedItemsSortOrder(Map relItems, Long itemType, Long relationId)
        throws ICCException {

        boolean relatedItemFlag;
        IBizRelatedProduct fBeanProduct = null;
        IBizRelatedCategory fBeanCategory = null;
        String prodId = getProductID();
        String relProdID = null;
        String sequenceNumber = null;
        Long featureKey = null;
        // Keys are related item IDs and values are sequence numbers written as decimal text; they
        // are processed in the map's iteration order.
        Set keys = relItems.keySet();
        Iterator keysIterator = keys.iterator();

        while (keysIterator.hasNext())
        {
            IBizProductXFeatureHeavyWeight prodXFtrBean = newIBizProductXFeatureHeavyWeight();
            relProdID = (String) keysIterator.next();
            sequenceNumber = (String) relItems.get(relProdID);

            relatedItemFlag = true;
            if (IBizRelatedCategory.RELATED_CATEGORY_META_TYPE.equals(itemType)) relatedItemFlag = false;

            if (relatedItemFlag)
            {
                fBeanProduct = getRelatedProduct(relProdID);
                featureKey = (fBeanProduct == null) ? null : fBeanProduct.getFeatureKey();
            }
            else
            {
                fBeanCategory = getRelatedCategory(relProdID);
                featureKey = (fBeanCategory == null) ? null : fBeanCategory.getFeatureKey();
            }

            // An item without a related feature, or a missing relation id, throws. Rows already
            // updated earlier in the loop stay updated.
            if (prodId == null
                || featureKey == null
                || relationId == null) {
                log.info("Product id or feature key or relation id is null");
                throw new ICCException("Some parameters are not set");
            }

            DataContext dc = getDataContext();
            IDsQuery dsQueryKey = QueryHelper.newWhereClause( "FeatureKey", DsQueryOperators.EQUALS, featureKey );
            IDsQuery queryId = QueryHelper.addWhereClause( dsQueryKey, DsQueryOperators.AND, "ProductID", DsQueryOperators.EQUALS, prodId);
            // The link row is selected by feature key, product ID and relation type, so the
            // sequence number is changed only for that one relation.
            IDsQuery query = QueryHelper.addWhereClause(queryId, DsQueryOperators.AND, "ProductRelationType", DsQueryOperators.EQUALS, relationId);
            prodXFtrBean.restore(dc, query);

            // The text is parsed with new Long, so a null or non-numeric value throws
            // NumberFormatException. For example, {"B": "3"} sets the sequence number of this
            // product's link to B's feature to 3.
            prodXFtrBean.setSequenceNumber(new Long(sequenceNumber));
            prodXFtrBean.persist(dc);

        }
    }  // BizProductBean method updateRelatedItemsSortOrder()

    private DataContext getDataContext()
    {
        // A fresh default context is made on each call, so no settings are shared between queries.
        DataContext dataContext = new DataContext();
        return dataContext;
    }

    public Long getRelatedSequenceNumber()
    {
        return relatedSequenceNumber;
    }

    public void setRelatedSequenceNumber(Long relatedSequenceNumber)
    {
        this.relatedSequenceNumber = relatedSequenceNumber;
    }

    public Long getRelationType()
    {
        return relationType;
    }

    public void setRelationType(Long relationType)
    {
        this.relationType = relationType;
    }

    public List getRelatedItemSortList(IBizProduct prodBean, Long itemType, Long relationId, String prodMgr)
    throws ICCException
    {
        boolean relatedItemFlag = false;
        // Without any price lists, an empty list is returned for both products and categories,
        // before any query runs.
        java.util.List priceLists = ProdMgrUtils.getPriceLists();
        if (priceLists == null ||
            priceLists.size() == 0) {
            return new ArrayList(0);
        }

        // An item type of 1 selects products; every other value selects categories.
        if (itemType.equals(new Long(1))) relatedItemFlag = true;

        boolean isProdMgr = false;
        // Only the exact caller name ProductMgr skips the price-list restriction for products.
        if ((prodMgr != null) && prodMgr.equals("ProductMgr")) isProdMgr = true;

        DataContext dc = getDataContext();
        // The links are read for the product passed in, not for this bean.
        String sku = prodBean.getProductID();

        ProductXFeatureHeavyWeightListBean prodXFtrListBean =
        (ProductXFeatureHeavyWeightListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ProductXFeatureHeavyWeightListBean");

        IDsQuery query = QueryHelper.newWhereClause("ProductRelationType", DsQueryOperators.EQUALS, relationId);
        IDsQuery queryId = QueryHelper.addWhereClause( query, DsQueryOperators.AND, "ProductID", DsQueryOperators.EQUALS, sku);
        // Link rows are matched by relation type, product ID and feature meta type; their order is
        // the order in which the list bean returns them.
        IDsQuery queryIdType = QueryHelper.addWhereClause( queryId, DsQueryOperators.AND, "FeatureMetaType", DsQueryOperators.EQUALS, itemType);

        prodXFtrListBean.restore(dc, queryIdType);

        ListIterator lit = prodXFtrListBean.getIterator();
        ArrayList relatedItemSortedBean = new ArrayList();

        while (lit.hasNext())
        {
              ProductXFeatureHeavyWeightBean productXFeatureBean =
                       (ProductXFeatureHeavyWeightBean)lit.next();
              productXFeatureBean.getFeatureKey();
              // The linked feature's Name holds the related product ID or the category key as
              // text, as written by createRPFeature and createRCFeature.
              String skuKey = productXFeatureBean.getName();
              IDsQuery queryProduct = null;
              if (relatedItemFlag)
              {

                  BizProductBean bizProductBean = new BizProductBean();
                  queryProduct = QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS, skuKey);
                  if (!isProdMgr)
                  {
                      // Outside the product manager, a related product must appear in one of the
                      // price lists; one that does not is logged and left out of the result.
                      IDsQuery prodQuery = ProdMgrUtils.buildQuery(queryProduct, priceLists, false);

                        try
                        {
                              bizProductBean.restore(dc,prodQuery);
                              bizProductBean.setRelatedSequenceNumber(productXFeatureBean.getSequenceNumber());

                              bizProductBean.setRelationType(productXFeatureBean.getProductRelationType());
                              relatedItemSortedBean.add(bizProductBean);
                        }
                        catch(NoDataFoundException ndex)
                        {
                              log.info("No Product found in the Price list.Ignoring error" +
                                    " as product will not be displayed to the end user: "+ndex);
                        }
                    }
                    else
                    {
                          // Without the price-list filter, a NoDataFoundException is not caught
                          // and reaches the caller.
                          bizProductBean.restore(dc,queryProduct);
                          bizProductBean.setRelatedSequenceNumber(productXFeatureBean.getSequenceNumber());
                          bizProductBean.setRelationType(productXFeatureBean.getProductRelationType());
                          relatedItemSortedBean.add(bizProductBean);
                      }
                  }
              else
              {
                  BizProductCategoryBean bizProductCategoryBean = new BizProductCategoryBean();
                  queryProduct = QueryHelper.newWhereClause("ProductCategoryKey", DsQueryOperators.EQUALS, skuKey);
                  // The category key is matched against the feature Name as text.
                  bizProductCategoryBean.restore(dc,queryProduct);
                  bizProductCategoryBean.setRelatedSequenceNumber(productXFeatureBean.getSequenceNumber());
                  bizProductCategoryBean.setRelationType(productXFeatureBean.getProductRelationType());
                  relatedItemSortedBean.add(bizProductCategoryBean);
             }
        }
        return relatedItemSortedBean;
  }

    public BigDecimal getProductAvgRating()
    {
        return productAvgRating;
    }

    public void setProductAvgRating(BigDecimal productAvgRating)
    {
        this.productAvgRating = productAvgRating;
    }

    public void removeAssemblyItems ()
    throws ICCException
    {
        // Loads the items only when no list exists yet.
        if (ailBean == null)
        restoreAssemblyItems();
        Iterator it = ailBean.getIterator();
        while (it.hasNext())
        {
           IBizAssemblyItem ab = (IBizAssemblyItem)it.next();
           // Each item is deleted without being restored first. ailBean still holds the deleted
           // items in memory afterwards.
           ab.deleteWoRestore();
        }
    } // method removeAssemblyItems

    public String getServiceMaintenanceModelName()
    {
        try
        {
            // The model name is looked up from the service maintenance model key; a lookup error
            // is logged and gives null.
            return ProdMgrUtils.getModelNameFromKey(getServiceMaintenanceModelKey());
        }
        catch (ICCException e)
        {
           log.error(e);
           return null;
        }
    }  // method getServiceMaintenanceModelName

    public String getSellingModelName()
    {
        try
        {
            // Same lookup for the selling model key, with the same null result on error.
            return ProdMgrUtils.getModelNameFromKey(getModelKey());
        }
        catch (ICCException e)
        {
           log.error(e);
           return null;
        }
    }  // method getSellingModelName

    public void setDisAllowedPriceTypeCodes(Set value)
    {
       disAllowedPriceTypeCodes = value;
    }

    public java.util.List getAuxPriceList()
    {

       // Filtering works on a new list, so the stored auxiliary prices are unchanged. For example,
       // prices with type codes 10 and 20 and a disallowed set of {20} return only the price with
       // code 10.
       List origList = getUnfilteredAuxPriceList();
       // A null or empty disallowed set, or no auxiliary prices at all, returns the stored list
       // itself.
       if ((disAllowedPriceTypeCodes == null) || (disAllowedPriceTypeCodes.size() == 0) ||
           (origList==null))
       {
          return origList;
       }
       else
       {
           ArrayList returnList = new ArrayList(origList.size());
           for (int i=0; i<origList.size(); i++)
           {
               IAuxiliaryPrice auxPrice = (IAuxiliaryPrice)origList.get(i);
               if (!disAllowedPriceTypeCodes.contains(auxPrice.getPriceTypeCode()))
               {
                  returnList.add(auxPrice);
               }
           }
           return returnList;
       }
    }

    public void setAuxPriceList(java.util.List auxPriceList)
    {
        this.auxPriceList = auxPriceList;
    }

    public List getUnfilteredAuxPriceList()
    {
        return auxPriceList;
    }

    public List getAssignedProductCategories()
       throws ICCException
    {
       // Loaded once and cached, even when empty. A child of an aggregated product gets its
       // parent's category links.
       if (assignedCategories == null)
           {
           IBizProductCategoryXProductList pcxplb = (IBizProductCategoryXProductList) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductCategoryXProductList");
           String productID = null;
           if (getParentProductID() != null)
               productID = getParentProductID();
           else
               productID = getProductID();
           pcxplb.restoreByProductID(productID);
           assignedCategories = pcxplb.getProductCategoryXProducts();
       }
       return assignedCategories;
    }

    public void setPickupableFlag(Boolean value)
        throws DataServicesException
    {
       m_iDataBean.setPickupableFlag(value);
    }

    public Boolean getPickupableFlag()
    {
        // A missing pickupable flag counts as TRUE.
        if (m_iDataBean.getPickupableFlag() == null)
           return Boolean.TRUE;
        return m_iDataBean.getPickupableFlag();
    }

    public void setShippableFlag(Boolean value)
        throws DataServicesException
    {
       m_iDataBean.setShippableFlag(value);
    }

    public void setShippingDiscountFlag(Boolean value)
        throws DataServicesException
    {
       m_iDataBean.setShippingDiscountFlag(value);
    }


    public Boolean getShippableFlag()
    {
        // A missing shippable flag counts as TRUE.
        if (m_iDataBean.getShippableFlag() == null)
           return Boolean.TRUE;
        return m_iDataBean.getShippableFlag();
    }

    public Boolean getShippingDiscountFlag()
    {
        // A missing shipping discount flag counts as TRUE.
        if (m_iDataBean.getShippingDiscountFlag() == null)
           return Boolean.TRUE;
        return m_iDataBean.getShippingDiscountFlag();
    }



    public Map getRelatedItemSortListsWithPrice(Long itemType, List relationIds)
      throws ICCException
    {
      // get one list per relationId
      ListIterator li = relationIds.listIterator();
      // Every requested relation id gets an entry first, so the map has one list per id even when
      // no rows are found or no price lists exist.
      Map results = new HashMap();
      while (li.hasNext())
      {
          results.put(li.next(), new ArrayList());
      }


      java.util.List priceLists = ProdMgrUtils.getPriceLists();
      if (priceLists == null ||
          priceLists.size() == 0)
      {
            return results;
      }

      DataContext dc = getDataContext();
      ProductXFeatureHeavyWeightListBean prodXFtrListBean = (ProductXFeatureHeavyWeightListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ProductXFeatureHeavyWeightListBean");

      // The whole list of relation ids is passed as the value of one condition, so a single query
      // reads the links for all of them.
      IDsQuery query = QueryHelper.newWhereClause("ProductRelationType", DsQueryOperators.EQUALS, relationIds);
      IDsQuery queryId = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "ProductID", DsQueryOperators.EQUALS, getProductID());
      IDsQuery queryIdType = QueryHelper.addWhereClause(queryId, DsQueryOperators.AND, "FeatureMetaType", DsQueryOperators.EQUALS, itemType);

      prodXFtrListBean.restore(dc, queryIdType);

      ListIterator lit = prodXFtrListBean.getIterator();
      ArrayList allSkus = new ArrayList();
      while (lit.hasNext())
      {
            ProductXFeatureHeavyWeightBean productXFeatureBean =
                     (ProductXFeatureHeavyWeightBean) lit.next();
            String skuKey = productXFeatureBean.getName();
            ((List) results.get(productXFeatureBean.getProductRelationType()) ).add(skuKey);
            allSkus.add(skuKey);
      }

      if (allSkus.size() == 0)
      {
            return results;
      }
      else
      {

        IBizProductList bizProductListBean = (IBizProductList)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductList");
        IDsQuery queryProduct = null;
        queryProduct = QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS, allSkus);
        // One product query covers every ID, restricted to the price lists, and prices are then
        // computed for all of the restored products at once.
        IDsQuery prodQuery = ProdMgrUtils.buildQuery(queryProduct, priceLists, false);

        try
        {
              bizProductListBean.restore(dc, prodQuery);
              bizProductListBean.computePrices();
        }
        catch (NoDataFoundException ndex)
        {
            // When no product passes the price-list filter, the error is logged and the second
            // pass still runs on the empty product list.
            log.info("No Product found in the Price list.Ignoring error" +
                     " as product will not be displayed to the end user: "+ndex);
        }

        // The second pass replaces each list of IDs with the product beans looked up by ID,
        // keeping the link order within each relation type.
        li = relationIds.listIterator();
        while (li.hasNext())
        {
            Long relationId = (Long) li.next();
            List prodIds =  (List) results.get(relationId);
            List prodList = new ArrayList(prodIds.size());
            ListIterator prodIdIt = prodIds.listIterator();
            while (prodIdIt.hasNext())
            {
                prodList.add(((BizProductListBean)bizProductListBean).getProduct((String)prodIdIt.next())  );
            }
            results.put(relationId, prodList);
        }
      }

      return results;
  }

  public void setIncludeInModelFlag(Long includeInModelFlag)
    throws DataServicesException
    {      m_iDataBean.setIncludeInModelFlag(includeInModelFlag); }

  public Long getIncludeInModelFlag()
    {      return m_iDataBean.getIncludeInModelFlag(); }

  public List getAssignedAttributes()
    throws ICCException
    {
      ArrayList result = new ArrayList();
      // Returns every attribute assignment row for this product ID; the list is read with -1 as
      // the maximum result count.
      IDataProdAttAssignList assignList = (IDataProdAttAssignList)OMWrapper.getObject(ProdAttAssignListBean.class);

      DataContext dc = new DataContext();
      dc.setMaxResults(-1);

      IDsQuery assignQuery = QueryHelper.newWhereClause("AttAssignProdId", DsQueryOperators.EQUALS, getProductID());
      assignList.restore(dc, assignQuery);

      for (Iterator iter = assignList.getIterator(); ((iter != null) && (iter.hasNext())); )
      {
        ProdAttAssignBean bean = (ProdAttAssignBean)iter.next();
        result.add(bean);
      }
      return result;
    }

  public List getAssignedRuleSets()
  throws ICCException
  {
    ArrayList result = new ArrayList();
    // Returns every rule set assignment row for this product, read with -1 as the maximum result
    // count.
    IDataProductRuleAssignmentList assignList = (IDataProductRuleAssignmentList)OMWrapper.getObject(ProductRuleAssignmentListBean.class);

    DataContext dc = new DataContext();
    dc.setMaxResults(-1);

    IDsQuery assignQuery = QueryHelper.newWhereClause("ProductId", DsQueryOperators.EQUALS, getProductID());
    assignList.restore(dc, assignQuery);

    for (Iterator iter = assignList.getIterator(); ((iter != null) && (iter.hasNext())); )
    {
      ProductRuleAssignmentBean bean = (ProductRuleAssignmentBean)iter.next();
      result.add(bean);
    }
    return result;
  }

  public void assignAttribute(Long attribId, Long propertyId, String value, Boolean localized)
  {
    ProdAttAssignBean bean = null;

    User currentUser = User.getCurrentUser();
    GregorianCalendar calendar = new GregorianCalendar();
    Timestamp currTime = new Timestamp(calendar.getTimeInMillis());

    try
    {
      bean = (ProdAttAssignBean)OMWrapper.getObject(ProdAttAssignBean.class);
      bean.setAttAssignAttId(attribId);
      bean.setAttAssignProdId(getProductID());
      bean.setAttAssignPropId(propertyId);
      bean.setLocalizable(localized);
      // A localized value goes to the local value column and any other value to the plain value
      // column, so a value is stored in only one of them.
      if (localized.booleanValue())
      {
        bean.setAttAssignLocalValue(value);
      }
      else
      {
        bean.setAttAssignValue(value);
      }
      bean.setLocalizable(localized);
      // The new row gets access key 1, and the current user is stored as creator, updater and
      // owner, with one timestamp used for both dates.
      bean.setAccessKey(new Long(1));
      bean.setCreatedBy(currentUser.getUserKey());
      bean.setCreateDate(currTime);
      bean.setUpdatedBy(currentUser.getUserKey());
      bean.setUpdateDate(currTime);
      bean.setOwnedBy(currentUser.getUserKey());
      // The row is tied to the current storefront.
      bean.setStorefrontKey(StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());
      bean.persist(new DataContext());
    }
    catch (ObjMgrException ex)
    {
      // Errors are logged and not thrown, so a caller is not told when the assignment fails.
      log.error(ex.getMessage(), ex);
    }
    catch (DataServicesException ex)
    {
      log.error(ex.getMessage(), ex);
    }
  }

  public void assignRuleSet(Long rulesetId, Long position)
  {
    User.getCurrentUser();
    GregorianCalendar calendar = new GregorianCalendar();
    new Timestamp(calendar.getTimeInMillis());

    ProductRuleAssignmentBean bean = null;
    try
    {
      bean = (ProductRuleAssignmentBean)OMWrapper.getObject(ProductRuleAssignmentBean.class);
      // The row holds the product, the rule set and its position, with no audit columns set.
      bean.setProductId(getProductID());
      bean.setRuleSetKey(rulesetId);
      bean.setPosition(position);
      bean.persist(new DataContext());
    }
    catch (ObjMgrException ex)
    {
      // As in assignAttribute, failures are only logged and the caller is not told.
      log.error(ex.getMessage(), ex);
    }
    catch (DataServicesException ex)
    {
      log.error(ex.getMessage(), ex);
    }
  }


}  // BizProductBean
