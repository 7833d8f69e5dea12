/*
 * Backs the display of one registry input of a segmentation entity field, read by a view through
 * getter-style methods. Operator lookups, chosen by data type, and value lookups are filled on
 * first use and cached. Value lookups come either from a static no-argument method named in the
 * input, called by reflection, or from the input's lookup type. The criteria entry whose entity
 * field ID equals this input's ID is found once by going up through the parent entity bean and its
 * parent category bean. That entry yields the operator, typed value, boolean state and a localized
 * "name operator value" description.
 */
package com.selnolia.reference.apps.customerSegmentation.bean;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.appUtils.util.LookupResult;
import com.selnolia.api.appservices.customerSegmentation.ISegmentLine;
import com.selnolia.api.appservices.customerSegmentation.SegmentationException;
import com.selnolia.api.appservices.customerSegmentation.helper.SegmentationOPHelper;
import com.selnolia.api.appservices.customerSegmentation.registry.IInput;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.IDataSegmentLineEntityField;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SegmentationEntityFieldInputPresentationBean extends SegmentationEntityFieldPresentationBean {

	private static final Logger log = LogManager
			.getLogger(SegmentationEntityFieldInputPresentationBean.class);

	public static final String EMPTY_STRING = "";
	public static final String SELECTED = "selected";

	/**
	 * Same object handed to the superclass, kept here typed as IInput for the registry getters
	 * used below.
	 */
	protected IInput input = null;

	/**
	 * Null means not yet loaded; a null answer from the helper is not kept, so the helper is asked
	 * again on the next call.
	 */
	protected LookupResult[] operatorLookupResults = null;

	protected LookupResult[] valueLookupResults = null;

	protected IDataSegmentLineEntityField segmentLineEntityFieldMatchingThisInput = null;
	/**
	 * A separate flag is needed because null is itself a valid cached answer (no matching criteria
	 * entry), so the field alone cannot tell "not computed" from "no match".
	 */
	protected boolean isSegmentLineEntityFieldMatchingThisInputCalculated = false;

	protected ResourceBundle errorBundle = SelnoliaI18N
			.getBundle("com.selnolia.reference.apps.customerSegmentation.SegmentationResourceBundle");

	public SegmentationEntityFieldInputPresentationBean(
			SegmentationEntityFieldEntityPresentationBean entity,
			IInput input) throws ObjMgrException {

		super(entity, input);

		this.input = input;

	}

	/**
	 * Returns false only when the registry input already supplies both an operator and a non-blank
	 * value; for example operator 3 with value "  " still returns true.
	 */
	public boolean getIsUserObtained(){
		Long operator = input.getOperator();
		String value = input.getValue();
		if(operator != null && value != null && value.trim().length() > 0) {
			return false;
		}
		return true;	
	}

	/**
	 * @return the applicable operator lookup results
	 */
	public LookupResult[] getOperatorLookupResults() throws SelnoliaException {
		// Operators depend only on the input's data type, so one lookup per bean is enough.
		if(operatorLookupResults == null) {
			operatorLookupResults = SegmentationOPHelper
					.getApplicableOperatorLookups(input
							.getDataType());
		}
		return operatorLookupResults;
	}

	/**
	 * @return true if there is a single element in the operator lookup array
	 */
	public boolean getHasSingleOperatorLookupResult()
	throws SelnoliaException {

		// Null or empty arrays count as false, as do arrays of two or more.
		LookupResult[] lra = getOperatorLookupResults();
		if(lra != null && lra.length == 1) {
			return true;
		}
		return false;

	}

	/**
	 * @return true if the data type of the this input is boolean
	 */
	public boolean getIsDataTypeBoolean() {
		return ISegmentLine.SEGMENT_LINE_DATA_TYPE_BOOLEAN.equals(
				input.getDataType());
	}

	/**
	 * @return true if the data type of the this input is lookup
	 */
	public boolean getIsDataTypeLookup() {		
		return ISegmentLine.SEGMENT_LINE_DATA_TYPE_LOOKUP.equals(
				input.getDataType());
	}

	/**
	 * Loads the value choices on the first call and caches them; later calls return the same array
	 * without reflection or lookup.
	 */
	public LookupResult[] getValueLookupResults() throws SelnoliaException{
		if(valueLookupResults == null){
			String lookupResultMethod = input.getLookupResultMethod();
			// The method text is a fully qualified class name plus a method name; for example
			// "a.b.Codes.list" splits at the last dot into class "a.b.Codes" and method "list".
			if (lookupResultMethod != null && lookupResultMethod.trim().length() > 0) {
				lookupResultMethod = lookupResultMethod.trim();
				int lastDotIndex = lookupResultMethod.lastIndexOf(".");
				// Rejects text with no dot ("list") or ending in a dot ("a.b.Codes."), since
				// either would give an empty class or method name.
				if(lastDotIndex < 0 || lastDotIndex == lookupResultMethod.length() - 1) {
					MessageFormat mf = new MessageFormat(
							errorBundle.getString("improperlyFormattedLookupResultMethod"));
					Object[] args = { lookupResultMethod, input.getID() };
					String errorString = mf.format(args);                       
					throw new SegmentationException(errorString);
				}
				String className = lookupResultMethod.substring(0, lastDotIndex);
				String methodName = lookupResultMethod.substring(lastDotIndex + 1);
				try {
					Class lookupClass = Class.forName(className);
					// Null parameter types select a public method taking no arguments, and
					// invoking with a null target requires it to be static; its result must be a
					// LookupResult array.
					Method lookupMethod = lookupClass.getMethod(methodName, (Class[]) null);
					valueLookupResults = ( LookupResult[] )lookupMethod.invoke(null, (Object[]) null);
				} catch (Exception e) {
					MessageFormat mf = new MessageFormat(
							errorBundle.getString("errorInstantiatingLookupResultMethod"));
					Object[] args = { lookupResultMethod, input.getID() };
					String errorString = mf.format(args);
					throw new SegmentationException(errorString, e);                    
				}
			}
			else {
				// Without a method, the choices come from the lookup type through the shared
				// lookup helper.
				String lookupType = input.getLookupType();            
				valueLookupResults = AppsLookupHelper.getArrayOfLookupResults(lookupType);
			}
		}
		return valueLookupResults;
	}

	/**
	 * @return true if there is a single element in the value lookup array
	 */
	public boolean getHasSingleValueLookupResult()
	throws SelnoliaException {

		LookupResult[] lra = getValueLookupResults();
		if(lra != null && lra.length == 1)
			return true;

		return false;

	}

	/**
	 * @return the segmentLineEntityField Data that has a entityFieldID that
	 * matches this input's ID - if such an entity field is found in the SegmentLine
	 * criteria.
	 */
	public IDataSegmentLineEntityField getSegmentLineEntityMatchingThisInput()
	throws SegmentationException {

		//only try to calculate this result once.
		if(!isSegmentLineEntityFieldMatchingThisInputCalculated) {
			// The flag is set before the checks below, so every early return also caches null and
			// the search is not repeated.
			isSegmentLineEntityFieldMatchingThisInputCalculated = true;
			// The parent must be the entity bean passed to the constructor; the category bean is
			// one level higher.
			SegmentationEntityFieldEntityPresentationBean entityPBean
			= (SegmentationEntityFieldEntityPresentationBean)parent;

			// An unselected entity has no criteria to show, so no match is reported.
			if(!entityPBean.getIsEntitySelected()) {
				return null;
			}

			String myID = input.getID();            
			if(myID == null) {
				log.warn("SegmentationEntityFieldInputPresentationBean.getSegmentLineEntityMatchingThisInput - "
						+"a null ID was encountered in the EntityFieldRegistry for an input of entity "
						+entityPBean.entity.getID());
				return null;
			}

			SegmentationEntityFieldCategoryPresentationBean categoryPBean =
				(SegmentationEntityFieldCategoryPresentationBean)(Object)entityPBean.parent;
			ISegmentLine segmentLine = categoryPBean.getCurrentSegmentLine();
			if(segmentLine == null) {
				log.warn("SegmentationEntityFieldInputPresentationBean.getSegmentLineEntityMatchingThisInput - "
						+"no segment line was set on the presentation bean");
				return null;
			}
			List criteriaData = segmentLine.getSegmentLineCriteriaData();
			if(criteriaData == null) {
				log.warn("SegmentationEntityFieldInputPresentationBean.getSegmentLineEntityMatchingThisInput - "
						+"null criteria data was found on the ISegmentLine");
				return null;
			}

			// Each criteria element is cast to IDataSegmentLineEntityField; the first entry with
			// an equal entity field ID wins and later duplicates are ignored.
			Iterator iter = criteriaData.iterator();
			while (iter.hasNext()) {
				IDataSegmentLineEntityField data = (IDataSegmentLineEntityField) iter.next();
				if(myID.equals(data.getEntityFieldID())) {
					segmentLineEntityFieldMatchingThisInput = data;
					break;
				}
			}            
		}
		return segmentLineEntityFieldMatchingThisInput;
	}

	/**
	 * @return the Long value of the operator from the corresponding segmentLineEntityField
	 * entry
	 */
	public Long getOperatorIfEntityIsSelected()
	throws SegmentationException {

		// Null here covers an unselected entity, a missing ID, a missing segment line and no
		// matching entry alike.
		IDataSegmentLineEntityField segmentLineEntityField
		= getSegmentLineEntityMatchingThisInput();
		if(segmentLineEntityField == null) {
			return null;
		}
		return segmentLineEntityField.getOperator();
	}

	/**
	 * @return the value from the corresponding segmentLineEntityField entry
	 */
	public Object getValueIfEntityIsSelected()
	throws SegmentationException {

		IDataSegmentLineEntityField segmentLineEntityField
		= getSegmentLineEntityMatchingThisInput();
		// An empty string rather than null is returned so a view can print the result directly as
		// an empty field.
		if(segmentLineEntityField == null) {
			return EMPTY_STRING;
		}

		Long dataType = input.getDataType();
		if(dataType == null) {
			log.warn("SegmentationEntityFieldInputPresentationBean.getValueIfEntityIsSelected - "
					+"no dataType found for registry input "+input.getID());
			return EMPTY_STRING;
		}

		// The getter is picked by data type: STRING gives a String, DOUBLE a Double, LONG and
		// LOOKUP a Long, BOOLEAN a Boolean; a null stored value becomes an empty string in each
		// case.
		if(dataType.equals(ISegmentLine.SEGMENT_LINE_DATA_TYPE_STRING)) {
			String value = segmentLineEntityField.getStringValue();
			if(value == null)
				return EMPTY_STRING;
			return value;
		}
		else if(dataType.equals(ISegmentLine.SEGMENT_LINE_DATA_TYPE_DOUBLE)) {
			Double value = segmentLineEntityField.getDoubleValue();
			if(value == null)
				return EMPTY_STRING;
			return value;
		}
		else if(dataType.equals(ISegmentLine.SEGMENT_LINE_DATA_TYPE_LONG)
				|| dataType.equals(ISegmentLine.SEGMENT_LINE_DATA_TYPE_LOOKUP)) {
			Long value = segmentLineEntityField.getLongValue();
			if(value == null)
				return EMPTY_STRING;
			return value;
		}
		else if(dataType.equals(ISegmentLine.SEGMENT_LINE_DATA_TYPE_BOOLEAN)) {
			Boolean value = segmentLineEntityField.getBooleanValue();
			if(value == null)
				return EMPTY_STRING;
			return value;
		}
		// Any other data type is logged and shown as empty rather than failing the page.
		log.warn("SegmentationEntityFieldInputPresentationBean.getValueIfEntityIsSelected - "
				+"encountered unsupported data type of "+input.getDataType()
				+" in registry input "+input.getID());
		return EMPTY_STRING;
	}

	/**
	 * @return true if the field's data type is boolean, the segmentLineField's
	 * value is boolean and true, and the entity is selected
	 */
	public boolean getIsBooleanTrueAndEntityIsSelected()
	throws SegmentationException {
		// The data type is checked first, so inputs that are not boolean never trigger the
		// criteria search.
		if (!ISegmentLine.SEGMENT_LINE_DATA_TYPE_BOOLEAN.equals(input.getDataType())) {
			return false;
		}
		IDataSegmentLineEntityField segmentLineEntityField = getSegmentLineEntityMatchingThisInput();
		if(segmentLineEntityField == null) {
			return false;
		}
		Boolean value = segmentLineEntityField.getBooleanValue();
		if(value != null){
			return value.booleanValue();
		}
		return false;
	}

	/**
	 * @return the description, e.g., "Employee Number <select> <value>"
	 */
	public String buildLocalizedDescription() throws SegmentationException{

		try {
			IDataSegmentLineEntityField segmentLineEntityField = getSegmentLineEntityMatchingThisInput();
			if(segmentLineEntityField == null)
				return null;
			// Loaded from the same bundle name as errorBundle, here to read the display pattern.
			ResourceBundle formatBundle = SelnoliaI18N
					.getBundle("com.selnolia.reference.apps.customerSegmentation.SegmentationResourceBundle");

			//get the operator string
			Long operator_code = segmentLineEntityField.getOperator();
			// "?" is shown in place of the operator when the criteria entry has none.
			String operator = "?";
			if (operator_code != null) {
				// Operator codes are translated through the SegmentationOperator lookup, using the
				// code's int value.
				operator = AppsLookupHelper.getLookupDescription("SegmentationOperator", operator_code.intValue());
			}

			//get the value
			Object value = getValueIfEntityIsSelected();
			// Only LOOKUP inputs whose value came back as a Long are translated; the empty string
			// returned when nothing matched is left as it is.
			if (ISegmentLine.SEGMENT_LINE_DATA_TYPE_LOOKUP.equals(input.getDataType())
					&& value!=null && value instanceof Long) {
				//convert the code to the value

				int code = ((Long)value).intValue();

				String lookupResultMethod = input.getLookupResultMethod();
				if (lookupResultMethod != null && lookupResultMethod.trim().length() > 0) {
					LookupResult[] results = getValueLookupResults();
					// Clearing value lets a missing code be detected: with code 7 and results
					// coded 1 and 2 the loop finds nothing, and unableToMapCodeToString is thrown
					// with "7" and the input ID.
					value = null;
					if(results != null) {
						for (int i = 0; i < results.length; i++) {
							if (code == results[i].getCode()) {
								value = results[i].getString();
								break;
							}
						}
						if(value == null) {
							MessageFormat mf = new MessageFormat(
									errorBundle.getString("unableToMapCodeToString"));
							Object[] args = { String.valueOf(code), input.getID() };
							String errorString = mf.format(args);                       
							throw new SegmentationException(errorString);
						}
					}

				}
				else {
					// Without a method, the code's description is read from the input's lookup
					// type.
					value = AppsLookupHelper.getLookupDescription(input.getLookupType(), code);
				}
			}

			//build the string
			MessageFormat mf = new MessageFormat(
					formatBundle.getString("fieldOperatorValueFormat"));
			// The pattern receives three arguments in order: the localized field name, the
			// operator text and the value converted with String.valueOf.
			Object[] args = { this.getLocalizedName(), operator, String.valueOf(value)};
			String localizedDescription = mf.format(args);
			return localizedDescription;
		} catch (SegmentationException e) {
			// SegmentationException passes through unchanged, and any other SelnoliaException is
			// wrapped.
			throw e;
		} catch (SelnoliaException e) {
			throw new SegmentationException(e);
		}
	}
}
