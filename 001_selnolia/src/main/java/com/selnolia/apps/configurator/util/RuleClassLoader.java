package com.selnolia.apps.configurator.util;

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

/**
 * Loads the classes compiled from one java rules file and can remove
 * the files generated from it.
 */
public class RuleClassLoader extends URLClassLoader
{
  private static final Logger log = LogManager.getLogger(RuleClassLoader.class);

  private File javaFile; // Java source file and can use to determine class file names.
  // Negative: keep files; 0: remove immediately; positive: remove after that many minutes.
  private int removeFilePolicy = -1;
  private Timer removeFileTimer;

  /**
   * @param url  URL associated with location of class file.
   * @param javaFile  File object for Java source file AND can use to determine class file names.
   */
  public RuleClassLoader(URL url, File javaFile)
  {
    // The context class loader is the parent, so rule classes can resolve the application classes
    // visible to the creating thread.
    super(new URL[] { url } , Thread.currentThread().getContextClassLoader());

    this.javaFile = javaFile;
    removeFileTimer = null;
  }

  /**
   * Does nothing under the default policy of -1. A positive policy schedules removal on a
   * timer.
   */
  public void removeFiles()
  {
    if (removeFilePolicy < 0)
    {
      // Negative policy: do nothing.
      return;
    } else {
        List files = toJavaFileList(javaFile);

        if (removeFilePolicy == 0)
        {
          rmFiles(files);
        }
        else
        {
              if (removeFileTimer == null)
              {
                removeFileTimer = new Timer(true);
              }
              // Casting to long before multiplying keeps large policies from overflowing int: 5
              // minutes gives 300000 ms.
              long delay =  ((long) removeFilePolicy) * 60 * 1000; // minutes to milliseconds.
              TimerTask task =  new RuleRemoveFilesTask(javaFile, files);
              if (log.isDebugEnabled())
              {
                log.debug("Will remove files associated with javaFile=" + this.javaFile);
                log.debug("  after " + removeFilePolicy + " minutes delay.");
              }
              removeFileTimer.schedule(task, delay);
        }
    }
  }

  private List/*<File>*/ toJavaFileList(File javaFile)
  {
      List/*<File>*/ list = new ArrayList/*<File>*/();

      // If the .java file is already gone, nothing is listed, so its class files are left in
      // place.
      if ( !javaFile.exists() )
      {
          log.warn("File does not exist, javaFile="+javaFile);
          return list;
      }

      String shortName = javaFile.getName();
      if (!shortName.endsWith(".java"))
      {
          log.warn("File does not end with suffix '.java', javaFile="+javaFile);
          return list;
      }

      final String rootName = shortName.substring(0, shortName.length() - 5); // strip ".java"

      // Matches inner class files such as rule_0_fromModel_0$r12.class, where digits must follow
      // "$r".
      final Pattern innerClassPattern = Pattern.compile(rootName + "\\$r\\p{Digit}+.class");

      File parentDir = javaFile.getAbsoluteFile().getParentFile();

      FileFilter filter =  new FileFilter()
      {
          public boolean accept(File f)
          {
              String name = f.getName();
              if (name.equals(rootName + ".java") || name.equals(rootName + ".class"))
              {
                  return true;
              }
              return innerClassPattern.matcher(name).matches();
          }
      };

      // Looks only in the source file's directory, so the class files must have been compiled
      // there.
      File[] files = parentDir.listFiles(filter);

      for (int i=0; i < files.length; i++)
      {
          list.add(files[i]);
      }

      return list;
  }

  private void rmFiles(List/*<File>*/ files)
  {
    if (log.isDebugEnabled())
    {
      log.debug("> rmFiles() javaFile=" + javaFile);
    }

    File file = null;
    for (Iterator iter = files.iterator(); iter.hasNext(); )
    {
        file = (File) iter.next();
        if (log.isDebugEnabled()) log.debug("  D file=" + file);
        file.delete();
    }

    if (log.isDebugEnabled()) log.debug("< rmFiles() size=" + files.size());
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
