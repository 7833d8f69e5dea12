package com.selnolia.api.resourceLocator;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Finds the resources of the deployed program: a name is looked up as a file under the deployed
 * directory (system property selnolia.deployed.dir, else the current directory), then on the class
 * path.
 */
public class ResourceLocator {

  private static final Logger log = LogManager.getLogger(ResourceLocator.class);

  public static final String DEPLOYED_DIR_PROPERTY = "selnolia.deployed.dir";
  public static final String STORE_PROPERTY = "selnolia.preferences.store";

  private static final ResourceLocator s_default = new ResourceLocator();

  public static ResourceLocator getDefaultResourceLocator() {
    return s_default;
  }

  /**
   * @return The root of the deployed program: schema repository, caches and resources hang under it.
   */
  public static File getDeployedDir() {
    return new File(System.getProperty(DEPLOYED_DIR_PROPERTY, "."));
  }

  /**
   * @param name A path relative to the deployed directory, or a class-path resource name.
   * @return The entry, or null if neither holds it.
   */
  public ResourceEntry getResourceEntry(String name) {
    if (name == null) {
      return null;
    }
    URL url = null;
    File file = new File(getDeployedDir(), name);
    if (!file.exists()) {
      file = new File(name);
    }
    try {
      if (file.isFile()) {
        url = file.toURI().toURL();
      }
    } catch (MalformedURLException e) {
      log.warn(e, e);
    }
    if (url == null) {
      url = getClassLoader().getResource(name.startsWith("/") ? name.substring(1) : name);
    }
    if (url == null) {
      log.debug("No resource " + name);
      return null;
    }
    return new ResourceEntry(name, url);
  }

  /**
   * @return The preferences store file (system property selnolia.preferences.store), which the
   *         program may write beside; the deployed directory when none is set or it is on the class path.
   */
  public File getStoreLocation() {
    String store = System.getProperty(STORE_PROPERTY);
    if (store != null) {
      File file = new File(store);
      if (file.exists()) {
        return file.getAbsoluteFile();
      }
      ResourceEntry entry = getResourceEntry(store);
      if (entry != null && "file".equals(entry.getUrl().getProtocol())) {
        try {
          return new File(entry.getUrl().toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
          return new File(entry.getUrl().getPath());
        }
      }
    }
    return getDeployedDir().getAbsoluteFile();
  }

  static ClassLoader getClassLoader() {
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    return cl != null ? cl : ResourceLocator.class.getClassLoader();
  }
}
