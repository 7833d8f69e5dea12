/*
 * Lists a user's ordered carts for a workspace and handles duplicating ordered carts into new
 * reorder carts. restoreList builds a commerce query from the request, or reuses a re-sort query.
 * It adds the ordered-status, serial-number and optional status filters, runs the query through
 * the list factory and wraps the result in a presentation bean. For enterprise users,
 * addAccountAssignmentsQuery limits rows to this storefront's assigned accounts or to orders this
 * storefront supplies. Duplication groups the selected carts by original container, duplicates the
 * first order of each group and merges the rest into the copy.
 */
package com.selnolia.reference.apps.orderMgmt.orders.controller;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.ICartDefaults;
import com.selnolia.api.apps.commerce.ICartStatusConstants;
import com.selnolia.api.apps.commerce.ICommerceConstants;
import com.selnolia.api.apps.commerce.IInquiryListFactory;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.commerce.query.ICommerceQuery;
import com.selnolia.api.apps.commerce.query.ICommerceQueryPartnerUserInfo;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryList;
import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import com.selnolia.api.apps.orderMgmt.orders.IOrderFactory;
import com.selnolia.api.apps.profileMgr.preferences.UserPreferencesAPI;
import com.selnolia.api.apps.profileMgr.userMgr.IRdUserContactHelper;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataUserXCartDefaults;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.util.StorefrontConstants;
import com.selnolia.reference.apps.orderMgmt.oil.controller.OrderInquiryListWorkspaceController;
import com.selnolia.reference.apps.orderMgmt.orders.bean.LightWeightOrdersListBeanPresentation;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The suppression covers the raw Vector, Hashtable, Enumeration and Set types used throughout the
 * class.
 */
@SuppressWarnings( { "unchecked" })
public class OrderMgmtWorkspaceController extends OrderInquiryListWorkspaceController {
	// Used only by mergeIntoCart, to record an empty order group.
	private static final Logger log = LogManager.getLogger(OrderMgmtWorkspaceController.class);

	/**
	 * Restores the list of ordered carts, sorted by last update date unless a sort is given
	 */

	protected IDataList restoreList() throws CommerceException {
		// Every exception raised while building or running the query, unchecked ones included,
		// reaches the caller as a CommerceException.
		try {

			// A non-null re-sort query is used as it is, so the request filters, the
			// ordered-status restriction and the default sort below are added only to a freshly
			// built query.
			ICommerceQuery query = getReSortQuery();

			if (query == null) {
				query = createQueryFromRequest(request);

				// A missing or whitespace-only serial number adds no clause; otherwise the trimmed
				// value feeds the subquery and is also passed as the clause's extra info.
				String serialNumber = request.getParameter("CommerceQuery_SerialNumber");

				if ((serialNumber != null) && (serialNumber.trim().length() != 0)) {

					serialNumber = serialNumber.trim();

					IDsQuery serialNumberSubQuery = getSerialNumberSubQuery(serialNumber);

					String key = "SerialNumber";
					String extraInfoForDsQuery = serialNumber;

					query.addDsQuery(key, serialNumberSubQuery, extraInfoForDsQuery);
				}


				//
				// we always restrict to just ordered carts
				//
				query.addSearchParameter("CartStatusCode", ICartStatusConstants.ORDERED);
				String extraInfoForDsQuery;
				// Allow subclasses to filter by status
				IDsQuery dsQueryFilterStatuses = getDsQueryToFilterStatus();
				// The default getDsQueryToFilterStatus returns null, so without an override no
				// OrderStatus clause is added.
				if (dsQueryFilterStatuses != null) {
					extraInfoForDsQuery = "OrderStatus";
					query.addDsQuery("OrderStatus", dsQueryFilterStatuses, extraInfoForDsQuery);
				}

				// The UpdateDate sort is added only when the request supplied no sort fields of
				// its own.
				if (query.getSortFields().size() == 0) {
					query.addSortField("UpdateDate", Boolean.FALSE);
				}
			}

			query.print();

			// The cache id, result limit and page size all come from inherited settings, so the
			// factory pages results with the same limits as the rest of the workspace.
			DataContext context = new DataContext();
			context.setCacheId(getCacheID());
			context.setMaxResults(getMaxResults());
			context.setNumPerPage(getPaginationSize());

			context.putProperty("StorefrontFilter", StorefrontConstants.STOREFRONT_FILTER_NONE);

			IInquiryListFactory factory = getListFactory();
			IDataList orderedLists = factory.getLists(context, query);
			IDataList orderedListsPresentation = wrapSimpleBeanWithPresentationBean(orderedLists);

			return orderedListsPresentation;

		} catch (Exception e) {
			throw new CommerceException(e);
		}
	}

	// Changes and returns the same query object; for a non-enterprise user it comes back
	// unchanged.
	protected ICommerceQuery addAccountAssignmentsQuery(ICommerceQuery query, boolean processedPartnerUserInfo) throws InquiryListAPIException {

		if (CommerceUtils.isCurrentUserEnterprise()) {
			IDsQuery subquery = getUserXPartnerAssignmentsSubQuery(CommerceUtils.getCurrentUser());

			// restrict rows to the storefront, or to other storefronts' orders supplied by it
			IDsQuery storefrontQuery = QueryHelper.newWhereClause("StorefrontKey", DsQueryOperators.EQUALS, getStorefrontKey());
			// With no assignment subquery, the storefront branch matches every cart of this
			// storefront.
			if (subquery != null) {
				storefrontQuery = QueryHelper.joinWhereClauses(subquery, DsQueryOperators.AND, storefrontQuery);
			}

			// The combined clause is (assignments AND StorefrontKey = key) OR (an OILHeader of the
			// cart has SupplierKey = key AND StorefrontKey != key). With key 10, a cart of
			// storefront 10 must meet the assignments, and a cart of storefront 20 is kept only
			// when one of its headers names 10 as supplier.
			IDsQuery supplierSubquery = QueryHelper.newSubQuery("ShoppingCartKey", "OILHeader", "ShoppingCartKey", QueryHelper.newWhereClause("SupplierKey", DsQueryOperators.EQUALS, getStorefrontKey()));
			IDsQuery notStorefrontQuery = QueryHelper.newWhereClause("StorefrontKey", DsQueryOperators.NOT_EQUALS, getStorefrontKey());

			IDsQuery supplierQuery = QueryHelper.joinWhereClauses(supplierSubquery, DsQueryOperators.AND, notStorefrontQuery);

			IDsQuery storefrontOrSupplierQuery = QueryHelper.joinWhereClauses(storefrontQuery, DsQueryOperators.OR, supplierQuery);

			query.addDsQuery("SupplierKey", storefrontOrSupplierQuery, this.getStorefrontKey());

			// When the caller has not yet handled the partner user info, the accounts handled by
			// that partner user's rep are also required; with no rep, or no subquery for the rep,
			// nothing is added.
			if (!processedPartnerUserInfo) {

				// restrict to the accounts handled by the partner user's rep
				IRdUserContactHelper userContactHelper = query.getPartnerUserInfo().getRep();

				if (userContactHelper != null) {
					subquery = getUserXPartnerAssignmentsSubQuery(userContactHelper);

					if (subquery != null) {
						query.addDsQuery("AccountsHandledByRepSubQuery", subquery, "AccountsHandledByRepSubQuery");
					}
				}
			}

		}

		return query;
	}

	// OMWrapper builds a LightWeightOrdersListBeanPresentation around the simple list; its
	// ICCException is rethrown as a CommerceException.
	protected IDataList wrapSimpleBeanWithPresentationBean(IDataList simpleBean) throws CommerceException {
		try {
			IDataList orderedListsPresentation = (IDataList) OMWrapper.getObject(LightWeightOrdersListBeanPresentation.class, simpleBean);

			return orderedListsPresentation;

		} catch (ICCException e) {
			throw new CommerceException(e);
		}
	}

	// The subqueries chain from OrderSerialItem rows whose SerialNumber matches, ignoring case,
	// through OrderLineItem to ShoppingCartKey. A cart therefore matches when one of its line
	// items carries that serial number.
	protected IDsQuery getSerialNumberSubQuery(String serialNumber) {

		IDsQuery subQueryClause = QueryHelper.newWhereClause("SerialNumber", DsQueryOperators.EQUALS_IGNORE_CASE, serialNumber);

		IDsQuery subQuery = QueryHelper.newSubQuery("LineKey", "OrderSerialItem", subQueryClause);

		IDsQuery subQueryMain = QueryHelper.newSubQuery("ShoppingCartKey", "OrderLineItem", subQuery);

		return subQueryMain;
	}

	protected IDsQuery getDsQueryToFilterStatus() {
		// no status filter by default; subclasses may override
		return null;
	}

	protected IInquiryListFactory getListFactory() {
		// formHTofOrders casts this factory to IOrderFactory, so an override must return an object
		// that implements both interfaces.
		return CommerceAPI.getFactory(2);
	}

	@Override
	protected void routeToJSP() throws ControllerException, ICCException, IOException {
		// Only the DuplicateList operation is routed here; every other operation goes to the
		// superclass.
		String operation = request.getParameter("Operation");
		if ((operation != null) && operation.equals("DuplicateList")) {
			try {
				String redirectURL = "";

				Long ownedBy = CommerceUtils.getCurrentUser().getUserKey();
				ICommerceQueryPartnerUserInfo partnerUserInfo = CommerceUtils.retrieveCachedPartnerUserInfo();
				// A CSR with no partner user selected returns to the Ordered tab. Otherwise the
				// cart owner is the selected partner user, or else the current user.
				if (CommerceUtils.getCurrentUser().canRequest("CSREntitlement") && 
					   (partnerUserInfo == null || partnerUserInfo.getUserKey() == null)){
				   // -- CSR not filtered for any partner user - back to the ordered tab
				   redirectURL = request.constructAppURL("*", "WorkspaceDataDisplay", "_Tab=Ordered");
				} else {
				    ownedBy = (partnerUserInfo != null && partnerUserInfo.getUserKey() != null) ? partnerUserInfo.getUserKey() : ownedBy;

				    String cartOwnerMode = 
				    UserPreferencesAPI.getUserPropertyMgr().getUserPropertyValueAsString(User.getInstance(ownedBy), "userCartMode");

				    // In single-cart mode the redirect opens the owner's default cart from the
				    // cart defaults. In any other mode it opens the cart list.
				    if (cartOwnerMode.trim().equalsIgnoreCase("Single_Cart")){
				         ICartDefaults cartDefaults = (ICartDefaults)OMWrapper.getObject(ICartDefaults.class);
				         IDataUserXCartDefaults userCartDefaults = cartDefaults.getDefaultCartInfo(ownedBy, ICommerceConstants.CART_CODE);	
				             //-- get single cart from database
				             redirectURL = request.constructAppURL("*", "OILDataDisplay", 
				 				       "ShoppingCartKey=" + userCartDefaults.getShoppingCartKey());
				        
				    } else {
				       //--- go to cart list
				       redirectURL = request.constructAppURL("*", "WorkspaceDataDisplay", (String)null);
				    }
				}
				// The URL is encoded before the redirect so that session tracking is kept when
				// cookies are off.
				redirectURL = response.encodeURL(redirectURL);
				response.sendRedirect (redirectURL);				
			} catch (IOException e) {
				throw new CommerceException (e);
			}
			
		} else {
			super.routeToJSP();
		}
	}

	// The steps run in order: the grouping needs the selected keys, and the merge needs the
	// groups.
	protected void duplicateListOfCarts() throws CommerceException {
		//Form a list of selected Shopping cart keys. Find their orders and form a Hash table with
		//originalkey as the key and a vector of orders in that origID as the value.
		//Now Merge the carts for the same origID to reorder ..
		Vector selOrders = getSelectedShoppingCarts();
		Hashtable htOfVectors = formHTofOrders(selOrders);
		mergeSameContainerOrders(htOfVectors);
	}

	// Builds a map from original container key, or the cart's own key when it has none, to a
	// Vector of IOrder in selection order. For example, carts 5 and 7 with original 3 and cart 9
	// with no original give {3: [5, 7], 9: [9]}.
	protected Hashtable formHTofOrders(Vector selOrders) throws CommerceException {
		Hashtable htOfOrdersWithSameOrigin = new Hashtable();
		IOrder order;
		IOrderFactory orderFactory = (IOrderFactory) getListFactory();
		
		String cartKeyStr;
		Enumeration cartKeys = selOrders.elements();
		while (cartKeys.hasMoreElements()) {
			cartKeyStr = (String) cartKeys.nextElement();
			try {
				// wrap the ICCException instead of throwing it directly
				order = null;
				// A key that is not a number throws NumberFormatException from this constructor,
				// and that exception is not caught here.
				Long cartKey = new Long(cartKeyStr);
				try {
					order = orderFactory.getOrderFromDB(cartKey, false);
				} catch (ICCException e1) {
					// The load error is wrapped under the duplicate-failure message key. The outer
					// catch does the same for list API errors.
					throw createException("CMGT_E_CART_DUPLICATE_FAILURE", e1);
				}
				Long origCartKey = order.getAccOrder().getOriginalContainerKey();
				if (origCartKey == null) {
					origCartKey = order.getAccOrder().getShoppingCartKey();
				}
				Vector thisCartList = (Vector) htOfOrdersWithSameOrigin.get(origCartKey);
				if (thisCartList == null) {
					thisCartList = new Vector();
					htOfOrdersWithSameOrigin.put(origCartKey, thisCartList);
				}
				thisCartList.add(order);
			} catch (InquiryListAPIException e) {
				throw createException("CMGT_E_CART_DUPLICATE_FAILURE", e);
			}

		}
		return htOfOrdersWithSameOrigin;
	}

	// Hashtable enumeration order is unspecified, so the groups are merged in no guaranteed order.
	// A failure stops the remaining groups.
	protected void mergeSameContainerOrders(Hashtable htOfOrdersWithSameOrigin) throws CommerceException {
		Enumeration e = htOfOrdersWithSameOrigin.keys();
		Long origCartKey;
		Vector origOrders;
		try {
			while (e.hasMoreElements()) {
				origCartKey = (Long) e.nextElement();
				origOrders = (Vector) htOfOrdersWithSameOrigin.get(origCartKey);
				mergeIntoCart(origOrders);
			}
		} catch (InquiryListAPIException e1) {
			throw new CommerceException(e1);
		}
	}

	/**
	 * Duplicates the first order into a new "reorder" cart and merges the remaining orders into it.
	 *
	 * @param origOrders vector of IOrder with the same original container
	 */
	protected void mergeIntoCart(Vector origOrders) throws InquiryListAPIException, CommerceException {

		// An empty group is only logged at debug level and skipped.
		int numOrders = origOrders.size();

		// sanity check
		if (numOrders < 1) {
			log.debug("Error!! numOrders to merge is less than 1");
			return;
		}

		IOrder firstOrder = (IOrder) origOrders.elementAt(0);
		String scKey = firstOrder.getAccOrder().getShoppingCartKey().toString();
		Long ocKey = firstOrder.getAccOrder().getOriginalContainerKey();
		if (ocKey == null) {
			ocKey = new Long(scKey);
		}

		// The new cart name fills the Reorder_format pattern with the localized Reorder_of text
		// and the original container key.
		ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.commerce.CommerceResourceBundle");
		MessageFormat form = new MessageFormat(bundle.getString("Reorder_format"));
		String reorderConstant = bundle.getString("Reorder_of");
		Object[] reorderArgs = { reorderConstant, ocKey.toString() };
		String newName = form.format(reorderArgs);

		// The first order is copied through the inherited duplicateCart. The loop below starts at
		// index 1 to merge in the rest.
		IOrderInquiryList mergedCart = (IOrderInquiryList) duplicateCart(scKey, newName);

		for (int i = 1; i < numOrders; i++) {
			IOrder nextOrder = (IOrder) origOrders.elementAt(i);
			// mergeIn returns the cart to use next, so the variable is reassigned on each pass.
			mergedCart = mergedCart.mergeIn(nextOrder);
		}
	}

  // The constraint is never relaxed when the superclass says false. It is lifted only for an
  // account-payable user viewing open orders for a contract, and a role-lookup failure keeps it.
  @Override
  protected boolean constrainOwnerToLoggedInUser() {
    try {
      if (!super.constrainOwnerToLoggedInUser()) {
        return false;
      }
    
      // if the user is an account payable then show all orders,
      // only when we are viewing open orders for contract
      String viewOrdersForContract = request.getParameter("viewOrdersForContract");
      if (viewOrdersForContract == null || !viewOrdersForContract.equals("true")) {
    	  return true;
      }
      
      return !isAccountPayable();
    } catch (ICCException e) {
      // if the roles can't be read, keep the constraint
      return true;
    }
  }

  // Matches the exact role name Partner.AccountPayable among the session user's roles.
  protected boolean isAccountPayable() throws ICCException {
    Set roles = getSession().getUser().getRoleNameSet();
    return roles.contains("Partner.AccountPayable");
  }
	
	
}
