package com.selnolia.dcm.cron;

import com.selnolia.api.exception.ICCException;
import com.selnolia.dcm.bizlet.Bizlet;

/**
 * The bizlet the test application cron's message reaches.
 */
public interface TestCronApplicationBizlet extends Bizlet {

  public String doCronWork() throws ICCException;
}
