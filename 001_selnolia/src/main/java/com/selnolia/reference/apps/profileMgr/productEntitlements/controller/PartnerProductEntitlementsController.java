/*
 * Shows, and can change, the product entitlements a partner holds under a supplier. execute reads
 * the keys, sort order and show-all flag from request parameters into fields. It then runs at most
 * one of update, add or remove, chosen by the "operation" parameter, and reloads the assignments
 * and partner beans into request attributes before callJSP. The three change methods share
 * getUserInput, which reloads the stored list and overlays indexed form fields on it, so they rely
 * on execute having set partnerKey, supplierKey, orderByField and ascending first.
 */
package com.selnolia.reference.apps.profileMgr.productEntitlements.controller;

import com.selnolia.api.apps.profileMgr.partnerMgr.IAccPartnerHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.appservices.productService.entitlement.ProductEntitlementAssignment;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.PartnerProductEntitlementListBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.productEntitlement.bean.ProductEntitlementExtBean;
import com.selnolia.reference.apps.productEntitlement.bean.ProductEntitlementListExtBean;
import com.selnolia.reference.apps.profileMgr.partnerMgr.bean.PartnerProfilePresentationBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PartnerProductEntitlementsController  extends ForwardController {
	private static final Logger log = LogManager.getLogger(PartnerProductEntitlementsController.class);

  
  protected Long partnerKey;
  protected Long supplierKey;
  protected Long entitlementKey;
  
  /**
   * @throws IOException
   */
  public void execute() throws IOException, ICCException, ControllerException {
  	// An absent or empty PartnerKey falls back to the current user's partner key; a non-numeric
  	// value makes new Long throw NumberFormatException, which is not caught here.
  	String partnerStr = request.getParameter("PartnerKey");
  	if ( (partnerStr != null) && (partnerStr.length() >0) )
  		partnerKey = new Long(partnerStr);
  	else
  		partnerKey = User.getCurrentUser().getPartnerKey();
  	// SupplierKey also falls back to the current user's partner key, so with neither parameter the
  	// partner and the supplier are the same partner.
  	String supplierStr = request.getParameter("SupplierKey");
  	if ( (supplierStr != null) && (supplierStr.length() >0) )
  		supplierKey = new Long(supplierStr);
  	else
  		supplierKey = User.getCurrentUser().getPartnerKey();
  	// orderByField and ascending are fields that loadPartnerProductEntitlements and getUserInput
  	// read later. Only an explicit "false", in any case, gives descending order; a missing or
  	// other value stays ascending.
  	orderByField = request.getParameter("SortBy");
  	if (orderByField == null)
  		orderByField = "SequenceId";
  	String strAscending = request.getParameter("Ascending");
  	if ( (strAscending != null) && (strAscending.equalsIgnoreCase("false")) )
  		ascending = false;
  	else
  		ascending = true;
  	boolean showall=false;
  	String strShowAll = request.getParameter("showAllEntitlements");
  	// A missing flag becomes "false", so ShowAllFlag below is never null, while AscendingFlag
  	// echoes the raw parameter and may be null.
  	if ((strShowAll == null))
  		strShowAll = "false";
		if (strShowAll.equalsIgnoreCase("true"))
			showall = true;

  	
  	request.setAttribute("OrderByField", orderByField);
		request.setAttribute("AscendingFlag", strAscending);
		request.setAttribute("ShowAllFlag", strShowAll);
  	String operation = request.getParameter("operation");
  	// The change runs before the load on the last lines, so the page shows the state after the
  	// update, add or remove. A missing or unknown operation only loads.
  	if ( (operation!=null) && operation.equals("update")) {
  		updatePartnerProductEntitlements();
  	} else if ((operation != null) && (operation.equals("add"))) {
  		addPartnerProductEntitlement();
  	} else if ((operation != null) && (operation.equals("remove"))) {
  		removePartnerProductEntitlement();
  	}
  	
  	loadPartnerProductEntitlements(partnerKey, supplierKey, showall);
 		callJSP();
  }
  
  /*
   * Load all Product Entitlements that this Partner had been assigned to
	 */
  protected void loadPartnerProductEntitlements(Long partnerKey, Long supplierKey, boolean showall) {
		PartnerProfilePresentationBean presentationBean = null;
		PartnerProfilePresentationBean supplierBean = null;
		ProductEntitlementListExtBean peleb = null;
		
		
		// With showall the lookup gets null in place of supplierKey and needs only a partner key.
		// Otherwise both keys must be non-null, or peleb stays null. A failed wrap also leaves it
		// null, and the attribute is then set to null.
		if (showall == true) {
			if (partnerKey != null) {
	  		PartnerProductEntitlementListBean entitlementAssignments =
		 			ProductEntitlementAssignment.getPartnerProductEntitlementAssignments(partnerKey, null, orderByField,ascending);
		  	try {
		  			peleb = (ProductEntitlementListExtBean) OMWrapper.getObject(ProductEntitlementListExtBean.class, entitlementAssignments);
		  	} catch (ObjMgrException ex) {
		  		log.error(ex.toString());
		  	}
			}
		} else {
	  	if ( (partnerKey != null) && (supplierKey != null) ) {
	  		PartnerProductEntitlementListBean entitlementAssignments =
		 		ProductEntitlementAssignment.getPartnerProductEntitlementAssignments(partnerKey, supplierKey, orderByField,ascending);
		  	try {
		  			peleb = (ProductEntitlementListExtBean) OMWrapper.getObject(ProductEntitlementListExtBean.class, entitlementAssignments);
		  	} catch (ObjMgrException ex) {
		  		log.error(ex.toString());
		  	}
		  }
	  }
 		// Both lookups share one try, so an ICCException on the partner skips the supplier lookup
 		// and both beans can end up null.
 		try {
			if (partnerKey != null) {
				presentationBean = getPartner(partnerKey);
			}
			if (supplierKey != null) {
				supplierBean = getPartner(supplierKey);
			}
	  } catch (ICCException ex) {
 			log.error(ex.toString());
 		}		
  	request.setAttribute("entitlementAssignments", peleb);
  	request.setAttribute("presentationBean", presentationBean);
  	// Unlike presentationBean, this attribute holds the supplier's data bean, not its presentation
  	// bean.
  	request.setAttribute("supplierBean", supplierBean != null ? supplierBean.getDataBean() : null);
 	} // end of loadPartnerProductEntitlements
	
	/**
	 * Gets the partner manager API by name, gets a helper for the key, and wraps it with the
	 * current user key, request and session. Any ICCException goes to the caller.
	 */
	protected PartnerProfilePresentationBean getPartner(Long partnerKey) throws ICCException {
		IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
  	
 		IAccPartnerHelper partnerHelper = iPartnerMgrAPI.getPartnerHelper(partnerKey);
 		PartnerProfilePresentationBean presentationBean = (PartnerProfilePresentationBean)OMWrapper.getObject(PartnerProfilePresentationBean.class,partnerHelper, User.getCurrentUser().getUserKey(), request, session);
 		
 		return presentationBean;
	}
	
	
	
  /**
   * Reloads the stored list with the current fields, then overwrites the i-th bean from
   * ProductEntitlementKeyIndex_i, CheckBox_i, Sharable_i and order_i, matching form rows to the
   * list by position. A checkbox or sharable counts as true when its parameter is present at all,
   * and a missing order becomes 1. For example, with two stored rows and only CheckBox_1 posted,
   * bean 0 ends unchecked and bean 1 checked. A missing key parameter throws
   * NumberFormatException. On ObjMgrException the method returns null.
   */
  protected ProductEntitlementListExtBean getUserInput() {
  	ProductEntitlementListExtBean input=null;
  	try {
	 		PartnerProductEntitlementListBean entitlementAssignments =
	 			ProductEntitlementAssignment.getPartnerProductEntitlementAssignments(partnerKey, supplierKey, orderByField,ascending);
	  	input = (ProductEntitlementListExtBean) OMWrapper.getObject(ProductEntitlementListExtBean.class, entitlementAssignments);

			int counter = input.getSize();
			Vector v = input.getProductEntitlementVector();
			for (int i=0; i<counter; i++) {
				String keyStr = request.getParameter("ProductEntitlementKeyIndex_"+String.valueOf(i));
				Long key = new Long(keyStr);
				String checked = request.getParameter("CheckBox_"+String.valueOf(i));
				String sharable = request.getParameter("Sharable_"+String.valueOf(i));
				String seq = request.getParameter("order_"+String.valueOf(i));
				if (seq == null)
					seq = "1";
				
				ProductEntitlementExtBean inputBean = (ProductEntitlementExtBean) v.get(i);
				inputBean.setProductEntitlementKey(key);
				inputBean.setChecked(checked!=null);
				inputBean.setSharable(new Boolean(sharable!=null));
				inputBean.setSequenceNo(new Long(seq));
			}
		} catch (ObjMgrException ex) {
			log.error(ex.toString());
		}
		return input;
  }
  

  /**
   * A null input means the list could not be rebuilt; the update is skipped and nothing is logged
   * here.
   */
  protected void updatePartnerProductEntitlements() {
  	ProductEntitlementListExtBean input = getUserInput();
  	if (input == null)
  		return;
   	try {
   		ProductEntitlementAssignment.updatePartnerProductEntitlementAssignments(input, partnerKey, supplierKey);
  	} catch (ICCException ex) {
  		log.error(ex.toString());
  	}
	 }
	 
	 protected void addPartnerProductEntitlement() {
	  	ProductEntitlementListExtBean input = getUserInput();
	  	if (input == null)
	  		return;
	   	try {
				// entitlementKeys is a comma-separated key list. Each new bean is checked, not
				// sharable, and takes getSize()+1 as its sequence, with the size read again for
				// each key. The entitlementKey field ends holding the last key added.
				String entitleStr = request.getParameter("entitlementKeys");
				if ( (entitleStr != null) && (entitleStr.length()>0) ) {
					List toAdd = parseEntitlementKeys(entitleStr);
					Iterator i = toAdd.iterator();
					while (i.hasNext()) {
						entitlementKey = new Long((String)i.next());
						ProductEntitlementExtBean inputBean = (ProductEntitlementExtBean) OMWrapper.getObject(ProductEntitlementExtBean.class);
						inputBean.setProductEntitlementKey(entitlementKey);
						inputBean.setChecked(true);
						inputBean.setSharable(new Boolean(false));
						inputBean.setSequenceNo(new Long(input.getSize()+1));
						input.add(inputBean);
					}
				}
	   		// This runs even when no keys were posted, so the edited existing rows are still
	   		// saved.
	   		ProductEntitlementAssignment.updatePartnerProductEntitlementAssignments(input, partnerKey, supplierKey);
	  	} catch (ICCException ex) {
 				log.error(ex.toString());
 			}	
  }
	   
 	/**
 	 * StringTokenizer skips empty tokens, so "5,,7" yields "5" and "7". Tokens are not trimmed, so
 	 * " 7" keeps its space and later fails in new Long. A null or empty string gives an empty
 	 * list.
 	 */
 	protected List parseEntitlementKeys(String keys) {
   	List toReturn = new ArrayList();
   	if (keys!=null && (keys.length()>0)) {
	   	StringTokenizer st = new StringTokenizer(keys,",");
	   	while (st.hasMoreElements()) {
	     	String key = (String)st.nextElement();
	     	toReturn.add(key);
	   	}
   	}
   	return toReturn;
 	}

  protected void removePartnerProductEntitlement() {
	  ProductEntitlementListExtBean input = getUserInput();
	  if (input == null)
	  	return;
	  try {
	  	// The whole overlaid list is passed, with each row's checked flag taken from the form.
	  	ProductEntitlementAssignment.removePartnerProductEntitlementAssignments(input, partnerKey, supplierKey);
	  } catch (ICCException e) {
	  	log.error(e.toString());
	  }
	}
	  protected boolean addEntitlement = false;
  protected String orderByField;
  /**
   * ascending defaults to true until execute sets it from the request.
   */
  protected boolean ascending = true;
  
  ResourceBundle resourceBundle = SelnoliaI18N.getBundle("com.selnolia.api.apps.appUtils.CommonResourceBundle");
}
