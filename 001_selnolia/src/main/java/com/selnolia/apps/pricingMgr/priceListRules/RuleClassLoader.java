/*
 * Loads generated price-list rule classes from a single URL, and can delete a generated Java
 * source file together with its numbered inner class files found beside it. removeFiles acts on
 * the removal policy: a negative value does nothing, zero deletes the files at once, and a
 * positive value schedules their deletion that many minutes later, when a timer is present. The
 * policy starts at -1, so setRemoveFilePolicy must be called before removeFiles has any effect.
 */
package com.selnolia.apps.pricingMgr.priceListRules;

import java.io.File;
import java.io.FileFilter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RuleClassLoader extends URLClassLoader
{
  private static final Logger LOG = LogManager.getLogger(RuleClassLoader.class);

  private File  javaFile;
  /**
   * Starts at -1, so removeFiles returns early until the policy is set to zero or to a positive
   * number of minutes.
   */
  private int   removeFilePolicy = -1;
  private Timer removeFileTimer;

  public RuleClassLoader(URL url, File javaFile)
  {
    // With parent-first delegation, a class the creating thread's context class loader can find is
    // loaded there; only the others come from url.
    super(new URL[] { url }, Thread.currentThread().getContextClassLoader());
    this.javaFile   = javaFile;
    this.removeFileTimer = null;
  }

  public void removeFiles()
  {
    // Every negative policy returns at once; the switch gives -1 and any other negative value the
    // same result.
    if (removeFilePolicy < 0) {
      switch (removeFilePolicy) {
      case -1: return;
      default: return;
      }
    }

    List files = toJavaFileList(javaFile);

    if (removeFilePolicy == 0) {
      rmFiles(files);
    } 
    else if (removeFileTimer != null) {
      // A policy of 5 gives 5 * 60 * 1000 = 300000 ms; the long literals keep the product in long
      // arithmetic.
      long delay = removeFilePolicy * 60L * 1000L;
      TimerTask task = new RuleRemoveFilesTask(javaFile, files);
      if (LOG.isDebugEnabled()) {
        LOG.debug("Will remove files associated with javaFile="+javaFile);
        LOG.debug("  after " + removeFilePolicy + " minutes delay.");
      }
      removeFileTimer.schedule(task, delay);
    }
  }

  /** 
   * Convert a give java file into a list of java and class files.
   *
   * <pre>
   * (Examples)
   *    CMGT_IGlobalPrice_m99.java 
   * -&gt; CMGT_IGlobalPrice_m99.java 
   *    CMGT_IGlobalPrice_m99$r3.class
   *    CMGT_IGlobalPrice_m99$r5.class 
   * </pre>
   */ 
  private List toJavaFileList(File javaFile)
  {
    // Stays empty when the file is missing or lacks the .java suffix, so nothing is deleted.
    List list = new ArrayList();

    /* check validity and suffix */

    if (! javaFile.exists()) {
      LOG.warn("File does not exist, javaFile="+javaFile);
      return list;
    }

    String shortName = javaFile.getName();

    String suffix = ".java";
    if (! shortName.endsWith(suffix)) {
      LOG.warn("File does not end with suffix '"+suffix+"', javaFile="+javaFile);
      return list;
    }

    /* Build pattern */

    final String rootName = shortName.substring(0, shortName.length()-suffix.length());
    // For the root CMGT_IGlobalPrice_m99, this accepts CMGT_IGlobalPrice_m99$r3.class; the root
    // name goes into the regex as it stands.
    final Pattern innerClassPattern = Pattern.compile(rootName+"\\$r\\p{Digit}+.class");
    File parentDir = javaFile.getAbsoluteFile().getParentFile();
    FileFilter filter = new FileFilter() {
      public boolean accept(File file) {
        String name = file.getName();
        return name.equals(rootName + ".java") || innerClassPattern.matcher(name).matches();
      }
    };
    File files[] = parentDir.listFiles(filter);
    for (int i=0; i<files.length; i++) {
      list.add(files[i]);
    }

    return list;
  }

  private void rmFiles(List files)
  {
    if (LOG.isDebugEnabled()) {
      LOG.debug("> rmFiles() javaFile="+javaFile);
    }

    File file = null;
    Iterator iter = files.iterator();

    while (iter.hasNext()) {
      file = (File)iter.next();

      if (LOG.isDebugEnabled()) {
        LOG.debug("  D file="+file);
      }
      file.delete();
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("< rmFiles() size="+files.size());
    }
  }

  public int getRemoveFilePolicy()
  {
    return removeFilePolicy;
  }

  public void setRemoveFilePolicy(int removeFilePolicy)
  {
    this.removeFilePolicy = removeFilePolicy;
  }
}
