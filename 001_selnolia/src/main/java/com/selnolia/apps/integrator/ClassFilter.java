package com.selnolia.apps.integrator;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Picks the purchase order files COnePO works on: the XML files of its folder that are not its
 * own request (PORequest*) or response (POResponse*) files.
 */
public class ClassFilter implements FilenameFilter {

  /**
   * @param cron the cron the filter lists files for
   */
  public ClassFilter(COnePO cron) {
  }

  public boolean accept(File dir, String name) {
    return name.toLowerCase().endsWith(".xml") && !name.startsWith("PORequest") && !name.startsWith("POResponse");
  }
}
