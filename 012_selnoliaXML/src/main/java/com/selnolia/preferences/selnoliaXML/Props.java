package com.selnolia.preferences.selnoliaXML;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The <b>Props</b> class is a set of properties that can be loaded from a file.
 *
 * @see Env
 */
public class Props extends Properties {

  public Props() {
    super();
  }

  public Props(Props props) {
    super();
    putAll(props);
  }

  /**
   * Adds the properties held in the named file (java.util.Properties syntax).
   */
  public void loadFile(String fileName) throws IOException {
    InputStream in = new FileInputStream(fileName);
    try {
      load(in);
    } finally {
      in.close();
    }
  }
}
