/*
 * Handles a configurator launch request in one of two ways, chosen by the "selectState" parameter.
 * When it is "on", the submitted order configuration XML is parsed and validated, and a container
 * for the requested model is built and validated under the "serviceContractCreate" firing phase.
 * Prices are then filled from the order container into that container, and its XML is published on
 * the request. Otherwise only the model name is passed through. Both paths set a numeric stateFlag
 * and an optional firingPhase attribute before callJSP renders the page.
 */
package com.selnolia.reference.apps.configurator.controller;

import com.selnolia.api.apps.configurator.ConfigLog;
import com.selnolia.api.apps.configurator.IConfigurator;
import com.selnolia.api.appservices.configuredItem.IConfiguredItem;
import com.selnolia.api.appservices.configuredItem.ILineItemContainer;
import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LaunchModelController extends ForwardController {

  private static final Logger log = LogManager.getLogger(LaunchModelController.class);

  public LaunchModelController() {

  }

  @Override
  public void execute() throws ControllerException, ICCException, IOException {

    String encodedModel;
    String selectState = request.getParameter("selectState");
    String firingPhase = request.getParameter("firingPhase");

    // Only the exact lowercase "on" takes the maintenance path; an absent or different value sets
    // stateFlag 0 without touching the configurator.
    if ((selectState != null) && (selectState.equals("on"))) {
      orderBomToServicePicks();
    } else {
      encodedModel = request.getParameter("Model");
      request.setAttribute("maintModelName", encodedModel);
      request.setAttribute("stateFlag", new Long(0));
    }

    if (firingPhase != null) {
      request.setAttribute("firingPhase", firingPhase);
    }

    callJSP();

  }

  private void orderBomToServicePicks() throws ICCException {
    String modelName = request.getParameter("Model");
    String xml = request.getParameter("ConfigXML");
    ArrayList traceLog = new ArrayList();
    ArrayList props = new ArrayList();
    ArrayList traceLogMaintainance = new ArrayList();

    IConfigurator configurator = (IConfigurator) OMWrapper.getObject(IConfigurator.class);
    IConfiguredItem configuredItem = (IConfiguredItem) OMWrapper.getObject(IConfiguredItem.class);
    ArrayList contractprops = new ArrayList();

    // One state object is shared by both validate calls, so the second validation runs on whatever
    // the first left in it.
    IState state = configurator.createNewState();
    ILineItemContainer container = configuredItem.parse(xml);
    // traceLog and props are filled as out-parameters; only the returned container is used
    // afterwards.
    ILineItemContainer orderContainer = configurator.validate(state, container, traceLog, props);

    ILineItemContainer maintainanceContainer = configurator.buildContainer(modelName);
    // The firing phase is set after the order validation and before the second validate, so it
    // governs only the maintenance validation.
    configurator.setFiringPhase("serviceContractCreate");
    maintainanceContainer = configurator.validate(state, maintainanceContainer,
        traceLogMaintainance, contractprops);

    if (log.isDebugEnabled()) {
      for (int i = 0; (traceLogMaintainance != null) && (i < traceLogMaintainance.size()); i++) {
        ConfigLog logEntry = (ConfigLog) traceLogMaintainance.get(i);
        log.debug(logEntry.getMessage());
      }
    }

    // Prices must be copied before toXML, otherwise the published XML would lack them.
    configurator.fillPricesClearFlags(orderContainer, maintainanceContainer);

    String MaintConfigXML = configuredItem.toXML(maintainanceContainer, "UTF-8");
    request.setAttribute("MaintConfigXML", MaintConfigXML);
    // 1 marks that MaintConfigXML was set, as opposed to the 0 set by execute's other branch.
    request.setAttribute("stateFlag", new Long(1));
  }
}
