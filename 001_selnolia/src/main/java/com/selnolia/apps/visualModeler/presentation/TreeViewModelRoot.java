package com.selnolia.apps.visualModeler.presentation;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.exception.ICCException;

/**
 * Tree view entry for the root item of a model.
 */
public class TreeViewModelRoot extends TreeViewItem {

  public TreeViewModelRoot(IBizItem rootItem) throws ICCException {
    super(rootItem);
  }

  public String getType() {
    return "ModRoot";
  }
}
