/*
 * Handles one model item in the visual modeler. execute reads entityId as the model id and
 * dispatches on the OP parameter: it translates the model to XML, expands or clears product
 * category bindings, or otherwise saves the submitted edits. It then fetches the item again and
 * puts the item, its sibling model groups, the display name, the product fields and the
 * container-only flag on the request before calling the JSP. Every UI property read or write is
 * keyed by parentId, falling back to entityId and then to the root model group id, which is cached
 * in a field. Product data is looked up by SKU and matched on unit of measure.
 */
package com.selnolia.reference.apps.visualModeler;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.apps.visualModeler.IProductInfoContainer;
import com.selnolia.api.apps.visualModeler.IProductInformation;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.visualModeler.translate.Translator;
import com.selnolia.apps.visualModeler.util.FilePathConstructor;
import com.selnolia.apps.visualModeler.util.ModelGroupTree;
import com.selnolia.apps.visualModeler.util.ModelRepository;
import com.selnolia.apps.visualModeler.util.ProductCategoryBindingHelper;
import com.selnolia.apps.visualModeler.util.ProductIDValidator;
import com.selnolia.apps.visualModeler.util.UtilityFunctions;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.visualModeler.beans.DisplayPropsBean;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModRootGIController extends ForwardController {

	public static final String TRANSLATE_STATUS = "status";

	public static final String UI_DISPLAYNAME = "displayname";

	public static final String CONTAINER_ONLY = "containerOnly";
	
	private static final String NO_UOM = "BLANK";
	
	/**
	 * Set to "multiple" by establishSKU when the SKU has several units of measure and none
	 * matches.
	 */
	private String errorReason = null;
	private static final Logger log = LogManager.getLogger(ModRootGIController.class);
	
	private IBizModelGroup m_rootModelGroup;

	public void execute() throws ControllerException, ICCException, IOException {

		// A missing or non-numeric entityId makes getModelId throw ICCException, so no action
		// runs.
		Long modelId = getModelId();

		IBizItem modelItem = (IBizItem) OMWrapper.getObject(IBizItem.class, modelId);

		String OP = request.getParameter("OP");

		if (OP != null && OP.equals("translate")) {
			// Translation takes the id of the model behind the item, not the item id itself.
			translateModel(modelItem.getModel().getId());
		} else if (OP != null && OP.equals("processBind")) {
			processCategoryBindings(modelId);
		} else if (OP != null && OP.equals("clearBind")) {
			clearCategoryBindings(modelId);
		} else
			doSave(modelId);

		// Fetched again after the action has run; the product steps below read and update this
		// second object.
		IBizItem item = (IBizItem) OMWrapper.getObject(IBizItem.class, modelId);
		request.setAttribute("Model", item);
		request.setAttribute("ModelGroupSiblings", ModelGroupTree.getLatestVersionsOfModelGroupsChildren(modelItem.getModel().getParentId()));

		// These property reads resolve their target from parentId or entityId, not from modelId.
		getDisplayNameProperty();
		getAndSetProductInformation(item);
		getContainerOnlyProperty();

		callJSP();
	}

	
	/**
	 * When a container is found, its description, UOM and name plus the item's SKU are written to
	 * the UI properties and copied onto the item; setPropertyValue removes any property whose
	 * value is empty. Otherwise all four properties are set to empty text and the item's product
	 * fields are blanked.
	 */
	private void getAndSetProductInformation(IBizItem item) throws ICCException {
		log.info("getAndSetPriductInformation");
		
		IProductInfoContainer container = establishSKU(item);
		if (container != null) {
			log.info("getAndSetPriductInformation - product info found");

			setPropertyValue("UI: PRODUCT DESCRIPTION", false, 1, container.getProductDescription());
			setPropertyValue("UI: PRODUCT UOM", false, 1, container.getProductUOM());
			setPropertyValue("UI: PRODUCT NAME", false, 1, container.getProductName());
			setPropertyValue("UI: PRODUCT ID", false, 1, item.getSKU());

			item.setProductDescription(container.getProductDescription());
			item.setProductName(container.getProductName());
			item.setProductUOM(container.getProductUOM());
			
		} else {
			//
			// Clear out any existing values.
			//
			log.info("clearing product info");

			setPropertyValueIfExists("UI: PRODUCT DESCRIPTION", false, 1, "");
			setPropertyValueIfExists("UI: PRODUCT UOM", false, 1, "");
			setPropertyValueIfExists("UI: PRODUCT NAME", false, 1, "");
			setPropertyValueIfExists("UI: PRODUCT ID", false, 1, "");
			
			// Only fields that hold non-blank text are reset to empty; null or blank ones are left
			// as they are.
			if (!isVoid(item.getProductDescription())) {
				item.setProductDescription("");	
			}
			if (!isVoid(item.getProductName())) {
				item.setProductName("");	
			}
			if (!isVoid(item.getProductUOM())) {
				item.setProductUOM("");	
			}
			if (!isVoid(item.getSKU())) {
				item.setSKU("");	
			}
		}
	}
	/**
	 * Checks whether the given value is null, empty or only whitespace.
	 */
	private boolean isVoid(String productTag) {
		boolean retValue = false;
		if(productTag == null || productTag.trim().isEmpty()){
			retValue = true;
		}
		return retValue;
	}

	
	/**
	 * Returns the product entry for the item's SKU that matches the requested unit of measure, or
	 * null. For example, a one-entry list with a blank UOM returns that entry whatever its own UOM
	 * is. With two entries [EA, BOX] and a blank UOM, the match looks for an entry whose UOM is
	 * also blank.
	 */
	private IProductInfoContainer establishSKU(IBizItem item) throws ICCException {
		
		IProductInformation prodInfo = (IProductInformation) OMWrapper.getObject(IProductInformation.class);
		List<IProductInfoContainer> productInfoList = prodInfo.getMultiUOMProductInformation(item.getSKU());

		// containsKey means an explicitly submitted empty ProductUOM overrides the item's stored
		// UOM.
		String uomToMatch = request.getParameterMap().containsKey("ProductUOM") ? request.getParameter("ProductUOM")
				: item.getProductUOM();
				
		if (productInfoList != null && isVoid(uomToMatch) && productInfoList.size() == 1 ) {
			return productInfoList.get(0);
		}
		
		if (productInfoList == null) {
			return null;
		}
		IProductInfoContainer container = getMatchingItemForUOM(uomToMatch, productInfoList);
		
		// Only a failed match on a list of more than one entry sets the error reason; an empty
		// list just yields null.
		if (container == null && productInfoList.size() > 1) {
			// several units of measure, none matched
			errorReason = "multiple";
		}
		return container;		
		
	}
	
	
	
	/**
	 * A blank value on either side becomes NO_UOM, so a blank request matches only a blank entry.
	 * The comparison ignores case, so "ea" matches "EA", and the first match in list order wins.
	 */
	private IProductInfoContainer getMatchingItemForUOM(String uomToMatch, List<IProductInfoContainer> productInfoList) {
		
		IProductInfoContainer container = null;
		
		if(isVoid(uomToMatch)){
			uomToMatch = NO_UOM;
		}
		
		for (IProductInfoContainer iProductInfoContainer : productInfoList) {
			
			String matchingUOM = iProductInfoContainer.getProductUOM();
			
			if(isVoid(matchingUOM)){
				matchingUOM = NO_UOM;
			}
			
			if (uomToMatch.equalsIgnoreCase(matchingUOM)) {
				container = iProductInfoContainer;
				break;
			}
		}
		return container;
	}
	
	
	/**
	 * Call Product Category Binding Helper to process bindings
	 */
	public void processCategoryBindings(Long modelId) {
		ProductCategoryBindingHelper pcb = new ProductCategoryBindingHelper();
		// When binding is disabled the request does nothing here, but the page is still rebuilt.
		if (pcb.isBindingEnabled())
			pcb.expandProductCategoryBindings(modelId);

	}

	/**
	 * Call Product Category Binding Helper to delete existing Category Bindings
	 */
	public void clearCategoryBindings(Long modelId) {
		ProductCategoryBindingHelper pcb = new ProductCategoryBindingHelper();
		if (pcb.isBindingEnabled())
			pcb.clearProductCategoryBindings(modelId);

	}

	/**
	 * Get container only flag and set to request
	 * 
	 * @throws ICCException
	 */
	public void getContainerOnlyProperty() throws ICCException {
		// The request attribute is set only when a value was read; a failed lookup returns null
		// and leaves it unset.
		String strValue = getPropertyValue("CONFIG: CONTAINER ONLY", false, 1);

		if (strValue != null)
			request.setAttribute(CONTAINER_ONLY, strValue);
	}

	/**
	 * Get display name and set to request
	 * 
	 * @throws ICCException
	 */
	public void getDisplayNameProperty() throws ICCException {
		String strValue = getPropertyValue("UI: DISPLAY NAME", false, 1);

		if (strValue != null)
			request.setAttribute(UI_DISPLAYNAME, strValue);
	}

	/**
	 * Get Property value given property name
	 * 
	 * @param propName
	 * @param localized
	 * @param type
	 * @throws ICCException
	 */
	public String getPropertyValue(String propName, boolean localized, int type) throws ICCException {
		// Target order is parentId, then entityId, then the root model group when the value is the
		// empty string. For example, no parentId with entityId "" reads from the root group. A
		// non-numeric id throws ICCException, while a failure inside the lookup is logged and
		// yields null.
		String parentId = request.getParameter("parentId");

		DisplayPropsBean propsbean = new DisplayPropsBean();

		if (parentId == null) {
			parentId = request.getParameter("entityId");
		}

		if (parentId.length() == 0) {
			IBizModelGroup root = getRootModelGroup();

			parentId = root.getId().toString();
		}

		Long itemId = null;
		String strValue = null;

		try {
			itemId = new Long(parentId);
		} catch (NumberFormatException e) {
			throw new ICCException("parentId NumberFormatException");
		}

		try {

			// The property name, localized flag and type resolve to a property id, which is read
			// for this item.
			strValue = propsbean.getUIPropValue(propsbean.getUIPropertyId(propName, localized, type), itemId);
		} catch (Exception e) {
			log.error("Error occured while getting property value for " + propName);
			e.printStackTrace();
		}

		return strValue;
	}

	/**
	 * Set container only property value
	 * 
	 * @throws ICCException
	 */
	public void setContainerOnlyProperty() throws ICCException {
		String strValue = request.getParameter(CONTAINER_ONLY);
		setPropertyValue("CONFIG: CONTAINER ONLY", false, 1, strValue);
	}

	/**
	 * Set Display name property value
	 * 
	 * @throws ICCException
	 */
	public void setDisplayNameProperty() throws ICCException {
		String strValue = request.getParameter(UI_DISPLAYNAME);
		setPropertyValue("UI: DISPLAY NAME", false, 1, strValue);
	}

	/**
	 * A null or empty value removes the property and any non-empty value is stored. Any failure in
	 * the bean is rethrown as ICCException, so a save stops at that point.
	 */
	public void setPropertyValue(String propName, boolean localized, int type, String strValue) throws ICCException {
		String parentId = request.getParameter("parentId");

		DisplayPropsBean propsbean = new DisplayPropsBean();

		if (parentId == null) {
			parentId = request.getParameter("entityId");
		}

		if (parentId.length() == 0) {
			IBizModelGroup root = getRootModelGroup();

			parentId = root.getId().toString();
		}

		Long itemId = null;

		try {
			itemId = new Long(parentId);
		} catch (NumberFormatException e) {
			throw new ICCException("parentId NumberFormatException");
		}

		try {
			if (strValue != null && strValue.length() != 0) {
				propsbean.setUIPropValue(propsbean.getUIPropertyId(propName, localized, type), itemId, strValue);
			} else {
				propsbean.removeUIPropValue(propsbean.getUIPropertyId(propName, localized, type), itemId, strValue);
			}

		} catch (Exception e) {
			log.error("Error occured while setting property value for " + propName);
			e.printStackTrace();
			throw new ICCException("Error occured while setting property value for " + propName);
		}
	}

	
	/**
	 * Unlike setPropertyValue, only null removes, so an empty string is stored as a value.
	 * Failures are logged and not rethrown, so clearing carries on past a property that cannot be
	 * written.
	 */
	public void setPropertyValueIfExists(String propName, boolean localized, int type, String strValue) throws ICCException {
		String parentId = request.getParameter("parentId");

		DisplayPropsBean propsbean = new DisplayPropsBean();

		if (parentId == null) {
			parentId = request.getParameter("entityId");
		}

		if (parentId.length() == 0) {
			IBizModelGroup root = getRootModelGroup();

			parentId = root.getId().toString();
		}

		Long itemId = null;

		try {
			itemId = new Long(parentId);
		} catch (NumberFormatException e) {
			throw new ICCException("parentId NumberFormatException");
		}

		try {
			if (strValue != null ) {
				propsbean.setUIPropValue(propsbean.getUIPropertyId(propName, localized, type), itemId, strValue);
			} else {
				propsbean.removeUIPropValue(propsbean.getUIPropertyId(propName, localized, type), itemId, strValue);
			}
		} catch (Exception e) {
			log.error("Error occured while setting property value for " + propName);
			e.printStackTrace();
		}
	}
	
	/**
	 * This routine extracts the value of the modelId passed in on the request.
	 * 
	 * @return Long modelId
	 * @throws ICCException
	 */
	private Long getModelId() throws ICCException {
		// Both a missing and a non-numeric entityId reach the catch, because new Long(null) also
		// throws NumberFormatException.
		String entityId = request.getParameter("entityId");

		Long nEntityId = null;

		try {
			// Input has an entityId
			nEntityId = new Long(entityId);
		} catch (NumberFormatException e) {
			throw new ICCException("NumberFormatException");
		}

		return nEntityId;
	}

	/*** Persist model information base on the request variables */
	private void doSave(Long modelId) throws ICCException {
		String saveFlag = request.getParameter("saveFlag");

		// Any saveFlag other than absent or "0" counts as a save request.
		if (saveFlag == null || saveFlag.equals("0")) {
			// no save action
			return;
		}

		// The display name is written before SKU validation, so it persists even when the SKU is
		// rejected.
		setDisplayNameProperty();

		String skuFlag = request.getParameter("skuFlag");

		// Defaults to true: the SKU is checked only when skuFlag is "1" and a non-empty SKU was
		// sent. It must then be a valid product id and not an aggregated product.
		boolean bSku = true;

		if (skuFlag != null && skuFlag.equals("1")) {
			// check sku
			String sku = request.getParameter("SKU");

			if (sku != null && sku.length() > 0) {
				bSku = ProductIDValidator.isProductIDValid(sku);
				
				if(bSku){
					bSku = ProductIDValidator.isNotAnAggregatedProduct(sku);
				}
				
			}
		}

		if (bSku) {
			ModelRepository mr = ModelRepository.getInstance();
			mr.updateModel(request, modelId);
		} else {
			// The model is not updated, but the container-only flag below is still processed.
			request.setAttribute("error", "true");
		}

		String containerOnlyFlag = request.getParameter("containerFlag");

		// The container-only property is written only when containerFlag is "1"; an absent
		// containerOnly parameter removes it.
		if (containerOnlyFlag != null && containerOnlyFlag.equals("1")) {

			// set the container only property
			setContainerOnlyProperty();
		}

	}

	/***
	 * Translate the model into an XML file under the base models path and set
	 * the translation status on the request.
	 */
	private void translateModel(Long modelId) throws ICCException {

		IBizModel model = (IBizModel) OMWrapper.getObject(IBizModel.class, modelId);

		String path = null;

		try {
			Translator translator = new Translator();

			// The base path and header must be set before translate, which writes the file that
			// getXMLFilePath then reports.
			translator.setBasePath(FilePathConstructor.getBaseModelsPath());
			translator.setHeader("<?xml version=\"1.0\" encoding='UTF-8' ?>");
			translator.translate(model);

			path = translator.getXMLFilePath();
		} catch (IOException e) {
			String status = UtilityFunctions.lookupVMResString("TEST_STATUS_FAIL");

			request.setAttribute(TRANSLATE_STATUS, status + " \n(" + e.toString() + ")");
			return;
		}

		String status = UtilityFunctions.lookupVMResString("TEST_STATUS_OK");

		request.setAttribute(TRANSLATE_STATUS, status);
	}

	private IBizModelGroup getRootModelGroup() throws ICCException {
		// Resolved once per controller instance: a model group object is fetched and asked for the
		// root, and that root is cached for later fallbacks.
		if (m_rootModelGroup == null) {
			m_rootModelGroup = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class);
			m_rootModelGroup = (IBizModelGroup) m_rootModelGroup.getRootModelGroup();
		}

		return m_rootModelGroup;
	}

}
