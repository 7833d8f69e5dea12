package com.selnolia.apps.visualModeler.presentation;

import com.selnolia.api.exception.ICCException;

/**
 * Tree view entry for an option class.
 */
public class TreeViewOC extends TreeViewItem {

  public TreeViewOC() throws ICCException { }

  public String getType() {
    return "OC";
  }
}
