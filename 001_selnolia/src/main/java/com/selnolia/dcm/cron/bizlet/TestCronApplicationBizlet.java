package com.selnolia.dcm.cron.bizlet;

import com.selnolia.api.exception.ICCException;
import com.selnolia.dcm.bizlet.Bizlet;

/**
 * The bizlet of the message TestCronApplicationRequest that TestCronApplication sends.
 */
public interface TestCronApplicationBizlet extends Bizlet {

  public void doTestCronAppWork() throws ICCException;
}
