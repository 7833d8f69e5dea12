/*
 * Builds the user list for a partner or group and attaches each listed user's function labels.
 * preExecuteCheck fetches the partner manager API that execute later uses for the group helper.
 * execute selects users by PartnerKey, or else by a GroupKey subquery, using the current user's
 * group when neither key is given. It stores the list, a group helper and a map from user key to
 * joined function labels as request attributes, then lets the superclass forward.
 */
package com.selnolia.reference.apps.profileMgr.userMgr.controller;

import com.selnolia.api.apps.profileMgr.partnerMgr.IAccGroupHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.dataservices.SortDefinition;
import com.selnolia.api.dispatchAuthorization.EntitlementFactory;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccUserList;
import com.selnolia.bean.simple.IAccUserXFunctionList;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.IRdUserList;
import com.selnolia.bean.simple.IRdUserXFunction;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserListGetController extends ForwardController {
	private static final Logger log = LogManager.getLogger(UserListGetController.class);

  protected IPartnerMgrAPI iPartnerMgrAPI =null;

  /**
   * This must run before execute, which calls iPartnerMgrAPI when it builds the group helper.
   */
  protected void preExecuteCheck()throws ControllerException,ICCException {
	  super.preExecuteCheck();
	  iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
  }
	
  public void execute() throws ControllerException,
                               ICCException,
                               IOException {
    String partnerKeyString = request.getParameter("PartnerKey");
    String groupKeyString = request.getParameter("GroupKey");
    IDsQuery dsQuery = null;
		// PartnerKey takes priority for the query. groupKeyString still holds any GroupKey
		// parameter, which is then preferred for the group helper below.
		if (partnerKeyString != null) {
			//PartnerKey passed in through Query String
      dsQuery = QueryHelper.newWhereClause("PartnerKey", DsQueryOperators.EQUALS,
                                              partnerKeyString);
		} else { 
     	// With no user, or a user without a group, only a log line is written. dsQuery stays null,
     	// so no user list is stored.
     	if (groupKeyString == null) { //no GroupKey and no PartnerKey. Check User.
     		User user = User.getCurrentUser();
     		if (user == null) {
     			//No active user. Error message.
     			log.info("No active user.");
     		} else {
     			Long groupKey = user.getGroupKey();
     			if (groupKey == null) {
     				//User is not in an active group. Error message.
		     		log.error("No active group");
     		  } else {
     				//User is in an active group. Use the group as the selection criterion.
     				groupKeyString = groupKey.toString();
     			}
       	}
    	} 
      if (groupKeyString != null) {
      	IDsQuery childQuery = QueryHelper.newWhereClause("GroupKey", DsQueryOperators.EQUALS, groupKeyString);
        // Selects users whose UserKey appears in UserGroup rows that match the group key.
        dsQuery = QueryHelper.newSubQuery("UserKey", "UserGroup", childQuery);
      }  
      
     	
    }
		
		if (dsQuery != null) {
      String sortField = request.getParameter("OrderBy");
      // A blank or missing OrderBy sorts by UserLogin, and the sort is always ascending.
      if (sortField == null || sortField.trim().equals("")) {
        sortField = "UserLogin"; 
     }
      Vector sort = new Vector(1);
      sort.add(new SortDefinition(sortField, true));
	  	
 		  IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI");
      IAccUserList userList = iUserMgrAPI.getUserList(null, dsQuery, sort);
      QueryHelper.freeQuery(dsQuery);
      request.setAttribute("iRdUserList",userList);
    }
    // A group key wins over a partner key for the helper. A non-numeric key makes new Long throw
    // NumberFormatException.
    if(groupKeyString!=null && groupKeyString.trim().length()>0){
      IAccGroupHelper groupHelper = iPartnerMgrAPI.getGroupHelper(new Long(groupKeyString));
      request.setAttribute("iRdGroupHelper",groupHelper);
    }else if (partnerKeyString != null && partnerKeyString.trim().length() > 0){
      IAccGroupHelper groupHelper = iPartnerMgrAPI.getGroupHelperGivenPartnerKey(new Long(partnerKeyString));
      request.setAttribute("iRdGroupHelper",groupHelper);
    }
    
    // This reads back the list stored above; it is null when no query ran, and then no function
    // labels are built.
    IRdUserList userList = (IRdUserList)request.getAttribute("iRdUserList");    
    if(userList != null){
			ArrayList userKeys = new ArrayList();
      ListIterator LI = userList.getIterator();
      while(LI.hasNext()){
        IRdUser user = (IRdUser)LI.next();
        userKeys.add(user.getUserKey()); 
      }
      if (! userKeys.isEmpty()) {
      	// One EQUALS clause gets the whole key list, so all function rows for the listed users
      	// come back in a single call.
      	dsQuery = QueryHelper.newWhereClause("UserKey", DsQueryOperators.EQUALS, userKeys);
      	IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObject(IUserMgrAPI.class);
      	IAccUserXFunctionList functionList = iUserMgrAPI.getUserXFunctionList(null, dsQuery, null);
      	QueryHelper.freeQuery(dsQuery);
      	Hashtable ht = new Hashtable();
	      LI = functionList.getIterator();
	      while(LI.hasNext()){
	        IRdUserXFunction userFunction = (IRdUserXFunction)LI.next();
	        String functionName = userFunction.getFunction();
	        String functionLabel = EntitlementFactory.getRepository().findUserFunction(functionName).getLabel();
	        Long key = userFunction.getUserKey();
	        
	        // Labels are grouped by user key: the first label starts the buffer and later ones are
	        // appended after ", ". For example, user 7 with functions labelled A then B maps to
	        // "A, B". Users without functions get no entry.
	        StringBuffer userFunctions = (StringBuffer) ht.get(key);
	        if (userFunctions == null) {
	        	ht.put(key,new StringBuffer(functionLabel));
	        }
	        else {
	        	userFunctions.append(", ");
	        	userFunctions.append(functionLabel);
	        }
	      }
	    
	      request.setAttribute("UserFunctions",ht);
      }
    }      
	  // The superclass forward runs after all attributes are set, whatever branch was taken.
	  super.execute();
  }
}
