package com.selnolia.dcm.core;

import com.selnolia.api.resourceLocator.ResourceLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.log4j.Logger;

/**
 * Uploaded files, kept under WEB-INF/internal/runtime/uploads of the deployed directory, one file
 * per upload id (the request parameter UploadedFileID).
 */
public class FileUploadCache {

  private static final Logger log = Logger.getLogger(FileUploadCache.class);

  public static final String UPLOAD_DIR = "WEB-INF/internal/runtime/uploads";

  /** The request parameter the controllers read an upload id from. */
  public static final String UPLOADED_FILE_ID = "UploadedFileID";

  private static long s_counter = 0;

  /**
   * The folder of the uploaded files.
   */
  public static File getUploadDir() {
    return new File(ResourceLocator.getDeployedDir(), UPLOAD_DIR);
  }

  /**
   * The content of an uploaded file, or null when there is no upload of that id.
   */
  public static InputStream getInputStream(String uploadId) {
    if (uploadId == null || uploadId.indexOf('/') >= 0 || uploadId.indexOf('\\') >= 0 || uploadId.startsWith(".")) {
      log.warn("Invalid upload id " + uploadId);
      return null;
    }
    try {
      return new FileInputStream(new File(getUploadDir(), uploadId));
    } catch (FileNotFoundException e) {
      log.warn("No upload " + uploadId);
      return null;
    }
  }

  /**
   * Keeps the content of an uploaded file; returns its upload id, made from the seed (a session id).
   */
  public static String save(InputStream in, String seed) throws IOException {
    File dir = getUploadDir();
    dir.mkdirs();
    String uploadId = getUniqueKey(seed);
    Files.copy(in, new File(dir, uploadId).toPath());
    return uploadId;
  }

  /**
   * A key no other call of this program returns, made from the seed (a session id).
   */
  public static synchronized String getUniqueKey(String seed) {
    s_counter++;
    return seed + "-" + System.currentTimeMillis() + "-" + s_counter;
  }
}
