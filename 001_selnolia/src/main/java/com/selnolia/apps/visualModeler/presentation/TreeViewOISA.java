package com.selnolia.apps.visualModeler.presentation;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.exception.ICCException;

/**
 * Tree view entry for an option item subassembly item.
 */
public class TreeViewOISA extends TreeViewItem {

  public TreeViewOISA(IBizItem rootItem) throws ICCException {
    super(rootItem);
  }

  public String getType() {
    return "OISA";
  }
}
