/*
 * Lists and edits partner assignments, either partners assigned to a node identified by a partner
 * key or partners assigned to a user. The request's message type picks one of four modes, and
 * every hook checks it. getQuery narrows the inherited query for that mode, restoreList chooses
 * which assignment list to fetch with it, and doControllerSpecificPreProcessing applies the Assign
 * or Unassign operation to the checked rows through IPartnerAssignments.
 * doControllerSpecificProcessing puts the header beans into the request. The userContactHelper
 * field is shared by these methods: whichever needs it first loads it from the "UserKey"
 * parameter, and the others reuse it.
 */
package com.selnolia.reference.apps.profileMgr.partnerMgr.controller;

import com.selnolia.api.apps.profileMgr.partnerMgr.IAccPartnerHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerAssignments;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.userMgr.IAccUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IAccUserHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.apps.profileMgr.userMgr.IUserSecurityPolicies;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.NodeXPartnerAssignmentListBean;
import com.selnolia.bean.simple.UserXPartnerAssignmentListBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.reference.apps.profileMgr.partnerMgr.bean.PartnerProfilePresentationBean;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AssignmentsController extends PartnerListDisplayController {

    private final static Logger log = LogManager.getLogger(AssignmentsController.class);

    /**
     * doControllerSpecificPreProcessing compares against the literals "Operation", "Assign" and
     * "Unassign" rather than these constants, so changing a constant here does not change which
     * request values it accepts.
     */
    public static final String OPERATION = "Operation";
    public static final String ASSIGN = "Assign";
    public static final String UNASSIGN = "Unassign";
    /**
     * Message types that select the four modes. For any other message type getQuery adds only the
     * top-level filter, the processing hooks do nothing of their own, and restoreList returns
     * null.
     */
    public static final String NODE_X_PARTNER_ASSIGNMENTS_MT = "NodeXPartnerAssignments";
    public static final String ASSIGN_NODE_X_PARTNER_ASSIGNMENTS_MT = "AssignNodeXPartnerAssignments";
    public static final String USER_X_PARTNER_ASSIGNMENTS_MT = "UserXPartnerAssignments";
    public static final String ASSIGN_USER_X_PARTNER_ASSIGNMENTS_MT = "AssignUserXPartnerAssignments";
    
    /**
     * Set lazily from the "UserKey" parameter and never cleared, so after the first lookup it
     * keeps describing that same user for the rest of this controller instance's life.
     */
    protected IAccUserContactHelper userContactHelper = null;

    @Override
    protected IDsQuery getQuery(IDsQuery mainQuery)
            throws ICCException {

        // The base query is built first, and the mode filter and the top-level filter are then
        // added on top of it.
        mainQuery = super.getQuery(mainQuery);                             
      
        if (request.getMessageType().equals(NODE_X_PARTNER_ASSIGNMENTS_MT)) {
            mainQuery = getNodeXPartnerAssignmentsQuery(mainQuery);
        }
        else if (request.getMessageType().equals(ASSIGN_NODE_X_PARTNER_ASSIGNMENTS_MT)) {
            mainQuery = getAssignNodeXPartnerAssignmentsQuery(mainQuery);
        }
        else if (request.getMessageType().equals(USER_X_PARTNER_ASSIGNMENTS_MT)) {
            mainQuery = getUserXPartnerAssignmentsQuery(mainQuery);
        }
        else if (request.getMessageType().equals(ASSIGN_USER_X_PARTNER_ASSIGNMENTS_MT)) {
            mainQuery = getAssignUserXPartnerAssignmentsQuery(mainQuery);
        }
        
        //We only want to return top level accounts
        IDsQuery parentKeyQuery = QueryHelper.newWhereClause(getDataElementName("ParentKey"), DsQueryOperators.EQUALS, "NULL");
        // "ParentKey" goes through getDataElementName and becomes "AssignedPartnerParentKey", so
        // the filter compares the assigned partner's parent key with the literal "NULL".
        mainQuery = buildUpQuery(mainQuery, parentKeyQuery); 
 
        return mainQuery;
    }
    
    /**
     * Returns the query unchanged, so this controller adds no storefront filter through this hook.
     */
    @Override
    protected IDsQuery getStorefrontKeyQuery(IDsQuery mainQuery) {
        return mainQuery;
    }
    
    /**
     * Left as a pass-through because the user filters for this controller are built by
     * getUserXPartnerAssignmentsQuery and getAssignUserXPartnerAssignmentsQuery instead.
     */
    @Override
    protected IDsQuery getUserXPartnerAssignmentsSubQuery(IDsQuery mainQuery) throws ICCException {
        return mainQuery;
    }
    
    protected IDsQuery getNodeXPartnerAssignmentsQuery(IDsQuery mainQuery) {
   
        // A missing or non-numeric "PartnerKey" parameter makes the Long constructor throw
        // NumberFormatException, and the exception leaves getQuery.
        Long partnerKey = new Long(request.getParameter("PartnerKey"));     
        IDsQuery partnerQuery = QueryHelper.newWhereClause("NodePartnerKey", DsQueryOperators.EQUALS, partnerKey); 
        mainQuery = buildUpQuery(mainQuery, partnerQuery);
        
        return mainQuery;
    }
       
    protected IDsQuery getAssignNodeXPartnerAssignmentsQuery(IDsQuery mainQuery) {
         
        Long assignersPartnerKey = new Long(request.getParameter("AssignersPartnerKey"));
        Long partnerKeyToAssignTo = new Long(request.getParameter("PartnerKey"));     

        IDsQuery assignersPartnerQuery = QueryHelper.newWhereClause("NodePartnerKey", DsQueryOperators.EQUALS, assignersPartnerKey);
        IDsQuery partnerQuery = QueryHelper.newWhereClause("NodePartnerKey", DsQueryOperators.EQUALS, partnerKeyToAssignTo);
        
        // Candidates to assign to a node are the assigner's node rows whose assigned partner is
        // not already on the target node. For example, if the assigner has partners 10, 11 and 12
        // and the target node already has 11, only 10 and 12 are listed.
        IDsQuery subquery2 = QueryHelper.newNotInSubQuery("AssignedPartnerKey",
                                "NodeXPartnerAssignment",
                                "AssignedPartnerKey",
                                partnerQuery,
                                false);
        
        IDsQuery query = QueryHelper.joinWhereClauses(assignersPartnerQuery, DsQueryOperators.AND, subquery2);
        mainQuery = buildUpQuery(mainQuery, query);
     
        return mainQuery;
     }  
    
    protected IDsQuery getUserXPartnerAssignmentsQuery(IDsQuery mainQuery)
    throws ICCException {
     
        // The key is parsed even when userContactHelper is already cached, so this parameter must
        // still be numeric.
        Long userKey = new Long(request.getParameter("UserKey"));
        
        if (userContactHelper == null) {
            IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObjectByName(IUserMgrAPI.class.getName());
            userContactHelper = iUserMgrAPI.getUserContactHelper(userKey);
        }
  
        IUserSecurityPolicies iUserSecurityPolicies = (IUserSecurityPolicies)OMWrapper.getObjectByName(IUserSecurityPolicies.class.getName());
        // The query depends on the role of the user being viewed: a manager sees the rows of their
        // own partner's node, and any other user sees only rows assigned directly to their key.
        // restoreList makes the same check so that it fetches the matching list type.
        boolean isManager = iUserSecurityPolicies.isManager(userContactHelper);
                
        //Are we a manager?
        if (isManager) {
            Long usersPartnerKey = userContactHelper.getDataBean().getPartnerKey();
            
            IDsQuery partnerQuery = QueryHelper.newWhereClause("NodePartnerKey", DsQueryOperators.EQUALS, usersPartnerKey); 
            mainQuery = buildUpQuery(mainQuery, partnerQuery); 
        }
        //No, so we're an end user    
        else {
            IDsQuery partnerQuery = QueryHelper.newWhereClause("AssignedToUserKey", DsQueryOperators.EQUALS, userKey); 
            mainQuery = buildUpQuery(mainQuery, partnerQuery); 
        }
       
        return mainQuery;
    }
    
    protected IDsQuery getAssignUserXPartnerAssignmentsQuery(IDsQuery mainQuery)
    throws ICCException {
     
        Long assignersPartnerKey = new Long(request.getParameter("AssignersPartnerKey"));
        Long userKey = new Long(request.getParameter("UserKey"));     
        
        if (userContactHelper == null) {
            IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObjectByName(IUserMgrAPI.class.getName());
            userContactHelper = iUserMgrAPI.getUserContactHelper(userKey);
        }
        
        // The assignee's partner node. Its partners are always candidates, and partners already on
        // it are not offered again from the assigner's node.
        Long assigneesPartnerKey = userContactHelper.getDataBean().getPartnerKey();
        
        //1)AccountPartners of the assigner not yet assigned to the assignee's node, or of the assignee's node

        IDsQuery assignersQuery = QueryHelper.newWhereClause("NodePartnerKey", DsQueryOperators.EQUALS, assignersPartnerKey);
        IDsQuery assigneesQuery = QueryHelper.newWhereClause("NodePartnerKey", DsQueryOperators.EQUALS, assigneesPartnerKey);
        
        IDsQuery subquery1 = QueryHelper.newNotInSubQuery("AssignedPartnerKey",
                "NodeXPartnerAssignment",
                "AssignedPartnerKey",
                assigneesQuery,
                false);

        // The joins nest over the clause built so far. For example, if the assigner's node has
        // partners 1, 2 and 3, the assignee's node has 2 and 5, and the user already holds 5, step
        // 1 yields 1 and 3 from the assigner plus 2 and 5 from the assignee's node. Step 2 then
        // drops 5, which leaves 1, 2 and 3.
        IDsQuery query = QueryHelper.joinWhereClauses(assignersQuery, DsQueryOperators.AND, subquery1);
        query = QueryHelper.joinWhereClauses(query, DsQueryOperators.OR, assigneesQuery);
               
        //2)Exclude AccountPartners which have already been assigned to this user
        IDsQuery userQuery = QueryHelper.newWhereClause("AssignedToUserKey", DsQueryOperators.EQUALS, userKey);
        IDsQuery subquery2 = QueryHelper.newNotInSubQuery("AssignedPartnerKey",
        "UserXPartnerAssignment",
        "AssignedPartnerKey",
        userQuery,
        false); 
        
        // These rows come from NodeXPartnerAssignment, which is why restoreList fetches a node
        // assignment list for this mode.
        query = QueryHelper.joinWhereClauses(query, DsQueryOperators.AND, subquery2);
        mainQuery = buildUpQuery(mainQuery, query);
     
        return mainQuery;
     }  
    
    @Override
    protected void doControllerSpecificProcessing()
    throws ICCException {
        // The inherited processing runs before this controller sets its own request attributes.
        super.doControllerSpecificProcessing();
        if (request.getMessageType().equals(NODE_X_PARTNER_ASSIGNMENTS_MT) ||
            request.getMessageType().equals(ASSIGN_NODE_X_PARTNER_ASSIGNMENTS_MT)) {
            //For Node assignments, we just need to present the partner profile information
            try {
                Long partnerKey = new Long(request.getParameter("PartnerKey"));
                PartnerProfilePresentationBean presentationBean = getPartner(partnerKey);
                request.setAttribute("presentationBean", presentationBean);
            } catch (Exception e) {
                // Any failure here, including a bad "PartnerKey" number or a
                // PartnerProfileException from getPartner, reaches the caller wrapped as an
                // ICCException.
                throw new ICCException(e);
            }
        } else if (request.getMessageType().equals(USER_X_PARTNER_ASSIGNMENTS_MT) ||
                   request.getMessageType().equals(ASSIGN_USER_X_PARTNER_ASSIGNMENTS_MT)) {
            //We need the user and partner helpers to display that info
            //Now, get the profile information used for the popup headder.

            Long userKey = new Long(request.getParameter("UserKey"));
            
            if (userContactHelper == null) {
                //Get the user contact helper
                IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObjectByName(IUserMgrAPI.class.getName());
                userContactHelper = iUserMgrAPI.getUserContactHelper(userKey);
            }
            //Get the partners helper
            IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObjectByName(IPartnerMgrAPI.class.getName());
            // The header shows the partner that the user belongs to, taken from the user's data
            // bean, together with that partner's group key.
            IAccPartnerHelper partnerHelper = iPartnerMgrAPI.getPartnerHelper(userContactHelper.getDataBean().getPartnerKey());
            Long groupKey = iPartnerMgrAPI.getGroupKeyGivenPartnerKey(userContactHelper.getDataBean().getPartnerKey());

            //Cache the helper results
            request.setAttribute("iRdUserContactHelper", userContactHelper);
            request.setAttribute("iRdPartnerHelper", partnerHelper);
            request.setAttribute("groupKey", groupKey);
        }
    }
    
    /**
     * Builds the header bean for a node's partner, with the current user's key, the request and
     * the session passed to the object manager. An ICCException from the lookup is rethrown as a
     * PartnerProfileException.
     */
    protected PartnerProfilePresentationBean getPartner(Long partnerKey) throws PartnerProfileException {
        try {
            //Get the partners helper
            IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObjectByName(IPartnerMgrAPI.class.getName());
            IAccPartnerHelper partnerHelper = iPartnerMgrAPI.getPartnerHelper(partnerKey);
            //Create the presentation bean for the partner helper
            PartnerProfilePresentationBean presentationBean =
                (PartnerProfilePresentationBean)OMWrapper.getObject(PartnerProfilePresentationBean.class,
                partnerHelper,
                User.getCurrentUser().getUserKey(),
                request,
                session);
            return presentationBean;
        } catch (ICCException e) {
            throw new PartnerProfileException(e);
        }
    }
    
    protected void doControllerSpecificPreProcessing()
    throws ICCException {
        // Checked rows arrive as "Checkbox0" through "Checkbox(RowCount-1)", and each non-blank
        // value is a partner key.
        int noRows = 0;
        ArrayList partnerKeyList = new ArrayList();
        
        try {
            // Every exception is swallowed, so a missing RowCount, or a non-numeric checkbox
            // value, ends collection early and keeps the keys gathered so far. For example,
            // RowCount=3 with Checkbox0="7", no Checkbox1 and Checkbox2="9" gives [7, 9].
            noRows = new Integer(request.getParameter("RowCount")).intValue();
            for(int i = 0; i < noRows; i++) {
                String checkboxI = request.getParameter("Checkbox" + i);
                if (checkboxI != null && checkboxI.trim().length() != 0) {
                    //Grab the checked partner key
                    Long partnerKey = new Long(checkboxI);
                    partnerKeyList.add(partnerKey);
                }
            }            
        } catch (Exception e) {}
        
        //If no partners are checked, then just return
        if (partnerKeyList == null || partnerKeyList.size() == 0) {
            // Without checked rows the Operation parameter is never read and nothing is changed.
            return;
        }
        
        IPartnerAssignments iPartnerAssignments = (IPartnerAssignments)OMWrapper.getObject(IPartnerAssignments.class);
        String operation = request.getParameter("Operation");      
        
        if (request.getMessageType().equals(NODE_X_PARTNER_ASSIGNMENTS_MT) ||
            request.getMessageType().equals(ASSIGN_NODE_X_PARTNER_ASSIGNMENTS_MT)) {
            
            if(operation != null && operation.equals("Assign")) {
                Long partnerKeyOfNode = new Long(request.getParameter("PartnerKey"));
                // In node modes "PartnerKey" names the node the checked partners are added to or
                // removed from.
                iPartnerAssignments.assignPartnersToNode(partnerKeyOfNode, partnerKeyList);
            }
            else if (operation != null && operation.equals("Unassign")) {
                Long partnerKeyOfNode = new Long(request.getParameter("PartnerKey"));
                iPartnerAssignments.unassignPartnersFromNode(partnerKeyOfNode, partnerKeyList);
            } 
            
        }
        else if (request.getMessageType().equals(USER_X_PARTNER_ASSIGNMENTS_MT) ||
                 request.getMessageType().equals(ASSIGN_USER_X_PARTNER_ASSIGNMENTS_MT)) {
            
            if(operation != null && operation.equals("Assign")) {
                Long userKey = new Long(request.getParameter("UserKey"));
                iPartnerAssignments.assignPartnersToUser(userKey, partnerKeyList);
                // The cache is flushed only when the edited user is the signed-in user, so that
                // user's own account data reflects the change.
                if (userKey != null && userKey.equals(User.getCurrentUser().getUserKey())) {
                    //flush accounts cache
                    iPartnerAssignments.flushCache(null);
                    log.debug("SOME ACCOUNTS ADDED - FLUSHING CACHE FOR " + userKey);
                }
            }
            else if (operation != null && operation.equals("Unassign")) {
                Long userKey = new Long(request.getParameter("UserKey"));
                IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObject(IUserMgrAPI.class);
                IAccUserHelper iAccUserHelper = iUserMgrAPI.getUserHelper(userKey);
                // Unassigning from a user takes the user's data bean rather than the key, so the
                // user helper is loaded first.
                iPartnerAssignments.unassignPartnersFromUser(iAccUserHelper.getDataBean(), partnerKeyList);
                if (userKey != null && userKey.equals(User.getCurrentUser().getUserKey())) {
                    //flush accounts cache
                    iPartnerAssignments.flushCache(null);
                    log.debug("SOME ACCOUNTS DECLINED - FLUSHING CACHE FOR " + userKey);
                }
            } 
        }  
    }

    /**
     * Generate the assignment list for the current message type. Uses the query returned from the getQuery method.
     * @param dsQuery the query selecting the assignments to list.
     * @param sortDefinitions the sort definitions to apply to the list.
     */
    @Override
    protected IDataList restoreList(IDsQuery dsQuery, Vector sortDefinitions)
    throws com.selnolia.api.exception.ICCException {
        //We'll need to convert the sortDefinitions from a Vector to an ArrayList
        ArrayList sortDefinitionsList = new ArrayList(sortDefinitions);
        
        // Each list is fetched one page at a time using the default page size. The cache id is the
        // message type, so each mode gets its own id.
        DataContext dataContext = new DataContext();
        dataContext.setNumPerPage(getDefaultPageSize());
        
        IPartnerAssignments iPartnerAssignments = 
			(IPartnerAssignments)OMWrapper.getObjectByName(IPartnerAssignments.class.getName());
        dataContext.setCacheId(request.getMessageType());

        // Both node modes, and choosing partners to assign to a user, read NodeXPartnerAssignment
        // rows, matching the queries built for those modes.
        if (request.getMessageType().equals(NODE_X_PARTNER_ASSIGNMENTS_MT) ||
            request.getMessageType().equals(ASSIGN_NODE_X_PARTNER_ASSIGNMENTS_MT) ||
            request.getMessageType().equals(ASSIGN_USER_X_PARTNER_ASSIGNMENTS_MT)) {
            NodeXPartnerAssignmentListBean nodeXPartnerAssignmentListBean =
                iPartnerAssignments.getNodeXPartnerAssignmentList(dataContext, dsQuery, sortDefinitionsList);
            return nodeXPartnerAssignmentListBean;
        }
        else if (request.getMessageType().equals(USER_X_PARTNER_ASSIGNMENTS_MT)) {
            IUserSecurityPolicies iUserSecurityPolicies = (IUserSecurityPolicies)OMWrapper.getObjectByName(IUserSecurityPolicies.class.getName());
            if (userContactHelper == null) {
                Long userKey = new Long(request.getParameter("UserKey"));
                IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObjectByName(IUserMgrAPI.class.getName());
                userContactHelper = iUserMgrAPI.getUserContactHelper(userKey);
            }
            // This must agree with the manager check in getUserXPartnerAssignmentsQuery. A
            // manager's query filters on NodePartnerKey, so it needs the node list, and an end
            // user's query filters on AssignedToUserKey.
            boolean isManager = iUserSecurityPolicies.isManager(userContactHelper);
                
            //Are we a manager?
            if (isManager) {
                NodeXPartnerAssignmentListBean nodeXPartnerAssignmentListBean = 
                iPartnerAssignments.getNodeXPartnerAssignmentList(dataContext, dsQuery, sortDefinitionsList);
                return nodeXPartnerAssignmentListBean;
            }
            else {
                UserXPartnerAssignmentListBean userXPartnerAssignmentListBean = 
                iPartnerAssignments.getUserXPartnerAssignmentList(dataContext, dsQuery, sortDefinitionsList);
                return userXPartnerAssignmentListBean;
            }
        }
        else {
            return null;
        }
    }

    
    @Override
    protected String getDataElementName(String key) {
        // A null or blank key returns null. Keys not in the map are returned unchanged, and mapped
        // ones name the assigned partner's column, for example "PartnerName" becomes
        // "AssignedPartnerName".
        String dataElementName = null;
        if (key != null && key.trim().length() != 0) {
            if (key.equals("PartnerKey")) {
                return "AssignedPartnerKey";
            }
            //Map the key to the data element name of the assigned partner
            if (key.equals("ParentKey")) {
                return "AssignedPartnerParentKey";
            }
            if (key.equals("RootPartnerKey")) {
                return "AssignedPartnerRootPartnerKey";
            }
            if (key.equals("PartnerName")) {
                return "AssignedPartnerName";
            }
            if (key.equals("PartnerTypeCode")) {
                return "AssignedPartnerTypeCode";
            }   
            if (key.equals("PartnerLevelCode")) {
                return "AssignedPartnerLevelCode";
            }
            if (key.equals("CommerceCategory")) {
                return "AssignedPartnerCommerceCategory";
            }
            if (key.equals("Storefront")) {
                return "AssignedPartnerStorefront";
            }
            return key;
        }
        return dataElementName;
    }

    @Override
    protected String getListKey() {
        // The same key is returned for all four message types.
        return "partnerList";
    }

}
