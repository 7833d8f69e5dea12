/*
 * Template behaves as an order inquiry list whose bean is a TemplateBean. Its constructors either
 * create a list through the superclass or restore an existing cart by key, optionally filling it
 * with prices. It reports list type 140, which getTemplateFactory uses to look up its factory. It
 * also carries reminder frequency codes, which are either set directly or copied along with the
 * inherited list data. Line item sorting is driven by the request parameter lineItemSortField:
 * getSortField maps its numeric code to a getter name, getSortOrder maps it to a direction, and
 * performSorting caches the field so later calls stop reading the request.
 */
package com.selnolia.apps.templatecarts.bizAPI;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.oil.OrderInquiryListAPIException;
import com.selnolia.api.apps.templatecarts.ITemplate;
import com.selnolia.api.apps.templatecarts.ITemplateFactory;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OrderInquiryList;
import com.selnolia.bean.simple.OrderInquiryListBean;
import com.selnolia.bean.simple.TemplateBean;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Template extends OrderInquiryList implements ITemplate{
	
	private static final Logger log = LogManager.getLogger(Template.class);
	
/**
 * Substituted by setMandatoryCartFields when the caller passes a null name.
 */
protected static final String DEFAULT_TEMPLATE_NAME = "Template";
	
	/**
	 * Cached by performSorting; once it is non-null, getSortField returns it without reading the
	 * request.
	 */
	protected String sortField;
	/**
	 * Getter name used for both price sort codes; the two codes differ only in the direction that
	 * getSortOrder returns.
	 */
	private static final String PRICE_METHOD_NAME  = "getUnitSubtotal";
	
	public Template() throws OrderInquiryListAPIException {
	}
	
	/**
	 * Restores the cart with the given key into a fresh TemplateBean, and a null flag counts as
	 * false. Any failure during restore or loading, including a null bean from getCurrentBean, is
	 * rethrown as OrderInquiryListAPIException with error code CMGT_E_LIST_RETRIEVE_FAILURE.
	 */
	public Template(Long cartKey, Boolean boolFillWithPrices) throws OrderInquiryListAPIException {
		boolean bFillWithPrices = false;
		if (boolFillWithPrices != null) {
			bFillWithPrices = boolFillWithPrices.booleanValue();
		}

		try {
			cartBean = getCurrentBean();
			cartBean.setShoppingCartKey(cartKey);
			DataContext dataContext = new DataContext();
			cartBean.restore(dataContext, null);
			if (bFillWithPrices) {
				fillCartWithPrices();
			} else {
				// Without prices, the line item and header counts are still requested, but their
				// values are not used here.
				cartBean.getLineItemCount();
				OrderInquiryListBean oBean = (OrderInquiryListBean)cartBean;
				oBean.getOILHeaderCount();
			}


		} catch (Exception exception) {
			String error = rbCommerceBizAPI.getString("CMGT_E_SAVEDLIST_RETRIEVE_FAILURE");
			OrderInquiryListAPIException ex = new OrderInquiryListAPIException(error, exception);
			ex.setError("CMGT_E_LIST_RETRIEVE_FAILURE");
			throw ex;
		}

	}

	public Template(Long cartKey) throws OrderInquiryListAPIException {
		// The literal false selects the boolean overload, which boxes it and delegates to the
		// Boolean constructor.
		this(cartKey, false);
	}

	/**
	 * Wraps an existing bean without restoring it; the later casts to TemplateBean assume that it
	 * is one.
	 */
	public Template(OrderInquiryListBean bean) throws OrderInquiryListAPIException {
		cartBean = bean;
	}

	public Template(String listName, Long currencyCode, Long customerType, Long createdBy, Long ownedBy, Boolean persist) throws OrderInquiryListAPIException {
		super(listName, currencyCode, customerType, createdBy, ownedBy,persist);
	}
	
	public Template(String name, Long lCurrencyCode, Long lCustomerType) throws OrderInquiryListAPIException {
		super(name, lCurrencyCode, lCustomerType);
	}
	
	public Template(String listName, String username) throws OrderInquiryListAPIException {
		super(listName, username);
	}
	
	/**
	 * Constructor taking a shopping cart ID and a boolean to fill with prices.
	 * @param cartKey ID of the shopping cart
	 * @param bFillWithPrices true for fill with prices
	 */
	public Template(Long cartKey, boolean bFillWithPrices) throws OrderInquiryListAPIException {
		this(cartKey, new Boolean(bFillWithPrices));
	}
	
	
	/**
	 * Returns null instead of throwing when the object manager cannot supply the bean, so callers
	 * must handle the null.
	 */
	protected OrderInquiryListBean getCurrentBean() {
		try {
			return getNewTemplateBean();
		} catch (ICCException e) {
			log.debug("Not able to find template bean");
		}
		return null;
	}
	
	public static OrderInquiryListBean getNewTemplateBean() throws ICCException {
		return (TemplateBean)OMWrapper.getObject(TemplateBean.class);
	}
	@Override
	public int getInquiryListType() {
		return 140;
	}

    public Template(String name) throws OrderInquiryListAPIException {
        this(name, CommerceUtils.getCurrentCurrencyCode(), 
              CommerceUtils.getCurrentCustomerType());
    }
   
    public ITemplateFactory getTemplateFactory() {
    	// The list type 140 is the key used to look up the factory in CommerceAPI.
    	ITemplateFactory templateFactory = (ITemplateFactory)CommerceAPI.getFactory(this.getInquiryListType());
    	return templateFactory;
    }
    
    protected void setMandatoryCartFields(String name, Long currencyCode, Long customerType, Long createdBy, Long ownedBy)
            throws ICCException {
        if (name == null) {
        	name = DEFAULT_TEMPLATE_NAME;
        }
        super.setMandatoryCartFields(name, currencyCode, customerType, createdBy, ownedBy);
    }
                   
    /**
     * Both beans must be TemplateBean instances or the casts throw ClassCastException. The
     * reminder codes are copied only after the inherited copy succeeds.
     */
    protected void copyOILInfo(OrderInquiryListBean toBean, OrderInquiryListBean fromBean, int numHeadersToCopy, int startHeaderIndex) throws InquiryListAPIException {
        super.copyOILInfo(toBean, fromBean, numHeadersToCopy, startHeaderIndex);
        TemplateBean fromTemplateBean = (TemplateBean) fromBean;
        TemplateBean toTemplateBean = (TemplateBean) toBean;
        copyTemplateInfo(fromTemplateBean, toTemplateBean); 
    }
    
    protected void copyTemplateInfo(TemplateBean fromTemplateBean, TemplateBean toTemplateBean) throws InquiryListAPIException {
    	try {
    		toTemplateBean.setReminderFrequencyOccurenceCode(fromTemplateBean.getReminderFrequencyOccurenceCode());
    		toTemplateBean.setReminderFrequencyCode(fromTemplateBean.getReminderFrequencyCode());
    	}  catch(ICCException e){
    		// Checked bean errors are wrapped so that the copy only declares
    		// InquiryListAPIException.
    		throw new InquiryListAPIException(e);
    	}
    }
    
    public void setReminderFrequency(Long reminderFrequency, Long reminderFrequencyOccurence) throws ICCException{
    	// Assumes the current cart bean is a TemplateBean.
    	TemplateBean templateBean = (TemplateBean)cartBean;
    	templateBean.setReminderFrequencyCode(reminderFrequency);
    	templateBean.setReminderFrequencyOccurenceCode(reminderFrequencyOccurence);
    }

	public String getSortField() {

		if (sortField != null) {
			return sortField;
		}
		SelnoliaRequest req = SelnoliaAppEnv.getRequest();
		// A missing, empty or blank parameter returns null, so no re-sort is requested.
		String sortBy = req.getParameter("lineItemSortField");
		if (sortBy != null && !"".equals(sortBy.trim())) {
			// The raw code is kept on the request before parsing, so it is stored even when
			// parsing fails.
			req.setAttribute("lineItemSort", sortBy);
			try {
				Long sortByCode = new Long(sortBy);
				// Example: code 70 gives getName, and getSortOrder gives false for it; code 40
				// gives null, meaning there is no sort field.
				switch (sortByCode.intValue()) {
				case 10:
					sortBy = PRICE_METHOD_NAME;
					break; // SLCT_PRICE_LOW
				case 20:
					sortBy = PRICE_METHOD_NAME;
					break; // SLCT_PRICE_HIGH
				case 30:
					sortBy = "getKey";
					break; // SLCT_PRODUCTKEY
				case 40:
					sortBy = null;
					break; // SLCT_NONE
				case 50:
					sortBy = "getDepartment";
					break; // SLCT_CATEGORY
				case 60:
					sortBy = "getName";
					break; // SLCT_NAME_ASC
				case 70:
					sortBy = "getName";
					break; // SLCT_NAME_DESC
				case 80:
					sortBy = "getProductID";
					break; // SLCT_SKU_ASC
				case 90:
					sortBy = "getProductID";
					break; // SLCT_SKU_DESC
				}
			} catch (Exception e) {
				// A non-numeric value such as abc yields no sort field.
				sortBy = null;
			}
			return sortBy;
		}
		return null;
	}

	public boolean getSortOrder() {

		// Defaults to true when the parameter is missing, blank or not numeric.
		boolean sortOrder = true;
		SelnoliaRequest req = SelnoliaAppEnv.getRequest();
		String sortBy = req.getParameter("lineItemSortField");

		if (sortBy != null && !"".equals(sortBy.trim())) {
			try {
				Long sortByCode = new Long(sortBy);
				switch (sortByCode.intValue()) {
				case 10:
					sortOrder = true;
					break;
				case 20:
					sortOrder = false;
					break;// SLCT_PRICE_HIGH
				case 30:
					sortOrder = false;
					break;// SLCT_PRODUCTKEY
				case 40:
					sortOrder = true;
					break;// SLCT_NONE
				case 50:
					sortOrder = true;
					break;// SLCT_CATEGORY
				case 60:
					sortOrder = true;
					break;// SLCT_NAME_ASC
				case 70:
					sortOrder = false;
					break;// SLCT_NAME_DESC
				case 80:
					sortOrder = true;
					break;// SLCT_SKU_ASC
				case 90:
					sortOrder = false;
					break;// SLCT_SKU_DESC
				}
			} catch (Exception e) {
				sortBy = null;
			}

			return sortOrder;
		}
		return sortOrder;

	}
  
	/**
	 * Caches the sort field and returns false. A null result leaves the cache empty, so later
	 * calls keep reading the request.
	 */
	public boolean performSorting()
	{
		//Remember the sort field; no sorting is performed here
		sortField = getSortField();
		return false;
	}

	/**
	 * True whenever a sort field is cached or the request carries a code that maps to a getter.
	 */
	public boolean needsReSortingOfMajorLineItems()
	{
		//when there is need to re-sort lineItems
		if (getSortField() != null)
		{
			return true;
		}
		return false;
	}
	
	
}
