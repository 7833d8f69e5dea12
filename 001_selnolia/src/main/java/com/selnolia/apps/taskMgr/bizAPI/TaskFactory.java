/*
 * Builds system tasks. createRFQSystemTask looks up a localized name, adds a fixed user function
 * and object type, and passes them to createSystemTask. createSystemTask fills a TaskBean taken
 * from the object manager and hands it to Task together with the partner and owner keys.
 */
package com.selnolia.apps.taskMgr.bizAPI;

import com.selnolia.api.apps.taskMgr.ITask;
import com.selnolia.api.apps.taskMgr.ITaskFactory;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.TaskBean;

/**
 * Creates system tasks: a TaskBean of type SYSTEM_TASK about an object, stored through Task.
 */
public class TaskFactory implements ITaskFactory {

  /** Object type of request-for-quote tasks (a proposal cart). */
  public static final Long RFQ_OBJECT_TYPE = new Long(60);

  /**
   * User function recorded on every task that createRFQSystemTask makes.
   */
  public static final String RFQ_USER_FUNCTION = "EnterpriseCommerce";

  public ITask createSystemTask(String name, String userFunction, Long objectKey, Long objectType, Long partnerKey,
      Long ownedBy) throws ICCException {
    // A bean is fetched from the object manager on each call; partnerKey is set on it and also
    // passed to the Task constructor along with ownedBy.
    TaskBean bean = (TaskBean) OMWrapper.getObject(TaskBean.class);
    bean.setTaskName(name);
    bean.setUserFunction(userFunction);
    bean.setObjectKey(objectKey);
    bean.setObjectType(objectType);
    bean.setPartnerKey(partnerKey);
    // The type is always SYSTEM_TASK, whatever the caller passes; the other fields are copied from
    // the arguments unchecked, so null keys reach the bean as they are.
    bean.setTaskType(ITask.SYSTEM_TASK);
    return new Task(bean, partnerKey, ownedBy);
  }

  public ITask createRFQSystemTask(Long commerceKey, Long partnerKey, Long ownedBy) throws ICCException {
    // The name comes from a resource bundle key rather than from the caller, and commerceKey
    // becomes the task's object key.
    String name = SelnoliaI18N.getBundle("com.selnolia.reference.apps.taskMgr.TaskMgrResourceBundle")
        .getString("CMGT_SYSTEM_GENERATED_RFQ_NAME");
    return createSystemTask(name, RFQ_USER_FUNCTION, commerceKey, RFQ_OBJECT_TYPE, partnerKey, ownedBy);
  }
}
