package com.selnolia.api.apps.taskMgr;

import com.selnolia.api.exception.ICCException;

/**
 * Creates the tasks the system raises for an object (an order, a contract, an MDF request ...).
 */
public interface ITaskFactory {

  /** Object types of MDF tasks. */
  public static final Long MDF_APPROVAL_REQ = new Long(200);
  public static final Long MDF_CLAIM = new Long(210);
  public static final Long MDF_PROGRAM = new Long(220);

  /**
   * Creates and stores a system task.
   *
   * @param name the task's name
   * @param userFunction the user function the task is for (e.g. EnterpriseCommerce)
   * @param objectKey the key of the object the task is about
   * @param objectType the type of that object
   * @param partnerKey the partner the object belongs to (its account's users watch the task)
   * @param ownedBy the owner of the task
   */
  public ITask createSystemTask(String name, String userFunction, Long objectKey, Long objectType, Long partnerKey,
      Long ownedBy) throws ICCException;

  /**
   * Creates and stores the system task of a submitted request for quote (the commerce object).
   */
  public ITask createRFQSystemTask(Long commerceKey, Long partnerKey, Long ownedBy) throws ICCException;
}
