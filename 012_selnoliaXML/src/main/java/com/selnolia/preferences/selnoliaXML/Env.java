package com.selnolia.preferences.selnoliaXML;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The <b>Env</b> class represents an environment object, a set of properties
 * that can be loaded from a file.
 *
 * @see Props
 */
public class Env extends Props {
  private static final Logger log = LogManager.getLogger( Env.class );

  public Env() {
    super();
  }

  public Env(Env env) {
    super(env);
  }

  public Env(String fileName, boolean isClassName) throws FileNotFoundException {
    // A true flag always fails here; only file names can be loaded.
    if (isClassName) {
      log.error("# Env(), isClassName=true is no longer supported");
      throw new FileNotFoundException("isClassName=true is no longer supported");
    } else {
      try {
        loadFile(fileName);
      }
      catch (IOException iox) {
        // Any IOException from loading is rethrown as FileNotFoundException with only its message,
        // so callers catch a single exception type.
        throw new FileNotFoundException(iox.getMessage());
      }
    }
  }

}
