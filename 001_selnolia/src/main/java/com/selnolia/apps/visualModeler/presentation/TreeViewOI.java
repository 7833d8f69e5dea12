package com.selnolia.apps.visualModeler.presentation;

import com.selnolia.api.exception.ICCException;

/**
 * Tree view entry for an option item.
 */
public class TreeViewOI extends TreeViewItem {

  public TreeViewOI() throws ICCException { }

  public String getType() {
    return "OI";
  }

  /**
   * Nothing to open below it.
   */
  public int getOpenable() {
    return 0;
  }
}
