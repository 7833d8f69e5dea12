/*
 * Fills the request for a product entry page and forwards to its JSP. It sets a model list and the
 * product to show: one already put in the request, else a new empty one from the object manager.
 * It also sets permission and read-only values derived from the category named by currPC, the
 * product status lookup results, and, when the manufacturer catalog preference asks for it, a
 * manufacturer list. checkPermit and setManufacturerList only set request attributes and return
 * nothing.
 */
package com.selnolia.reference.apps.productMgr.controller;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.appUtils.util.LookupResult;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.appservices.productService.helper.PmMvcHelper;
import com.selnolia.api.appservices.productService.util.ProdMgrUtils;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.ManufacturerListBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;

public class
  ProdMgrProdNewController
  extends ForwardController
{

  // PRIVATE .........................................................................

  private static final org.apache.logging.log4j.Logger          log =
      org.apache.logging.log4j.LogManager.getLogger( ProdMgrProdNewController.class);

  // CONSTANTS .........................................................................

  public static final String PROD_IN_PARAM_CURRENT_PC_ID = "currPC";

  public static final String MODELS = "models";
  public static final String PRODUCT = "product";
  public static final String FORWARD_TO = "forwardTo";
  public static final String PRODUCT_STATUS = "productStatus";
  public static final String PERMISSIONS = "permissions";
  public static final String READ_ONLY = "readOnly";

  /**
   * Instance field holding the resource bundle; it supplies the text of the invalid-category
   * warnings logged by checkPermit.
   */
  ResourceBundle bundle =
      SelnoliaI18N.getBundle("com.selnolia.reference.apps.productMgr.ProductMgrResourceBundle");

  // EXECUTE .........................................................................

  public void execute( )
    throws
      ControllerException,
      ICCException,
      IOException
  {
    // Models are set independently of the product, so they are present whether or not a product
    // was passed in.
    List modelList = ProdMgrUtils.getModels();
    request.setAttribute(MODELS, modelList);

    // look first for a product passed in the request
    IBizProduct productBean = (IBizProduct)request.getAttribute( PRODUCT );
    // A product already placed in the request under PRODUCT is shown as is; only without one is an
    // empty bean created.
    if (productBean == null)
        // otherwise create a new, empty product
        productBean = (IBizProduct)OMWrapper.getObjectByName(
            "com.selnolia.api.appservices.productService.IBizProduct");
    request.setAttribute(PRODUCT, productBean);

    checkPermit();

    // get the product Status code
    LookupResult[] prodstatus = AppsLookupHelper.getArrayOfProductStatusLookupResults();
    request.setAttribute( PRODUCT_STATUS, prodstatus );

    // what jsp to forward to
    request.setAttribute(FORWARD_TO, request.getAttribute(FORWARD_TO) );

    // Set the manufacturer list if applicable
    setManufacturerList();

    callJSP( );

  }

  /**
   * Derives the permission value and read-only flag for the category in currPC. Defaults are
   * readOnly "no" and permissions 15. They stay when currPC is missing or blank (with a warning)
   * or equals "-2" (silently). Any other value is parsed and its category restored. A non-numeric
   * value such as "abc", or an ICCException from the lookups, turns the result into "yes" and 0.
   */
  public void checkPermit()
    {

      Long currPC = null;

      // get the current PC ID
      String currPCValue = request.getParameter( PROD_IN_PARAM_CURRENT_PC_ID );

      String readOnly = "no";
      Integer permissions = new Integer(15);

      // check to see if we have a String to parse from the current page
      if ((currPCValue != null && currPCValue.trim().length() > 0))
         {
             if (!currPCValue.equals("-2")) {     
               IBizProductCategory pcb;

               try
               {
                  currPC = new Long( currPCValue );
                  pcb = (IBizProductCategory)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductCategory");
                  pcb.setProductCategoryKey(currPC);
                  pcb.restoreAndReturnBoolean();
                  
                  // obtain read-only info
                  readOnly = PmMvcHelper.isReadOnly(User.getCurrentUser(), pcb);
                  
                  // obtain permissions
                  permissions = PmMvcHelper.definePermit(User.getCurrentUser(), pcb);

               }
               catch ( ICCException e )
               {
                    // Both failures fall back to the most restrictive result rather than the
                    // defaults, so a category that cannot be read leaves the page read-only with
                    // permissions 0.
                    e.printStackTrace();
                    readOnly = "yes";
                    permissions = new Integer(0);
               }
               catch ( NumberFormatException e )
               {
                    log.warn( bundle.getString( "INVALID_PROD_CAT_MESSAGE" ) );
                    readOnly = "yes";
                    permissions = new Integer(0);
               }
            }
        }
        else
            {
                log.warn( bundle.getString( "INVALID_PROD_CAT_MESSAGE" ) );
            }
        
        // set the permissions on the screen
        request.setAttribute(PERMISSIONS, permissions);
        request.setAttribute(READ_ONLY, readOnly);

    } // checkPermit

  private void setManufacturerList()
      throws ICCException
  {
    // Set a flag indicating if Manufacturer information should be displayed or not
    String mfgCatType = LegacyPreferences.getString(
        "BusinessRule.ProductMgr.manufacturerCatalogType");
    // Starts as a new Boolean object, not Boolean.TRUE, so the identity test below is true only
    // after the preference match assigns Boolean.TRUE.
    Boolean bDisplayMfgInfo = new Boolean(false);
    // The preference must equal "Multi-Manufacturer Catalog" exactly, case included; null or any
    // other value leaves the flag false.
    if (mfgCatType != null &&
        mfgCatType.equals("Multi-Manufacturer Catalog"))
    {
      bDisplayMfgInfo = Boolean.TRUE;
    }
    // displayMfgInfo is set in every case, true or false, so the page can rely on it being
    // present; manufacturerList is set only when it is true.
    request.setAttribute("displayMfgInfo", bDisplayMfgInfo);

    // If applicable set the manufacturer list
    if (bDisplayMfgInfo == Boolean.TRUE)
    {
      // restore the list with access checks disabled
      DataContext dc = new DataContext();
      dc.disableAccessCheck();
      ManufacturerListBean mlb = (ManufacturerListBean)
          OMWrapper.getObject(ManufacturerListBean.class);
      mlb.restore(dc, null);
      if (mlb != null)
      {
        request.setAttribute("manufacturerList", mlb);
      }
    }
  } // setManufacturerList()

}
