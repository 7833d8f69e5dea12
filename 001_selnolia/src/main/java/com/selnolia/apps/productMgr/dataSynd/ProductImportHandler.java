/*
 * Imports products from catalog XML: each ProductUpdate, ProductDelete or ProductRelationUpdate
 * element is parsed into a fresh product bean, its external IDs are mapped to internal ones
 * through the catalog's SKU authority, and the stored product with that ID is loaded for
 * comparison. The element name then selects an insert, full or incremental update, relation update
 * or deletion, all written through the base class transaction, and the listed relations are handed
 * to one sub-handler per relation kind. Per-element presence flags are filled during parsing and
 * read by the incremental updates, while the SKU authority is read from the catalog header once
 * and cached. init must run before process.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.appservices.configuredItem.ILineItemContainer;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.helper.PmMvcHelper;
import com.selnolia.api.appservices.productService.util.ISKUGenerator;
import com.selnolia.api.appservices.productService.util.NameResolutionServiceManager;
import com.selnolia.api.appservices.productService.util.NameResolutionServiceUtility;
import com.selnolia.api.appservices.productService.util.ProdMgrUtils;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.appservices.productService.deletionhandlers.IProductDeleteResponse;
import com.selnolia.appservices.productService.deletionhandlers.ProductDeletionHandlersManager;
import com.selnolia.bean.simple.ManufacturerBean;
import com.selnolia.bean.simple.PASKUMappingBean;
import com.selnolia.bean.simple.PASKUMappingListBean;
import com.selnolia.bean.simple.ProdAttAssignBean;
import com.selnolia.bean.simple.ProdAttAssignListBean;
import com.selnolia.bean.simple.ProductDeleteBean;
import com.selnolia.bean.simple.ProductRuleAssignmentBean;
import com.selnolia.bean.simple.ProductRuleAssignmentListBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Product Import handler
 */

public class ProductImportHandler extends ImportHandlerImpl
{
	/**
	 * Attribute names read from the ProductID element; their values give the manufacturer and the
	 * manufacturer SKU, and together they can generate a product ID when the ProductID text is
	 * empty.
	 */
	public static final String MFG_NAME_ATTR = "ManufacturerName";
	public static final String MFG_SKU_ATTR = "ManufacturerSKU";
	
	private static final Logger log = LogManager.getLogger(ProductImportHandler.class);

	/**
	 * Source of the catalog header element whose first Supplier child names the SKU authority; set
	 * in init and read only by getSKUAuthority.
	 */
	private DOMElementBuilder mCatalogHeaderHandler;
	/**
	 * SKU authority from the catalog header, worked out on the first getSKUAuthority call and then
	 * kept for the life of the handler, since process does not reset it.
	 */
	private String mXMLSKUAuthority;
	/**
	 * Type attribute of the Supplier Name element; the value "PartnerID" makes
	 * getInternalProductID look IDs up through partner SKU mappings.
	 */
	private String mAuthorityType;
	/**
	 * Host manufacturer name from the import context; an authority equal to it means external IDs
	 * are already internal.
	 */
	private String mHostSKUAuthority;
	/**
	 * Authority used when the catalog header's Supplier Name is empty.
	 */
	private String mDefaultSKUAuthority;

	/* Assembly, Config, Category, Supplier, Classification, RelatedProduct, Price handlers */
	private ImportHandlerAssemblyImpl mAssemblyHandler; 

	/**
	 * Besides handling assigned features, this handler's created-entity flag decides whether
	 * process reports a warning code.
	 */
	private ImportHandlerAssignedFeatureImpl mFeatureHandler;
	
	private ImportHandlerCategoryXProductImpl mCategoryXPHandler;

	private ImportHandlerClassficationImpl mClsHandler;

	private ImportHandlerRelatedProductImpl mRelatedProductHandler;
	
	private ImportHandlerSupplierImpl mSupplierHandler;

	private ImportHandlerResourceImpl mResourceHandler;

	private ImportHandlerAttributeAssignImpl mAssignedAttributesHandler;

	private ImportHandlerRuleSetAssignImpl mRuleSetAssignHandler;

	private ImportHandlerConfigImpl mConfigHandler;

	private ImportHandlerPriceImpl mPriceHandler;
	
	/**
	 * Presence flags: each is set to true by parseProductSelnoliaElement only when its element
	 * appears, so the incremental updates copy these fields only when the input named them,
	 * instead of testing the parsed value for null.
	 */
	private boolean mSellable = false;
	private boolean mValid = false;
	private boolean mService = false;
	private boolean mComponentType = false;
	private boolean mMinimumOrderQuantity = false;
	private boolean mProductStatusCode = false;
	private boolean mStartDate = false;
	private boolean mEndDate = false;
	private boolean mIncludeInModel = false;
	private boolean mSequenceNumber = false;
	private boolean mPickupable = false;
	private boolean mShippingDiscount = false;
	/**
	 * Three states: null when no ShippableFlag element appeared, otherwise the parsed value to
	 * copy in an incremental update.
	 */
	private Boolean mShippableFlag = null;
	/**
	 * Raw ProductID text as it appeared before mapping; used in the error result because the
	 * internal ID may not be known when a failure occurs.
	 */
	private String mExternalProductID = null;

	/**
	 * Create a ProductImportHandler 
	 */
	public ProductImportHandler()
	{
		// The three element names routed to this handler; process dispatches on the same names and
		// rejects any other.
		super.addHandledElementName("ProductUpdate");
		super.addHandledElementName("ProductDelete");
		super.addHandledElementName("ProductRelationUpdate");

		// Only the assembly handler is given a reference to this handler; the other sub-handlers
		// are built without arguments.
		mAssemblyHandler = new ImportHandlerAssemblyImpl(this);
		mCategoryXPHandler = new ImportHandlerCategoryXProductImpl();
		mClsHandler = new ImportHandlerClassficationImpl();
		mRelatedProductHandler = new ImportHandlerRelatedProductImpl();
		mSupplierHandler = new ImportHandlerSupplierImpl();
		mFeatureHandler = new ImportHandlerAssignedFeatureImpl();
		mResourceHandler = new ImportHandlerResourceImpl();
		mAssignedAttributesHandler = new ImportHandlerAttributeAssignImpl();
		mRuleSetAssignHandler = new ImportHandlerRuleSetAssignImpl();
		mConfigHandler = new ImportHandlerConfigImpl();
		mPriceHandler = new ImportHandlerPriceImpl();
	}

	/**
	 * Initializes the ProductImportHandler
	 * @param aContext the context for the ProductImportHandler
	 */
	public void init(ImportContext aContext)
	{
		// The base class and every sub-handler share the one import context; the fields read from
		// it afterwards are needed by getSKUAuthority, so process must not run before init.
		super.init(aContext);
		mAssemblyHandler.init(aContext);
		mCategoryXPHandler.init(aContext);
		mClsHandler.init(aContext);
		mRelatedProductHandler.init(aContext);
		mSupplierHandler.init(aContext);
		mFeatureHandler.init(aContext);
		mResourceHandler.init(aContext);
		mAssignedAttributesHandler.init(aContext);
		mRuleSetAssignHandler.init(aContext);
		mConfigHandler.init(aContext);
		mPriceHandler.init(aContext);
		
		mCatalogHeaderHandler = aContext.getCatalogHeaderHandler();
		mHostSKUAuthority = aContext.getManufacturerName();
		mDefaultSKUAuthority = aContext.getDefaultSKUAuthority();
	}

	/**
	 * Returns name of entity handled by this class.
	 * @return Name of handled entity.
	 */
	public String getEntityNameHandled ()
	  {
         // Returns the localized label for products from the product manager resource bundle.
         ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.productMgr.ProductMgrResourceBundle");
         return rb.getString("PRODUCT");
	  }
		    
	/**
	 * Processes an element for ProductImportHandler
	 * @param aSelnoliaElement the element to be processed
	 * @return the result of the ProductImportHandler
	 */
	public TLEImportResult process(Element aSelnoliaElement)
	{
		// The handler is reused for every element, so state left by the previous element is
		// cleared first; a stale flag would make an incremental update copy a field this element
		// never gave.
		mSellable = false;
		mValid = false;
		mService = false;
		mIncludeInModel = false;
		mSequenceNumber = false;
		mComponentType = false;
		mMinimumOrderQuantity = false;
		mProductStatusCode = false;
		mStartDate = false;
		mEndDate = false;
		mPickupable = false;
		mShippingDiscount = false;
		mShippableFlag = null;
		mExternalProductID = null;

		String productID = null;
		// Result action 3 stays in place when no branch succeeds; the other branches set 0 after
		// an insert, 1 after an update and 2 after a deletion.
		int resultAction = 3;
		// Cleared so the warning code at the end reflects only entities created while handling
		// this element.
		mFeatureHandler.setIsEntityCreated(false);
		
		try
		{
			// The element name selects the command and its Action attribute selects the mode, for
			// example Insert or IncUpdateOrInsert.
			String command = aSelnoliaElement.getNodeName();
			String action = aSelnoliaElement.getAttribute("Action");

			// Parsing maps external IDs and may throw, for example on an unmapped ID or a
			// non-numeric flag; every throw ends in the catch below.
			IBizProduct newPb = parseProductSelnoliaElement(aSelnoliaElement);
			productID = newPb.getProductID();

			// A missing ID can only come from mapping or generation yielding nothing, and no
			// product operation is possible without one.
			if (productID == null || productID.length() == 0)
			{
				throw new Exception("Product ID is missing.");
			}

			//
			// Check if the parent of a product has a valid
			// aggregate product id
			//
			String parentProductID = newPb.getParentProductID();
			if (parentProductID != null && parentProductID.length() > 0)
			{
				// The named parent is loaded by ID and must have the AGGREGATED component type, so
				// products nest only one level under aggregated products.
				IBizProduct parentBean = (IBizProduct)OMWrapper.getObjectByName
					("com.selnolia.api.appservices.productService.IBizProduct");
				parentBean.setProductID(parentProductID);
				parentBean.restoreAndReturnBoolean();
				if (!parentBean.getComponentType().equals(IBizProduct.AGGREGATED))
				{
					throw new Exception
						("Parent product \"" + parentProductID + 
						 "\" of \"" + productID + 
						 "\" is not an Aggregated Product.");
				}
			}

			//
			// Aggregated Products can not have supersededProduct.
			//
			if (newPb.getComponentType().equals(IBizProduct.AGGREGATED) &&
				newPb.getSupersedingProductID() != null)
			{
				throw new Exception("Aggregated Product cannot be superseded!");
			}
			//
			// Aggregated Products can not have parent
			//
			if (newPb.getComponentType().equals(IBizProduct.AGGREGATED) &&
				newPb.getParentProductID() != null)
			{
				throw new Exception("Aggregated Product cannot have parent!");
			}

			// Null when no product with this ID is stored; each handler uses that to choose
			// between insert, error and update.
			IBizProduct oldPb = getProductBean(productID);
			
			if (command.equals("ProductUpdate"))
			{
				resultAction = handleProductUpdate(action,newPb,oldPb,aSelnoliaElement);
			}
			else if (command.equals("ProductDelete"))
			{
				resultAction = handleProductDelete(newPb,oldPb,aSelnoliaElement);
				// handleProductDelete returns 3 only when deleteProduct refused the deletion,
				// because of the product's status or a deletion handler's veto; this is reported
				// with result code 2 and a fixed message.
				if (resultAction == 3) {	
					return new TLEImportResult(productID, resultAction, 2, "Product is in use and cannot be deleted."); 	
				}
			}
			else if (command.equals("ProductRelationUpdate"))
			{
				resultAction = handleProductRelationUpdate(action,newPb,oldPb,aSelnoliaElement);
			}
			else
			{
				throw new Exception("Unknown Action");
			}
		}
		catch(Throwable t)
		{
			// Any failure, including runtime errors, becomes a result with action 3, code 2 and
			// the stack trace as its message; the external ID is used because productID may still
			// be null.
			StringWriter writer = new StringWriter();
			t.printStackTrace(new PrintWriter(writer));
			return new TLEImportResult(mExternalProductID, 3, 2, writer.toString());
		}

		//
		// Report a warning if the feature handler
		// created a new entity.
		//
		int resultCode = mFeatureHandler.isEntityCreated() ? 1 : 0;

		// Result code 1 marks a warning when the feature handler created an entity during this
		// element, otherwise 0, with an empty message.
		return new TLEImportResult(productID,resultAction,resultCode,"");

		
	}	
		
	/**
	 * Returns IBizProduct according to ProductID
	 */
	protected IBizProduct getProductBean(String aProductID) throws Exception
	{
		// Creates a product bean through the object manager and restores it by ID; returns null
		// when the restore reports no stored record.
		IBizProduct pb = (IBizProduct)OMWrapper.getObjectByName
			("com.selnolia.api.appservices.productService.IBizProduct");
		pb.setProductID(aProductID);
		if (pb.restoreAndReturnBoolean())
		{
			return pb;
		}
		return null;
	}

	/**
	 * Check the supersession loops
	 */
	protected void checkSupersessionLoop(IBizProduct aBean) throws Exception
	{
		// Loop detection is left to the bean; a loop aborts the import of this element with an
		// exception.
		if (aBean.checkSupersessionLoop())
		{
			throw new Exception("Supersession loop exists in product " + aBean.getProductID());
		}
	}
	
	/**
	 * Handles a ProductUpdate command for the given action
	 */
	protected int handleProductUpdate(String aAction,IBizProduct aNewPb,IBizProduct aOldPb,Element aSelnoliaElement) throws Exception
	{
		// Writes the product for the Action mode and then updates relations and localized fields
		// for the written bean. With an unrecognised action targetBean stays null, so
		// updateRelations throws "Product does not exist" and nothing is written.
		int resultAction = 3;
		IBizProduct targetBean = null;
		// Insert requires that no product with this ID is stored yet.
		if (aAction.equals("Insert"))
		{
			// Create Product Info Record
			if (aOldPb != null)
			{
				throw new Exception("Product " + aOldPb.getProductID() + " already exist");
			}
			// The first argument is passed as null and the write joins the base class transaction,
			// as every write in the update paths does.
			aNewPb.insert(null, super.getTransaction());
			targetBean = aNewPb;
			resultAction = 0;
		}
		else if (aAction.equals("FullUpdate"))
		{
			// FullUpdate writes the parsed bean in place of the stored one, so fields missing from
			// the element take whatever the parsed bean holds instead of the stored values.
			if (aOldPb == null)
			{
				throw new Exception("Product " + aNewPb.getProductID() + " does not exist");
			}
			// Manufacturer key and SKU may be filled in when stored empty but may not be changed;
			// a mismatch throws before anything is written.
			checkMfgNameAndSku(aOldPb, aNewPb);
			checkSupersessionLoop(aNewPb);
			// The stored resource key is copied onto the parsed bean so the update keeps it;
			// updateRelations later passes this key to the resource handler.
			aNewPb.setResourceKey(aOldPb.getResourceKey());
			aNewPb.update(null, super.getTransaction());
			targetBean = aNewPb;
			resultAction = 1;
		}
		else if (aAction.equals("IncUpdate"))
		{
			// IncUpdate merges only the fields the element supplied onto the stored product and
			// writes the stored bean.
			if (aOldPb == null)
			{
				throw new Exception("Product " + aNewPb.getProductID() + " does not exist");
			}
			checkMfgNameAndSku(aOldPb, aNewPb);

			// Object fields are copied when the parsed value is non-null, so an incremental update
			// can set them but cannot clear them.
			if (aNewPb.getName() != null)
			{
				aOldPb.setName(aNewPb.getName());
			}
			if (aNewPb.getDescription() != null)
			{
				aOldPb.setDescription(aNewPb.getDescription());
			}
			if (aNewPb.getImage() != null)
			{
				aOldPb.setImage(aNewPb.getImage());
			}
			if (aNewPb.getDataSheet() != null)
			{
				aOldPb.setDataSheet(aNewPb.getDataSheet());
			}
			if (aNewPb.getLargeImage() != null)
			{
				aOldPb.setLargeImage(aNewPb.getLargeImage());
			}
			if (aNewPb.getKeyProductData() != null)
			{
				aOldPb.setKeyProductData(aNewPb.getKeyProductData());
			}
			// Component type is tested through its presence flag because the parsed bean may hold
			// a value even when the element was absent.
			if (mComponentType == true)
			{
				aOldPb.setComponentType(aNewPb.getComponentType());
			}
			if (aNewPb.getComponentSubType() != null)
			{
				aOldPb.setComponentSubType(aNewPb.getComponentSubType());
			}
			if (aNewPb.getUnitOfMeasureCode() != null)
			{
				aOldPb.setUnitOfMeasureCode(aNewPb.getUnitOfMeasureCode());
			}
			if (aNewPb.getQtyPerUnit() != null)
			{
				aOldPb.setQtyPerUnit(aNewPb.getQtyPerUnit());
			}
			if (aNewPb.getSupersedingProductID() != null)
			{
				aOldPb.setSupersedingProductID(aNewPb.getSupersedingProductID());
			}
			if (aNewPb.getParentProductID() != null)
			{
				aOldPb.setParentProductID(aNewPb.getParentProductID());
			}
			if (aNewPb.getLeadTime() != null)
			{
				aOldPb.setLeadTime(aNewPb.getLeadTime());
			}
			if (mSellable == true)
			{
				aOldPb.setSellableFlag(aNewPb.getSellableFlag());
			}
			if (mValid == true)
			{
				aOldPb.setValidFlag(aNewPb.getValidFlag());
			}
			if (mService == true)
			{
				aOldPb.setServiceFlag(aNewPb.getServiceFlag());
			}
			if (mIncludeInModel == true)
			{
				aOldPb.setIncludeInModelFlag(aNewPb.getIncludeInModelFlag());
			}
			if (mSequenceNumber == true)
			{
				aOldPb.setSequenceNumber(aNewPb.getSequenceNumber());
			}
			if (mStartDate == true)
			{
				aOldPb.setStartDate(aNewPb.getStartDate());
			}
			if (mEndDate == true)
			{
				aOldPb.setEndDate(aNewPb.getEndDate());
			}
			// The audit fields also come from the element when given: user names were already
			// resolved to keys during parsing.
			if (aNewPb.getUpdatedBy() != null)
			{
				aOldPb.setUpdatedBy(aNewPb.getUpdatedBy());
			}
			if (aNewPb.getCreateDate() != null)
			{
				aOldPb.setCreateDate(aNewPb.getCreateDate());
			}
			if (aNewPb.getCreatedBy() != null)
			{
				aOldPb.setCreatedBy(aNewPb.getCreatedBy());
			}
			if (mMinimumOrderQuantity == true)
			{
				aOldPb.setMinimumOrderQuantity(aNewPb.getMinimumOrderQuantity());
			}
			if (mProductStatusCode == true)
			{
				aOldPb.setProductStatusCode(aNewPb.getProductStatusCode());
			}
			// Like the fields above, these flags are copied only when their elements appeared in
			// the input.
			if (mPickupable == true)
			{
				aOldPb.setPickupableFlag(aNewPb.getPickupableFlag());
			}
			if (mShippingDiscount == true)
			{
				aOldPb.setShippingDiscountFlag(aNewPb.getShippingDiscountFlag());
			}
			// Shippable uses its own three-state field: null means the element was absent and the
			// stored flag is kept.
			if (mShippableFlag != null)
			{
				aOldPb.setShippableFlag(mShippableFlag);
			}

			// The loop check runs on the merged bean because the superseding ID may come from
			// stored data rather than from this element.
			checkSupersessionLoop(aOldPb);
			// Additional fields are merged before the parent handling and the single update call,
			// so all of these changes are saved together.
			updateAdditionalFields(aNewPb, aOldPb);
			// A ParentProductID element with null text clears the parent, which the non-null copy
			// above cannot do.
			handleParentUpdate(aOldPb, aSelnoliaElement);
			aOldPb.update(null, super.getTransaction());
			targetBean = aOldPb;
			resultAction = 1;
		}
		else if (aAction.equals("FullUpdateOrInsert"))
		{
			// Create Product Info Record
			if (aOldPb == null)
			{
				aNewPb.insert(null, super.getTransaction());
				targetBean = aNewPb;
				resultAction = 0;
			}
			else
			{
				checkMfgNameAndSku(aOldPb, aNewPb);
				checkSupersessionLoop(aNewPb);
				aNewPb.setResourceKey(aOldPb.getResourceKey());
				aNewPb.update(null, super.getTransaction());
				targetBean = aNewPb;
				resultAction = 1;
			}
		}
		else if (aAction.equals("IncUpdateOrInsert"))
		{
			// IncUpdateOrInsert inserts the parsed bean when absent; otherwise it repeats the
			// IncUpdate merge field for field, so the two blocks have to be changed together.
			if (aOldPb == null)
			{
				aNewPb.insert(null, super.getTransaction());
				targetBean = aNewPb;
				resultAction = 0;
			}
			else
			{
				checkMfgNameAndSku(aOldPb, aNewPb);

				if (aNewPb.getName() != null)
				{
					aOldPb.setName(aNewPb.getName());
				}
				if (aNewPb.getDescription() != null)
				{
					aOldPb.setDescription(aNewPb.getDescription());
				}
				if (aNewPb.getImage() != null)
				{
					aOldPb.setImage(aNewPb.getImage());
				}
				if (aNewPb.getDataSheet() != null)
				{
					aOldPb.setDataSheet(aNewPb.getDataSheet());
				}
				if (aNewPb.getLargeImage() != null)
				{
					aOldPb.setLargeImage(aNewPb.getLargeImage());
				}
				if (aNewPb.getKeyProductData() != null)
				{
					aOldPb.setKeyProductData(aNewPb.getKeyProductData());
				}
				if (mComponentType == true)
				{
					aOldPb.setComponentType(aNewPb.getComponentType());
				}
				if (aNewPb.getComponentSubType() != null)
				{
					aOldPb.setComponentSubType(aNewPb.getComponentSubType());
				}
				if (aNewPb.getUnitOfMeasureCode() != null)
				{
					aOldPb.setUnitOfMeasureCode(aNewPb.getUnitOfMeasureCode());
				}
				if (aNewPb.getQtyPerUnit() != null)
				{
					aOldPb.setQtyPerUnit(aNewPb.getQtyPerUnit());
				}
				if (aNewPb.getSupersedingProductID() != null)
				{
					aOldPb.setSupersedingProductID(aNewPb.getSupersedingProductID());
				}
				if (aNewPb.getParentProductID() != null)
				{
					aOldPb.setParentProductID(aNewPb.getParentProductID());
				}
				if (aNewPb.getLeadTime() != null)
				{
					aOldPb.setLeadTime(aNewPb.getLeadTime());
				}
				if (mSellable == true)
				{
					aOldPb.setSellableFlag(aNewPb.getSellableFlag());
				}
				if (mValid == true)
				{
					aOldPb.setValidFlag(aNewPb.getValidFlag());
				}
				if (mService == true)
				{
					aOldPb.setServiceFlag(aNewPb.getServiceFlag());
				}
				if (mIncludeInModel == true)
				{
					aOldPb.setIncludeInModelFlag(aNewPb.getIncludeInModelFlag());
				}
				if (mSequenceNumber == true)
				{
					aOldPb.setSequenceNumber(aNewPb.getSequenceNumber());
				}
				if (mStartDate == true)
				{
					aOldPb.setStartDate(aNewPb.getStartDate());
				}
				if (mEndDate == true)
				{
					aOldPb.setEndDate(aNewPb.getEndDate());
				}
				if (aNewPb.getUpdatedBy() != null)
				{
					aOldPb.setUpdatedBy(aNewPb.getUpdatedBy());
				}
				if (aNewPb.getCreateDate() != null)
				{
					aOldPb.setCreateDate(aNewPb.getCreateDate());
				}
				if (aNewPb.getCreatedBy() != null)
				{
					aOldPb.setCreatedBy(aNewPb.getCreatedBy());
				}
				if (mMinimumOrderQuantity == true)
				{
					aOldPb.setMinimumOrderQuantity(aNewPb.getMinimumOrderQuantity());
				}
				if (mProductStatusCode == true)
				{
					aOldPb.setProductStatusCode(aNewPb.getProductStatusCode());
				}
				if (mPickupable == true)
				{
					aOldPb.setPickupableFlag(aNewPb.getPickupableFlag());
				}
				if (mShippingDiscount == true)
				{
					aOldPb.setShippingDiscountFlag(aNewPb.getShippingDiscountFlag());
				}
				if (mShippableFlag != null)
				{
					aOldPb.setShippableFlag(mShippableFlag);
				}

				checkSupersessionLoop(aOldPb);
				updateAdditionalFields(aNewPb, aOldPb);
				handleParentUpdate(aOldPb, aSelnoliaElement);
				aOldPb.update(null, super.getTransaction());
				targetBean = aOldPb;
				resultAction = 1;
			}
		}

		// Update Relation
		updateRelations(aAction,targetBean,aSelnoliaElement);

		//
		// Update Localized Fields
		//
		super.updateLocalizedFields(aSelnoliaElement, targetBean.getProductID());

		return resultAction;
	}

	/**
	 * Update all Relations
	 */
	protected void updateRelations(String aAction,IBizProduct aProductBean,Element aSelnoliaElement) throws Exception
	{
		
		// Categories, suppliers and configuration are parsed before the null check, so a parse
		// failure is reported ahead of a missing product.
		Vector categorys = mCategoryXPHandler.parsePath(aSelnoliaElement);

		List suppliers = mSupplierHandler.parseSupplierSelnoliaElement(aSelnoliaElement);

		ILineItemContainer configCtnr = mConfigHandler.parseConfigurationSelnoliaElement(aSelnoliaElement);
		
		if (aProductBean == null)
		{
			throw new Exception("Product does not exist");
		}
		
		// The same ID is passed to every sub-handler so all relations attach to the product that
		// was just written.
		String productID = aProductBean.getProductID();		

		//
		// Make sure that child product of aggregate product
		// does not belong to any category
		//
		if (aProductBean.getParentProductID() != null &&
			categorys != null &&
			categorys.size() > 0)
		{
			// A product with a parent belongs to an aggregated product and is rejected if the
			// element lists any category path.
			throw new Exception("Child product of Aggregated Product can not belong to any category!");
		}

		// update assembly relations
		mAssemblyHandler.handleAssemblyRelationUpdate(productID,aSelnoliaElement);

		// update classification relations
		mClsHandler.handleClassficationCodeRelationUpdate(productID,aSelnoliaElement);
		
		// update price relations
		mPriceHandler.handlePriceRelationUpdate(aProductBean,aSelnoliaElement);

		// update resource relations
		mResourceHandler.handleResourceRelationUpdate(aProductBean.getResourceKey(),aSelnoliaElement,aProductBean.getResources());

		// update Assigned Attribute relations
		mAssignedAttributesHandler.handleAttAssignRelationUpdate(
							aProductBean.getProductID(),
							aSelnoliaElement,
							getAssignedAttributes(aProductBean.getProductID()));

		// update Assigned Rule Set relations
		mRuleSetAssignHandler.handleAssignedRuleSetRelationUpdate(
									aProductBean.getProductID(),
									aSelnoliaElement,
									getRuleSetAssignments(aProductBean.getProductID()));

		// update simple relations
		if (aAction.equals("Insert"))
		{
		    // Only the category, supplier and configuration handlers have a method per action; the
		    // assembly, classification, price, resource, attribute, rule set, feature and
		    // related-product handlers make the same call whatever the action.
		    mCategoryXPHandler.insertProduct(productID,categorys);
		    mSupplierHandler.insertSupplier(productID,suppliers);
		    mConfigHandler.insertConfig(aProductBean,configCtnr);
	    }
		else if (aAction.equals("FullUpdate"))
		{
			mCategoryXPHandler.fullUpdateProduct(productID,categorys,aSelnoliaElement);
		    mSupplierHandler.fullUpdateSupplier(productID,suppliers);
		    mConfigHandler.fullUpdateConfig(aProductBean,configCtnr);
		}
		else if (aAction.equals("IncUpdate"))
		{
			mCategoryXPHandler.incUpdateProduct(productID,categorys,aSelnoliaElement);
		    mSupplierHandler.incUpdateSupplier(productID,suppliers);
		    mConfigHandler.incUpdateConfig(aProductBean,configCtnr);
		}
		else if (aAction.equals("FullUpdateOrInsert"))
		{
			mCategoryXPHandler.fullUpdateOrInsertProduct(productID,categorys,aSelnoliaElement);
		    mSupplierHandler.fullUpdateOrInsertSupplier(productID,suppliers);
		    mConfigHandler.fullUpdateOrInsertConfig(aProductBean,configCtnr);
		}
		else if (aAction.equals("IncUpdateOrInsert"))
		{
			mCategoryXPHandler.incUpdateOrInsertProduct(productID,categorys,aSelnoliaElement);
		    mSupplierHandler.incUpdateOrInsertSupplier(productID,suppliers);
		    mConfigHandler.incUpdateOrInsertConfig(aProductBean,configCtnr);
		}
		

		// update Assigned Feature relations
		mFeatureHandler.handleAssignedFeatureRelationUpdate(productID,aSelnoliaElement);

		// update related product relations
		mRelatedProductHandler.handleRelatedProductRelationUpdate(productID,aSelnoliaElement);
	}

	/**
	 * Returns the Assigned RuleSets in the HashMap
	 */
	private HashMap getRuleSetAssignments(String productID) throws ICCException
	{
		// Maps each stored rule set assignment of the product by its rule set key; if two share a
		// key the later one from the iterator replaces the earlier.
		HashMap m = new HashMap();
		ProductRuleAssignmentListBean lb = (ProductRuleAssignmentListBean)
			OMWrapper.getObjectByName("com.selnolia.bean.simple.ProductRuleAssignmentListBean");
		// The query selects rows whose ProductId equals the given ID, with a fresh data context.
		lb.restore(new DataContext(), QueryHelper.newWhereClause(
			"ProductId", DsQueryOperators.EQUALS, productID));
		ListIterator li = lb.getIterator();
		while(li.hasNext())
		{
			ProductRuleAssignmentBean bean = (ProductRuleAssignmentBean)li.next();
			m.put(bean.getRuleSetKey(), bean);
		}
		return m;
	}

	/**
	 * Returns the Assigned Attributes in the HashMap
	 */
	private HashMap getAssignedAttributes(String productID) throws ICCException
	{
		// Maps each stored attribute assignment of the product by its attribute ID; on a repeated
		// ID the later one replaces the earlier.
		HashMap m = new HashMap();
		ProdAttAssignListBean lb = (ProdAttAssignListBean)
			OMWrapper.getObjectByName("com.selnolia.bean.simple.ProdAttAssignListBean");
		lb.restore(new DataContext(), QueryHelper.newWhereClause(
			"AttAssignProdId",
			DsQueryOperators.EQUALS,
			productID));
		ListIterator li = lb.getIterator();
		while(li.hasNext())
		{
			ProdAttAssignBean bean = (ProdAttAssignBean)li.next();
			m.put(bean.getAttAssignAttId(), bean);
		}
		return m;
	}

	/**
	 * Update Product Relations
	 */
	protected int handleProductRelationUpdate(String aAction,IBizProduct aNewPb,IBizProduct aOldPb,Element aSelnoliaElement) throws Exception
	{
		// Changes only the supersession and parent links and the listed relations; the product
		// must already exist and the result is always 1.
		if (aOldPb == null)
		{
			throw new Exception("Product does not exist");
		}

		String ssProductID = aNewPb.getSupersedingProductID();
		String parentProductID = aNewPb.getParentProductID();
		
		// The Insert and incremental modes set a link only when the element gives it, so an absent
		// link keeps its stored value.
		if (aAction.equals("Insert") ||
		    aAction.equals("IncUpdate") ||
		    aAction.equals("IncUpdateOrInsert"))
		{
			if (ssProductID != null)
			{
				aOldPb.setSupersedingProductID(ssProductID);
			}
			if (parentProductID != null)
			{
				aOldPb.setParentProductID(parentProductID);
			}
			aOldPb.update(null, super.getTransaction());
		}
		else if (aAction.equals("FullUpdate") ||
				 aAction.equals("FullUpdateOrInsert"))
		{
			// The full modes always write both links, so an element without SupersedingProductID
			// or ParentProductID clears that link.
			aOldPb.setSupersedingProductID(ssProductID);
			aOldPb.setParentProductID(parentProductID);
			aOldPb.update(null, super.getTransaction());
		}
		
		// Update Relation
		updateRelations(aAction,aOldPb,aSelnoliaElement);

		return 1;
	}

	/**
	 * Delete Product 
	 */
	protected int handleProductDelete(IBizProduct aNewPb,IBizProduct aOldPb,Element aSelnoliaElement) throws Exception
	{
		// A delete element removes whatever it lists: supersession or parent links, individual
		// relations, or, when it lists nothing, the whole product.
		if (aOldPb == null)
		{
			throw new Exception("Product does not exist");
		}

		boolean bDeleteProduct = true;
		String ssProductID = aNewPb.getSupersedingProductID();
		String parentProductID = aNewPb.getParentProductID();
		// A given superseding ID must equal the stored one; it is then cleared and the product
		// itself is kept.
		if (ssProductID != null)
		{
			String oldssPID = aOldPb.getSupersedingProductID();
			if (!ssProductID.equals(oldssPID))
			{
				throw new Exception("Superseding Product " + ssProductID + "is not assigned to " + aOldPb.getProductID());
			}
			aOldPb.setSupersedingProductID(null);
			aOldPb.update(null, super.getTransaction());
			bDeleteProduct = false;
		}
		// The same rule applies to the parent link: it must match, is cleared, and the product is
		// kept.
		if (parentProductID != null)
		{
			String oldPPID = aOldPb.getParentProductID();
			if (!parentProductID.equals(oldPPID))
			{
				throw new Exception("Parent Product " + parentProductID + "is not assigned to " + aOldPb.getProductID());
			}
			aOldPb.setParentProductID(null);
			aOldPb.update(null, super.getTransaction());
			bDeleteProduct = false;
		}

		String productID = aOldPb.getProductID();
		
		// Every relation list is parsed from the element; each sub-handler then deletes only the
		// entries it was given.
		Vector assemblyKeys = mAssemblyHandler.parseAssemblyItemNumberSelnoliaElement(aSelnoliaElement);

		Vector categorys = mCategoryXPHandler.parsePath(aSelnoliaElement);

		Vector classfications = mClsHandler.parseClassficationCodeSelnoliaElement(aSelnoliaElement);

		List relatedProducts = mRelatedProductHandler.parseRelatedProductSelnoliaElement(aSelnoliaElement);

		List suppliers = mSupplierHandler.parseSupplierSelnoliaElement(aSelnoliaElement);

		Vector featureKeys = mFeatureHandler.parseAssignedFeatureSelnoliaElement(aSelnoliaElement,false);

		Vector resources = mResourceHandler.parseResourceTypeSelnoliaElement(aSelnoliaElement);

		HashMap[] assignedAttributes = mAssignedAttributesHandler.parseAttAssignSelnoliaElement(aSelnoliaElement);

		Vector ruleAssignments = mRuleSetAssignHandler.parseAssignedRuleSetSelnoliaElement(aSelnoliaElement,productID);

		ILineItemContainer configCtnr = mConfigHandler.parseConfigurationSelnoliaElement(aSelnoliaElement);

		NodeList price = mPriceHandler.parsePriceSelnoliaElement(aSelnoliaElement);
		
		// Delete Assembly Item # / SKU Assignments
		mAssemblyHandler.deleteAssembly(productID,assemblyKeys);

		// Delete Category Assignments
		mCategoryXPHandler.deleteProduct(productID,categorys);

		// Delete Classification Assignments
		mClsHandler.deleteClassficationCode(productID,classfications);

		// Delete Related Product Assignments
		mRelatedProductHandler.deleteRelatedProduct(productID,relatedProducts);

		// Delete Supplier Assignments
		mSupplierHandler.deleteSupplier(productID,suppliers);

		// Delete Product Features
		mFeatureHandler.deleteAssignedFeature(productID,featureKeys);

		// Delete Assigned Resources
		mResourceHandler.deleteResources(resources,aOldPb.getResources());

		// Delete Assigned Atributes
		mAssignedAttributesHandler.deleteAttAssigns(assignedAttributes,getAssignedAttributes(productID));

		// Delete Assigned Rule Sets
		mRuleSetAssignHandler.deleteAssignedRuleSets(ruleAssignments,getRuleSetAssignments(productID));

		// Delete Configuration Assignment
		mConfigHandler.deleteConfig(aOldPb,configCtnr);

		// Delete Price(s)
		mPriceHandler.deletePrice(aOldPb, price);

		// If the element listed any relation entry, only those entries were removed and the
		// product is kept; for example an element with one Category path and nothing else deletes
		// that assignment only.
		if (assemblyKeys.size() > 0 ||
			categorys.size() > 0 ||
			classfications.size() > 0 ||
			featureKeys.size() > 0 ||
			resources.size() > 0 ||
			configCtnr != null ||
			price.getLength() != 0 ||
			relatedProducts.size() > 0 ||
			ruleAssignments.size() > 0 ||
			hasEntries(assignedAttributes) ||
			suppliers.size() > 0)
		{
			bDeleteProduct = false;
		}

		// Delete Product
		if (bDeleteProduct)
		{
			// Returns 2 when the product was deleted and 3 when deleteProduct refused; 1 means
			// only links or relations were removed.
			if(deleteProduct(aOldPb)){
				return 2;
			}
			return 3;
		}

		return 1;
	}

	/**
	 * Returns true if any of the given maps holds an entry
	 */
	private boolean hasEntries(HashMap[] aMaps)
	{
		// A null array, or one whose maps are all null or empty, counts as no entries.
		if (aMaps != null)
		{
			for (int i = 0; i < aMaps.length; i++)
			{
				if (aMaps[i] != null && !aMaps[i].isEmpty())
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Parse Product Element
	 */
	protected IBizProduct parseProductSelnoliaElement(Element aSelnoliaElement) throws Exception
	{
		// Builds a product bean from the element's direct children, owned by the current user with
		// that user role's default ACL key.
		IBizProduct pb = (IBizProduct)OMWrapper.getObjectByName
			("com.selnolia.api.appservices.productService.IBizProduct");

                // set the user acl keys
                SelnoliaAppEnv.getCurrentSession();
                // The current session is fetched before the current user; the user's key becomes
                // the owner and the role's default ACL key the access key.
                User user = User.getCurrentUser();
	        Long aclkey = PmMvcHelper.getDefaultACLKeyForUserRole(user);
                pb.setOwnedBy(user.getUserKey());
                pb.setAccessKey(aclkey);

		// Only direct child elements are read; text nodes and unknown element names are skipped,
		// and a repeated element overwrites the earlier value.
		for (Node child = aSelnoliaElement.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element)
			{
				String name = child.getNodeName();
				String value = super.getTextValue(child);
				if (name.equals("ProductID"))
				{
					// The raw text is kept for error results before mapping, which may throw.
					mExternalProductID = value;
					value = getInternalProductID(value);
					String mfgName = ((Element)child).getAttribute(MFG_NAME_ATTR);
					String mfgSKU = ((Element)child).getAttribute(MFG_SKU_ATTR);
					Long mfgKey = null;
					// A blank manufacturer name gives no bean, so the manufacturer key is set to
					// null.
					ManufacturerBean mfgBean = getMfgBeanFromName(mfgName);
					if (mfgBean != null) {
						mfgKey = mfgBean.getMfgKey();
					}
					pb.setMfgKey(mfgKey);
					pb.setMfgSKU(mfgSKU);
					// The mapped ID is used when non-empty; otherwise one is generated from
					// manufacturer and manufacturer SKU. Under the host authority an empty
					// ProductID maps to itself and reaches generation, while under other
					// authorities getInternalProductID already throws on an empty ID.
					if (value != null && value.length() > 0) {
						pb.setProductID(value);
					} else {
						//
						// Figure the product ID from manufacturer name & manufacturer sku.
						//
						if (mfgName == null || mfgName.length() <= 0 ||
								mfgSKU == null || mfgSKU.length() <= 0) {
							throw new Exception("Unable to generate ProductID - missing ManufacturerName or ManufacturerSKU");
						}
						ISKUGenerator skuGenerator = (ISKUGenerator)
							OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.util.ISKUGenerator");
						pb.setProductID(skuGenerator.generateSKU(mfgBean, mfgSKU));
					}
				}
				// Name Element
				else if (name.equals("Name"))
				{
					pb.setName(value);
				}
				// Description Element
				else if (name.equals("Description"))
				{
					pb.setDescription(value);
				}
				// Product Component Type
				else if (name.equals("ComponentType"))
				{
					// Numeric fields use new Long or new BigDecimal on the text, so non-numeric
					// text throws and process turns that into an error result.
					pb.setComponentType(new Long(value));
					mComponentType = true;
				}
				// Product Component Sub Type
				else if (name.equals("ComponentSubType"))
				{
					pb.setComponentSubType(new Long(value));
				}
				// Product Quantity per Unit
				else if (name.equals("QtyPerUnit"))
				{
					pb.setQtyPerUnit(new BigDecimal(value));
				}
				// Superseding Product ID
				else if (name.equals("SupersedingProductID"))
				{
					// Superseding and parent IDs are external IDs too and are mapped through the
					// same SKU authority as ProductID.
					value = getInternalProductID(value);
					pb.setSupersedingProductID(value);
				}
				// Parent Product ID
				else if (name.equals("ParentProductID"))
				{
					value = getInternalProductID(value);
					pb.setParentProductID(value);
				}
				// Lead Time
				else if (name.equals("LeadTime"))
				{
					pb.setLeadTime(new Long(value));
				}
				// Sellable Flag
				else if (name.equals("SellableFlag"))
				{
					pb.setSellableFlag(new Long(value));
					mSellable = true;
				}
				// Valid Flag
				else if (name.equals("ValidFlag"))
				{
					pb.setValidFlag(new Long(value));
					mValid = true;
				}
				// Service Flag
				else if (name.equals("ServiceFlag"))
				{
					pb.setServiceFlag(new Long(value));
					mService = true;
				}
				// Model (visual) flag
				else if (name.equals("IncludeInModel"))
				{
					pb.setIncludeInModelFlag(new Long(value));
					mIncludeInModel = true;
				}
				// Sequence Number
				else if (name.equals("SequenceNumber"))
				{
					pb.setSequenceNumber(new Long(value));
					mSequenceNumber = true;
				}
				// Minimum Order Quantity flag
				else if (name.equals("MinimumOrderQuantity"))
				{
					pb.setMinimumOrderQuantity(new Long(value));
					mMinimumOrderQuantity = true;
				}
				// Product Status Code
				else if (name.equals("ProductStatusCode"))
				{
					pb.setProductStatusCode(new Long(value));
					mProductStatusCode = true;
				}
				// Start Date
				else if (name.equals("StartDate"))
				{
					// Start dates are parsed with the flag true and every other date with false,
					// as ProdMgrUtils.parseTS expects.
					pb.setStartDate(ProdMgrUtils.parseTS(true,value));
					mStartDate = true;
				}
				// End Date
				else if (name.equals("EndDate"))
				{
					pb.setEndDate(ProdMgrUtils.parseTS(false,value));
					mEndDate = true;
				}
				// Update Date
				else if (name.equals("UpdateDate"))
				{
					pb.setUpdateDate(ProdMgrUtils.parseTS(false,value));
				}
				// Updated By
				else if (name.equals("UpdatedBy"))
				{
					// User names are resolved to user keys through the name resolution service; an
					// unknown name fails the element.
					NameResolutionServiceManager nsmanager = NameResolutionServiceManager.getInstance();
					Object key = nsmanager.getKeyFromName("UserName",value);
					if (key == null)
					{
						throw new Exception("Unknown user name in UpdatedBy field");
					}
					pb.setUpdatedBy((Long)key);
				}
				// Create Date
				else if (name.equals("CreateDate"))
				{
					pb.setCreateDate(ProdMgrUtils.parseTS(false,value));
				}
				// Created By
				else if (name.equals("CreatedBy"))
				{
					NameResolutionServiceManager nsmanager = NameResolutionServiceManager.getInstance();
					Object key = nsmanager.getKeyFromName("UserName",value);
					if (key == null)
					{
						throw new Exception("Unknown user name in CreatedBy field");
					}
					pb.setCreatedBy((Long)key);
				}
				else if (name.equals("PickupableFlag"))
				{
					// new Boolean gives true only for the text "true", ignoring case; any other
					// text, such as "yes" or "1", gives false.
					pb.setPickupableFlag(new Boolean(value));
					mPickupable = true;
				}
				else if (name.equals("ShippingDiscountFlag"))
				{
					pb.setShippingDiscountFlag(new Boolean(value));
					mShippingDiscount = true;
				}
				else if (name.equals("ShippableFlag"))
				{
					pb.setShippableFlag(new Boolean(value));
					// Kept in a field as well because the incremental updates copy ShippableFlag
					// only when this element appeared.
					mShippableFlag = Boolean.valueOf(value);
				}
				else if (name.equals("ModelPath"))
				{
					// The model path name must resolve to a key; an unknown name fails the
					// element.
					NameResolutionServiceManager nsmanager = NameResolutionServiceManager.getInstance();
					Object key = nsmanager.getKeyFromName("ModelPathName",value);
					if (key == null)
					{
						throw new Exception("Unknown Model Path name in ModelPath field");
					}
					pb.setModelKey((Long)key);
				}
				else if (name.equals("MaintenanceModelPath"))
				{
					NameResolutionServiceManager nsmanager = NameResolutionServiceManager.getInstance();
					Object key = nsmanager.getKeyFromName("ModelPathName",value);
					// An unknown maintenance model path is accepted only when the text is null or
					// blank, which leaves the key unset.
					if (key != null)
					{
						pb.setServiceMaintenanceModelKey((Long)key);
					}
					else if ((value != null) && !("".equals(value.trim())))
					{ 
						throw new Exception("Unknown Model Path name in MaintenanceModelPath field");
					}
				}
			}
		}

		//
		// Parse Localized fields
		//
		String defLocale = super.getImportContext().getServerDefaultLanguage();
		parseForLocale(aSelnoliaElement, pb, defLocale);
		String uom = getLocaleValue(aSelnoliaElement, "UnitOfMeasure", defLocale);
		if (uom != null)
		{
			pb.setUnitOfMeasure(uom);
		}

		// Additional fields are imported last, after every other field has been parsed.
		importAdditionalFields(aSelnoliaElement, pb);
		
		return pb;
	}

	/**
	 * Returns the internal product id for a given product id
	 * @param aExternalProductID The input string
	 * @return The internal product id
	 */
	public String getInternalProductID(String aExternalProductID)throws Exception
	{
		// Picks one of three mappings: partner SKU mappings when the authority type is PartnerID,
		// unchanged when the authority is the host, otherwise the name resolution service.
		String SKUAuthority = getSKUAuthority();
		if (mAuthorityType != null && mAuthorityType.equals("PartnerID"))
		{ 
			IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObject(IPartnerMgrAPI.class);
			Long partnerKey = iPartnerMgrAPI.getPartnerKeyForPartnerID(SKUAuthority);
			PASKUMappingListBean listbean = (PASKUMappingListBean)OMWrapper.getObject(PASKUMappingListBean.class);  

			// A mapping matches on the partner's storefront key, the host as buyer authority and
			// the external ID as seller SKU; the first match's buyer SKU is the internal ID, and
			// no match throws.
			IDsQuery dq = QueryHelper.newWhereClause("StorefrontKey", DsQueryOperators.EQUALS, partnerKey);
                        dq = QueryHelper.joinWhereClauses(dq, DsQueryOperators.AND, QueryHelper.newWhereClause("BuyerSKUAuthority", DsQueryOperators.EQUALS, mHostSKUAuthority));
                        dq = QueryHelper.joinWhereClauses(dq, DsQueryOperators.AND, QueryHelper.newWhereClause("SellerSKU", DsQueryOperators.EQUALS, aExternalProductID));

			listbean.restore(null, dq);

			Iterator it = listbean.getIterator();
			if(it.hasNext())
			{
				PASKUMappingBean bean = (PASKUMappingBean)it.next();
				String internalSKU = bean.getBuyerSKU();
				return internalSKU;
			}

			throw new Exception("UnMapped product id: " + aExternalProductID);
		}
		// getSKUAuthority() hands back the host authority instance when they match
		else if (SKUAuthority == mHostSKUAuthority)
		{ 
			return aExternalProductID;
		} 
		else if (aExternalProductID == null || aExternalProductID.length()==0){
			
			// Outside the partner and host paths an empty or null ID cannot be mapped.
			throw new Exception("Unable to perform SKU mapping - Missing product id");
		}
		else
		{
			NameResolutionServiceManager nsmanager = NameResolutionServiceManager.getInstance();

			// The authority and external ID are combined into one path name and resolved as an
			// external product name; the key found is the internal ID.
			String fullName = NameResolutionServiceUtility.constructFullPath(SKUAuthority,aExternalProductID);

			Object key = nsmanager.getKeyFromName("ExternalProductName",fullName);
			if (key == null)
			{
				throw new Exception("Unknown product id: " + aExternalProductID);
			}
		
			return (String)key;
		}
	}

	/**
	 * Returns the SKU authority
	 * @return The SKU authority
	 */
	protected String getSKUAuthority() throws Exception
	{
		// Read once from the first Supplier element of the catalog header and then cached in
		// mXMLSKUAuthority and mAuthorityType.
		if (mXMLSKUAuthority == null)
		{
			Element supplierSelnoliaElement = mCatalogHeaderHandler.getResultElement();
			
			NodeList nodes = supplierSelnoliaElement.getElementsByTagName("Supplier");
			if (nodes.getLength() == 0)
			{
				throw new Exception("Supplier element is missing.");
			}
			
			Element node = (Element)nodes.item(0);

			mXMLSKUAuthority = getElementValue(node,"Name");
			mAuthorityType = getElementAttribute(node,"Name","Type");

			// An empty Supplier Name falls back to the default authority; if that is empty as
			// well, the import cannot map IDs and throws.
			if (mXMLSKUAuthority == null || mXMLSKUAuthority.length() == 0)
			{
				mXMLSKUAuthority = mDefaultSKUAuthority;
			}

			if (mXMLSKUAuthority == null || mXMLSKUAuthority.length() == 0)
			{
				throw new Exception("Supplier Id is missing.");
			}
			
			// An equal string is replaced by the host's own instance so that the identity
			// comparison in getInternalProductID matches it.
			if (mXMLSKUAuthority.equals(mHostSKUAuthority))
			{
				mXMLSKUAuthority = mHostSKUAuthority;
			}
		}
		
		return mXMLSKUAuthority;
	}

	/**
	 * Updates Product for Specific Locale 
	 * @param aElement The element for the product
	 * @param aObj The product id
	 * @param aLocale The target locale
	 */
	public void updateForLocale(Element aElement, Object aObj, String aLocale) throws Exception
	{
		// Loads the product in the given locale; a product that is not stored is skipped silently,
		// and the bean is written only when the element held a value for this locale.
		IBizProduct bean = (IBizProduct) OMWrapper.getObjectByName
			("com.selnolia.api.appservices.productService.IBizProduct");
		bean.setLocale(aLocale);
		bean.setProductID((String) aObj);

		if (!bean.restoreAndReturnBoolean())
		{
			return;
		}
		if (parseForLocale(aElement, bean, aLocale))
		{
			bean.update(null, super.getTransaction());
		}

		return;
	}

	/**
	 * Parse for Specific Locale 
	 * @param aElement The element for the product
	 * @param aBean The product bean to fill
	 * @param aLocale The target locale
	 * @return true if any localized field was found
	 */
	public boolean parseForLocale(Element aElement, IBizProduct aBean, String aLocale) throws Exception
	{
		// Each localized field is read for aLocale and set only when present, so absent fields
		// keep the bean's values.
		String name = getLocaleValue(aElement, "Name", aLocale);
		if (name != null)
		{
			aBean.setName(name);
		}

		String desc = getLocaleValue(aElement, "Description", aLocale);
		if (desc != null)
		{
			aBean.setDescription(desc);
		}

		String image = getLocaleValue(aElement, "Image", aLocale);
		if (image != null)
		{
			aBean.setImage(image);
		}

		String datasheet = getLocaleValue(aElement, "DataSheet", aLocale);
		if (datasheet != null)
		{
			aBean.setDataSheet(datasheet);
		}

		String largeImage = getLocaleValue(aElement, "LargeImage", aLocale);
		if (largeImage != null)
		{
			aBean.setLargeImage(largeImage);
		}

		String keyProductData = getLocaleValue(aElement, "KeyProductData", aLocale);
		if (keyProductData != null)
		{
			aBean.setKeyProductData(keyProductData);
		}
		
		// True when at least one of the six fields was found; updateForLocale uses this to skip
		// writes with nothing to change.
		return (name != null || desc != null || image != null || datasheet != null || largeImage != null || keyProductData != null);
	}

	/**
	 * Receives a <code>IBizProduct</code> to be deleted.
	 * The product is only deleted if its status is in creation or
	 * blocked and none of the deletion handlers invoked through the
	 * <code>ProductDeletionHandlersManager</code> reports an error.
	 *
	 * @param currProd the product to delete
	 * @return boolean <code>true</code> for successful deletion,
	                   <code>false</code> otherwise
	 * @see com.selnolia.appservices.productService.deletionhandlers.ProductDeletionHandlersManager#invokeHandlers(List)
	 */
	protected boolean deleteProduct(IBizProduct currProd) throws ICCException {
		// Only products in creation or blocked are deleted; any other status returns false without
		// asking the deletion handlers.
		if ((currProd.getProductStatusCode().equals(IBizProduct.IN_CREATION))
				|| (currProd.getProductStatusCode().equals(IBizProduct.BLOCKED))) {

			Map temp = invokeDeletionHandlersAndLog(currProd);
			if (checkResponse4Deletion(temp)) {
				// The product is removed from its parent's child list before the product is
				// deleted, so the parent's list matches the child's parent link.
				checkAndRemoveAggFeaturesOnParent(currProd);
				delete(currProd);
				return true;

			}

		}
		return false;

	}
	
	/**
	 * If the product has an associated parent, then it is an Aggregate Feature.
	 * It is necessary to remove the Aggregate Feature from the parent's childProductIDs.
	 * This is required to synchronize the lists inside the parent and at the child
	 */
	protected void checkAndRemoveAggFeaturesOnParent(IBizProduct currProd) throws ICCException {
		// Loads the parent and removes this product's ID from its child IDs, saving the parent
		// only when the ID was found there.
		String parentProdID = currProd.getParentProductID();
		if(null != parentProdID) {
			// Create the parent product bean.
			IBizProduct parentProd = (IBizProduct)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProduct");
			parentProd.setProductID(parentProdID);
			parentProd.restoreAndReturnBoolean();
			// Remove the association from the parent.
			List childProdIDList = parentProd.getChildProductIDs();
			if (childProdIDList.contains(currProd.getProductID())) {
				childProdIDList.remove(currProd.getProductID());
				parentProd.setChildProducts(childProdIDList);
				parentProd.update(null);
			} else {
				// Child Product is not associated with parent.
				log.info("=======================  HAS CHILDREN BUT NOT ME ======");
			}
		}
	}

	/**
	 * Receives a <code>IBizProduct</code> to be deleted, invokes
	 * the <code>ProductDeletionHandlersManager</code> for it and logs
	 * the handlers' response.
	 *
	 * @param currProd the product to delete
	 * @return Map the response map provided by the invoked handlers
	 */
	protected Map invokeDeletionHandlersAndLog(IBizProduct currProd) {
		// The manager takes a list, so a one-item list holds the product; the response map is
		// logged at debug level.
		List prod2Delete = new ArrayList(1);
		prod2Delete.add(currProd);
		ProductDeletionHandlersManager delMgr = ProductDeletionHandlersManager.getHandlersManager();
		Map handlerResMap = delMgr.invokeHandlers(prod2Delete);
		log.debug("HandlerResMap = "+handlerResMap);
		return handlerResMap;
	}

	/**
	 * This method receives a <code>Map</code> containing the response
	 * from the connected deletion handlers and decides
	 * whether the product may be deleted or not.
	 *
	 * @param handlersResponse the response from the connected deletion handlers.
	 * @return boolean <code>true</code> if the product can be deleted,
	 *                 <code>false</code> otherwise
	 * @see IProductDeleteResponse
	 */
	protected boolean checkResponse4Deletion(Map handlersResponse) {
		// Iterate over the registered handlers.
		Iterator appHandlersIterator = handlersResponse.keySet().iterator();
		// The response maps each application to a map from product to response; any response code
		// 1 vetoes deletion, and an empty response allows it.
		while (appHandlersIterator.hasNext()) {
			String nextApp = (String) appHandlersIterator.next();
			// Iterate over the products checked by this handler.
			Map nextAppResMap = (Map) handlersResponse.get(nextApp);
			Iterator beanListIterator = nextAppResMap.keySet().iterator();
			while (beanListIterator.hasNext()) {
				IBizProduct nextBean = (IBizProduct) beanListIterator.next();
				// Check response from the handler for this product.
				IProductDeleteResponse nextBeanResponse = (IProductDeleteResponse) nextAppResMap.get(nextBean);
				if (nextBeanResponse.getResponseCode() == 1) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Records the product in a ProductDeleteBean and deletes it; failures are logged and rethrown.
	 */
	protected void delete(IBizProduct currProd) throws ICCException {

		// A ProductDeleteBean with the product ID is erased and persisted, with the zero-record
		// check disabled, before the product itself is deleted.
		try {
			ProductDeleteBean p = new ProductDeleteBean();
			DataContext dc = new DataContext();
			dc.disableZeroRecordPersistCheck();
			p.setDataContext(dc);
			p.setProductID(currProd.getProductID());
			p.eraseWoRestore();
			p.persist();
			currProd.delete(false);
		} catch (Exception e) {
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer));
			log.error(writer.toString());
			// ICCException is rethrown as it is and any other exception is wrapped in a
			// RuntimeException, after the stack trace is logged.
			if (e instanceof ICCException) {
				throw (ICCException) e;
			}
			throw new RuntimeException(e);
		}

	}

	/**
	 * Returns the manufacturer bean for a given manufacturer name
	 * @param mfgName manufacturer name 
	 * @return ManufacturerBean for the manufacturer, null if no name is given
	 */
	private ManufacturerBean getMfgBeanFromName(String mfgName)
	{
		// Returns null for a blank name; on a lookup exception the error is logged and whatever mb
		// holds at that point is returned.
		ManufacturerBean mb = null;
		if (mfgName != null && mfgName.length() > 0)
		{
			try {
				mb = (ManufacturerBean) OMWrapper.getObject(ManufacturerBean.class);
				IDsQuery q = QueryHelper.newWhereClause("MfgName",
						DsQueryOperators.EQUALS, mfgName);
				mb.restore(new DataContext(), q);
			}catch (ObjMgrException ex) {
				log.error("Could not get manufacturer id for mfgName = " + mfgName);
			}catch(ICCException e) {
				log.error("Could not get manufacturer id for mfgName = " + mfgName);
			}
		}
		return mb;
	}	

	/**
	 * Stored manufacturer key and SKU may be filled in but not changed: for example stored SKU "A"
	 * with incoming "B" throws, stored blank with incoming "B" sets "B", and incoming blank leaves
	 * the stored value.
	 */
	private void checkMfgNameAndSku(IBizProduct oldProduct, IBizProduct newProduct) throws Exception
	{
		Long oldMfgID = oldProduct.getMfgKey();
		Long newMfgID = newProduct.getMfgKey();
		if (newMfgID != null) {
			if (oldMfgID != null) {
				if (!oldMfgID.equals(newMfgID)) {
					throw new Exception("Manufacturer ID: " + newMfgID +
							" does not match existing Manufacturer ID: " +
							oldMfgID + " for Product: " + oldProduct.getProductID());
				}
			}
			else {
				try {
					oldProduct.setMfgKey(newMfgID);
				}
				catch (ICCException e) {
					log.error("Could not set Manufacturer ID: " + newMfgID + "for Product: " +
							oldProduct.getProductID());
					e.printStackTrace();
				}
			}
		}

		String oldMfgSKU = oldProduct.getMfgSKU();
		String newMfgSKU = newProduct.getMfgSKU();
		if (newMfgSKU != null && newMfgSKU.length() > 0) {
			if (oldMfgSKU != null && oldMfgSKU.length() > 0) {
				if (!oldMfgSKU.equals(newMfgSKU)) {
					throw new Exception("Manufacturer SKU: " +
						newMfgSKU + " does not match existing manufacturer SKU: " +
						oldMfgSKU + " for product: " + oldProduct.getProductID());
				}
			}
			else {
				try {
					oldProduct.setMfgSKU(newMfgSKU);
				}
				catch (ICCException e) {
					log.error("Could not set Manufacturer SKU: " + newMfgSKU + "for Product: " +
							oldProduct.getProductID());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Handles Parent Attribute
	 */
	protected void handleParentUpdate(IBizProduct aProductBean, Element aSelnoliaElement) throws Exception
	{
		// Searches all descendants for ParentProductID and uses the first; when getTextValue
		// yields null for it, the product's parent link is cleared.
		NodeList nodes = aSelnoliaElement.getElementsByTagName("ParentProductID");
		if (nodes == null || nodes.getLength() <= 0)
		{
			return;
		}

		if (aProductBean != null) {
			Node child = nodes.item(0);
			String value = super.getTextValue(child);
			if (value == null) {
				aProductBean.setParentProductID(null);
			}
		}
	}
		
};
