package com.selnolia.apps.visualModeler.presentation;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.exception.ICCException;

/**
 * Tree view entry for the root item of an option class subassembly.
 */
public class TreeViewOCSARoot extends TreeViewItem {

  public TreeViewOCSARoot(IBizItem rootItem) throws ICCException {
    super(rootItem);
  }

  public String getType() {
    return "OCSARoot";
  }
}
