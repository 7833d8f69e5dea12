package com.selnolia.reference.apps.attribute.controller;

import com.selnolia.api.apps.attribute.IAttribute;
import com.selnolia.api.apps.attribute.IAttributeAssignment;
import com.selnolia.api.apps.attribute.IAttributeAssignmentAPI;
import com.selnolia.api.apps.attribute.IAttributeAssignmentList;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.attribute.bizAPI.AttributeAssignmentFactory;
import com.selnolia.apps.attribute.bizAPI.AttributeAssignmentListFactory;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.attribute.AttributePresentationHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * AttributeNewAssignmentController
 * 
 * Entry screen for new attribute assignment
 */
public abstract class AttributeNewAssignmentController extends
		ForwardController {

	private final static Logger log = LogManager.getLogger(AttributeNewAssignmentController.class);

	private Long attributeKey;

	private String targetID;

	private IAttributeAssignmentAPI attrAPI;

	/**
	 * execute
	 */
	public void execute() throws ControllerException, IOException,
			ICCException {
		String OP = request.getParameter("OP");
		targetID = request.getParameter("targetID");
		// targetID must be present but may be empty, which means no entities.
		if (targetID == null)
			throw new ICCException("Value required for param targetID");
		//
		// get param attributeKey
		//
		try {
			attributeKey = new Long(request.getParameter("attributeKey"));
		} catch (Exception e) {
			throw new ICCException("Invalid value for param attributeKey", e);
		}

		//
		// get attribute
		//
		IAttribute attribute = getAttributeAssignmentAPI().getAttribute(
				attributeKey);
		request.setAttribute("attribute", attribute);
		//
		// get attribute code list
		//
		List allowedValuesPres = AttributePresentationHelper
				.getAttributeAllowedValuePresList(attribute);
		if (allowedValuesPres.size() > 0)
			request.setAttribute("allowedValueList", allowedValuesPres);

		//
		// is this a delete or save operation
		//
		if (OP != null && OP.equalsIgnoreCase("delete")) {
			// After a delete the page is redisplayed with the reduced target list.
			deleteAssignment(attributeKey, getDeletedEntityKey());

		} else if (OP != null && OP.equalsIgnoreCase("save")) {
			//
			// save success?
			//
			if (processSave()) {
				//
				// forward message
				//
				Hashtable params = new Hashtable();
				params.put("attributeKey", attributeKey.toString());
				response.localRedirect(request, getFwdMessageTypeOnSave(),
						params);
				return;
			}
		}

		//
		// prepare result list
		//
		prepareList();

		//
		// and forward to JSP
		//
		callJSP();

	}

	/**
	 * 
	 * prepareList
	 */
	protected void prepareList() throws ICCException {
		try {
			//
			// get the entity key input list
			//
			List entityKeys = getEntityKeys();
			//
			// no targets in, just return
			//
			if (entityKeys.size() == 0)
				return;
			//
			// is this a delete or save operation (recreate entered value in
			// these case)
			//
			boolean trackEnteredValue = "save".equals(request
					.getParameter("OP"))
					|| "delete".equals(request.getParameter("OP"));
			//
			// create the assignment list
			//
			IAttributeAssignmentList list = AttributeAssignmentListFactory
					.getInstance().getAssignmentList(entityKeys, attributeKey,
							getEntityType());
			//
			// track user entered value ?
			//
			if (trackEnteredValue) {
				ListIterator it = list.getIterator();
				while (it.hasNext()) {
					IAttributeAssignment assignment = (IAttributeAssignment) it
							.next();
					assignment.setValue(request.getParameter("assignmentValue_"
							+ assignment.getEntityKey()));
				}
			}
			//
			// and add the list to request scope
			//
			request.setAttribute("assignmentListIter", list.getIterator());
			//
			// save new target key list
			//
			request.setAttribute("targetID", targetID);
		} catch (Exception e) {
			throw new ICCException(e);
		}
	}

	/**
	 * 
	 * @return boolean, save successful
	 * @throws ICCException
	 */
	protected boolean processSave() throws ICCException {
		try {
			//
			// get entity keys
			//
			List entityKeys = getEntityKeys();
			//
			// no target, ok?
			//
			if (entityKeys.size() == 0)
				return true;
			//
			// process each keys
			//
			ListIterator it = entityKeys.listIterator();
			IAttributeAssignmentList assignmentList = AttributeAssignmentListFactory
					.getInstance().createAssignmentList(getEntityType());
			AttributeAssignmentFactory assignmentFac = AttributeAssignmentFactory
					.getInstance();
			while (it.hasNext()) {
				Object entityKey = it.next();
				String value = request.getParameter("assignmentValue_"
						+ entityKey);
				IAttributeAssignment newValue = assignmentFac
						.createAssignment(getEntityType());
				newValue.setAttributeKey(attributeKey);
				newValue.setEntityKey(entityKey);
				newValue.setValue(value);
				assignmentList.add(newValue);
			}
			//
			// try to save
			//
			assignmentList.setAllowNull(false);
			List errors = assignmentList.save();
			//
			// and save them on request scope
			//
			request.setAttribute("ERROR_MESSAGES", errors);
			// Errors are always put on the request; success means the save returned none.
			return (errors.size() == 0);
		} catch (Exception e) {
			throw new ICCException(e);
		}
	}

	/**
	 * deleteAssignment
	 * 
	 * @param attributeKey
	 * @param entityKey
	 */
	protected void deleteAssignment(Long attributeKey, Object entityKey)
			throws ICCException {
		//
		// if not a new one, delete
		//
		if (!"true".equals(request.getParameter("newFlag")))
			getAttributeAssignmentAPI().deleteAttributeAssignment(attributeKey,
					entityKey, getEntityType());
		//
		// remove from target list
		//
		targetID = ("," + targetID).replaceFirst("," + entityKey.toString() + ",", ",").substring(1);
		if (targetID == null)
			targetID = "";
	}

	/**
	 * getAttributeAssignmentAPI
	 * 
	 * @return IAttributeAssignmentAPI
	 * @throws ICCException
	 */
	protected IAttributeAssignmentAPI getAttributeAssignmentAPI()
			throws ICCException {
		if (attrAPI == null) {
			attrAPI = (IAttributeAssignmentAPI) (OMWrapper
					.getObject(IAttributeAssignmentAPI.class));
		}
		return attrAPI;
	}

	/**
	 * getEntityType
	 * 
	 * @return Long
	 */
	protected abstract Long getEntityType();

	/**
	 * getDeletedEntityKey
	 * 
	 * @return Object
	 */
	protected Object getDeletedEntityKey() {
		return parse(request.getParameter("deleteEntityKey"));
	}

	/**
	 * 
	 * parse to entitykey
	 * 
	 * @param entityKey
	 * @return Object
	 */
	protected Object parse(String entityKey) {
		// Subclasses override this for entity keys that are not Long. A non-numeric string throws
		// NumberFormatException.
		return new Long(entityKey);
	}

	/**
	 * getEntityKeys
	 * 
	 * @return List
	 */
	protected List getEntityKeys() {
		List result = new ArrayList();
		// Null, empty or the literal "null" mean no targets.
		if (targetID == null || targetID.equals("") || targetID.equals("null"))
			return result;
		//
		// Parse the target ID
		//
		String[] id = targetID.split(",");
		// split drops trailing empty strings, so "12,34," yields 12 and 34.
		for (int i = 0; i < id.length; i++) {
			result.add(parse(id[i]));
		}
		return result;
	}

	/**
	 * the message type which forward on save successful
	 * 
	 * @return String
	 */
	protected abstract String getFwdMessageTypeOnSave();

}
