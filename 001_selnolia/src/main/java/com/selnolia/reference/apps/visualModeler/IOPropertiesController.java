/*
 * Serves the page that lists a model item's input and output properties and lets a request add or
 * remove one of them. execute reads the item id, loads the item and its model, and applies at most
 * one add or remove chosen by the op parameter, writing the changed list back to the model. It
 * then sorts both lists and works out, for each, the in-scope properties not yet assigned. All
 * four lists and both sort types go into request attributes before the JSP is called.
 */
package com.selnolia.reference.apps.visualModeler;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handle the display of input and output props associated
 * to a model item. This class is also used to associate and detach
 * input and output properties to and from a model item.
 */
public class IOPropertiesController extends ForwardController {

  private static final Logger log =
    LogManager.getLogger(IOPropertiesController.class);

  /**
   * Sort order for each list; execute overwrites both from request parameters on every call and
   * falls back to pname when a parameter is absent or empty. As fields, they keep the last
   * request's values between calls.
   */
  String inputsorttype = "pname";
  String outputsorttype = "pname";

  /*
   ** operations
   */
  private static final String IO_PROPS_OP_ADD_INPUT = "0";
  /**
   * Values of the op request parameter, with ADD_INPUT above as 0; each selects one branch in
   * execute, and any other value, or none, shows the lists without changing them.
   */
  private static final String IO_PROPS_OP_REMOVE_INPUT = "1";
  private static final String IO_PROPS_OP_ADD_OUTPUT = "2";
  private static final String IO_PROPS_OP_REMOVE_OUTPUT = "3";


  /*
   ** constant parameters
   */
  private static final String IO_PROPS_INPUT_PROPS_IN_SCOPE =
   "inputPropertiesInScope";
  /**
   * Request attribute names under which execute publishes the four lists for the JSP.
   */
  private static final String IO_PROPS_OUTPUT_PROPS_IN_SCOPE =
    "outputPropertiesInScope";
  private static final String IO_PROPS_INPUT_PROPERTIES =
    "inputProperties";
  private static final String IO_PROPS_OUTPUT_PROPERTIES =
    "outputProperties";


  /*
   ** request parameter names of the selected property.
   */
  private static final String IO_PROPS_INPUT_SELECTION = "inputProp";
  /**
   * Request parameter holding the property name to add or remove; the input one is read for ops 0
   * and 1, this one for ops 2 and 3.
   */
  private static final String IO_PROPS_OUTPUT_SELECTION = "outputProp";



  public void execute() throws
    ControllerException, ICCException, IOException {

    String entityType = request.getParameter("entityType");
    // A missing or non-numeric entityId throws here before anything is loaded, so nothing is
    // rendered.
    Long entityId = getEntityId();
    String op = request.getParameter("op");

    IBizItem rootItem = null;
    IBizModel model = null;
    ArrayList inputProps = new ArrayList();
    ArrayList outputProps = new ArrayList();
    ArrayList inputPropertiesInScope = new ArrayList();
    ArrayList outputPropertiesInScope = new ArrayList();

    // Get the model
    try {
      // If loading fails the error is only logged and model stays null, so the page still renders
      // with all four lists empty.
      rootItem = (IBizItem) OMWrapper.getObject(IBizItem.class);
      rootItem.load(entityId);
      model = (IBizModel) rootItem.getModel();
    }
    catch (ICCException ex) {
      log.error("Could not load root item record for item id = " + entityId);
      ex.printStackTrace();
    }

    // Read before the model check so the sort types are set as attributes even when no model
    // loaded.
    inputsorttype = request.getParameter("inputsorttype");
    outputsorttype = request.getParameter("outputsorttype");
    if (inputsorttype == null || inputsorttype.length() == 0)
      inputsorttype = "pname";
    if (outputsorttype == null || outputsorttype.length() == 0)
      outputsorttype = "pname";

    request.setAttribute("inputsorttype", inputsorttype);
    request.setAttribute("outputsorttype", outputsorttype);

   /*
   ** set IO_PROPS_INPUT_PROPERTIES
   ** set IO_PROPS_OUTPUT_PROPERTIES
   */

    if (model != null) {
      // Get the input and output properties
      inputProps = model.getInputProperties();
      outputProps = model.getOutputProperties();

      if (op != null && op.equals(IO_PROPS_OP_ADD_INPUT)) {
        String propName = request.getParameter(IO_PROPS_INPUT_SELECTION);
        if (propName != null && propName.length() > 0) {
          // The name is appended as given; no check is made against names already in the list.
          inputProps.add(propName);
          model.setInputProperties(inputProps);
        }
      } else if (op != null && op.equals(IO_PROPS_OP_REMOVE_INPUT)) {
        String propName = request.getParameter(IO_PROPS_INPUT_SELECTION);
        if (propName != null && propName.length() > 0) {
          // Find the property in question, then remove it
          for (int i = 0; i< inputProps.size(); i++) {
            // Removes only the first entry equal to the name; when none matches, the loop ends and
            // the unchanged list is still written back to the model.
            if (propName.equals((String)inputProps.get(i))) {
              inputProps.remove(i);
              break;
            }
          }
          model.setInputProperties(inputProps);
        }
      } else if (op != null && op.equals(IO_PROPS_OP_ADD_OUTPUT)) {
        String propName = request.getParameter(IO_PROPS_OUTPUT_SELECTION);
        if (propName != null && propName.length() > 0) {
          outputProps.add(propName);
          model.setOutputProperties(outputProps);
        }
      } else if (op != null && op.equals(IO_PROPS_OP_REMOVE_OUTPUT)) {
        String propName = request.getParameter(IO_PROPS_OUTPUT_SELECTION);
        if (propName != null && propName.length() > 0) {
          // Find the property in question, then remove it
          for (int i = 0; i< outputProps.size(); i++) {
            // Same first-match removal as for inputs, applied to the output list.
            if (propName.equals((String)outputProps.get(i))) {
              outputProps.remove(i);
              break;
            }
          }
          model.setOutputProperties(outputProps);
        }
      }

      // Sort the Props lists.
      if (inputsorttype != null && inputsorttype != "" &&
       inputsorttype.equalsIgnoreCase("pname")) {
        // default by properties name increseing order.
        Collections.sort(inputProps, new ComparePropsByName(this));
      } else if (inputsorttype != null && inputsorttype != "" &&
       inputsorttype.equalsIgnoreCase("pnamerev")) {
        // properties name reverse order.
        Collections.sort(inputProps, new ComparePropsByNameRev(this));
      }

      // Sorting runs after the model was updated. A sort type other than pname or pnamerev
      // (compared ignoring case) leaves the order the model returned.
      if (outputsorttype != null && outputsorttype != "" &&
       outputsorttype.equalsIgnoreCase("pname")) {
        // default by properties name increseing order.
        Collections.sort(outputProps, new ComparePropsByName(this));
      } else if (outputsorttype != null && outputsorttype != "" &&
       outputsorttype.equalsIgnoreCase("pnamerev")) {
        // properties name reverse order.
        Collections.sort(outputProps, new ComparePropsByNameRev(this));
      }

      // Each result is the model's in-scope properties minus those already assigned in the
      // matching list.
      inputPropertiesInScope = trimPropertiesInScope(model, inputProps);
      outputPropertiesInScope = trimPropertiesInScope(model, outputProps);
    }

    // Add the props to the request
    request.setAttribute(IO_PROPS_INPUT_PROPERTIES, inputProps);
    request.setAttribute(IO_PROPS_OUTPUT_PROPERTIES, outputProps);

   /*
   ** set IO_PROPS_INPUT_PROPS_IN_SCOPE
   ** set IO_PROPS_OUTPUT_PROPS_IN_SCOPE
   */
    request.setAttribute(
     IO_PROPS_INPUT_PROPS_IN_SCOPE, inputPropertiesInScope);
    request.setAttribute(
     IO_PROPS_OUTPUT_PROPS_IN_SCOPE, outputPropertiesInScope);

    // Forwards to the JSP only after every attribute has been set.
    callJSP();
  }

  /**
   * Parses the entityId parameter; a missing or non-numeric value makes the Long constructor throw
   * NumberFormatException, which is logged and rethrown as ICCException.
   */
  private Long getEntityId() throws ICCException {
    String entityId = request.getParameter("entityId");
    try{
      return new Long(entityId);
    } catch (NumberFormatException e){
      log.error("Invalid entitiy id (model id) = " + entityId);
      throw new ICCException(e);
    }
  }

  /**
    * Gets the properties in scope for this model, then removes the
    * ones that are in the assignedList
    */
  private ArrayList trimPropertiesInScope(
    IBizModel model, ArrayList assignedList) {

    ArrayList propsInScope = null;
    ArrayList trimmedProps = new ArrayList();

    try {
      propsInScope = model.getPropertiesInScope();
      // Works on a copy so the removals below don't alter the list the model returned; if the
      // lookup fails, the result stays empty.
      trimmedProps = new ArrayList(propsInScope);
    }
    catch (ICCException ex) {
      log.error("Could not get properties in scope for model id = " +
                model.getId());
    }

    // For each assigned name, removes the first in-scope property with that name. Example: in
    // scope a, b, c with assigned c and x gives a, b, since x matches nothing and is ignored.
    Iterator i = assignedList.iterator();
    while (i.hasNext()) {
        String propName = (String)i.next();
        for (int j = 0; j < trimmedProps.size(); j++) {
            IBizProperty p = (IBizProperty)trimmedProps.get(j);
            if (p.getName().equals(propName)) {
                trimmedProps.remove(j);
                break;
            }
        }
    }
    return trimmedProps;
  }

}
