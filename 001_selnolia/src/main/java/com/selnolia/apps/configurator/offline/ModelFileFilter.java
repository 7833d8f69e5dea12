package com.selnolia.apps.configurator.offline;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts every entry except the CVS and fonts directories.
 */
class ModelFileFilter implements FilenameFilter {
    OfflineModelParser parent;
    
    /**
     * Constructor to set parent class for this filename filter
     * @param parent the calling parent
     */
    public ModelFileFilter(OfflineModelParser parent) {
        this.parent = parent;
    }
    
    /**
     * Do the real filtering here and accept the file based 
     * on it name and type
     */
    public boolean accept(File dir, String name) {
      // Only directories named CVS or fonts are rejected. Plain files with those names, and any
      // other subdirectory, are accepted.
      File temp = new File(dir, name);
      if (temp.isDirectory() && (name.equals("CVS") || name.equals("fonts")) )
          return false;
      else
          return true;
    }
}
