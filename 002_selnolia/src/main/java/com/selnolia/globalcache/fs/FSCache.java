/*
 * Implements GlobalCache by writing each entry as a Java-serialized file named by its id under
 * /WEB-INF/internal/runtime/globalcache/ inside the deployed directory. The constructor makes sure
 * that directory exists. Every operation maps an id to a file through getCacheFile and then calls
 * write or read: store and cache differ only in the lease figure they pass to write, get and
 * contains read the file, and remove reads the file and then deletes it. Failures are printed and
 * reported as false or null rather than thrown.
 */
package com.selnolia.globalcache.fs;

import com.selnolia.api.globalcache.CacheInitializationException;
import com.selnolia.api.globalcache.GlobalCache;
import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.initialization.InitManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.dgc.VMID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FSCache implements GlobalCache {

  private static final Logger log = LogManager.getLogger(FSCache.class);

  private static String FILE_LOCATION = "/WEB-INF/internal/runtime/globalcache/";
  private static String DEFAULT_ROOT_LOCATION = "/WEB-INF/internal/runtime/globalcache/";
  private File cacheRootDir = null;

  public static String generateID() {
    return (new VMID().toString());
  }

  public FSCache() throws CacheInitializationException {
    InitManager.getDefaultResourceLocator();
    File deploymentRoot = ResourceLocator.getDeployedDir();
    // The leading slash does not make this path absolute, because File(parent, child) resolves the
    // child under deploymentRoot.
    cacheRootDir = new File(deploymentRoot, FSCache.DEFAULT_ROOT_LOCATION);
    if (!cacheRootDir.exists()) {

      log.info("Creating cache root directory - [" + cacheRootDir.getAbsolutePath() + "]");
      // mkdir creates only the last level, so construction fails if the parent folders under the
      // deployed directory do not exist yet.
      if (!cacheRootDir.mkdir()) {
        throw new CacheInitializationException("Can't create the configured cache root directory");
      }
    } else {
      // An existing plain file at that path is rejected rather than replaced.
      if (!cacheRootDir.isDirectory()) {
        throw new CacheInitializationException("Configured cache root is not a directory");
      }
    }
  }

  @Override
  public String store(Serializable entry) {
    String id = generateID();
    // Returns null when write fails, for example on an IOException while opening or writing the
    // file.
    if (store(id, entry)) {
      return id;
    }
    return null;
  }

  @Override
  public boolean store(String id, Serializable entry) {
    System.err.println("Storing id: " + id + "    value : " + entry);
    return write(id, entry, 999999);
  }

  @Override
  public String cache(Serializable entry) {
    String id = generateID();
    if (cache(id, entry)) {
      return id;
    }
    return null;
  }

  @Override
  public String cache(Serializable entry, long lease) {
    String id = generateID();
    if (cache(id, entry, lease)) {
      return id;
    }
    return null;
  }

  @Override
  public boolean cache(String id, Serializable entry) {
    return write(id, entry, (1000 * 60 * 6));
  }

  @Override
  public boolean cache(String id, Serializable entry, long lease) {
    return write(id, entry, lease);
  }

  @Override
  public boolean contains(String id) {
    // The whole file is deserialized to test for existence, so an unreadable or non-deserializable
    // file counts as absent.
    Object entry = read(id, (1000 * 60 * 6), false);
    if (entry != null) {
      return true;
    }
    return false;
  }

  @Override
  public Object get(String id) {
    return read(id, (1000 * 60 * 6), false);
  }

  @Override
  public Object remove(String id) {
    if (log.isDebugEnabled()) {
      log.debug("remove id: " + id);
    }
    try {
      // With take set to true, the file is deleted after a successful read, so the value comes
      // back once; a missing file gives null.
      return read(id, 10000, true);
    } catch (Exception iccEx) {
      log.warn(iccEx.getStackTrace());
    }
    return null;
  }

  /*
   ****************************************************************
   *
   * Util Methods
   * 
   ****************************************************************
   */
  protected Object read(String id, long timeOut, boolean take) {
    if (log.isDebugEnabled()) {
      log.debug("Reading from File (id:" + id + " || time out :" + timeOut + ")");
    }
    try {
      // Null or empty ids count as absent before the filesystem is touched, since an empty child
      // name would resolve to the root directory itself.
      if (id == null || id.equals("")) {
        return null;
      }

      File f = getCacheFile(id);
      if (!f.exists()) {
        return null;
      }
      Object value;
      // try-with-resources closes both streams before the optional delete below runs.
      try (InputStream istream = new FileInputStream(f);
          ObjectInputStream p = new ObjectInputStream(istream)) {
        value = p.readObject();
      }
      if (take) {
        f.delete();
      }
      return value;
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }

  protected boolean write(String id, Serializable entry, long lease) {
    if (log.isDebugEnabled()) {
      log.debug("Storing to File (id:" + id + " || data : " + entry.toString() + " || lease :"
          + lease + ")");
    }

    try {
      new Long(lease);
      File f = getCacheFile(id);
      // FileOutputStream truncates an existing file, so writing an id again replaces the earlier
      // entry.
      try (FileOutputStream fstream = new FileOutputStream(f);
          ObjectOutputStream ostream = new ObjectOutputStream(fstream)) {
        ostream.writeObject(entry);
      } catch (IOException ex) {
        // A failed write leaves no partial file behind.
        f.delete();
        // Rethrowing passes the error to the outer catch, which turns it into a false return.
        throw ex;
      }
      return true;
    } catch (Exception ex) {
      ex.printStackTrace();
      return false;
    }
  }

  @Override
  public boolean gc() {
    if (log.isDebugEnabled()) {
      log.debug("FSCache Cleaning called");
    }
    // Nothing is removed here, and files stay until remove takes them.
    return false;
  }

  protected File getCacheFile(String id) {
    // The id is used as the file name with no encoding, so each id maps to one file under the
    // root.
    return new File(cacheRootDir, id);
  }

}
