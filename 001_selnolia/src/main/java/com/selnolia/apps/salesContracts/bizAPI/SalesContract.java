package com.selnolia.apps.salesContracts.bizAPI;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.IInquiryListPresentation;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.oil.OrderInquiryListAPIException;
import com.selnolia.api.apps.salesContracts.ISalesContract;
import com.selnolia.api.apps.salesContracts.ISalesContractLineItem;
import com.selnolia.api.apps.salesContracts.SalesContractAPI;
import com.selnolia.api.apps.salesContracts.SalesContractAPIException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.commerce.bizAPI.ShoppingCart;
import com.selnolia.apps.commerce.bizAPI.ShoppingCartLineItemIterator;
import com.selnolia.apps.commerce.bizAPI.ShoppingCartRead;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OrderInquiryList;
import com.selnolia.bean.simple.IRdSalesContract;
import com.selnolia.bean.simple.LineItemBean;
import com.selnolia.bean.simple.OrderAddressBean;
import com.selnolia.bean.simple.SalesContractBean;
import com.selnolia.bean.simple.SalesContractLineItemBean;
import com.selnolia.bean.simple.SalesContractLineItemExtensionAuxContractPriceBean;
import com.selnolia.reference.apps.salesContracts.bean.SalesContractPresentationBean;

import java.math.BigDecimal;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sales contract held as inquiry list type 40. Its lines are SalesContractLineItemBeans carrying a
 * contract price and a target quantity.
 */
public class SalesContract extends OrderInquiryList implements ISalesContract {

	/**
	 * Constructor
	 * @param cartKey The key of the cart to retrieve
	 * @param boolFillWithPrices Whether the cart should be filled with the most updated prices
	 * @exception OrderInquiryListAPIException
	 */
	public SalesContract(Long cartKey, Boolean boolFillWithPrices) throws OrderInquiryListAPIException {
		try {
			// A null boolFillWithPrices means no price fill.
			boolean bFillWithPrices = false;
			if (boolFillWithPrices != null)  
				bFillWithPrices = boolFillWithPrices.booleanValue();
			cartBean = getNewSalesContractBean();
			cartBean.setShoppingCartKey(cartKey);;
			cartBean.restore();	
			// Access is checked only after the header is restored from cartKey, and before any
			// price fill.
			checkReadAccess();
			
			if ( bFillWithPrices )
				this.fillCartWithPrices();
			else
				((SalesContractBean)cartBean).getLineItemCount();
			
		} catch (com.selnolia.api.exception.ICCException e) {
			// Both catch blocks give the same message and error code. Every failure, including
			// runtime ones, becomes a SalesContractAPIException.
			String error = rbCommerceBizAPI.getString( "CMGT_E_CART_RETRIEVE_FAILURE" );
			SalesContractAPIException ex = new SalesContractAPIException(error, e);
			ex.setError("CMGT_E_LIST_RETRIEVE_FAILURE");
			throw ex;
		}
		catch (Exception e) {
			String error = rbCommerceBizAPI.getString( "CMGT_E_CART_RETRIEVE_FAILURE" );
            SalesContractAPIException ex = new SalesContractAPIException(error, e);
            ex.setError("CMGT_E_LIST_RETRIEVE_FAILURE");
            throw ex;			
		} 
	} 

	/**
	 * Constructor
	 * @param cartKey The key of the cart to retrieve
	 * @exception OrderInquiryListAPIException
	 */
	public SalesContract(Long cartKey) throws OrderInquiryListAPIException {
		// Loads an existing contract without refreshing prices.
		this(cartKey,new Boolean(false));
	} 


	/**
	 * Constructor
	 * @exception OrderInquiryListAPIException
	 */
	public SalesContract() throws OrderInquiryListAPIException {
		// The cast selects the String constructor, so this creates and saves a new contract with a
		// null name and the current user's currency and customer type.
		this((String)null);	
	} 

	/**
	 * Constructor
	 * @param bean The bean representing the cart/list/wishlist
	 * @exception OrderInquiryListAPIException
	 */
	public SalesContract(SalesContractBean bean) throws OrderInquiryListAPIException {
		// Wraps the bean as given, with no restore, access check, defaults or save.
		cartBean = bean;
	} 

	/**
	 * Constructor. Creates a new list with the given name, currency code and customer type.
	 * Uses the user that's logged in to figure out the X_APP values. Saves the cart to the db.
	 * @param name The name of the list
	 * @param currencyCode The currency code of the list
	 * @param customerType The customer type to which the list belongs.
	 * @exception OrderInquiryListAPIException
	 */
	public SalesContract(String name, Long currencyCode, Long customerType) throws OrderInquiryListAPIException {
		// The logged-in user becomes both creator and owner, and the new contract is saved.
		this(name, currencyCode, customerType, CommerceUtils.getCurrentUserKey(), 
				CommerceUtils.getCurrentUserKey(), new Boolean(true));
	}

	/**
	 * Constructor. Creates a new list with the given name. Uses the logged in user
	 * to figure out the X_APP values. Saves the cart to the db.
	 * @param name The name of the list
	 * @exception OrderInquiryListAPIException
	 */
	public SalesContract(String name) throws OrderInquiryListAPIException {
		this(name, CommerceUtils.getCurrentCurrencyCode(), 
				CommerceUtils.getCurrentCustomerType());
	}

	/** 
	 * Constructor.  Creates a new list with the given name, user key, etc.
	 * @param listName The name of the list.
	 * @param currencyCode The currency code to which the list is associated.
	 * @param customerType The customer type to which the list belongs.
	 * @param createdBy The key of the user who is creating the list.
	 * @param ownedBy The key of the user who owns the list.
	 * @param persist whether the cart should be persisted in the db.
	 * @exception OrderInquiryListAPIException
	 */
	public SalesContract(String listName, Long currencyCode, Long customerType, 
							Long createdBy, Long ownedBy, Boolean persist)
				throws OrderInquiryListAPIException {
		try {
			cartBean = getNewSalesContractBean();
			setMandatoryCartFields(listName, currencyCode, customerType, createdBy, ownedBy);
			setDefaultValuesForHeader();
			// Mandatory fields, header defaults and start state are all set before save. A null
			// persist is treated as false.
			setInitState();				
			if ((persist != null) && (persist.booleanValue())) save();
		} catch (com.selnolia.api.exception.ICCException e) {
      // Only ICCException is wrapped here. Other exceptions reach the caller unchanged.
      log.error( "Exception in creating SalesContract - "+e );
			String error = rbCommerceBizAPI.getString("CMGT_E_CART_CREATE_FAILURE");
			throw new SalesContractAPIException(error, e);
		}
	}	
	protected void setDefaultValuesForHeader() throws ICCException {
    ((SalesContractBean)cartBean).setFulfilled(Boolean.FALSE);
  }

  /**
   * Keeps an existing creator or updater and fills only the missing ones with userKey. The address
   * type is always overwritten.
   */
  protected void setEmptyDefaultAddressValues(OrderAddressBean oab, int atype, Long userKey) throws ICCException {
    if (oab.getUpdatedBy() == null) oab.setUpdatedBy(userKey);
    if (oab.getCreatedBy() == null) oab.setCreatedBy(userKey);
    oab.setAddressType(new Long(atype));
  }
  
  protected void setInitState() throws ICCException {
    // The configured state machine must be a SalesContractStateMachine. The initial status is its
    // start state, not a fixed value.
    SalesContractStateMachine sm = 
      (SalesContractStateMachine)SalesContractAPI.getSalesContractStateMachine();
    Long sId = sm.getStartState();
    ((SalesContractBean)cartBean).setSalesContractStatus(sId);
  }



	/**
	 * Sets some of the mandatory cart fields
	 * @param name The name of the cart
	 * @param currencyCode The currency code to which the cart is associated
	 * @param customerType The customer type to which the cart belongs
	 * @param createdBy The key of the user who created the cart
	 * @param ownedBy The key of the user who will be the owner of the cart
	 * @exception ICCException
	 */
	protected void setMandatoryCartFields(String name, Long currencyCode, Long customerType, Long createdBy, Long ownedBy) throws ICCException {
		super.setMandatoryCartFields(name, currencyCode, customerType, createdBy, ownedBy);
		// Set after the superclass call, so -1 replaces any access key the parent assigned.
		cartBean.setAccessKey(new Long(-1));
	}

	/**
	 * Returns an iterator of SalesContractLineItemBeans
	 * @return ListIterator
	 * @exception SalesContractAPIException
	 */
	protected ListIterator getAllLineItemBeans() throws SalesContractAPIException
	{
		// Returns null, not an empty iterator, when no bean is set.
		if (cartBean == null) return null;
		SalesContractBean cBean = (SalesContractBean) cartBean;
		return cBean.getSalesContractLineItemIterator();
	}

	/** Returns the type of cart that this is
	 * @return int Cart type
	 */
	public int getInquiryListType() {
		// 40 is the sales contract inquiry list type
		return 40;
	}
	
	/**
	 * Returns a new SalesContractLineItemBean
	 */
	protected LineItemBean getNewLineItemBean()
		throws ICCException
	{
		return (SalesContractLineItemBean) OMWrapper.getObject( SalesContractLineItemBean.class);
	}

	/**
	 * Creates a new list with standard attributes
	 * @param name The name of the list.
	 * @exception InquiryListAPIException
	 * @return ShoppingCart
	 */
	protected ShoppingCart getNewCart(String name)
		throws InquiryListAPIException
	{
		// The factory for type 40 must return SalesContract instances, or these casts throw
		// ClassCastException.
		return (SalesContract) 
			CommerceAPI.getFactory(40).
			createNewInquiryList(name);
	}
	
	/**
	 * Creates a new list with standard attributes
	 * @param name The name of the list.
	 * @param currencyCode The currency code of the list.
	 * @param customerType The customerType to which this list belongs.
	 * @exception InquiryListAPIException
	 * @return ShoppingCart
	 */
	protected ShoppingCart getNewCart(String name, Long currencyCode, Long customerType)
		throws InquiryListAPIException
	{
		return (SalesContract) 
			CommerceAPI.getFactory(40).
			createNewInquiryList(name, currencyCode, customerType);
	}

	/**
	 * Retrieves an existing list for the given cartKey
	 * @param cartKey The key of the list to retrieve.
	 * @exception InquiryListAPIException
	 * @return ShoppingCartRead
	 */
	protected ShoppingCartRead getCart(Long cartKey)
		throws InquiryListAPIException
	{
		// Loaded without filling prices.
		return (SalesContract) 
			CommerceAPI.getFactory(40).
			getInquiryList(cartKey, false);
	}


	/**
	 * Returns a new SalesContractBean.
	 * @return SalesContractBean
	 */
	public static SalesContractBean getNewSalesContractBean() throws ICCException {
		return (SalesContractBean) OMWrapper.getObject( SalesContractBean.class );
	}



	/**
	 * Return an IInquiryListPresentation for this Sales Contract.
	 * @param bFillPromos Whether promotions should be filled
	 * @return IInquiryListPresentation The presentation of this Sales Contract
	 * @exception SalesContractAPIException
	 */
	public IInquiryListPresentation getPresentationBean( boolean bFillPromos) throws SalesContractAPIException {
		try {
			// Any failure creating the presentation bean is wrapped as SalesContractAPIException.
			return (IInquiryListPresentation) OMWrapper.getObject( 
												  SalesContractPresentationBean.class, this );
		} catch (Exception e) { throw new SalesContractAPIException(e); }
	}

	/**
	 * Get the SalesContractLineItem object for the given SalesContractLineItemBean.
	 * @param li  
	 * @return ISalesContractLineItem
	 */		
	public IInquiryListLineItem getLineItem( LineItemBean li ) throws InquiryListAPIException {
		SalesContractLineItemBean cLIBean = (SalesContractLineItemBean)li;
    return getSalesContractLineItem(cLIBean);
  }

	protected ISalesContractLineItem getSalesContractLineItem(SalesContractLineItemBean li) throws InquiryListAPIException {
		try {
      return (SalesContractLineItem) OMWrapper.getObject( SalesContractLineItem.class, this, li );
		} catch (ICCException e) { throw new InquiryListAPIException(e); }
  }

	protected ShoppingCartLineItemIterator getShoppingCartLineItemIterator(ListIterator beanIterator) {
		try {
			// Any failure yields null instead of an exception, so callers must check for null.
			return (SalesContractLineItemIterator) OMWrapper.getObject( SalesContractLineItemIterator.class, this, beanIterator );
		} catch (Exception e) { return null; }
	}

	/** 
	 * Fill the cart with the most up-to-date prices for this customerType.
	 */
	public void fillCartWithPrices() throws InquiryListAPIException {
		boolean runRules = false;
		fillCartWithPrices(runRules);
	}


	/**
	 * Get the Sales Contract Bean 
	 * @return IRdSalesContract
	 */
	public IRdSalesContract getAccSalesContract() {
		SalesContractBean oBean = (SalesContractBean)cartBean;
		return oBean;
	}


  protected BigDecimal getRealPriceForLine(LineItemBean lineItem) throws InquiryListAPIException{
    SalesContractLineItem oli = null;
    try {
      oli = (SalesContractLineItem) OMWrapper.getObject( SalesContractLineItem.class, this,
                                                         (SalesContractLineItemBean) lineItem );
    } catch (ICCException icce) {
        throw new InquiryListAPIException(icce);
    }
    return oli.getPrice();
  }

  /**
   * Copies all the attributes in copyFrom to copyTo
   * @param copyFrom The line item to copy from
   * @param copyTo The line item to copy to
   */
  protected void copyLineItem(LineItemBean copyFrom, LineItemBean copyTo)
    throws InquiryListAPIException {
    try {
      // The superclass copies the common fields first. Contract price, aux contract prices and
      // quantity are then set from the source, overwriting what it copied.
      super.copyLineItem(copyFrom, copyTo);
      SalesContractLineItemBean scLineCopyFrom = (SalesContractLineItemBean)copyFrom;
      SalesContractLineItemBean scLineCopyTo = (SalesContractLineItemBean)copyTo;
      scLineCopyTo.setContractPrice(scLineCopyFrom.getContractPrice());
      // The same preference gates aux price copying in OILFromSalesContract.addLineItem.
      if (LegacyPreferences.getBoolean("BusinessRule.C3_Pricing.enableAuxPrice", false)) {
          copyLineItemAuxPrices(scLineCopyTo.getSalesContractLineItemExtensionAuxContractPriceIterator(), SalesContractLineItemExtensionAuxContractPriceBean.class, scLineCopyFrom.getSalesContractLineItemExtensionAuxContractPriceIterator(), false);
      }
      scLineCopyTo.setQuantity(scLineCopyFrom.getQuantity());    
    } catch(ICCException e) {
      throw new OrderInquiryListAPIException(e);
    }
  }

  /**
   * @see com.selnolia.apps.orderMgmt.oil.bizAPI.OrderInquiryList#getPerformBomCompareDuringValidation
   */
  public boolean getPerformBomCompareDuringValidation()   {
    return false;
  }

  private static final  Logger log       = LogManager.getLogger( SalesContract.class);
}
