package com.selnolia.api.apps.mktMgr.mdf;

import com.selnolia.bean.simple.IAccMDFProgram;

/**
 * An MDF program: its data, partner assignments and activities. The implementation is made
 * through the object map with the program key or the program bean.
 */
public interface IProgram {

  public IAccMDFProgram getDataBean();

  /**
   * Whether the channel managers are told (by a task) when the program is activated.
   */
  public boolean mustNotifyChannelMgrs();
}
