/*
 * Declares how partners are linked to users and to hierarchy nodes. Assign and unassign calls take
 * a list of partner keys and return an assignment list. Lookups return list beans or Sets of
 * accounts, and sub-query builders let other queries join on a user's assignments. flushCache
 * works per user key.
 */
package com.selnolia.api.apps.profileMgr.partnerMgr;

import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.userMgr.IRdUserContactHelper;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.bean.simple.IAccUser;
import com.selnolia.bean.simple.IRdNodeXPartnerAssignmentList;
import com.selnolia.bean.simple.IRdUserXPartnerAssignmentList;
import com.selnolia.bean.simple.NodeXPartnerAssignmentListBean;
import com.selnolia.bean.simple.UserXPartnerAssignmentListBean;
import com.selnolia.dcm.authentication.User;
import java.util.ArrayList;
import java.util.Set;

/**
 * The assignments of partners to users and to hierarchy nodes (implemented by
 * com.selnolia.apps.profileMgr.partnerMgr.bizAPI.PartnerAssignments).
 */
public interface IPartnerAssignments {

  /**
   * Holds the ITransaction that later calls on this object can share; getTransaction returns
   * whatever was set.
   */
  public void setTransaction(ITransaction transaction);

  public ITransaction getTransaction();

  public IRdNodeXPartnerAssignmentList assignPartnersToNode(Long nodeKey , ArrayList partnerKeyList) throws ProfileMgrException;

  public IRdNodeXPartnerAssignmentList unassignPartnersFromNode(Long nodeKey , ArrayList partnerKeyList) throws ProfileMgrException;

  public IRdUserXPartnerAssignmentList assignPartnersToUser(Long userKey , ArrayList partnerKeyList) throws ProfileMgrException;

  public void assignNewPartner(IRdPartnerHelper newPartner) throws ProfileMgrException;

  /**
   * Overloaded for an IRdUserContactHelper and for an IAccUser, so callers holding either form of
   * the user need no conversion.
   */
  public IRdUserXPartnerAssignmentList unassignPartnersFromUser(IRdUserContactHelper user , ArrayList partnerKeyList) throws ProfileMgrException;

  public IRdUserXPartnerAssignmentList unassignPartnersFromUser(IAccUser user , ArrayList partnerKeyList) throws ProfileMgrException;

  public UserXPartnerAssignmentListBean getUserXPartnerAssignmentList(DataContext dataContext, IDsQuery dsQuery, ArrayList sortDefinitions) throws ProfileMgrException;

  public NodeXPartnerAssignmentListBean getNodeXPartnerAssignmentList(DataContext dataContext, IDsQuery dsQuery, ArrayList sortDefinitions) throws ProfileMgrException;

  /**
   * Overloaded for the authentication User and for a contact helper; the result is a raw Set, and
   * the signature leaves its element type open.
   */
  public Set getAccountsAssignedTo(User user) throws ProfileMgrException;

  public Set getAccountsAssignedTo(IRdUserContactHelper user) throws ProfileMgrException;

  public Set getAccountsAssignedToNode(Long nodeKey) throws ProfileMgrException;

  /**
   * Unlike the query-based form, this overload filters by explicit lists of node keys and partner
   * keys.
   */
  public NodeXPartnerAssignmentListBean getNodeXPartnerAssignmentList(ArrayList nodeKeyList, ArrayList partnerKeyList) throws ProfileMgrException;

  public UserXPartnerAssignmentListBean getUserXPartnerAssignmentList(ArrayList userKeyList, ArrayList partnerKeyList) throws ProfileMgrException;

  /**
   * joinElementName names the element of the outer query that the returned sub-query is joined on.
   */
  public IDsQuery getUserXPartnerAssignmentsSubQuery(String joinElementName , IRdUserContactHelper user) throws ProfileMgrException;

  public IDsQuery getUserXPartnerAssignmentsSubQuery(String joinElementName , User user) throws ProfileMgrException;

  public Set flushCache(Long userKey);
}
