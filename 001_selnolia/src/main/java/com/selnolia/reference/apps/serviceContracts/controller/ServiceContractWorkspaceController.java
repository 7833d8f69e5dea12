/*
 * Lists service contracts in a workspace. Users with the ServiceContractRecovery permission can
 * also view contracts owned by deleted users and reassign them to another user. restoreList reuses
 * a re-sort query or builds a new one with the contract type, the deleted-user owner filter and a
 * default sort. It then runs the query through the factory with paging settings and wraps the
 * results for display. isForDeletedUser combines the BelongToDeletedUser parameter with the
 * permission. That decides whether access checks and the logged-in-owner constraint apply, and
 * whether abandoned-user and candidate-owner lists are added to the request. updateWorkspace
 * triggers reassignment for the RecoverList operation.
 */
package com.selnolia.reference.apps.serviceContracts.controller;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.IInquiryListFactory;
import com.selnolia.api.apps.commerce.query.ICommerceQuery;
import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.apps.serviceContracts.IServiceContractRecoveryHelper;
import com.selnolia.api.apps.serviceContracts.ServiceContractAPIException;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.dataservices.SortDefinition;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.IAccUserList;
import com.selnolia.bean.simple.UserListBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.util.StorefrontConstants;
import com.selnolia.reference.apps.orderMgmt.orders.controller.OrderMgmtWorkspaceController;
import com.selnolia.reference.apps.serviceContracts.bean.LightWeightServiceContractListPresentationBean;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceContractWorkspaceController extends OrderMgmtWorkspaceController {

    private static final Logger log = LogManager.getLogger(ServiceContractWorkspaceController.class);

    /**
     * Request parameter holding the key of the user who receives the recovered contracts.
     */
    public static final String NEW_OWNER = "newOwner";

    /**
     * Prefix of the checkbox parameters whose values are the keys of the selected contracts.
     */
    public static final String CART_PREFIX = "Checkbox";

    public static final String RECOVER_LIST = "RecoverList";

    protected IDataList restoreList() throws CommerceException {
        try {
            // A re-sort query is used as is; only a freshly built query gets the CartType filter,
            // the deleted-user filter and the default sort.
            ICommerceQuery query = getReSortQuery();
            if (query == null) {
                query = createQueryFromRequest(request);
                query.addSearchParameter("CartType", new Long(120L));
                processDeletedUserFlag(query);
                // The UpdateDate sort is added only when the request supplied no sort field.
                if (query.getSortFields().size() == 0) {
                    query.addSortField("UpdateDate", new Boolean(false));
                }
            }

            query.print();

            // Cache id, result limit and page size all come from the inherited workspace settings.
            DataContext context = new DataContext();
            context.setCacheId(getCacheID());
            context.setMaxResults(getMaxResults());
            context.setNumPerPage(getPaginationSize());

            //The user may be in the wrong storefront, so get all service contracts
            context.putProperty("StorefrontFilter",
                    StorefrontConstants.STOREFRONT_FILTER_NONE);

            //If we are looking for service contract created by deleted user then do
            // not apply access checks.
            // Access check is done by adding additional elements in the where clause
            // correctly.
            if (isForDeletedUser()) {
                context.disableAccessCheck();
            }
            IInquiryListFactory factory = getListFactory();
            IDataList contractsList = factory.getLists(context, query);

            // The factory's raw list is returned only in its presentation wrapper.
            IDataList contractsListPresentation = wrapSimpleBeanWithPresentationBean(contractsList);
            return contractsListPresentation;

        }
        catch (Exception e) {
            // Every failure, including from query building, is rethrown as CommerceException.
            throw new CommerceException(e);
        }
    }

    protected IDataList wrapSimpleBeanWithPresentationBean(IDataList simpleBean)
            throws CommerceException {
        try {

            // OMWrapper builds the lightweight presentation list around the raw list. The result
            // is cast back to IDataList.
            IDataList serviceContractListPresentationBean = (IDataList) OMWrapper.getObject(
                    LightWeightServiceContractListPresentationBean.class, simpleBean);
            return serviceContractListPresentationBean;

        }
        catch (ICCException e) {
            throw new CommerceException(e);
        }
    }

    protected IInquiryListFactory getListFactory() {
        // Matches the CartType search value set in restoreList.
        return CommerceAPI.getFactory(120);
    }

    protected void processDeletedUserFlag(ICommerceQuery commerceQuery) throws CommerceException {
        // Leaves the query unchanged when it is null, when the request is not in deleted-user
        // mode, or when the current user lacks the ServiceContractRecovery permission.
        if ((commerceQuery == null) || !isForDeletedUser()
                || !User.getCurrentUser().canRequest("ServiceContractRecovery")) {
            return;
        }

        try {
            UserListBean deletedUserList = CommerceUtils.getDeletedUsers();
            Vector vUserKeys = CommerceUtils.getUserKeys(deletedUserList);
            if (vUserKeys == null) {
                vUserKeys = new Vector();
            }
            if (vUserKeys.size() == 0) {
                // If there are no deleted users
                // Create a collection of ids that should not occur in production
                // system
                vUserKeys.add(new Long(-1));
            }
            // Filters OwnedBy against the collected deleted-user keys. The filter is registered
            // under the name ForDeletedUserFlag with value "Y".
            IDsQuery query = QueryHelper.newWhereClause("OwnedBy", DsQueryOperators.EQUALS, vUserKeys);
            commerceQuery.addDsQuery("ForDeletedUserFlag", query, "Y");
        }
        catch (ICCException e) {
            throw new CommerceException(e);
        }

    }

    /**
     * In deleted-user mode the parent's restriction to the logged-in owner is lifted; otherwise
     * the parent decides.
     */
    protected boolean constrainOwnerToLoggedInUser() {
        if (isForDeletedUser()) {
            return false;
        }
        return super.constrainOwnerToLoggedInUser();
    }

    protected void recoverAbandonedServiceContracts() throws CommerceException {
        // Without a newOwner parameter nothing is reassigned and no error is raised. A non-numeric
        // value throws NumberFormatException, which the ObjMgrException handler below does not
        // catch.
        String szNewOwner = request.getParameter(NEW_OWNER);
        if (szNewOwner != null) {
            try {

                // new owner and old service contracts present
                // move the selected service contracts to the new owner
                Long lNewOwner = new Long(szNewOwner);
                // The helper is looked up at runtime by its class name through the object manager.
                IServiceContractRecoveryHelper iScHelper = (IServiceContractRecoveryHelper) OMWrapper
                        .getObjectByName("com.selnolia.apps.serviceContracts.bizAPI.ServiceContractRecoveryHelper");

                iScHelper.recoverServiceContracts(getInputServiceContractList(), lNewOwner);
            }
            catch (ObjMgrException e) {
                throw new ServiceContractAPIException(e);
            }
        }
    }

    protected List getInputServiceContractList() {

        // Uses each checkbox parameter's value, not its name, as the contract key. Example:
        // Checkbox7=1234 adds 1234L. A non-numeric value throws NumberFormatException.
        Enumeration params = request.getParameterNames();
        List carts = new ArrayList();
        while (params.hasMoreElements()) {
            String key = (String) params.nextElement();
            if (key.startsWith(CART_PREFIX)) {
                carts.add(new Long(request.getParameter(key)));
            }
        }
        return carts;
    }

    protected void updateWorkspace() throws CommerceException {
        // The parent's workspace update runs first. Recovery also requires both the RecoverList
        // operation and the permission.
        super.updateWorkspace();
        String operation = request.getParameter("Operation");
        if (RECOVER_LIST.equals(operation)
                && User.getCurrentUser().canRequest("ServiceContractRecovery")) {
            recoverAbandonedServiceContracts();
        }
    }

    protected void doControllerSpecificProcessing() throws ICCException {
        super.doControllerSpecificProcessing();

        boolean bDeletedUser = isForDeletedUser();
        // Stored as the string "true" or "false", not as a Boolean.
        request.setAttribute("BelongToDeletedUser", bDeletedUser ? "true" : "false");

        if (bDeletedUser) {
            // set the abandoned user list so that the tag can be used to
            // show the select list
            request.setAttribute("abandonedUserList", CommerceUtils.getDeletedUsers());

            // Set the user list of the current user's partner so that the new
            // owner can be selected.
            User user = User.getCurrentUser();
            // Candidate new owners are limited to users of the current user's partner.
            Long lPartnerKey = user.getPartnerKey();

            IAccUserList userList = getActiveUsers(lPartnerKey);
            request.setAttribute("userList", userList);
        }
    }

    protected boolean isForDeletedUser() {
        String param = request.getParameter("BelongToDeletedUser");
        // A missing parameter counts as "false". Any other value, such as "true" or even "FALSE",
        // enables the mode when the user has the permission.
        if (param == null)
            param = "false";
        return !("false".equals(param))
                && User.getCurrentUser().canRequest("ServiceContractRecovery");
    }

    protected IAccUserList getActiveUsers(Long lPartnerKey) throws ProfileMgrException {
        try {
            DataContext context = new DataContext();

            // At most 125 users are returned, all on one page.
            context.setMaxResults(125);

            // get all the users in one page
            context.setNumPerPage(-1);

            // Only consider users of the partner that have one of the
            // direct commerce functions.
            IDsQuery query = QueryHelper.newWhereClause("PartnerKey", DsQueryOperators.EQUALS,
                    lPartnerKey);

            ArrayList functionList = new ArrayList(2);
            functionList.add("DirectCommerce");
            functionList.add("DirectCommerceExecutive");

            // Keeps only users whose key appears in a UserXFunction subquery filtered to the two
            // function names. This is ANDed with the partner condition.
            IDsQuery subquery = QueryHelper.newSubQuery("UserKey", "UserXFunction", QueryHelper
                    .newWhereClause("Function", DsQueryOperators.EQUALS, functionList));

            query = QueryHelper.joinWhereClauses(query, DsQueryOperators.AND, subquery);

            Vector sort = new Vector(1);
            sort.add(new SortDefinition("UserLogin", true));

            IUserMgrAPI iUserMgrAPI = (IUserMgrAPI) OMWrapper
                    .getObjectByName("com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI");
            IAccUserList userList = iUserMgrAPI.getUserList(context, query, sort);
            return userList;
        }
        catch (ICCException e) {
            // Query or lookup failures are rewrapped as ProfileMgrException.
            throw new ProfileMgrException(e);
        }
    }
}
