package com.selnolia.apps.configurator.util;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps one rule class loader per model key.
 */
public class CustomClassLoaderContext
{
  private static final Logger log = LogManager.getLogger(CustomClassLoaderContext.class);

  private Map modelToRuleClassLoaderMap = new ConcurrentHashMap(); // Model key is key

  public CustomClassLoaderContext()
  {
  }

  /**
   * Returns null rather than throwing when no loader is registered for the model key.
   */
  public Class loadClass(String className, Long modelKey) throws ClassNotFoundException
  {
    RuleClassLoader ruleClassLoader = (RuleClassLoader) modelToRuleClassLoaderMap.get(modelKey);
    if (ruleClassLoader == null)
      return null;
    return ruleClassLoader.loadClass(className);
  }

  /**
   * A fresh loader is needed per recompile because a class loader keeps returning a class it has
   * already defined.
   */
  public void updateMap(String classDirName, String javaFileName)
  {
    // Register a new class loader for the given java file and release the old one for the same key.
    // The key is determined from the java file name, for example:
    // "./com/selnolia/apps/configurator/rules/rule_0_fromModel_0.java"
    // The class loader's path is "classDirName".

    try
    {
      File javaFile = new File(javaFileName);
      String name = javaFile.getName();
      Long modelKey = toModelKey(name);
      RuleClassLoader oldRuleClassLoader = (RuleClassLoader) modelToRuleClassLoaderMap.get(modelKey);
      log.debug("CL key=" + modelKey + ", oldRuleClassLoader=" + oldRuleClassLoader);

      File classDir = new File(classDirName);

      // On MalformedURLException the map is left unchanged and the old loader stays in use.
      URL url = classDir.toURL(); // throws MalformedURLException if it can't convert.

      RuleClassLoader newRuleClassLoader = new RuleClassLoader(url, javaFile);
      log.debug("CL key=" + modelKey + ", newRuleClassLoader=" + newRuleClassLoader);
      // The new loader is stored before the old one's files are removed, so a key that had a
      // loader is never left empty.
      modelToRuleClassLoaderMap.put(modelKey,newRuleClassLoader);

      // Only remove old if in fact a new one was added.
      if (oldRuleClassLoader != null)
      {
        oldRuleClassLoader.removeFiles();
      }
    }
    catch (MalformedURLException e)
    {
        log.warn(e);
    }
  }
  // ------------------------------------------------------------------------

  /**
   * Extracts the map key from a rule class or file name such as
   * rule_0_fromModel_0.java or rule_0_fromModel_0.
   * The key is the second underscore-separated field.
   */
  public static Long toModelKey(String ruleClassName)
  {
    Long modelKey = new Long(0L);
    // For example, "rule_12_fromModel_7.java" gives 12. A name with no underscore throws
    // ArrayIndexOutOfBoundsException, and a non-numeric second field throws NumberFormatException.
    String[] fields = ruleClassName.split("_");
    // fields[0] = "rule", fields[1] is used as the key.
    modelKey = Long.valueOf(fields[1]);
    return modelKey;
  }

  public RuleClassLoader getClassLoader(Long modelKey)
  {
    return (RuleClassLoader) modelToRuleClassLoaderMap.get(modelKey);
  }
}
