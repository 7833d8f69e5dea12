package com.selnolia.dcm.core;

import com.selnolia.api.resourceLocator.ResourceEntry;
import com.selnolia.api.resourceLocator.ResourceLocator;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Turns the relative file names of the configuration into files under the deployed directory.
 */
public class LegacyFileUtils {

  private static final Logger log = Logger.getLogger(LegacyFileUtils.class);

  /**
   * Same as adjustFileName(fileName, false, false, false).
   */
  public static String adjustFileName(String fileName) {
    return adjustFileName(fileName, false, false, false);
  }

  /**
   * Resolves a file name against the deployed directory, as the servlet context does for a name
   * with a leading '/' ("/WEB-INF/data"); an absolute name that exists as it is, is kept.
   *
   * @param fileName the name, with '/' or the platform separator
   * @param forWriting the file or directory is to be written: its missing directories are created.
   *          A name read only that is not under the deployed directory is looked up on the class
   *          path and, when it is a file there, that file is returned.
   * @param isDirectory the name may be a directory or a file; callers pass it for both, so only the
   *          parent is created when forWriting, never the named path itself
   * @param forClassPath the name is a class path entry: it is returned under the deployed
   *          directory whether it exists or not
   * @return the path in the platform's form
   */
  public static String adjustFileName(String fileName, boolean forWriting, boolean isDirectory,
                                      boolean forClassPath) {
    if (fileName == null) {
      return null;
    }
    String name = fileName.replace('\\', '/');
    File file = new File(name);
    if (!file.isAbsolute() || (name.startsWith("/") && !file.exists())) {
      file = new File(ResourceLocator.getDeployedDir(), name);
      if (!forWriting && !forClassPath && !file.exists()) {
        File onClassPath = findOnClassPath(name);
        if (onClassPath != null) {
          file = onClassPath;
        }
      }
    }
    if (forWriting) {
      File dir = file.getParentFile();
      if (dir != null && !dir.exists() && !dir.mkdirs()) {
        log.warn("Cannot create directory " + dir);
      }
    }
    return file.getPath();
  }

  /** The class-path resource of that name when it is a plain file, else null. */
  private static File findOnClassPath(String name) {
    String resource = name.startsWith("/") ? name.substring(1) : name;
    ResourceEntry entry = ResourceLocator.getDefaultResourceLocator().getResourceEntry(resource);
    if (entry != null && "file".equals(entry.getUrl().getProtocol())) {
      try {
        return new File(entry.getUrl().toURI());
      } catch (Exception e) {
        log.debug("Not a file: " + entry.getUrl());
      }
    }
    return null;
  }
}
