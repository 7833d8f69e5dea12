package com.selnolia.dcm.cron;

/**
 * TestCronSystem in one short loop, for the tests of the cron manager.
 */
public class QuickTestCronSystem extends TestCronSystem {

  public QuickTestCronSystem() {
    numLoops = 1;
    numSecsWait = 0;
  }
}
