package com.selnolia.reference.apps.customerSegmentation.controller;

import com.selnolia.api.appservices.customerSegmentation.ISegment;
import com.selnolia.api.appservices.customerSegmentation.ISegmentLine;
import com.selnolia.api.appservices.customerSegmentation.ISegmentLineFactory;
import com.selnolia.api.appservices.customerSegmentation.registry.ICategory;
import com.selnolia.api.appservices.customerSegmentation.registry.IEntity;
import com.selnolia.api.appservices.customerSegmentation.registry.IInput;
import com.selnolia.api.appservices.customerSegmentation.registry.IRegistry;
import com.selnolia.api.appservices.customerSegmentation.registry.IRegistryEntry;
import com.selnolia.api.appservices.customerSegmentation.registry.RegistryManager;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataSegmentLine;
import com.selnolia.bean.simple.IDataSegmentLineEntityField;
import com.selnolia.bean.simple.SegmentLineEntityFieldBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.customerSegmentation.bean.SegmentationEntityFieldCategoryPresentationBean;
import com.selnolia.reference.apps.customerSegmentation.bean.SegmentationEntityFieldEntityPresentationBean;
import com.selnolia.reference.apps.customerSegmentation.bean.SegmentationEntityFieldInputPresentationBean;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is the controller that is responsible for dealing with the creation/update of a segment line
 * whose type belongs to the category of Entity Fields
 *
 */
public class SegmentationEntityFieldCriteriaController extends ForwardController {

	private static final Logger log = LogManager.getLogger(SegmentationEntityFieldCriteriaController.class);

	public static final String ENTITY_FIELD_REGISTRY_ID = "EntityFieldRegistry";

	public static final String PARAM_OPERATION = "operation";
	public static final String PARAM_ENTITY_ID = "entityID";

	public static final String PARAM_OPERATOR_SUFFIX = "_operator";
	public static final String PARAM_VALUE_SUFFIX = "_value";

	public static final String OPERATION_TYPE_CREATE = "Create";
	public static final String OPERATION_TYPE_UPDATE = "Update";

	protected ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.customerSegmentation.SegmentationResourceBundle");

	/**
	 * The kernel segment this controller works with - set in {@link #restoreAndAttachSegment()}
	 */
	protected ISegment segment = null;

	/**
	 * The userKey to be used for processing this request - taken from the current user
	 */
	protected Long userKey = User.getCurrentUser().getUserKey();

	/**
	 * @see com.selnolia.dcm.caf.controller.ForwardController#execute()
	 */
	public void execute() throws ControllerException, ICCException, IOException {
		try {
			// Create and attach the generic Segment
			restoreAndAttachSegment();

			// Check for the Segment Line Type
			Long segmentLineType = getLongFromParameter("SegmentLineType", false);

			// Check to see if an operation has been provided
			String requestedOperation = request.getParameter(PARAM_OPERATION);
			String nextOperation = requestedOperation;
			if (requestedOperation != null && (!requestedOperation.equals(OPERATION_TYPE_CREATE) && !requestedOperation.equals(OPERATION_TYPE_UPDATE))) {
				MessageFormat mf = new MessageFormat(bundle.getString("invalidParameter"));
				Object[] args = { PARAM_OPERATION, requestedOperation };
				String errorMessage = mf.format(args);
				throw new ICCException(errorMessage);
			}

			// ISegmentLine variable used throughout this method
			ISegmentLine segmentLine = null;

			// Get the segment line factory
			ISegmentLineFactory factory = (ISegmentLineFactory) OMWrapper.getObject(ISegmentLineFactory.class);

			// See if a segmentLineKey is available
			Long segmentLineKey = getLongFromParameter("SegmentLineKey", false);

			// If not...create a new object using the type
			if (segmentLineKey == null) {
				// Segment line does not exist - create a new one
				// Do the post-operation setup
				if (requestedOperation == null) {
					// No operation - the create is now complete
					nextOperation = OPERATION_TYPE_CREATE;
				}
				else if (requestedOperation.equals(OPERATION_TYPE_CREATE)) {
					// Operation was create and now therefore it will be an update that needs to process
					nextOperation = OPERATION_TYPE_UPDATE;
				}
				else {
					// Currently nothing else is supported
					MessageFormat mf = new MessageFormat(bundle.getString("missingParameter"));
					Object[] args = { "SegmentLineKey" };
					String errorMessage = mf.format(args);
					throw new ICCException(errorMessage);
				}

				if (segmentLineType == null) {
					MessageFormat mf = new MessageFormat(bundle.getString("missingBothKeyAndType"));
					Object[] args = { "SegmentLineKey", "SegmentLineType" };
					String errorMessage = mf.format(args);
					throw new ICCException(errorMessage);
				}

				// Construct the new line from the factory
				segmentLine = factory.newSegmentLine(segmentLineType);
			} else {
				// Segment line exists - load the segment line
				if (nextOperation == null) {
					nextOperation = OPERATION_TYPE_UPDATE;
				}

				// Load the line and the associated criteria
				segmentLine = factory.loadSegmentLine(segmentLineKey);
				segmentLine.loadSegmentLineCriteriaData();
			}

			// Get the EntityField registry and query it for the top level category
			RegistryManager rMan = RegistryManager.getInstance();
			// Get the specific registry associated with this segmentation
			IRegistry registry = rMan.getRegisty(ENTITY_FIELD_REGISTRY_ID);
			if (registry == null) {
				String error = bundle.getString("unableToObtainRegistry");
				throw new ICCException(error);
			}

			// Obtain the segment line type upon which this controller is working
			// This may have changed if a new segment object was created and therefore this flow ignores the input parameter
			segmentLineType = segmentLine.getSegmentLineData().getSegmentLineType();

			// Obtain the EntityID associated with this segment line type
			String segmentLineTypeID = segmentLine.getEntityLineIDFromType(segmentLineType);
			if (segmentLineTypeID == null) {
				MessageFormat mf = new MessageFormat(bundle.getString("invalidSegmentLineTypeFromFactoryObject"));
				Object[] args = { segmentLineType };
				String errorMessage = mf.format(args);
				throw new ICCException(errorMessage);
			}

			IRegistryEntry category = null;
			// Now that the registry has been obtained, iterate through the children to get the category
			List categoryList = registry.getChildren();
			if (categoryList != null) {
				Iterator iter = categoryList.iterator();
				while (iter.hasNext()) {
					IRegistryEntry current = (IRegistryEntry) iter.next();
					if (segmentLineTypeID.equals(current.getID())) {
						category = current;
						break;
					}
				}
			}

			// We must have found a category there is only one category per segment line type
			if (category == null) {
				MessageFormat mf = new MessageFormat(bundle.getString("unableToFindCategoryForSegmentLineType"));
				Object[] args = { "SegmentLineType", segmentLineType };
				String errorMessage = mf.format(args);
				throw new ICCException(errorMessage);
			}

			// Create the category presentation bean that is used during the processing of the request
			SegmentationEntityFieldCategoryPresentationBean pBean = (SegmentationEntityFieldCategoryPresentationBean) OMWrapper.getObject(SegmentationEntityFieldCategoryPresentationBean.class, (ICategory) category, segmentLine);

			// Perform the update/create/whatever
			try {
				performRequestedOperation(requestedOperation, pBean);
			} catch (SelnoliaException refused) {
				// A refused criterion leaves no new line behind (it would have no SQL to build)
				if (OPERATION_TYPE_CREATE.equals(requestedOperation) && segmentLine.getSegmentLineData().getSegmentLineKey() != null) {
					segmentLine.deleteSegmentLine();
				}
				throw refused;
			}

			// Set the pBean as an attribute so that the jsp has access to it
			request.setAttribute("categoryPBean", pBean);
			// Set the SegmentLineKey as this will not be a request parameter unless this is an update
			if (segmentLine.getSegmentLineData().getSegmentLineKey() != null) {
				request.setAttribute("SegmentLineKey", segmentLine.getSegmentLineData().getSegmentLineKey());
			}
			// Set the "nextOperation" so that we know what is required to be sent for in future requests
			request.setAttribute(PARAM_OPERATION, nextOperation);

			if (log.isDebugEnabled()) {
				if (OPERATION_TYPE_CREATE.equals(nextOperation)) {
					log.debug("SegmentationEntityFieldCriteriaController.execute() - segmentLine is not yet initialized");
				} else {
					log.debug("SegmentationEntityFieldCriteriaController.execute() - segmentLine is " + pBean.getEntityPresentationBeanMatchingCurrentSegmentLine().buildLocalizedDescription());
				}
			}

			// Couple of interesting situations here
			// Situation 1 - request operation IS NOT null - therefore this was a successful something against the DB and we should now advance to the next screen
			// Situation 2 - request operation IS null - most likely this was a load operation and now we just need to spit out the jsp
			if (requestedOperation != null) {
				// Return to tabbed view of criteria page
				Hashtable params = new Hashtable();
				params.put("SegmentKey", request.getParameter("SegmentKey"));
				params.put("currentTab", "Criteria");
				response.localRedirect(request, "CustomerSegmentationRSCriteria", params);
			} else
				// Otherwise just spit out the regular JSP
				super.execute();
			return;
		} catch (SelnoliaException ce) {
			// At least wrap whatever the internal exception is in an ICCException
			// The error page/framework will take care of the rest
			throw new ICCException(ce);
		}
	}

	/**
	 * Create and attach a kernel segment object.
	 * Populate the Segment model attribute for use by the pages.
	 *
	 * @throws ICCException
	 */
	protected void restoreAndAttachSegment() throws ICCException {
		try {
			// we require this whenever we come through these pages
			Long segmentKey = getLongFromParameter("SegmentKey", true);
			segment = (ISegment) OMWrapper.getObject(ISegment.class);
			segment.loadSegment(segmentKey);

			// set the segment as a page attribute
			request.setAttribute("Segment", segment);
			return;
		} catch (ICCException iccex) {
			throw iccex;
		} catch (SelnoliaException cex) {
			throw new ICCException(cex);
		}
	}

	/**
	 * Perform the required operation by updating the kernel objects.
	 * This is the main workhorse of the controller.
	 *
	 * @param requestedOperation
	 * @param categoryPBean
	 */
	protected void performRequestedOperation(String requestedOperation, SegmentationEntityFieldCategoryPresentationBean categoryPBean) throws SelnoliaException {
		// Check for null operation - nothing to do
		if (requestedOperation == null) {
			return;
		}

		Long segmentKey = segment.getSegmentData().getSegmentKey();
		// Get the kernel segment and data bean
		ISegmentLine segmentLine = categoryPBean.getCurrentSegmentLine();

		SegmentationEntityFieldEntityPresentationBean entityPBean = null;
		String entityID = null;

		if (requestedOperation.equals(OPERATION_TYPE_CREATE)) {
			// Create a new data
			IDataSegmentLine segmentLineData = segmentLine.getSegmentLineData();

			// Set the basic data information
			Long executionOrder = getLongFromParameter("ExecutionOrder", true);
			segmentLineData.setSegmentKey(segmentKey);
			segmentLineData.setExecutionOrder(executionOrder);

			Long operator = getLongFromParameter("Operator", true);
			segmentLineData.setOperator(operator);

			// We have complete freedom here to use the same userkey over and over again
			segmentLineData.setOwnedBy(userKey);
			segmentLineData.setCreatedBy(userKey);
			segmentLineData.setUpdatedBy(userKey);
			segmentLineData.setActiveFlag("Y");

			// Look for the requested EntityID - required
			entityID = request.getParameter(PARAM_ENTITY_ID);
			if (entityID == null) {
				MessageFormat mf = new MessageFormat(bundle.getString("missingParameter"));
				Object[] args = { PARAM_ENTITY_ID };
				String errorMessage = mf.format(args);
				throw new ICCException(errorMessage);
			}

			// TODO think about the possible flow in which we are given an EntityID but is doesn't exist in the PBean list
			entityPBean = categoryPBean.getEntityPresentationBeanForEntityID(entityID);

			// Now obtain the EntityID from the entityPBean - this value will be used with the data bean
			entityID = entityPBean.getWrappedObject().getID();

			// Required to get the entity name format as it may differ
			IEntity entity = (IEntity) entityPBean.getWrappedObject();

			String targetData = entity.getDataObject() + "/" + entity.getKeyField();
			segmentLineData.setTargetData(targetData);

			// Persists the data and creates a new segmentLineKey
			segmentLine.insertSegmentLine();
		} else {
			// Update an existing segmentLineCriteria
			// Get a pBean that matches the given segmentLine bean
			entityPBean = categoryPBean.getEntityPresentationBeanMatchingCurrentSegmentLine();
			entityID = entityPBean.getWrappedObject().getID();
		}

		// Obtain the current criteria and insert it into a map
		// Since we know which input objects are available from the registry
		// Once we encounter a particular dataBean we remove it from this map
		// The dataBeans remaining in the map by the end get deleted - this could happen for example if a user switches between two inputs or if an input was requried once but no longer is
		HashMap criteriaDataMap = new HashMap();
		List criteriaDataList = segmentLine.getSegmentLineCriteriaData();
		if (criteriaDataList != null) {
			Iterator iter = criteriaDataList.iterator();
			while (iter.hasNext()) {
				IDataSegmentLineEntityField data = (IDataSegmentLineEntityField) iter.next();
				// store the unique field id
				String entityFieldID = data.getEntityFieldID();
				criteriaDataMap.put(entityFieldID, data);
			}
		}

		// Now iterate through the SegmentLineCriteria, creating a new one if necessary or updating an existing one
		ArrayList inputPBeanList = entityPBean.getAllInputPresentationBeanList();
		for (int i = 0; i < inputPBeanList.size(); i++) {
			// Get the current Input Presentation Bean
			SegmentationEntityFieldInputPresentationBean inputPBean = (SegmentationEntityFieldInputPresentationBean) inputPBeanList.get(i);
			IInput input = (IInput) inputPBean.getWrappedObject();

			// Try and find the appropriate data bean in the map
			String id = input.getID();
			// Just an indicator to see if the data bean was obtained or we had to create a new one
			boolean isUpdate = true;
			IDataSegmentLineEntityField dataBean = (IDataSegmentLineEntityField) criteriaDataMap.remove(id);
			if (dataBean == null) {
				// data bean was not obtained within the map, create a new one
				isUpdate = false;
				dataBean = (IDataSegmentLineEntityField) OMWrapper.getObject(SegmentLineEntityFieldBean.class);
				dataBean.setSegmentKey(segmentKey);
				dataBean.setSegmentLineKey(segmentLine.getSegmentLineData().getSegmentLineKey());
				dataBean.setEntityID(entityID);
				dataBean.setEntityFieldID(input.getID());
				dataBean.setOwnedBy(userKey);
				dataBean.setCreatedBy(userKey);
				dataBean.setUpdatedBy(userKey);
				dataBean.setActiveFlag("Y");
			}

			// Insert/update the data bean
			dataBean.setInputID(input.getInputID());
			dataBean.setDataType(input.getDataType());
			if (inputPBean.getIsUserObtained()) {
				// User obtained so pick up the values from the http parameter list
				dataBean.setOperator(getLongFromParameter(input.getID() + PARAM_OPERATOR_SUFFIX, true));
				String paramName = input.getID() + "_" + input.getDataType() + PARAM_VALUE_SUFFIX;
				String paramString = request.getParameter(paramName);
				if (paramString == null) {
					MessageFormat mf = new MessageFormat(bundle.getString("missingParameter"));
					Object[] args = { paramName };
					String errorMessage = mf.format(args);
					throw new ICCException(errorMessage);
				}
				setTypedDataValueOnBean(dataBean, paramString, input.getDataType());
			} else {
				// Not user obtained - just copy default values from registry
				dataBean.setOperator(input.getOperator());
				setTypedDataValueOnBean(dataBean, input.getValue(), input.getDataType());
			}

			// If the dataBean was just obtained from the map we know its a previous created objects so we should update it
			// Otherwise we should insert a new one because it was just created
			if (isUpdate) {
				segmentLine.updateSegmentLineCriteria(dataBean);
			} else {
				segmentLine.insertSegmentLineCriteria(dataBean);
			}
		}

		// Now that we are finished make sure we have the most current segmentLine object - mostly for the execute()
		segmentLine.loadSegmentLineCriteriaData();

		// Delete all the remaining criteria objects from the map as they refer to old criteria
		Collection remainingValues = criteriaDataMap.values();
		Iterator iter = remainingValues.iterator();
		while (iter.hasNext()) {
			IDataSegmentLineEntityField data = (IDataSegmentLineEntityField) iter.next();
			segmentLine.deleteSegmentLineCriteria(data);
		}

		// Just run the process after creating/updating/deleting the criteria
		segmentLine.processSegmentLine();

		// Update the last updated information on the parent object
		segment.updateSegmentLastUpdateInfo();
	}

	/**
	 * Obtain a Long value from a parameter name. Throws an exception if the
	 * value is required or if the given value doesn't convert to a number
	 *
	 * @param parameterName  Name of the parameter to check
	 * @param required  Parameter value is required
	 * @return Null if the value was not required otherwise Long representation
	 *         of provided parameter
	 * @throws ICCException
	 */
	protected Long getLongFromParameter(String parameterName, boolean required) throws ICCException {
		String parameter = request.getParameter(parameterName);
		if (parameter == null || parameter.trim().length() == 0) {
			if (!required) {
				return null;
			}

			MessageFormat mf = new MessageFormat(bundle.getString("missingParameter"));
			Object[] args = { parameterName };
			String errorMessage = mf.format(args);
			throw new ICCException(errorMessage);
		}

		Long value;
		try {
			value = new Long(parameter);
		} catch (NumberFormatException nfe) {
			MessageFormat mf = new MessageFormat(bundle.getString("invalidParameter"));
			Object[] args = { parameterName, parameter };
			String errorMessage = mf.format(args);
			throw new ICCException(errorMessage);
		}
		return value;
	}

	protected void setTypedDataValueOnBean(IDataSegmentLineEntityField targetBean, String value, Long dataType) throws ICCException {
		if (dataType == null) {
			String error = bundle.getString("providedNullDataType");
			throw new ICCException(error);
		}

		try {
			if (dataType.equals(ISegmentLine.SEGMENT_LINE_DATA_TYPE_STRING)) {
				targetBean.setStringValue(value);
				return;
			} else if (dataType.equals(ISegmentLine.SEGMENT_LINE_DATA_TYPE_DOUBLE)) {
				targetBean.setDoubleValue(new Double(value));
				return;
			} else if (dataType.equals(ISegmentLine.SEGMENT_LINE_DATA_TYPE_LONG) || dataType.equals(ISegmentLine.SEGMENT_LINE_DATA_TYPE_LOOKUP)) {
				targetBean.setLongValue(new Long(value));
				return;
			} else if (dataType.equals(ISegmentLine.SEGMENT_LINE_DATA_TYPE_BOOLEAN)) {
				targetBean.setBooleanValue("1".equals(value) ? Boolean.TRUE : Boolean.FALSE);
				return;
			}
		} catch (Exception e) {
			MessageFormat mf = new MessageFormat(bundle.getString("errorConvertingValue"));
			Object[] args = { value, dataType };
			String errorMessage = mf.format(args);
			throw new ICCException(errorMessage);
		}

		// Any other data type is not supported
		MessageFormat mf = new MessageFormat(bundle.getString("unsupportedDataType"));
		Object[] args = { dataType };
		String errorMessage = mf.format(args);
		throw new ICCException(errorMessage);
	}

}
