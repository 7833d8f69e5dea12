package com.selnolia.apps.visualModeler.presentation;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.exception.ICCException;

/**
 * Tree view entry for a model item of a model's tree.
 */
public class TreeViewModel extends TreeViewItem {

  public TreeViewModel(IBizItem rootItem) throws ICCException {
    super(rootItem);
  }

  public String getType() {
    return "Mod";
  }
}
