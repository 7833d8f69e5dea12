package com.selnolia.apps.configurator.offline;

import com.selnolia.api.exception.ICCException;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This controller retrieves all the ModelMetaData objects from the ApplicationContext.
 * They are set on the request.  Finally call the JSP.
 */
public class OfflineConfigModelReader extends ForwardController {

  private final static Logger log = LogManager.getLogger(OfflineConfigModelReader.class);

  public OfflineConfigModelReader() {
  }

  @Override
  public void execute() throws ControllerException, ICCException, IOException {
    // take the ModelMetaData set and the customer/currency table from the application variables
    // and pass them to the JSP
    Set modelDetails = (Set)SelnoliaAppEnv.getAppVariable("offline.modelmetadatatable");
    // The customer/currency table exists only in XML pricing mode, so its absence is just logged
    // and the JSP gets a null attribute. Missing model metadata instead stops the request before
    // any attribute is set.
    Map custVsCurrTable = (Map)SelnoliaAppEnv.getAppVariable("offline.pricingsource.custcurrtable");
    if (null == custVsCurrTable)
       log.error("  Controller --> custcurr table is NULL ");
    if (null == modelDetails) {
      log.error("Error: ModelDetails table is null....");
      throw new ICCException(" ModelDetails table is null....");
    }
    request.setAttribute("offline.modelmetadatatable", modelDetails);
    request.setAttribute("offline.pricingsource.custcurrtable", custVsCurrTable);
    callJSP();
  }

}
