package com.selnolia.apps.visualModeler.presentation;

import com.selnolia.api.exception.ICCException;

/**
 * Tree view entry for a reference to an option item subassembly.
 */
public class TreeViewOISARef extends TreeViewItem {

  public TreeViewOISARef() throws ICCException { }

  public String getType() {
    return "OISAReference";
  }

  /**
   * Nothing to open below it.
   */
  public int getOpenable() {
    return 0;
  }
}
