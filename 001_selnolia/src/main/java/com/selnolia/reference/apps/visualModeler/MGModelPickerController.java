/*
 * Supplies the tree entity for a model-group hierarchy picker, built from an optional request
 * parameter.
 */
package com.selnolia.reference.apps.visualModeler;

import com.selnolia.api.appservices.productService.TreeViewEntity;
import com.selnolia.api.exception.ICCException;
import com.selnolia.apps.visualModeler.presentation.TreeViewMGModelGroup;
import com.selnolia.reference.appservices.productService.controller.EntityPickerHierarchyViewController;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Picker controller that shows model groups in a hierarchy view.
 */
public class MGModelPickerController extends EntityPickerHierarchyViewController
{
  private static final Logger log = LogManager.getLogger(MGModelPickerController.class);
  /**
   * The type argument is not consulted. A non-empty UI_E_PARAM request parameter is passed to
   * TreeViewMGModelGroup, while a missing or empty one uses its no-argument constructor.
   */
  protected TreeViewEntity newTreeViewEntity(String aType) throws ICCException
  {
    String params = request.getParameter("UI_E_PARAM");
    if ((params != null) && (params.length() >0))
      return new TreeViewMGModelGroup(params);
    else
      return new TreeViewMGModelGroup();
  }
}
