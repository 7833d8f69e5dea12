package com.selnolia.api.apps.taskMgr;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.TaskBean;

/**
 * A task of a user or user function (owner, watchers, notes, status).
 */
public interface ITask {

  /** Task type of the tasks the system creates (ITaskFactory.createSystemTask). */
  public static final String SYSTEM_TASK = "System";

  public TaskBean getDataBean() throws ICCException;

  /** Stores the task. */
  public void save() throws ICCException;
}
