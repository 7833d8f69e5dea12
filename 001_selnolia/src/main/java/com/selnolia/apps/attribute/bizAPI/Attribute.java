/*
 * Wraps one attribute definition bean and answers questions about it: where it sits in the
 * attribute hierarchy, what values it allows, whether a given value is valid, and whether it is
 * still referenced elsewhere. Allowed values are queried from the data store on every call, and
 * the numeric helpers (min, max, step, range display, validation) read them through
 * getAllowedValues. Deletion and in-use checks build keyed queries against partner, user and
 * segment assignment lists. Static helpers resolve an attribute from a dotted full name and
 * create, update or rename a definition bean, creating parent groups on demand and refusing
 * changes that would break values already in use.
 */
package com.selnolia.apps.attribute.bizAPI;

import com.selnolia.api.apps.attribute.AttributeHierarchyAPI;
import com.selnolia.api.apps.attribute.AttributeHierarchyAPIException;
import com.selnolia.api.apps.attribute.IAttribute;
import com.selnolia.api.apps.attribute.IAttributeAllowedValue;
import com.selnolia.api.apps.attribute.IAttributeParent;
import com.selnolia.api.apps.attribute.IAttributeParentFactory;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDataBeanIterator;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.AttribAllowedValuesBean;
import com.selnolia.bean.simple.AttribAllowedValuesListBean;
import com.selnolia.bean.simple.AttribDefnBean;
import com.selnolia.bean.simple.AttribGroupBean;
import com.selnolia.bean.simple.IAccAttribDefn;
import com.selnolia.bean.simple.LightWeightAttributePartnerValueListBean;
import com.selnolia.bean.simple.LightWeightAttributeUserValueListBean;
import com.selnolia.bean.simple.SegmentLineAttributeListBean;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.dcm.util.StorefrontConstants;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Attribute implements IAttribute, Serializable {

	/**
	 * Shared by every instance; data and object manager errors are logged here and usually turned
	 * into an empty, null or false result instead of being thrown.
	 */
	private static final Logger log = LogManager.getLogger(Attribute.class);

	/**
	 * The wrapped definition; stays null after the no-argument constructor, and then most query
	 * methods return an empty list, null, false or an empty string.
	 */
	private AttribDefnBean attribDefn;
	
	/** Creates a new instance of Attribute */
    public Attribute() {
    }

    /**
     * Keeps the given bean itself rather than a copy, so later changes made through persist or
     * delete act on the caller's bean.
     */
    public Attribute(AttribDefnBean bean) {
    	attribDefn = bean;
    }
    /**
     * Returns the parent object anchor point. 
     * The parent type value is used to get the factory object, and the parent
     * object key is use to get the parent object.
     * @return Returns one of the IAttributeParent objects based on the type information i.e. attribute group or segment group.
     */    
    public IAttributeParent getAttributeParent() {
    	
    	// Stays null when there is no bean or when the hierarchy lookup fails, so callers must
    	// handle a null parent.
    	IAttributeParent parent = null;
    	if (attribDefn != null) {
    		try {
    			// The parent type code selects which factory resolves the parent key, so the same
    			// key can name a group or another kind of parent depending on that code.
    			IAttributeParentFactory parentFactory = AttributeHierarchyAPI.getFactory(attribDefn.getParentType().intValue());
    			parent = parentFactory.getAttributeParent(attribDefn.getParentKey());

			} catch (AttributeHierarchyAPIException ex) {
				log.error(ex);
			}    		
    	}
    	return parent;	
    } 

    /**
     * This method gets the  list of allowed values associated with this attribute.
     * @return list of IAttributeAllowedValue objects if found, else empty list.
     */    
	public ArrayList getAllowedValues() {

        // Returned as is (empty) when there is no bean, the list lookup fails, or an object
        // manager error occurs part way; in the last case values already added are kept.
        ArrayList allowedVals = new ArrayList();
        if (attribDefn != null) {
            try {
                // Each call runs a fresh query; callers that invoke this several times in a row,
                // such as isValidNumericValue, repeat the query each time.
                AttribAllowedValuesListBean allowedValListBean = getAllowedValueList();
                if (allowedValListBean == null) {
                    return allowedVals;
                }

                Iterator i = allowedValListBean.getIterator();
                while (i.hasNext()) {
                    AttribAllowedValuesBean bean = (AttribAllowedValuesBean) i.next();
                    // Each raw allowed-value bean is wrapped in the business interface so callers
                    // see IAttributeAllowedValue objects, not data beans.
                    IAttributeAllowedValue attAllowedVal = (IAttributeAllowedValue) OMWrapper.getObject(IAttributeAllowedValue.class, bean);
                    allowedVals.add(attAllowedVal);
                }

            } catch (ObjMgrException ex) {
                log.error(ex);
            }
        }
        return allowedVals;
    }

	public boolean hasAllowedValues() {

        // Triggers a full query and wrapping of every allowed value just to test for
        // non-emptiness.
        ArrayList allowedVals = getAllowedValues();

        if (allowedVals != null && allowedVals.size() != 0) {
            return true;
        }
		return false;

    }

    /**
     * This method gets the possible numeric values for this attribute based on the list of allowed values.
     * @return list of allowed numeric values if numeric, else empty list.
     */    
    public ArrayList getNumericAllowedValues() {

    	// Only numeric attributes (type code 7, the same test as isNumericType) are expanded; any
    	// other type returns an empty list.
    	ArrayList allowedVals = new ArrayList();
    	if (attribDefn != null &&
            attribDefn.getAttributeType().intValue() == 7) {

    		ArrayList attribAllowedVals = getAllowedValues();
			for (int j=0; j<attribAllowedVals.size(); j++) {

            	IAttributeAllowedValue val = (IAttributeAllowedValue)attribAllowedVals.get(j);
            	// First try to get the list of numeric allowed values.
            	Double dblValue = val.getDataBean().getNumericValue();
            	// A stored numeric value is taken as is; only when it is null is the string value
            	// parsed as a comma-separated list of numbers and integer ranges.
            	if (dblValue != null) {
            		allowedVals.add(dblValue);
            	} else {
            		// If not the list then try to get the values of range.
            		String values = val.getDataBean().getStringValue();
         			if (values != null && values.length() > 0) {

                		try {
                			StringTokenizer tokenizer = new StringTokenizer( values, ",");
                			while (tokenizer.hasMoreTokens()) {

                				String token = tokenizer.nextToken();
                				token = token.trim();
                				int index;
                				// A leading minus belongs to the first number, so the range
                				// separator is searched from the second character. Tracing
                				// "-2--4": the separator is found at index 2, left is "-2", right
                				// is "-4", and the descending branch adds -2, -3, -4.
                				if (token.startsWith("-")) {
                					index = token.indexOf("-", 1);
                				} else {
                					index = token.indexOf("-");
                				}
                				// Index 0 cannot happen here, so a token without a separator, or
                				// only a leading sign, is parsed as a single double such as "2.5"
                				// or "-3".
                				if (index > 0) {

                					String left = token.substring(0, index);
                					left = left.trim();
                					String right = token.substring(index + 1);
                					right = right.trim();
                					// Range ends are parsed as int, so a token like "1.5-3" throws
                					// and takes the error path below.
                					int from = Integer.parseInt(left);
                					int to = Integer.parseInt(right);
                					// Tracing "1-3" gives 1, 2, 3; equal ends such as "4-4" go to
                					// the descending loop and add just 4.
                					if (from < to) {
                						for (int i=from; i<=to; i++) {
                							allowedVals.add(new Double(i));
                						}
                					} else {
                    					for (int i=from; i>=to; i--) {
                							allowedVals.add(new Double(i));
                						}                						
                					}
                				} else {
                					double v = Double.parseDouble(token);
                					allowedVals.add(new Double(v));
                				}
                			}
                		} catch (NumberFormatException e) {
                			log.error(e);
                			// One bad token clears every value gathered so far, including those
                			// from earlier allowed values; later allowed values in the outer loop
                			// can still add to the list.
                			allowedVals.clear();
                		}
                    }
            	}
            }
    	}
        return allowedVals;
    }
    
    /**
     * This method gets the lower end of the possible numeric values for this attribute based on allowed value info.
     * @return lower end value if numeric range attribute, else null.
     */    
    public Double getNumericAllowedValueMin() {

    	if (attribDefn != null &&
    		attribDefn.getAttributeType().intValue() == 7) {

            ArrayList attribAllowedVals = getAllowedValues();
            // A min/max range is read only when exactly one allowed value exists; with zero or
            // several allowed values the result is null, which isValidNumericValue treats as
            // unrestricted.
            if (attribAllowedVals != null && attribAllowedVals.size() == 1) {

            	IAttributeAllowedValue val = (IAttributeAllowedValue) attribAllowedVals.get(0);
                return val.getDataBean().getNumericMin();
            }
    	}
        return null;
    }
    
    /**
     * This method gets the upper end of the possible numeric values for this attribute based on allowed value info.
     * @return upper end value if a numeric range attribute, else null.
     */    
    public Double getNumericAllowedValueMax() {

    	if (attribDefn != null &&
    		attribDefn.getAttributeType().intValue() == 7) {

            ArrayList attribAllowedVals = getAllowedValues();
            // Same single-allowed-value rule as getNumericAllowedValueMin, so min and max always
            // come from the same bean.
            if (attribAllowedVals != null && attribAllowedVals.size() == 1) {

            	IAttributeAllowedValue val = (IAttributeAllowedValue)attribAllowedVals.get(0);
                return val.getDataBean().getNumericMax();
            }
    	}
        return null;
    } 

    /**
     * This method gets the step size for possible numeric values for this attribute based on allowed value info.
     * @return step value if a numeric range attribute, else null.
     */    
    public Double getNumericAllowedValueStep() {

    	if (attribDefn != null &&
    		attribDefn.getAttributeType().intValue() == 7) {

            ArrayList attribAllowedVals = getAllowedValues();
            // A null step from the bean means any value between min and max passes
            // isValidNumericValue.
            if (attribAllowedVals != null && attribAllowedVals.size() == 1) {

            	IAttributeAllowedValue val = (IAttributeAllowedValue)attribAllowedVals.get(0);
                return val.getDataBean().getNumericStep();
            }
    	}
        return null;
    }
    
    /**
     * This method gets the range min max step of the allowed values for this attribute. 
     * @return a formatted string of type [min-max/step].
     */    
    public String getNumericRangeDisplay() {
    	
    	// Stays empty for non-numeric attributes, when the allowed-value count is not exactly one,
    	// or when either min or max is missing.
    	String displayStr = new String("");

    	if (attribDefn != null &&
    		attribDefn.getAttributeType().intValue() == 7) {
    		
    		// Uses the default locale's number pattern, so whole numbers print without fraction
    		// digits; min 1, max 10, step 0.5 give "[1-10/0.5]", and with no step "[1-10]".
    		DecimalFormat formatter = new DecimalFormat();
    		// Set format to not display decimal point or fraction digits for non fractions.
    		formatter.setDecimalSeparatorAlwaysShown(false);
    		
            ArrayList attribAllowedVals = getAllowedValues();
            if (attribAllowedVals != null && attribAllowedVals.size() == 1) {

            	IAttributeAllowedValue val = (IAttributeAllowedValue)attribAllowedVals.get(0);
            	Double dblMin = val.getDataBean().getNumericMin();
            	Double dblMax = val.getDataBean().getNumericMax();
            	
            	if (dblMin != null && dblMax != null) {
            		displayStr = "[" + formatter.format(dblMin) + "-" + formatter.format(dblMax);
                	if (val.getDataBean().getNumericStep() != null) {
                		displayStr += "/" + formatter.format(val.getDataBean().getNumericStep());
                	}
                	displayStr += "]";
            	}
            }
        }
        return displayStr;
    }

    /**
     * This method checks if the value is part of the possible range of values for this attribute.
     * @return true if valid, else false.
     * Remark:
     * If min-max values and step are given then you can select values that fall within the range.
     */
	public boolean isValidNumericValue(Double value) {
        // Non-numeric attributes and beanless instances reject every value here; isValueValid only
        // calls this for numeric attributes.
        if ((attribDefn == null) || 
        	(attribDefn.getAttributeType().intValue() != 7) ){
            return false;
        }

        // Each of these three calls runs its own allowed-value query.
        Double minVal = getNumericAllowedValueMin();
        Double maxVal = getNumericAllowedValueMax();
        Double stepVal = getNumericAllowedValueStep();
        
        // Without both bounds there is no range to check, so any value is accepted.
        if (minVal == null || maxVal == null) {
        	
        	return true;        	
        }
        	
        // Check that the value is between min-max.
        if (value.compareTo(minVal) < 0) {
        	return false;
        } else if (value.compareTo(maxVal) > 0) {
        	return false;
        } else if (stepVal != null) {
        	// Check that the value falls in the matching step size
        	double result = (value.doubleValue() - minVal.doubleValue()) % stepVal.doubleValue();
            // The remainder is rounded to four places to absorb floating-point error: with min 0
            // and step 0.1, the value 0.3 gives a remainder just under 0.1, which rounds to 0.1
            // and is accepted by the equal-to-step test below.
            java.math.BigDecimal bdValue = new java.math.BigDecimal(result).setScale(4, java.math.BigDecimal.ROUND_HALF_UP);
            double rounded = bdValue.doubleValue();
            if (rounded > 0 && rounded != stepVal.doubleValue()) {
				return false;
            }
        }
        	
		return true;
	}
    
    /**
     * This method provides information on whether you can delete an attribute or not.
     * @return true if it can be deleted, else false.
     */    
    public boolean okToDelete() {
    	// Deletability is simply the negation of isInUse, so it carries the same database lookups
    	// and the same treatment of data errors as in use.
    	if (this.isInUse()) {
    		return false;
    	
    	}
        return true;
    }
    
    /**
     * This method provides method data access to the underlying data.   
     * This data bean is to be treated as read only or use the <code>persist</code> method to change values. 
     */
    public IAccAttribDefn getDataBean() {
        // Returns the live bean held by this object, not a copy.
        return attribDefn;
    }
    
    /**
     * Saves the attribute definition, recording the current user as the last updater.
     */
    public void persist() throws AttributeHierarchyAPIException {

    	if (attribDefn != null) {
    		DataContext dc = new DataContext();
            // The current session must have a user; the updater key is set on the bean before the
            // save.
            Long userKey = SelnoliaSession.getCurrentSession().getUser().getUserKey();
            try {
            	attribDefn.setUpdatedBy(userKey);
				attribDefn.persist(dc);
			} catch (DataServicesException ex) {
				throw new AttributeHierarchyAPIException(ex);
			}    
    	}
    }
    
    /**
	 * This method provides information if and where the attribute has been used.
	 * @return <code>true</code> if the attribute is in use else <code>false</code>.
	 */
	public boolean isInUse() {
		
		// Assignments are checked first; segment usage is only queried when no assignment was
		// found.
		if (this.hasAssignments() || this.usedInSegments()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Partner values are checked first, then user values. An object manager error for one list
	 * still lets the other be checked; a data services error is logged and counts as in use.
	 */
	public boolean hasAssignments() {
		
		if (attribDefn != null) {
			// If the object manager cannot supply the list, the error is logged, the partner check
			// is skipped and the user check still runs.
			LightWeightAttributePartnerValueListBean partnerList = null;
			try {
				partnerList = (LightWeightAttributePartnerValueListBean) OMWrapper.getObject(LightWeightAttributePartnerValueListBean.class);				
				IDsQuery query = QueryHelper.newWhereClause("AttributeKey", DsQueryOperators.EQUALS, attribDefn.getAttributeKey());
				DataContext dc = new DataContext();
				// The context turns off storefront filtering and access checks for this lookup,
				// and getAllowedValueList, usedInSegments and the user check below use the same
				// storefront filter setting.
				dc.putProperty("StorefrontFilter", StorefrontConstants.STOREFRONT_FILTER_NONE);
				dc.disableAccessCheck();
				dc.setMaxResults(-1);
				
				partnerList.restore(dc, query);
				
				if (partnerList != null && partnerList.getCount() > 0) {
					return true;
				}
				
			} catch (ObjMgrException ex) {
				log.error(ex);
			} catch (DataServicesException e) {
				log.error(e);
				// A failed query is reported as in use, so a delete guarded by okToDelete is
				// refused rather than allowed on uncertain data.
				return true;
			}
			// Try user attributes assignments as well.
			LightWeightAttributeUserValueListBean userList = null;
			try {
				userList = (LightWeightAttributeUserValueListBean) OMWrapper.getObject(LightWeightAttributeUserValueListBean.class);				
				IDsQuery query = QueryHelper.newWhereClause("AttributeKey", DsQueryOperators.EQUALS, attribDefn.getAttributeKey());
				DataContext dc = new DataContext();
				dc.putProperty("StorefrontFilter", StorefrontConstants.STOREFRONT_FILTER_NONE);
				dc.disableAccessCheck();
				dc.setMaxResults(-1);
				
				userList.restore(dc, query);
				
				if (userList != null && userList.getCount() > 0) {
					return true;
				}
				
			} catch (ObjMgrException ex) {
				log.error(ex);
			} catch (DataServicesException e) {
				log.error(e);
				// Same rule as the partner check: a data services failure counts as in use.
				return true;
			}			
		}			
		
		return false;
	}

	public boolean usedInSegments() {
		
		// Unlike hasAssignments, there is no null check on the bean here, so this is reached with
		// a bean through isInUse or okToCopy.
		SegmentLineAttributeListBean segmentList = null;
		
		try {
			segmentList = (SegmentLineAttributeListBean) OMWrapper.getObject(SegmentLineAttributeListBean.class);				
			
			IDsQuery query = QueryHelper.newWhereClause("AttributeKey", DsQueryOperators.EQUALS, attribDefn.getAttributeKey());
			DataContext dc = new DataContext();
			dc.putProperty("StorefrontFilter", StorefrontConstants.STOREFRONT_FILTER_NONE);
			dc.disableAccessCheck();
			dc.setMaxResults(-1);
			
			segmentList.restore(dc, query);

			if (segmentList != null && segmentList.getCount() > 0) {
				return true;
			}
			
		} catch (ObjMgrException ex) {
			log.error(ex);
		} catch (DataServicesException e) {
			log.error(e);
			// A data services failure counts as in use, matching hasAssignments.
			return true;
		}
		return false;
	}
	
	//
	// Private methods 
	//
	
    private AttribAllowedValuesListBean getAllowedValueList() {

        try {
            // Returns null on either kind of failure; getAllowedValues turns that null into an
            // empty list.
            AttribAllowedValuesListBean allowedValListBean = (AttribAllowedValuesListBean) OMWrapper.getObject(AttribAllowedValuesListBean.class);

            IDsQuery query = QueryHelper.newWhereClause("AttributeKey", DsQueryOperators.EQUALS, attribDefn.getAttributeKey());
            DataContext dc = new DataContext();
            // Uses the same storefront filter setting as the assignment checks but keeps access
            // checks enabled.
            dc.putProperty("StorefrontFilter", StorefrontConstants.STOREFRONT_FILTER_NONE);
            dc.setMaxResults(-1);
            allowedValListBean.restore(dc, query);
            
            return allowedValListBean;

        } catch (ObjMgrException ex) {
            log.error(ex);
        } catch (DataServicesException ex) {
            log.error(ex);
        }
        return null;
    }

    /**
     * This method checks if an attribute is numeric.
     * @return true if numeric, else false.
     */    
    public boolean isNumericType() {
    	// Type code 7 is the numeric marker used by every numeric helper in this class.
    	return ((attribDefn != null) &&
    		(attribDefn.getAttributeType().intValue() == 7));
    }
    
    /**
     * This method checks if an attribute is a string-type.
     * @return true if string type, else false.
     */
    public boolean isStringType() {
    	// Type code 9 is the only type getAllowedValuesList collects string values for.
    	return ((attribDefn != null) &&
        		(attribDefn.getAttributeType().intValue() == 9));    	
    }
    
    public boolean isValueValid(String value) {
    	// Null, empty and blank input counts as valid for every attribute type.
    	if ((value == null) || (value.trim().equals("")))
    		return true;
    	if (isNumericType()) {
    		Double dValue = null;
    		try {
    			// Any parse failure, such as "abc", makes the value invalid before allowed values
    			// are read.
    			dValue = new Double(value);
    		} catch (Exception e) {
    			return false;
    		}
    		// A discrete list wins over a range: if it yields numbers, the value must equal one of
    		// them as a Double, so "3" matches an allowed 3.0; a single min/max allowed value with
    		// no numeric or string value yields an empty list and falls to the range check.
    		List allowedValues = getNumericAllowedValues();
    		if ((allowedValues != null) && (allowedValues.size() > 0))
    			return allowedValues.contains(dValue);
    		else
    			return isValidNumericValue(dValue);
    	} else if (isStringType()) {
    		// Matching is exact and case-sensitive against the stored string values; a string
    		// attribute without allowed values accepts anything.
    		List allowedValueList = getAllowedValuesList();
    		if (allowedValueList.size() > 0)
    			return allowedValueList.contains(value);
    		return true;
    	}
    	// Types other than numeric and string are not checked and always pass.
    	return true;
    }
    
    protected List getAllowedValuesList() {
    	List rawAllowedValuesList = getAllowedValues();
    	if ((rawAllowedValuesList == null) || (rawAllowedValuesList.size() == 0))
    		return new ArrayList(0);
    	List result = new ArrayList(rawAllowedValuesList.size());
    	IAttributeAllowedValue bizValue;
    	for (int i = 0; i < rawAllowedValuesList.size(); ++i) {
    		bizValue = (IAttributeAllowedValue) rawAllowedValuesList.get(i);
    		if (isStringType()) {
    			// Values are placed at the same index as in the allowed-value list, so their order
    			// follows getAllowedValues.
    			result.add(i, bizValue.getDataBean().getStringValue());
    		}
    	}
    	return result;
    }

    /**
     * Deletes the attribute. The method does not check for any prior use of this attribute.
     * <code>okToDelete()</code> method can be used before calling this method.
     * @throws AttributeHierarchyAPIException in case of errors.
     */    
    public void delete() throws AttributeHierarchyAPIException {
        // Skips the in-use check, so a referenced attribute is still deleted.
        delete(false);
    }
    
    /**
     * Deletes the attribute
     * @param checkError -  if error on delete throw exception.
     * @throws AttributeHierarchyAPIException in case of errors.
     */    
    public void delete(boolean checkError) throws AttributeHierarchyAPIException {

        // Runs first so that a bean known only by full name gets its key before okToDelete queries
        // by key and before the erase.
        resolveKeyFromFullName();
        //
        // Check if it has values associated with the attributes and THROW error.
        //
        if (checkError) {
            // The bundle is only loaded when the in-use check is requested.
            ResourceBundle bundle = SelnoliaI18N.getBundle(
                    "com.selnolia.apps.attribute.bizAPI.AttributeResourceBundle");

            if (!okToDelete()) {
                throw new AttributeHierarchyAPIException(
                    bundle.getString("CMGT_E_ATTRIBUTE_CANNOT_BE_DELETED"));
            }
        }
        try {
            // The erase is only marked on the bean; the following persist with a fresh context
            // performs it.
            attribDefn.eraseWoRestore();
            attribDefn.persist(new DataContext());
        } catch (ICCException e) {
            throw new AttributeHierarchyAPIException(e);
        }
    }
    
    protected void resolveKeyFromFullName() throws AttributeHierarchyAPIException {
        // Both delete paths go through here, so deleting a beanless instance fails with this
        // message.
        if (attribDefn == null) {
            throw new AttributeHierarchyAPIException("data bean cannot be null");
        }
        if (attribDefn.getAttributeKey() == null) {
            // An existing key is kept untouched; only a missing key is looked up from the full
            // name.
            AttribDefnBean attribBean = getAttributeDefnBeanFromPath(attribDefn.getAttributeFullName());
            if (attribBean == null) {
                throw new AttributeHierarchyAPIException(
                        SelnoliaI18N.getBundle("com.selnolia.apps.attribute.bizAPI.AttributeResourceBundle").getString("CMGT_E_ATTRIBUTE_NOT_FOUND") +
                        attribDefn.getAttributeFullName());
            }
            try {
                attribDefn.setAttributeKey(attribBean.getAttributeKey());
            } catch (ICCException e) {
                throw new AttributeHierarchyAPIException(e);
            }
        }
    }

    public static AttribDefnBean getAttributeDefnBeanFromPath(String path) {
        AttribDefnBean attribBean = null;
        try {
            Long parentKey = null;
            // The text after the last dot is the attribute name and everything before it names the
            // parent group; "Colors.Primary.Red" gives name "Red" under group "Colors.Primary",
            // while "Red" alone sits under the root group.
            int index = path.lastIndexOf(".");
            String attribName = path.substring(index + 1);
            if (index == -1) {
                parentKey = AttributeGroup.ROOT_GROUP_KEY;
            }
            else {
                String parentFullName = path.substring(0,index);
                // The group lookup must succeed; a missing group throws, and the catch below turns
                // that into a null result.
                parentKey = AttributeGroup.getAttributeGroupBeanFromPath(parentFullName).getAttributeGroupKey();
            }
            attribBean = (AttribDefnBean) OMWrapper.getObject(AttribDefnBean.class);
            DataContext dc = new DataContext();
            // This lookup filters by storefront, unlike the assignment and allowed-value queries,
            // which set the filter to none.
            dc.putProperty("StorefrontFilter", StorefrontConstants.STOREFRONT_FILTER_SF );
            IDsQuery query = QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, parentKey);
            query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "Name", DsQueryOperators.EQUALS, attribName);
            attribBean.restore(dc, query);
        } catch (Exception e) {
            attribBean = null;
        }
        return attribBean;
    }

    public static AttribDefnBean updateAttributeDefnBean(AttribDefnBean attribDefnBean, boolean faultOnInvalidId) 
        throws ICCException {

        AttribDefnBean attribBean = null;
        // The bean passed in is used only as the source of values; the returned bean is the one
        // looked up or created.
        String path = attribDefnBean.getAttributeFullName();
        attribBean = getAttributeDefnBeanFromPath(path);
        
        // When faulting is off, a missing attribute is created instead of rejected.
        if (faultOnInvalidId && attribBean == null) {
            throw new ICCException("Specified attribute id is invalid.");
        }
        
        DataContext dc = new DataContext();
        Long userKey = SelnoliaSession.getCurrentSession().getUser().getUserKey();
        
        if (attribBean == null) {
            Long parentKey = null;
            int index = path.lastIndexOf(".");
            String attribName = path.substring(index + 1);
            if (index == -1) {
                parentKey = AttributeGroup.ROOT_GROUP_KEY;
            }
            else {
                String parentFullName = path.substring(0,index);
                // Missing groups along the parent path are created starting from the root, and the
                // key of the first returned group is used as the parent.
                parentKey = ((AttribGroupBean) AttributeGroup.createAttributeGroupHierarchy(AttributeGroup.ROOT_GROUP_KEY,
                    parentFullName.split("\\."))[0]).getAttributeGroupKey();
            }
            attribBean = (AttribDefnBean) OMWrapper.getObject(AttribDefnBean.class);
            attribBean.setParentKey(parentKey);
            // Parent type 0 is the group parent type that getPath follows when building the dotted
            // path.
            attribBean.setParentType(new Long(0));
            attribBean.setName(attribName);
            // Copies type, description and allowed values before the flags and owner fields are
            // set; new keys are generated only after all values are in place.
            copyAttributeDefBean(attribDefnBean, attribBean);
            attribBean.setActiveFlag("Y");
            attribBean.setStorefrontKey(StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());
            attribBean.setUpdatedBy(userKey);
            attribBean.setCreatedBy(userKey);
            attribBean.setOwnedBy(userKey);
            attribBean.generateKeys();
            attribBean.setAttributeFullName(path);
            attribBean.persist(dc);
        }
        else {
            String newPath = attribDefnBean.getNewAttributeFullName();
            // A blank new name or one equal to the current path means an in-place update with no
            // rename.
            if (newPath == null || newPath.trim().equals("") || newPath.equals(path)) {
                // Must run before the copy, since it compares the stored allowed values with the
                // incoming ones and copying replaces them.
                okToCopy(attribDefnBean, attribBean);
                copyAttributeDefBean(attribDefnBean, attribBean);
                attribBean.setAttributeFullName(path);
                attribBean.setUpdatedBy(userKey);
            }
            else {
                Long parentKey = null;
                int index = newPath.lastIndexOf(".");
                String attribName = newPath.substring(index + 1);
                if (index == -1) {
                    parentKey = AttributeGroup.ROOT_GROUP_KEY;
                }
                else {
                    String parentFullName = newPath.substring(0,index);
                    parentKey = ((AttribGroupBean) AttributeGroup.createAttributeGroupHierarchy(AttributeGroup.ROOT_GROUP_KEY,
                        parentFullName.split("\\."))[0]).getAttributeGroupKey();
                }
                
                // Checks that the target name is free under the target parent before renaming.
                AttribDefnBean storedAttributeBean = (AttribDefnBean) OMWrapper.getObject(AttribDefnBean.class);
                IDsQuery query = QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, parentKey);
                query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "Name", DsQueryOperators.EQUALS, attribName);

                try {
                    storedAttributeBean.restore(dc, query);
                    // A successful restore means the name is taken, so the rename is refused.
                    throw new ICCException("New Attribute Full Name should not match an existing attribute.");
                }
                catch (NoDataFoundException e) {
                    okToCopy(attribDefnBean, attribBean);
                    copyAttributeDefBean(attribDefnBean, attribBean);
                    attribBean.setParentKey(parentKey);
                    attribBean.setName(attribName);
                    attribBean.setAttributeFullName(newPath);
                    attribBean.setStorefrontKey(StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());
                    attribBean.setUpdatedBy(userKey);
                    attribBean.setCreatedBy(userKey);
                    attribBean.setOwnedBy(userKey);
                }
            }
            // Both update paths end here and save through the same context.
            attribBean.updateWoRestore();
            attribBean.persist(dc);
        }
        return attribBean;
    }

    private static void okToCopy(AttribDefnBean srcBean, AttribDefnBean destBean) throws ICCException {
        
        // The stored bean is wrapped so that its in-use state and type helpers can be used.
        IAttribute destAttr = (IAttribute) OMWrapper.getObject(Attribute.class, destBean);
        boolean isInUse = destAttr.isInUse();
        
        // Nothing to check when the attribute is not in use.
        if (!isInUse) return;
        
        ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.attribute.bizAPI.AttributeResourceBundle");
        
        // Type of existing attribute cannot be changed after usage
        if (destBean.getAttributeType() != null) {
            // A null incoming type never matches a stored type, so it is rejected too.
            if (!destBean.getAttributeType().equals(srcBean.getAttributeType())) {
                throw new ICCException(bundle.getString("CMGT_E_ATTRIBUTE_TYPE_CANNOT_BE_CHANGED"));
            }
        }
        
        // If any of the values used are missing in the new list throw exception.
        for (Iterator destIt = destBean.getAttribAllowedValuesIterator(); destIt.hasNext();) {
            AttribAllowedValuesBean destAllowedValueBean = (AttribAllowedValuesBean) destIt.next();
            boolean exists = false;
            for (Iterator srcIt = srcBean.getAttribAllowedValuesIterator(); srcIt.hasNext();) {
                AttribAllowedValuesBean srcAllowedValueBean = (AttribAllowedValuesBean) srcIt.next();
                // String values must match exactly; for a numeric attribute any allowed value in
                // the new list counts as a match, so only an empty new list leads to the per-value
                // in-use check.
                if(destAttr.isStringType()) {
                    if (destAllowedValueBean.getStringValue().equals(srcAllowedValueBean.getStringValue())) {
                        exists = true;
                        break;
                    }
                }
                else if (destAttr.isNumericType()) {
                    exists = true;
                    break;                    
                }                    
            }
            if (!exists) {
                // A stored value that disappears may only be dropped when that value itself is not
                // in use.
                AttributeAllowedValue destAttrAllowedValue = (AttributeAllowedValue) OMWrapper.getObject(AttributeAllowedValue.class, destAllowedValueBean);
                if (destAttrAllowedValue.isInUse()) {
                    throw new ICCException(bundle.getString("CMGT_E_ATTRIBUTE_ALLOWED_V_CANNOT_BE_CHANGED"));
                }
            }
        }
    }
    private static void copyAttributeDefBean(AttribDefnBean srcBean, AttribDefnBean destBean) throws ICCException {

        // Null source fields leave the destination's type and description unchanged.
        if (srcBean.getAttributeType() != null) {
            destBean.setAttributeType(srcBean.getAttributeType());
        }
        if (srcBean.getDescription() != null) {
            destBean.setDescription(srcBean.getDescription());
        }

        // Delete the existing ones..
        for (Iterator destIt = destBean.getAttribAllowedValuesIterator(); destIt.hasNext();) {
            // Each stored allowed value must be fetched with next before the iterator can erase
            // it.
            destIt.next();
            ((IDataBeanIterator)destIt).erase();
        }
        
        for (Iterator srcIt = srcBean.getAttribAllowedValuesIterator(); srcIt.hasNext();) {
            AttribAllowedValuesBean srcAllowedValue = (AttribAllowedValuesBean) srcIt.next();
            // Copies are new beans with fresh keys and an active flag, so source keys are never
            // reused.
            AttribAllowedValuesBean copiedAllowedValue = (AttribAllowedValuesBean) OMWrapper.getObject(AttribAllowedValuesBean.class);
            copiedAllowedValue.setStringValue(srcAllowedValue.getStringValue());
            copiedAllowedValue.setNumericValue(srcAllowedValue.getNumericValue());
            copiedAllowedValue.setIntegerValue(srcAllowedValue.getIntegerValue());
            copiedAllowedValue.setDateValue(srcAllowedValue.getDateValue());
            copiedAllowedValue.setBooleanValue(srcAllowedValue.getBooleanValue());
            copiedAllowedValue.setNumericMin(srcAllowedValue.getNumericMin());
            copiedAllowedValue.setNumericMax(srcAllowedValue.getNumericMax());
            copiedAllowedValue.setNumericStep(srcAllowedValue.getNumericStep());
            copiedAllowedValue.setDisplayValue(srcAllowedValue.getDisplayValue());
            copiedAllowedValue.setSequenceNumber(srcAllowedValue.getSequenceNumber());
            copiedAllowedValue.setActiveFlag("Y");
            copiedAllowedValue.generateKeys();
            destBean.addAttribAllowedValues(copiedAllowedValue);
        }
    }

    public String getPath() throws AttributeHierarchyAPIException {
        String path = new String("");
        // A beanless instance returns an empty path.
        if (attribDefn == null) return path;

        path = attribDefn.getName();
        // Only group parents other than the root add a prefix; an attribute "Red" in group
        // "Colors.Primary" gives "Colors.Primary.Red", while one under the root or another parent
        // type gives just "Red".
        if ((attribDefn.getParentType().intValue() == 0) &&
            (!attribDefn.getParentKey().equals(AttributeGroup.ROOT_GROUP_KEY))) {
            try {
                AttributeGroup group = (AttributeGroup)OMWrapper.getObject(AttributeGroup.class, attribDefn.getParentKey());
                path = group.getPath() + "." + path;
            }
            catch (ObjMgrException e) {
                throw new AttributeHierarchyAPIException(e);
            }
        }
        return path;
    }

}
