package com.selnolia.apps.visualModeler.presentation;

import com.selnolia.api.exception.ICCException;

/**
 * Tree view entry for a reference to a model subassembly.
 */
public class TreeViewModelRef extends TreeViewItem {

  public TreeViewModelRef() throws ICCException { }

  public String getType() {
    return "Subassembly";
  }

  /**
   * Nothing to open below it.
   */
  public int getOpenable() {
    return 0;
  }
}
