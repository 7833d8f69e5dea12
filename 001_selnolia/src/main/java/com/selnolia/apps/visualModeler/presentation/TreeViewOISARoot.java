package com.selnolia.apps.visualModeler.presentation;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.exception.ICCException;

/**
 * Tree view entry for the root item of an option item subassembly.
 */
public class TreeViewOISARoot extends TreeViewItem {

  public TreeViewOISARoot(IBizItem rootItem) throws ICCException {
    super(rootItem);
  }

  public String getType() {
    return "OISARoot";
  }
}
