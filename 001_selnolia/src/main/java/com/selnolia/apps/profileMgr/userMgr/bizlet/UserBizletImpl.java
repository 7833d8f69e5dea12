/*
 * Creates, loads and merges user contact records through the user manager API. When the incoming
 * bean has no key, updateUser fills in the audit, group and storefront keys and saves it as a new
 * user. Otherwise it loads the stored record and merges the incoming values into it. Scalar fields
 * are copied straight across. Addresses, phones, functions and attribute values are reconciled by
 * key: matched entries are updated, unmatched stored entries are removed, and leftover incoming
 * entries are added as new beans. The shared field userKey is set only by the one-argument
 * updateUser, so the helper methods stamp whatever value it holds when called.
 */
package com.selnolia.apps.profileMgr.userMgr.bizlet;

import com.selnolia.api.apps.attribute.IAttributeAssignmentAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IAccGroupHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.userMgr.IAccUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.dataservices.IDataBeanIterator;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.profileMgr.userMgr.bizAPI.UserContactHelper;
import com.selnolia.bean.simple.IDataLightWeightAttributeUserValue;
import com.selnolia.bean.simple.IDataLightWeightAttributeUserValueList;
import com.selnolia.bean.simple.LightWeightAttributeUserValueBean;
import com.selnolia.bean.simple.LightWeightAttributeUserValueListBean;
import com.selnolia.bean.simple.UserContactAddressBean;
import com.selnolia.bean.simple.UserContactBean;
import com.selnolia.bean.simple.UserContactDepartmentBean;
import com.selnolia.bean.simple.UserContactPhoneBean;
import com.selnolia.bean.simple.UserSyncBean;
import com.selnolia.bean.simple.UserXFunctionBean;
import com.selnolia.dcm.bizlet.AbstractBizlet;
import com.selnolia.dcm.hosting.IStorefrontContext;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserBizletImpl extends AbstractBizlet implements UserBizlet {
    
    private static final Logger log = LogManager.getLogger(UserBizletImpl.class);
    /**
     * Session user's key, stamped into created/updated/owned-by fields by every setter helper
     * below; it stays null until the one-argument updateUser runs.
     */
    protected Long userKey = null;
    /**
     * These three flags hold state across one updateAddresses pass only; setAddressFields reads
     * and sets them so that at most one address per kind keeps a true default.
     */
    protected boolean hasDefaultBillTo = false;
    protected boolean hasDefaultShipTo = false;
    protected boolean hasDefaultSoldTo = false;
    
    public UserBizletImpl () {
    }
    
        /** Creates a new user when userKey is NULL, update existing user when userKey
        is not NULL.
        */
        public UserContactBean updateUser(UserContactBean userContactBean) throws ICCException {
	       
		    // Captured first because the create branch and every merge helper reached from the
		    // update branch read this field for audit stamps.
		    userKey = m_session.getUser().getUserKey();
		    // This helper wraps the caller's bean and is used only by the create branch; the
		    // update branch replaces it with the stored record.
		    UserContactHelper userContactHelper = (UserContactHelper)OMWrapper.getObject(UserContactHelper.class,userContactBean);
		    IUserMgrAPI iUserMgrAPI  = (IUserMgrAPI)OMWrapper.getObject(IUserMgrAPI.class);
        		    
		    // A null key selects creation; any non-null key must name an existing user, since the
		    // update branch loads it.
		    if (userContactBean.getUserKey()==null) { 
			    // create new
			    // Get groupKey
                Long partnerKey = userContactBean.getPartnerKey();
                Long groupKey = null;
                // groupKey stays null when there is no partner key or no group helper for it, and
                // is passed to saveNewUserContactHelper as null.
                if (partnerKey != null) {
                    IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObject(IPartnerMgrAPI.class);
                    IAccGroupHelper groupHelper = iPartnerMgrAPI.getGroupHelperGivenPartnerKey(partnerKey);
                    if (groupHelper != null)
                        groupKey = groupHelper.getDataBean().getGroupKey();
                }
			    userContactBean.setCreatedBy(userKey);
                userContactBean.setUpdatedBy(userKey);
                // The storefront key is set only when a storefront context is available; otherwise
                // the bean keeps whatever storefront key it already had.
                IStorefrontContext storefrontContext = StorefrontContext.getStorefrontContext();
                if (storefrontContext != null) {
                    Long sfk = storefrontContext.getCurrentStorefrontKey();
                    userContactBean.setStorefrontKey(sfk);
                }
			    // handle new userContactDepartmentBean
		        if (userContactBean.getUserContactDepartmentBean() == null)
			        userContactHelper.addNewInitializedUserContactDepartmentBean();
		        // The department bean is ensured just before this save, so a new user is always
		        // saved with a department entry.
		        iUserMgrAPI.saveNewUserContactHelper(userContactHelper,groupKey);
	        } 
	        else {
	        	    // read existing.
	       	    userContactHelper = (UserContactHelper)iUserMgrAPI.getUserContactHelper (userContactBean.getUserKey());
    		    // Incoming values are merged into the loaded bean, and that loaded bean, not the
    		    // caller's, is what gets saved.
    		    updateUser((UserContactBean) userContactHelper.getDataBean(),userContactBean);
	    	    iUserMgrAPI.saveUserContactHelper(userContactHelper);
				// Attribute values are saved separately, after the helper save, from the merged
				// bean; any reported error aborts with an ICCException.
				saveAttributeAssignments((UserContactBean)userContactHelper.getDataBean());		    
	        }
		    
		    // Returns the caller's own object, so in the update branch the caller does not receive
		    // the merged bean that was saved.
		    return userContactBean;
        } // updateUser
	
        /** gets given user */
        public UserContactBean getUser(UserContactBean userContactBean) throws ICCException {
		    IUserMgrAPI iUserMgrAPI  = (IUserMgrAPI)OMWrapper.getObject(IUserMgrAPI.class);
		    IAccUserContactHelper userContactHelper;
   		    Long userKey=userContactBean.getUserKey();
   		    String userName=userContactBean.getUserLogin();
   		    // The key wins over the login name; if both are null no lookup happens and the passed
   		    // bean is returned with only its attribute display fields filled.
   		    if(userKey != null){
             userContactHelper = iUserMgrAPI.getUserContactHelper(userKey);
   		     userContactBean = (UserContactBean) userContactHelper.getDataBean();
   		   } else if (userName != null) {
   		    	userContactHelper = iUserMgrAPI.getUserContactHelper(userName);
   		    	userContactBean = (UserContactBean) userContactHelper.getDataBean();
   		  }
   		   // Runs on whichever bean was chosen, filling attribute path and display value for each
   		   // attribute entry.
   		   setAttributeTempFields(userContactBean);
           return userContactBean;
        } // getUser
	
    /** updates user fields from source */
	public UserContactBean updateUser(UserContactBean target, UserContactBean source)
	                                                     throws com.selnolia.api.exception.ICCException {
        // Delegates all copying to setUserContactFields and hands back the same target object for
        // chaining.
        setUserContactFields(target, source);
		return target;
	} // updateUser
  
    /** updates user fields via setters using source */
	protected void setUserContactFields(UserContactBean target, UserContactBean source) throws ICCException {
       
        // User fields
		target.setPlainTextUserAuthenticatorTransient(source.getPlainTextUserAuthenticatorTransient());
        // Every scalar is copied without a null check, so a null in source clears the stored
        // value; callers must send the full record rather than only changed fields.
        target.setRoles(source.getRoles());
        target.setStatus(source.getStatus());
        target.setLastName(source.getLastName());
        target.setFirstName(source.getFirstName());
        target.setUserTitleCode(source.getUserTitleCode());
        target.setSuffix (source.getSuffix());
        target.setJobTitle(source.getJobTitle());
        target.setEmailAddress(source.getEmailAddress());
        target.setCertification(source.getCertification());
		    target.setEmpStatus(source.getEmpStatus());	
		    target.setContactRefNum(source.getContactRefNum());
        target.setPaymentType(source.getPaymentType());
        target.setCreditCardType(source.getCreditCardType());
        target.setPaymentNumber(source.getPaymentNumber());
        target.setPaymentExpirationDate(source.getPaymentExpirationDate());
        target.setLocaleName(source.getLocaleName());
        target.setSpendingLimit(source.getSpendingLimit());
        target.setSpendingLimitCurrencyCode(source.getSpendingLimitCurrencyCode());
        target.setApprover(source.getApprover());
        target.setProxyForList(source.getProxyForList());
        target.setSecretQuestionCode (source.getSecretQuestionCode());
        target.setSecretAnswer(source.getSecretAnswer());
        target.setNewPasswordFlag (source.getNewPasswordFlag());
        target.setUserType (source.getUserType());
        target.setUserStatusCode (source.getUserStatusCode());
        target.setAwayFlag (source.getAwayFlag());
        target.setMaxPctLineDiscount (source.getMaxPctLineDiscount());
        target.setMaxPctOrderDiscount (source.getMaxPctOrderDiscount());
        target.setMaxAccounts (source.getMaxAccounts());
        target.setManager (source.getManager());
        target.setRemoteLoginStatus (source.getRemoteLoginStatus());
        target.setRemoteLoginStatusMessage (source.getRemoteLoginStatusMessage());
        target.setRemoteLoginSessionAuthenticator (source.getRemoteLoginSessionAuthenticator());
        target.setCreditCardHolderFirstName(source.getCreditCardHolderFirstName());
        target.setCreditCardHolderMiddleName(source.getCreditCardHolderMiddleName());
        // Child collections are reconciled after the scalars: addresses, phones, department,
        // functions, then attribute values.
        target.setCreditCardHolderLastName(source.getCreditCardHolderLastName());      
        
		// AccUserAddressHelper
		updateAddresses(target,source);

		// UserContactPhoneList
		updatePhones(target,source);

		// DeptHelper
		updateDepartment(target, source);

        // UserXFunctionList
        updateFunctions(target,source);

        //AttributeUserValue List
	    updateAttributes(target,source);
						
	} // setUserContactFields

	/**
	 * Reconciliation example: stored keys {10, 20}, incoming {20, no key}: 10 is removed, 20 is
	 * updated in place, and the keyless one is added as a new bean.
	 */
	protected void updateAddresses(UserContactBean target, UserContactBean source) throws ICCException {
		// match on primary key
		// only one default billTo, shipTo and soldTo is kept
		// existing addresses missing from source are deleted
		hasDefaultBillTo = false;
		hasDefaultShipTo = false;
		hasDefaultSoldTo = false;
		ListIterator existingIter = target.getUserContactAddressIterator();
		ListIterator incomingIter = source.getUserContactAddressIterator();
        // Incoming entries are copied into a Vector so matched ones can be removed; whatever
        // remains after the loop is treated as new.
        Vector vector = new Vector();
		for (; incomingIter.hasNext(); ) {
			Object item = incomingIter.next();
            vector.addElement(item);
		}
		UserContactAddressBean existingAddr = null;
		UserContactAddressBean incomingAddr = null;
		boolean bFound = false;
		int i;
		while (existingIter.hasNext()) {
			existingAddr = (UserContactAddressBean) existingIter.next();
			bFound = false; 
			for (i=0; i < vector.size(); i++) {
				incomingAddr = (UserContactAddressBean) vector.elementAt(i);
				// A stored address with a null key never matches and is therefore removed; an
				// incoming address with a null key never matches and is therefore inserted.
				if (existingAddr.getAddressKey() != null && existingAddr.getAddressKey().equals(incomingAddr.getAddressKey())) {
					bFound = true;
					setAddressFields (existingAddr, incomingAddr);
					// Removing at index i is only valid because the loop breaks right after.
					vector.removeElementAt(i);
					break;
				}
			}
			// Removal goes through the iterator so the stored list is changed without breaking the
			// ongoing iteration.
			if (!bFound) {
				// delete it.
				existingIter.remove();
			}
		} // while
		for (i=0; i < vector.size(); i++) {
			UserContactAddressBean incoming = (UserContactAddressBean) vector.elementAt(i);
			// A fresh bean is used, and setAddressFields never copies the address key, so an
			// incoming key that matched nothing is not carried over.
			UserContactAddressBean insertNew = (UserContactAddressBean)OMWrapper.getObject(UserContactAddressBean.class);
			insertNew.setCreatedBy(userKey);
			insertNew.setOwnedBy(userKey);
			setAddressFields(insertNew,incoming);
			// Iteration has finished, so ListIterator.add appends at the end of the stored list.
			existingIter.add(insertNew);
		} // for

	} // updateAddresses


    /**
     * Copies every field except the address key and creation data, and stamps updatedBy with the
     * session user.
     */
    protected void setAddressFields(UserContactAddressBean target,UserContactAddressBean source) throws ICCException {
		target.setAddress1(source.getAddress1());
        target.setAddress2(source.getAddress2());
        target.setAddress3(source.getAddress3());
        target.setCity(source.getCity());
        target.setCountryCode(source.getCountryCode());
        target.setCounty(source.getCounty());
        target.setDescription(source.getDescription());
        target.setMailStop(source.getMailStop());
        target.setPostalCode(source.getPostalCode());
        target.setStateCode(source.getStateCode());
        target.setStatus(source.getStatus());
        target.setOrigSystemRef(source.getOrigSystemRef());
        target.setUpdatedBy(userKey);
        target.setBillTo(source.getBillTo());
        target.setShipTo(source.getShipTo());
        target.setSoldTo(source.getSoldTo());
        // Example: three addresses all sent with defaultBillTo true; the first processed keeps
        // true and sets the flag, the next two are forced to false. A null source value is copied
        // as null and does not set the flag.
        if (hasDefaultBillTo)
            target.setDefaultBillTo(Boolean.FALSE);
        else {
            target.setDefaultBillTo(source.getDefaultBillTo());
            if (source.getDefaultBillTo() != null && source.getDefaultBillTo().booleanValue() == true)
                hasDefaultBillTo = true;
        }
        if (hasDefaultShipTo)
            target.setDefaultShipTo(Boolean.FALSE);
        else {
            target.setDefaultShipTo(source.getDefaultShipTo());
            if (source.getDefaultShipTo() != null && source.getDefaultShipTo().booleanValue() == true)
                hasDefaultShipTo = true;
        }
        if (hasDefaultSoldTo)
            target.setDefaultSoldTo(Boolean.FALSE);
        else {
            target.setDefaultSoldTo(source.getDefaultSoldTo());
            if (source.getDefaultSoldTo() != null && source.getDefaultSoldTo().booleanValue() == true)
                hasDefaultSoldTo = true;
        }
        
   } // setAddressFields

	/**
	 * Same reconciliation as updateAddresses, matched on phone key, with no default-flag handling.
	 */
	protected void updatePhones(UserContactBean target, UserContactBean source) throws ICCException {
		// match on primary key
		// existing phones missing from source are deleted
		ListIterator existingIter = target.getUserContactPhoneIterator();
		ListIterator incomingIter = source.getUserContactPhoneIterator();
        Vector vector = new Vector();
		for (; incomingIter.hasNext(); ) {
			Object item = incomingIter.next();
            vector.addElement(item);
		}
		UserContactPhoneBean existing = null;
		UserContactPhoneBean incoming = null;
		boolean bFound = false;
		int i;
		while (existingIter.hasNext()) {
			existing = (UserContactPhoneBean) existingIter.next();
			bFound = false; 
			for (i=0; i < vector.size(); i++) {
				incoming = (UserContactPhoneBean) vector.elementAt(i);
				if (existing.getPhoneKey() != null && existing.getPhoneKey().equals(incoming.getPhoneKey())) {
					bFound = true;
					setPhoneFields(existing, incoming);
					vector.removeElementAt(i);
					break;
				}
			}
			if (!bFound) {
				// delete it.
				existingIter.remove();
			}
		} // while
		for (i=0; i < vector.size(); i++) {
			incoming = (UserContactPhoneBean) vector.elementAt(i);
			UserContactPhoneBean insertNew = (UserContactPhoneBean) OMWrapper.getObject(UserContactPhoneBean.class);
			insertNew.setCreatedBy(userKey);
			insertNew.setOwnedBy(userKey);
			setPhoneFields(insertNew,incoming);
			existingIter.add(insertNew);
		} // for

	} // updatePhones

    /**
     * The phone key and createdBy are left untouched; only content fields and updatedBy change.
     */
    protected void setPhoneFields(UserContactPhoneBean target,UserContactPhoneBean source) throws ICCException {
		target.setPhoneNumber(source.getPhoneNumber());
        target.setPhoneStatus(source.getPhoneStatus());
        target.setPhoneTypeCode(source.getPhoneTypeCode());
        target.setExtension(source.getExtension());
        target.setAreaCode(source.getAreaCode());
        target.setUpdatedBy(userKey);
    } // setPhoneFields

	/**
	 * Four cases: neither side has a department (nothing to do), only incoming (insert a new one),
	 * both (copy fields), only stored (delete the stored one).
	 */
	protected void updateDepartment(UserContactBean target, UserContactBean source) throws ICCException {
						
        // target (existing userContactDepartmentBean)
	    UserContactDepartmentBean existing = target.getUserContactDepartmentBean();
		// source (incoming userContactDepartmentBean)
	    UserContactDepartmentBean incoming = source.getUserContactDepartmentBean(); 
			
        if (existing == null && incoming == null)
        	return;
        if (incoming != null) {
        	    if (existing == null) {
        	    	    // A new department bean gets createdBy and the copied fields before being
        	    	    // added to the target.
        	    	    UserContactDepartmentBean insertNew = (UserContactDepartmentBean)OMWrapper.getObject(UserContactDepartmentBean.class);
				insertNew.setCreatedBy(userKey);
				setDepartmentFields(insertNew,incoming);
				target.add(insertNew);
        	    }
        	    else
			    setDepartmentFields(existing,incoming);
        }
        else { // incoming == null
           // The stored department is deleted through its own delete call rather than through an
           // iterator.
           if (existing != null && incoming == null)
           	    existing.delete();
        }
	} // updateDepartment
		
    /**
     * Only name, description and employee count are copied; updatedBy is stamped with the session
     * user.
     */
    protected void setDepartmentFields(UserContactDepartmentBean target,UserContactDepartmentBean source) throws ICCException {
		target.setDeptName(source.getDeptName());
        target.setDescription(source.getDescription());
        target.setNumEmployees(source.getNumEmployees());
        target.setUpdatedBy(userKey);
	} // setDepartmentFields
	
	/**
	 * Functions are matched on the function value itself, so a match only refreshes updatedBy;
	 * unmatched ones are removed and new ones inserted.
	 */
	protected void updateFunctions(UserContactBean target,UserContactBean source) throws ICCException {
		ListIterator existingIter = target.getUserXFunctionIterator();
		ListIterator incomingIter = source.getUserXFunctionIterator();
        Vector vector = new Vector();
		for (; incomingIter.hasNext(); ) {
			Object item = incomingIter.next();
            vector.addElement(item);
		}
		UserXFunctionBean existing = null;
		UserXFunctionBean incoming = null;
		boolean bFound = false;
		int i;
		while (existingIter.hasNext()) {
			existing = (UserXFunctionBean) existingIter.next();
			bFound = false; 
			for (i=0; i < vector.size(); i++) {
				incoming = (UserXFunctionBean) vector.elementAt(i);
				if (existing.getFunction() != null && existing.getFunction().equals(incoming.getFunction())) {
					bFound = true;
					setFunctionFields(existing, incoming);
					vector.removeElementAt(i);
					break;
				}
			}
			// Removal uses IDataBeanIterator.erase, so the iterator returned by the bean must
			// implement that interface or the cast throws ClassCastException.
			if (!bFound) {
				// delete it.
				((IDataBeanIterator)existingIter).erase();
			}
		} // while
		for (i=0; i < vector.size(); i++) {
			incoming = (UserXFunctionBean) vector.elementAt(i);
			UserXFunctionBean insertNew = (UserXFunctionBean) OMWrapper.getObject(UserXFunctionBean.class);
			// New function beans get createdBy but, unlike addresses and phones, no ownedBy.
			insertNew.setCreatedBy(userKey);
			setFunctionFields(insertNew,incoming);
			existingIter.add(insertNew);
		} // for

	} // updateFunctions


	protected void setFunctionFields(UserXFunctionBean target, UserXFunctionBean source) throws ICCException {
		target.setFunction(source.getFunction());
        target.setUpdatedBy(userKey);
	} //setFunctionFields

	/**
	 * Attribute values are matched on attribute key. An incoming entry with no key has it resolved
	 * from its attribute path through the attribute assignment API.
	 */
	protected void updateAttributes(UserContactBean target, UserContactBean source) throws ICCException {
		ListIterator existingIter = target.getLightWeightAttributeUserValueIterator();
		ListIterator incomingIter = source.getLightWeightAttributeUserValueIterator();
        Vector vector = new Vector();
        IAttributeAssignmentAPI attributeAssignmentAPI = (IAttributeAssignmentAPI)  OMWrapper.getObject(IAttributeAssignmentAPI.class);
		for (; incomingIter.hasNext(); ) {
			Object item = incomingIter.next();
            vector.addElement(item);
		}
		IDataLightWeightAttributeUserValue existing = null;
		IDataLightWeightAttributeUserValue incoming = null;
		boolean bFound = false;

		int i;
		while (existingIter.hasNext()) {
			existing = (IDataLightWeightAttributeUserValue) existingIter.next();
			bFound = false; 
			for (i=0; i < vector.size(); i++) {
				incoming = (IDataLightWeightAttributeUserValue) vector.elementAt(i);
			    // resolve the attribute key from its path when missing
			    if ( incoming.getAttributeKey() == null ){
			    	// The resolved key is written back onto the incoming bean, so later passes
			    	// over the same entry skip the lookup.
			    	incoming.setAttributeKey(attributeAssignmentAPI.getAttributeKey(incoming.getAttributePath()));
			    }
				// As with the other collections, a stored value with a null key is never matched
				// and so is removed.
				if (existing.getAttributeKey() != null && existing.getAttributeKey().equals(incoming.getAttributeKey())) {
					bFound = true;
					setAttributeFields(existing, incoming);
					vector.removeElementAt(i);
					break;
				}
			}
			if (!bFound) {
				// delete it.
				((IDataBeanIterator)existingIter).erase();
			}
		} // while
		for (i=0; i < vector.size(); i++) {
			incoming = (IDataLightWeightAttributeUserValue) vector.elementAt(i);
			IDataLightWeightAttributeUserValue insertNew = 
				(IDataLightWeightAttributeUserValue) OMWrapper.getObject(LightWeightAttributeUserValueBean.class);
			// Resolved again here because incoming entries that the inner loop never reached, for
			// example when the stored list is empty, still lack a key.
			if ( incoming.getAttributeKey() == null ){
			    	incoming.setAttributeKey(attributeAssignmentAPI.getAttributeKey(incoming.getAttributePath()));
			    }
			setAttributeFields(insertNew,incoming);
			existingIter.add(insertNew);
		} // for

	}
	
	/**
	 * Only key and value are copied; the attribute path on the new bean stays unset.
	 */
	protected void setAttributeFields(IDataLightWeightAttributeUserValue target, IDataLightWeightAttributeUserValue source) throws ICCException {
		target.setAttributeKey(source.getAttributeKey());
		target.setValue(source.getValue());
	}
	
	/**
	 * Fills display-only fields from the stored data: the full path from the key, and the value
	 * from the string value, or the numeric value when there is no string.
	 */
	protected void setAttributeTempFields(UserContactBean ucb) throws ICCException{
		IAttributeAssignmentAPI attributeAssignmentAPI = (IAttributeAssignmentAPI)  OMWrapper.getObject(IAttributeAssignmentAPI.class);
		ListIterator attrUserValueListIt = ucb.getLightWeightAttributeUserValueIterator();
		while(attrUserValueListIt.hasNext()){
				IDataLightWeightAttributeUserValue userValue = 
					(IDataLightWeightAttributeUserValue) attrUserValueListIt.next();
				userValue.setAttributePath(
					attributeAssignmentAPI.getAttributeFullPath(userValue.getAttributeKey()));
				// fall back to the numeric value when there is no string value
				String value = userValue.getStringValue();
				// Example: string value null and numeric value 42 gives "42"; if both are null the
				// value is set to null.
				if (value == null && userValue.getNumericValue() != null)
				 	value = userValue.getNumericValue().toString(); 
				userValue.setValue(value);
			}
	} // setAttributeTempFields

	protected void saveAttributeAssignments(UserContactBean ucb) throws ICCException {
		ListIterator li = ucb.getLightWeightAttributeUserValueIterator();
    // A null iterator means there is nothing to save, and no API call is made.
    if (li == null)
    	return;
		
		// Values are gathered into a list bean because the API saves them as one batch.
		IDataLightWeightAttributeUserValueList list = (IDataLightWeightAttributeUserValueList) 
				OMWrapper.getObject(LightWeightAttributeUserValueListBean.class);
		while(li.hasNext()){
			list.addLightWeightAttributeUserValue((IDataLightWeightAttributeUserValue)li.next());
		}
		IAttributeAssignmentAPI attributeAssignmentAPI = (IAttributeAssignmentAPI)  OMWrapper.getObject(IAttributeAssignmentAPI.class);
		List errors = attributeAssignmentAPI.saveAttributeAssignments(list, true);
		// Each error string is followed by a newline and all are joined into one ICCException
		// message.
		if (errors != null && errors.size() > 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < errors.size(); i++)
				sb.append((String) errors.get(i) + "\n");
			throw new ICCException("Error saving attribute assignments \n " + sb.toString());
		}
	}//saveAttributeAssignments
	
    /**
     * Checks that the sync action is Create, Update or Delete.
     * @param userSyncBean
     * @return userSyncBean
     * @throws ICCException
     */
    public UserSyncBean synchronizeUser(UserSyncBean userSyncBean)
            throws ICCException {
        log.debug("> synchronizeUser");
        // A null bean is returned as null rather than rejected.
        if (userSyncBean == null) {
            return null;
        }
        String action = userSyncBean.getSyncAction();
        // Matching ignores case, so "update" is accepted while "Merge" is rejected. A null action
        // fails every check and is reported as "null" in the message.
        if ("Create".equalsIgnoreCase(action)
                || "Update".equalsIgnoreCase(action)
                || "Delete".equalsIgnoreCase(action)) {
            // Only validation happens here; the bean is returned unchanged.
            return userSyncBean;
        } else {
            throw new ICCException("Unknown action for User Synchronization ["
                    + action + "]");
        }
    } //synchronizeUser

} // UserBizletImpl
