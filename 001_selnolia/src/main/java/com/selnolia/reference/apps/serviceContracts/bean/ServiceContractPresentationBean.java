package com.selnolia.reference.apps.serviceContracts.bean;

import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.serviceContracts.IServiceContract;
import com.selnolia.api.apps.serviceContracts.IServiceContractComparator;
import com.selnolia.api.apps.serviceContracts.IServiceContractFactory;
import com.selnolia.api.apps.serviceContracts.IServiceContractLineItem;
import com.selnolia.api.apps.serviceContracts.ServiceContractAPI;
import com.selnolia.api.apps.serviceContracts.ServiceContractAPIException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccServiceContract;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.apps.commerce.bean.LineItemPresentationBean;
import com.selnolia.reference.apps.orderMgmt.oil.bean.OrderInquiryListPresentationBean;

import java.util.ArrayList;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is a 2nd-level presentation bean, intended to provide a catalog
 * of utility methods that can be invoked on an IServiceContract, from which the 
 * underlying API will be invoked. These methods are intended for broad use, though 
 * more specialized presentation beans may extend this one and override its methods 
 * where necessary. 
 *
 */

public class ServiceContractPresentationBean extends OrderInquiryListPresentationBean {

        private static final Logger log 
    	= LogManager.getLogger(ServiceContractPresentationBean.class);
        protected ResourceBundle bundle = SelnoliaI18N.getBundle
		("com.selnolia.reference.apps.serviceContracts.ServiceContractsResourceBundle");
    
    /**
     * Lazily computed caches, where null means not yet computed. Once set, they are never
     * recomputed for this bean.
     */
    protected Boolean isModifiable = null;
    protected Boolean hasUnsavedEdits = null;
    
    public ServiceContractPresentationBean(IServiceContract serviceContract) throws InquiryListAPIException {
        // Without the flag, promotions are not filled.
        this(serviceContract, false);
    }

    public ServiceContractPresentationBean(IServiceContract serviceContract, Boolean bFillPromotions) throws InquiryListAPIException {
        // A null Boolean throws NullPointerException when it is unboxed.
        this(serviceContract, bFillPromotions.booleanValue());
    }
    
    public ServiceContractPresentationBean(IServiceContract serviceContract, boolean bFillPromotions) throws InquiryListAPIException {
    	super(serviceContract,bFillPromotions);
        
    }

    /**
     * Creates the ServiceContractLineItemPresentationBean for the given line item.
     * @param li the {@link IServiceContractLineItem} for which the ServiceContractLineItemPresentationBean
     *      should be created
     * @return a LineItemPresentationBean or null on error.
     * 
     * @see com.selnolia.reference.apps.orderMgmt.oil.bean.OrderInquiryListPresentationBean#createLineItemPresentationBean(com.selnolia.api.apps.commerce.IInquiryListLineItem)
     */

        @Override
        public LineItemPresentationBean createLineItemPresentationBean(IInquiryListLineItem li) {

    // Returns null on failure instead of throwing, so callers must handle a null bean.
    try {
    	// li must be an IServiceContractLineItem. Any other type throws ClassCastException, which
    	// this catch does not handle.
    	return (ServiceContractLineItemPresentationBean) OMWrapper.getObject(
                ServiceContractLineItemPresentationBean.class, this, 
                (IServiceContractLineItem) li);
    } catch (ICCException icce) {
        log.error(bundle.getString("errorGettingLIPBean"),icce);
        return null;
    }
        }

    
    /**
     * This method is intended to provide convenient access to the underlying data bean
     * without forcing developers to cast to an unnseccesary intermediate superclass type 
     * before accessing the bean.
     * 
     * @return underlying IAccServiceContract
     */
    
    public IAccServiceContract getAccServiceContract() {
            return (IAccServiceContract) getDataBean();
    }
    
    /**
     * This method is used to determine, in a modifiable/non-modifiable sense,
     * whether an ServiceContract can be edited or not. It does not actually check if
     * a specific user has the appropriate rights to enact an edit or state transition on a
     * given ServiceContract. The result is cached, so once you modify the underlying
     * ServiceContract, this call is no longer guaranteed to be accurate.
     * @return whether an ServiceContract can be edited, according to editing rules.
     * @throws ICCException
     */
    public boolean getIsModifiable() throws ICCException {
            // Computed on the first call only, so later changes to the contract are not reflected.
            if(this.isModifiable == null) {
                    IServiceContract iServiceContract = (IServiceContract)this.getInquiryList();
                    this.isModifiable = new Boolean(iServiceContract.isModifiable());
            }
            return this.isModifiable.booleanValue();
    }
    
    
    /**
     * Determines whether this ServiceContract belongs to the current storefront.
     * @return whether the storefront key of this ServiceContract equals the key of
     * the current storefront.
     */
    @Override
    public boolean getIsOwnerCustomerOfCurrentStorefront() {
            // Throws NullPointerException if the contract has no storefront key.
            return this.getDataBean().getStorefrontKey().equals(StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());
    }

    /**
     * This method effectively calls through to IServiceContract#getValidInputs()
     * @return Returns the validInputs.
     * @throws ServiceContractAPIException
     */
    public ArrayList getValidInputs() throws ServiceContractAPIException{
        // Delegates to the contract, so the valid inputs are not cached here.
        IServiceContract contract = (IServiceContract) getInquiryList();
        return contract.getValidInputs();
    }

    /**
     * This will return true if this ServiceContract differs from the copy
     * stored in the database.<p/>
     *
     * The result is computed once and cached.
     * @see IServiceContractComparator#compareHeader()
     * @see IServiceContractComparator#compareOILHeader()
     * @see IServiceContractComparator#compareBody()
     * @see com.selnolia.reference.apps.orderMgmt.oil.bean.OrderInquiryListPresentationBean#getHasUnsavedChanges()
     */
    @Override
    public boolean getHasUnsavedChanges() throws InquiryListAPIException {
    try {
            // The comparison runs once, so edits made after the first call are not detected by
            // this bean.
            if (this.hasUnsavedEdits == null) {
                    boolean unsavedEdits = false;
                    ArrayList differences = null;
    
        IServiceContractFactory factory = (IServiceContractFactory)
			OMWrapper.getObject(IServiceContractFactory.class);
	    // Reloads the persisted copy by shopping cart key so it can be compared with the in-memory
	    // contract.
	    IServiceContract databaseContract = (IServiceContract) factory
	    		.getInquiryListFromDB(this.iList.getDataBean().getShoppingCartKey(), false);
	    IServiceContractComparator comparator = ServiceContractAPI.getServiceContractComparator(
	            databaseContract, (IServiceContract) this.iList);
	    // Comparisons run in the order header, then OIL header, then body, and stop at the first
	    // that reports any difference. A null or empty list counts as no difference.
	    differences = comparator.compareHeader();
                    if(differences != null && differences.size() > 0) {
                            unsavedEdits = true;
                    } else {
                            differences = comparator.compareOILHeader();
                            if(differences != null && differences.size() > 0) {
                                    unsavedEdits = true;
                            } else {
                                    differences = comparator.compareBody();
                                    if(differences != null && differences.size() > 0) {
                                            unsavedEdits = true;
                                    }
                            }
                    }
                    this.hasUnsavedEdits = new Boolean(unsavedEdits);
            }
            return this.hasUnsavedEdits.booleanValue();
    } catch (ICCException e) {
        // Wraps the failure in the exception type declared by the overridden method.
        throw new InquiryListAPIException(e);
    }
    }
 
}
