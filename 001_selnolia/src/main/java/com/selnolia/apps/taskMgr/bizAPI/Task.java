/*
 * Wraps one stored task record behind ITask: one constructor loads an existing task by key, and
 * the others fill in a caller-supplied bean with owner, creator, storefront and NEW status, then
 * persist it. When a partner key is given, watchers are chosen first from users assigned to the
 * partner's root account, and failing that from managers at the deepest assigned hierarchy nodes,
 * climbing upward until some are found. System-generated tasks, owner changes and closing each
 * write a note at once, and closing may also email the creator. Owner and status changes only
 * alter the shared taskBean; save persists and then reloads it.
 */
package com.selnolia.apps.taskMgr.bizAPI;

import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerAssignments;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerHierarchy;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerHierarchyNode;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.userMgr.IAccUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.apps.taskMgr.ITask;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccUser;
import com.selnolia.bean.simple.IAccUserList;
import com.selnolia.bean.simple.IRdNodeXPartnerAssignment;
import com.selnolia.bean.simple.IRdTaskNoteList;
import com.selnolia.bean.simple.IRdUserXPartnerAssignment;
import com.selnolia.bean.simple.IRdUserXPartnerAssignmentList;
import com.selnolia.bean.simple.NodeXPartnerAssignmentListBean;
import com.selnolia.bean.simple.TaskBean;
import com.selnolia.bean.simple.TaskNoteBean;
import com.selnolia.bean.simple.TaskNoteListBean;
import com.selnolia.bean.simple.TaskWatcherBean;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.apps.commerce.OutOfBandMailHelper;
import com.selnolia.reference.apps.taskMgr.controller.TaskControllerConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Task implements ITask {
  private static final Logger log = LogManager.getLogger(Task.class);
  
  /**
   * Supplies the text of every system-generated note and the close-email subject.
   */
  protected ResourceBundle rbs = SelnoliaI18N.getBundle( "com.selnolia.reference.apps.taskMgr.TaskMgrResourceBundle" );

  public static final String DEFAULT_TASK_ACL_NAME = "Commerce Notes Default ACL";
  public static final String DEFAULT_TASK_NOTE_ACL_NAME = "Commerce Notes Default ACL";
    
  /**
   * The single record all methods read and change; every constructor sets it before any other
   * method can run.
   */
  TaskBean taskBean = null;

  /**
   * Constructor.
   */
  public Task (Long taskKey) throws ICCException {
    // Only the key is set before restore, which fills in the rest of the bean from storage.
    taskBean = (TaskBean)OMWrapper.getObject( TaskBean.class );
    taskBean.setTaskKey(taskKey);    
    taskBean.restore();  
  }  

  /**
   * createNote reads the task key from taskBean, so it runs only after createNewTaskBean has
   * persisted the task; the final restore reloads the bean after any note is written.
   */
  public Task (TaskBean dataBean, Long partnerKey, Long ownedBy) throws ICCException {
    createNewTaskBean(dataBean, partnerKey, ownedBy);
    if (taskBean.getTaskType() != null && taskBean.getTaskType().equals(SYSTEM_TASK)) {
      String systemGenNote = rbs.getString("CMGT_TASK_SYSTEM_GENERATED");        
      createNote(systemGenNote, ownedBy); 
    }
    taskBean.restore();
  }
  
  /**
   * Passes a null partner key, so no watchers are auto-assigned to this task.
   */
  public Task (TaskBean dataBean, Long ownedBy) throws ICCException {
    createNewTaskBean(dataBean, null, ownedBy);
    if (taskBean.getTaskType() != null && taskBean.getTaskType().equals(SYSTEM_TASK)) {
      String systemGenNote = rbs.getString("CMGT_TASK_SYSTEM_GENERATED");        
      createNote(systemGenNote, ownedBy);  
    }
    taskBean.restore();
  }

  /**
   * The caller's bean object itself becomes taskBean. A null ownedBy falls back to the current
   * user, while updatedBy and createdBy are always the current user. Because aclCheck is fixed at
   * false, this persist always runs with the access check disabled.
   */
  protected void createNewTaskBean(TaskBean dataBean, Long partnerKey, Long ownedBy) throws ICCException {
    boolean aclCheck = false;
    
    taskBean = dataBean;
	  Long userKey = CommerceUtils.getCurrentUserKey();

    if (ownedBy == null){
      ownedBy = userKey;
    }
    taskBean.setOwnedBy( ownedBy );
    taskBean.setUpdatedBy( userKey );
    taskBean.setCreatedBy( userKey );
    taskBean.setStorefrontKey(StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());
    // Every new task starts as NEW; changeOwner later moves NEW to OPEN.
    taskBean.setTaskStatusCode(TaskControllerConstants.NEW_STATUS);


    DataContext context = new DataContext();
    if( ! aclCheck )
      context.disableAccessCheck();

    // Each user key returned becomes one TaskWatcherBean, added to the task before the single
    // persist below. A null or empty list adds no watchers.
    if (partnerKey != null){
      ArrayList watcherArray = getUserListToAutoAssignWatchers(partnerKey);
      if (watcherArray != null && !watcherArray.isEmpty()){
        TaskWatcherBean watcherBean = null;
        for(int i=0; i<watcherArray.size(); i++) {
          watcherBean = (TaskWatcherBean)OMWrapper.getObject( TaskWatcherBean.class );
          watcherBean.setWatcherUserKey((Long)watcherArray.get(i));
          taskBean.addTaskWatcher(watcherBean);           
        }
      }
    }
    taskBean.persist(context);        
  }

  @Override
  public TaskBean getDataBean() throws ICCException {
    return taskBean;
  }

  /**
   * Defaults to adding the previous owner as a watcher.
   */
  public boolean changeOwner(Long newOwnerKey) throws ICCException {
    return changeOwner(newOwnerKey, true);
  }

  /**
   * A null key changes nothing and returns false. Otherwise the first watcher matching the new
   * owner is erased, the owner is set, and the previous owner may be added as a watcher. Example:
   * owner 5 with watchers {7, 9}, changed to 7: watcher 7 is erased, owner becomes 7, and 5 is not
   * yet a watcher, so it is added.
   */
  public boolean changeOwner(Long newOwnerKey, boolean bAddWatcher) throws ICCException {
    boolean performedChangeOwner = false;
      
    //Don't allow the owner to be set the null
    //This routine should be acting as a change owner routine not a definer of ownership
    Long previousOwner = null;
    if (newOwnerKey != null) {
      ListIterator watcherList = taskBean.getTaskWatcherIterator();
      while (watcherList.hasNext()) {
        TaskWatcherBean watcherBean = (TaskWatcherBean) watcherList.next();
        if (watcherBean.getWatcherUserKey().equals(newOwnerKey)) {
          watcherBean.erase(); //Delete this person from the watcher list, so that they are not a duplicate
          break;
        }
      }

      previousOwner = taskBean.getOwnedBy();    
      taskBean.setOwnedBy(newOwnerKey);

      // if the model is configured to add watchers and the task is being reassigned
      if(bAddWatcher && previousOwner != null && !previousOwner.equals(newOwnerKey)) {            
        boolean bOldWatcherInList = false;

        ListIterator oldWatcherList = taskBean.getTaskWatcherIterator();
        while (oldWatcherList.hasNext()) {
	        TaskWatcherBean oldWatcherBean = (TaskWatcherBean) oldWatcherList.next();
   	      if (oldWatcherBean.getWatcherUserKey().equals(previousOwner)) {
	          bOldWatcherInList = true;
	          break;  
   	      }
        }
    
        // Adding the previous owner only when absent keeps the watcher list free of duplicates.
        if (!bOldWatcherInList) {
	        TaskWatcherBean newWatcher = (TaskWatcherBean)OMWrapper.getObject( TaskWatcherBean.class );
	        newWatcher.setWatcherUserKey(previousOwner);
	        newWatcher.setTaskKey(taskBean.getTaskKey());
	        taskBean.addTaskWatcher(newWatcher);
  	    }
      }    
    
      if(taskBean.getTaskStatusCode().equals(TaskControllerConstants.NEW_STATUS))
          taskBean.setTaskStatusCode(TaskControllerConstants.OPEN_STATUS);

      String systemGenNote = rbs.getString("CMGT_TASK_CHANGE_OWNER");        
      // The change-owner note is owned by the new owner, not the current user.
      createNote(systemGenNote, newOwnerKey);   
      performedChangeOwner = true;
    }
    return performedChangeOwner;
  }
  
  /**
   * A null status is ignored. Only CLOSED_STATUS writes a note and may email the creator; any
   * other value just sets the code.
   */
  public void changeStatus(Long newStatus) throws ICCException {
    if (newStatus != null) {
      taskBean.setTaskStatusCode(newStatus);
      if(newStatus.equals(TaskControllerConstants.CLOSED_STATUS)) {
        String systemGenNote = rbs.getString("CMGT_TASK_CLOSE_STATE");                
        createNote(systemGenNote, CommerceUtils.getCurrentUserKey());  
        emailCreator(newStatus);
      }
    }
  }
  
  /**
   * Does nothing unless the task's email flag is true. The creator's address comes from the user
   * manager, and the task bean is passed to the mail template as "taskBean". No mail is sent when
   * the address is null, and any exception is only logged at info level, so closing a task never
   * fails because of mail.
   */
  public void emailCreator(Long newStatus) throws ICCException {
    //When a Task's status is set to the close state, email creator if flag is set
    if(taskBean.getEmailFlag() !=null && taskBean.getEmailFlag().booleanValue() ){
      try {
        String toEmailAddress = null;
        String subject = null;
        String messageType = null;
        HashMap requestAttributes = null;
        Long creatorKey = taskBean.getCreatedBy();
        IUserMgrAPI userMgrAPI = (IUserMgrAPI)OMWrapper.getObject( IUserMgrAPI.class );
        IAccUserContactHelper userContactHelper = userMgrAPI.getUserContactHelper(creatorKey);
        toEmailAddress = userContactHelper.getIAccDataBean().getEmailAddress(); 
        subject = rbs.getString("CMGT_TASK_CLOSE_EMAIL_SUBJECT");
        messageType = "TaskCloseEventEmail";
        requestAttributes = new HashMap();
        requestAttributes.put("taskBean", this.taskBean);
        if(toEmailAddress != null) {
          OutOfBandMailHelper.sendMail(null, toEmailAddress, null, subject, messageType, requestAttributes);
        }
      }
      catch(Exception ex) {
        log.info(ex.getMessage());
      }
    }
  }

  @Override
  public void save() throws ICCException {
    taskBean.persist();
    taskBean.restore();
  }
    
  public void createNote(String noteText, Long ownedBy) throws ICCException {
    createNote(noteText, ownedBy, false);
  }

  /**
   * Null or empty text writes no note. The note is persisted at once, with the access check
   * disabled, and is tied to the current task key. A null ownedBy becomes the current user, while
   * updatedBy and createdBy are always the current user.
   */
  public void createNote(String noteText, Long ownedBy, boolean bPrivate) throws ICCException {
    boolean aclCheck = false;
    if(noteText != null && noteText.length() > 0) {
      TaskNoteBean noteBean = (TaskNoteBean)OMWrapper.getObject( TaskNoteBean.class );    
   
      noteBean.setText( noteText );
      noteBean.setTaskKey(taskBean.getTaskKey());
      if(bPrivate)
	      noteBean.setPrivateFlag(new Boolean(true));
      else
	      noteBean.setPrivateFlag(new Boolean(false));

	    Long userKey = CommerceUtils.getCurrentUserKey();

      // CommentNotes: if owned by is not specified, defaults to current user key.
      if (ownedBy == null){
        ownedBy = userKey;
      }
      noteBean.setOwnedBy( ownedBy );
      noteBean.setUpdatedBy( userKey );
      noteBean.setCreatedBy( userKey );

      DataContext context = new DataContext();
      if( ! aclCheck )
        context.disableAccessCheck();	
      
      noteBean.persist(context);   
    }
  }
  /**
   * Fetches the note list associated with this task.
   * @throws ICCException
   * @return the query result
   */
  public IRdTaskNoteList getNoteList(IDsQuery query, int maxResults, int paginationSize, String sortBy, boolean bAscending)
            throws ICCException {
    TaskNoteListBean noteList = (TaskNoteListBean)OMWrapper.getObject( TaskNoteListBean.class );
    
    if (sortBy == null || sortBy.equals("")) {
	    sortBy = "UpdateDate";   
	    bAscending = false;   
    }
	  noteList.addSort( sortBy, bAscending);
	  if( ! sortBy.equals("UpdateDate"))
	    noteList.addSort( "UpdateDate", false);    
    
    DataContext context = new DataContext();
    context.setNumPerPage(paginationSize);    
    context.setMaxResults(maxResults);

    noteList.restore(context, query);
    
    return noteList;
  }
  
  
  /**
   * Returns user keys directly assigned to the partner's root account when any exist. Otherwise it
   * uses node assignments and returns the managers of the deepest nodes, climbing level by level
   * until some are found. It returns null when the node assignment list is null, and it may return
   * an empty list.
   */
  protected ArrayList getUserListToAutoAssignWatchers(Long partnerKey) throws ICCException {
    Long accountPartnerKey = partnerKey;
    IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObject(IPartnerMgrAPI.class);
    IPartnerHierarchy iPartnerHierarchy = iPartnerMgrAPI.getPartnerHierarchy();
    IPartnerHierarchyNode partnerNode = iPartnerHierarchy.getPartnerHierarchyNode(partnerKey);
    IPartnerHierarchyNode rootNode = partnerNode.getRoot();
    // With no root node, the given partner key itself is used as the account key.
    if(rootNode != null)
      accountPartnerKey = rootNode.getPartnerKey();
      
    IPartnerAssignments iPartnerAssign = (IPartnerAssignments)OMWrapper.getObject(IPartnerAssignments.class);
    ArrayList newWatcherArrayList = null;
    ArrayList accountPartnerKeyList = new ArrayList(1);
    accountPartnerKeyList.add(accountPartnerKey);
    IRdUserXPartnerAssignmentList partnerAssignmentListBean = iPartnerAssign.getUserXPartnerAssignmentList(null,accountPartnerKeyList);
    if(partnerAssignmentListBean != null && partnerAssignmentListBean.getCount() >= 1) {
      ListIterator partnerIter = partnerAssignmentListBean.getIterator();
      newWatcherArrayList = new ArrayList(partnerAssignmentListBean.getCount());
      IRdUserXPartnerAssignment tempPartnerAssign = null;
      int index = 0;
      while(partnerIter.hasNext())
      {
	      tempPartnerAssign = (IRdUserXPartnerAssignment)partnerIter.next();
	      newWatcherArrayList.add(index,tempPartnerAssign.getUserKey());
	      index++;
      }
    } else {
      NodeXPartnerAssignmentListBean nodeXPartnerAssignList = iPartnerAssign.getNodeXPartnerAssignmentList(null,accountPartnerKeyList);
      if(nodeXPartnerAssignList != null) {
	      HashMap nodeHashMap = new HashMap(nodeXPartnerAssignList.getCount());
	      HashMap origNodeHashMap = null;
	      Iterator nodeHashIter = null;
	      IRdNodeXPartnerAssignment tempNodeAssign = null;
	      ListIterator nodeIter = nodeXPartnerAssignList.getIterator();

	      while(nodeIter.hasNext()) {
	        tempNodeAssign = (IRdNodeXPartnerAssignment)nodeIter.next();
	        nodeHashMap.put(tempNodeAssign.getNodePartnerKey(), tempNodeAssign);
	      }
	      // The copy keeps every assigned node so parents can still be looked up, while
	      // nodeHashMap is pruned down to leaves.
	      origNodeHashMap = new HashMap(nodeHashMap);
	      
	      // keep only the leaf nodes: drop every node that is a parent of another
	      IRdNodeXPartnerAssignment tempAssign = null;
	      // Example: A (no parent), B under A, C under B. Removing each listed parent (A, B)
	      // leaves {C}. If C has no managers, the loop tries {B}, then {A}; after A the parent set
	      // is empty and an empty list is returned.
	      nodeHashIter = origNodeHashMap.values().iterator();
	      while(nodeHashIter.hasNext()) {
	        tempAssign = (IRdNodeXPartnerAssignment)nodeHashIter.next();
	        if (tempAssign.getNodeParentKey() != null)
	          nodeHashMap.remove(tempAssign.getNodeParentKey());
	      }
	      
	      nodeHashIter = nodeHashMap.values().iterator();
	      newWatcherArrayList = getMgrsOffIter(nodeHashIter);
	      // A fresh iterator is needed because getMgrsOffIter consumed the previous one, and the
	      // climb loop must walk the same level again.
	      nodeHashIter = nodeHashMap.values().iterator();
	      
	      // walk up one level at a time until some managers are found
	      while(newWatcherArrayList.isEmpty()) {
	        HashSet tempHashSet = new HashSet();
	      if(nodeHashIter != null) {
	        while( nodeHashIter.hasNext()) {
		        tempAssign = (IRdNodeXPartnerAssignment)nodeHashIter.next();
		        // Only parents that are themselves assigned nodes are followed, so the climb stops
		        // at the first parent outside the assignment set.
		        if(tempAssign.getNodeParentKey() != null && origNodeHashMap.get(tempAssign.getNodeParentKey()) != null)
		          tempHashSet.add(origNodeHashMap.get(tempAssign.getNodeParentKey()));
	          }
	        } else
	          break;
	        // The set merges siblings that share a parent, so each parent is queried once per
	        // level.
	        nodeHashIter = tempHashSet.iterator();
	        if(nodeHashIter != null && nodeHashIter.hasNext()) {
		        newWatcherArrayList = getMgrsOffIter(nodeHashIter);
		        nodeHashIter = tempHashSet.iterator();
	        } else
	          break;
	      }
      }
    }
    return newWatcherArrayList;
  }
  
  /**
   * Consumes the iterator. For each node it queries users whose PartnerKey equals the node's
   * partner key and whose Manager flag is true. Keys are appended in iteration order with no
   * de-duplication, and the list is empty when no managers match.
   */
  protected ArrayList getMgrsOffIter(Iterator nodeHashIter) throws ICCException {
    ArrayList newWatcherArrayList = new ArrayList();
    IRdNodeXPartnerAssignment tempAssign = null;

    while(nodeHashIter.hasNext()) {
      tempAssign = (IRdNodeXPartnerAssignment)nodeHashIter.next();
      DataContext dataContext = new DataContext();
      IDsQuery query = null;
      query = QueryHelper.newWhereClause("PartnerKey",DsQueryOperators.EQUALS,tempAssign.getNodePartnerKey());
      query = QueryHelper.addWhereClause(query,DsQueryOperators.AND,"Manager", DsQueryOperators.EQUALS,new Boolean(true));
      IUserMgrAPI iUserMgr = (IUserMgrAPI)OMWrapper.getObject(IUserMgrAPI.class);
      IAccUserList userList = iUserMgr.getUserList(dataContext, query, null);
      ListIterator userListIter = userList.getIterator();
      IAccUser userBean = null;
	    
      while(userListIter.hasNext()) {
        userBean = (IAccUser)userListIter.next();
        newWatcherArrayList.add(userBean.getUserKey());
      }
    }
    return newWatcherArrayList;
  }
}
