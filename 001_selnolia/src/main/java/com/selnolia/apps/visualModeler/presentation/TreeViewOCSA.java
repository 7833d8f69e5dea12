package com.selnolia.apps.visualModeler.presentation;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.exception.ICCException;

/**
 * Tree view entry for an option class subassembly item.
 */
public class TreeViewOCSA extends TreeViewItem {

  public TreeViewOCSA(IBizItem rootItem) throws ICCException {
    super(rootItem);
  }

  public String getType() {
    return "OCSA";
  }
}
