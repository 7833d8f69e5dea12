package com.selnolia.apps.visualModeler.presentation;

import com.selnolia.api.exception.ICCException;

/**
 * Tree view entry for a reference to an option class subassembly.
 */
public class TreeViewOCSARef extends TreeViewItem {

  public TreeViewOCSARef() throws ICCException { }

  public String getType() {
    return "OCSAReference";
  }

  /**
   * Nothing to open below it.
   */
  public int getOpenable() {
    return 0;
  }
}
