package com.selnolia.api.preferences;

import com.selnolia.api.initialization.InitManagerException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.initialization.InitManager;

/**
 * Starts the platform in a command-line program: preferences (the store plus the given file), the
 * object map, then the Initables of the init file. Both names are class-path resources (or files
 * under the deployed directory).
 */
public class StandAloneInitHelper {

  public void init(String initFile) throws InitManagerException {
    init(initFile, null);
  }

  public void init(String initFile, String prefsFile) throws InitManagerException {
    if (prefsFile != null) {
      Preferences.addResource(prefsFile);
    }
    Preferences.reloadPreferences();
    OMWrapper.reloadObjectMap();
    new InitManager().init(initFile);
  }
}
