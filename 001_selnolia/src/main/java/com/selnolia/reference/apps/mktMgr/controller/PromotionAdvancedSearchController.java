package com.selnolia.reference.apps.mktMgr.controller;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.caf.controller.SimpleController;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.mktMgr.bean.PromotionDisplayConstraintsBean;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Prepares the request for the "advanced" promotion search page.
 */
public class PromotionAdvancedSearchController extends SimpleController
{
    private static final Logger log 
	    = LogManager.getLogger(PromotionAdvancedSearchController.class);
	 

   /**
    * Attaches the promotion constraints and forwards to the JSP.
    */
   public void execute()
         throws ControllerException, IOException , ICCException
   {
      // The constraints must be attached before callJSP, because the page reads them from the
      // request.
      attachPromoToRequest();
      callJSP();
   }

   /**
    * Attaches the promotion display constraints to the request.
    */
   public void attachPromoToRequest() throws ICCException
   {
      PromotionDisplayConstraintsBean promoConstraints = 
         (PromotionDisplayConstraintsBean) 
         OMWrapper.getObject(PromotionDisplayConstraintsBean.class);
      // Uses the same attribute name as PromotionDisplayController so both pages can read the
      // constraints the same way.
      request.setAttribute("PromotionConstraints", promoConstraints);
   }
}
