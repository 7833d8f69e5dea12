package com.selnolia.api.dcm.io;

import com.selnolia.dcm.core.FileUploadCache;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The file services of the web program: at start, the folder uploaded files are kept in is made
 * ready.
 */
public class IOServices {

  private static final Logger log = LogManager.getLogger(IOServices.class);

  private IOServices() {
  }

  public static void init() throws IOException {
    File uploads = FileUploadCache.getUploadDir();
    if (!uploads.isDirectory() && !uploads.mkdirs()) {
      throw new IOException("Cannot create the upload folder " + uploads);
    }
    log.info("Upload folder " + uploads);
  }
}
