/*
 * Keeps one RuleClassLoader per model key in a concurrent map, so that rule classes compiled for a
 * model can be loaded and later replaced when that model's rules are regenerated. updateMap takes
 * the key from the Java file name, builds a new loader over the class directory, stores it, and
 * then calls removeFiles on the loader it replaced. loadClass and getClassLoader only read the
 * map. loadClass returns null instead of throwing when no loader is registered for the key.
 */
package com.selnolia.apps.pricingMgr.priceListRules;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomClassLoaderContext {

  private static final Logger log = LogManager.getLogger(CustomClassLoaderContext.class);
  private Map modelToRuleClassLoaderMap =  new ConcurrentHashMap();
    
  /**
   * At debug level, logs every key and then every entry of the map before delegating to the
   * model's loader.
   */
  public Class loadClass(String className, Long modelKey) throws ClassNotFoundException{
    RuleClassLoader ruleClassLoader = (RuleClassLoader)this.modelToRuleClassLoaderMap.get(modelKey);
    if (ruleClassLoader == null) {
      return null;
    }    
    Set keys = this.modelToRuleClassLoaderMap.keySet();
    
    if(log.isDebugEnabled()){
      Iterator iter = keys.iterator();
      while(iter.hasNext()) {
        log.debug(iter.next().toString());
      }        
    }
        
    Set entries = this.modelToRuleClassLoaderMap.entrySet();
    if(log.isDebugEnabled()){
      Iterator iter = entries.iterator();
      while(iter.hasNext()) {
        log.debug(iter.next().toString());
      }        
    }
        
    return ruleClassLoader.loadClass(className);
  }

  public void updateMap(String classDirName, String javaFileName) {
    try { 
      File javaFile = new File(javaFileName);
      String name = javaFile.getName();
      Long modelKey = toModelKey(name);
      RuleClassLoader oldRuleClassLoader = 
        (RuleClassLoader)this.modelToRuleClassLoaderMap.get(modelKey);

      if(log.isDebugEnabled()) {
        log.debug("CL key="+modelKey+", " +
          "oldRuleClassLoader="+ oldRuleClassLoader);
      }
      File classDir = new File(classDirName);

      URL url = classDir.toURL();
      RuleClassLoader newRuleClassLoader =  new RuleClassLoader(url, javaFile);
      if(log.isDebugEnabled()) {
        log.debug("CL key="+modelKey+", " +
          "newRuleClassLoader="+newRuleClassLoader);
      }

      // The new loader is stored before removeFiles runs on the old one, so a lookup made after
      // the put already gets the new loader.
      this.modelToRuleClassLoaderMap.put(modelKey, newRuleClassLoader);
      if(oldRuleClassLoader != null) {
        //invalidate oldClassLoader;
        oldRuleClassLoader.removeFiles();
      }
    }
    catch(MalformedURLException  ex) {
      // Failure here happens before the put, so the map keeps the previous loader for this key.
      log.warn(ex);
    }
  }

  // the model key is the part between the first '_' and the following '.' of the file name
  public static Long toModelKey(String ruleClassName) {
    Long modelKey = new Long(0);
    // Example: "rule_42.java" splits on '_' into ["rule", "42.java"], then on '.' into ["42",
    // "java"], giving 42. A name with no '_' fails with ArrayIndexOutOfBoundsException, and
    // non-numeric text fails with NumberFormatException.
    String fields[] = ruleClassName.split("_");
    
    fields = fields[1].split("\\.");
    modelKey = Long.valueOf(fields[0]);
    return modelKey;
  }
  
  public RuleClassLoader getClassLoader(Long modelKey) {
   return (RuleClassLoader)this.modelToRuleClassLoaderMap.get(modelKey);
  }
}
