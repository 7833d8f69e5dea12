package com.selnolia.reference.apps.mktMgr.controller;

import com.selnolia.api.apps.appUtils.LocaleNameHelper;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.mktMgr.IPromotion;
import com.selnolia.api.apps.mktMgr.IPromotionFactory;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.PromotionBean;
import com.selnolia.dcm.caf.controller.SimpleController;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.apps.mktMgr.bean.PromotionDisplayBean;
import com.selnolia.reference.apps.mktMgr.bean.PromotionDisplayConstraintsBean;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * "Display" or "edit" a promotion.
 * The controlling operations are:
 * <ol>
 * <li>"operation=promotionNew": prepare a new, empty promotion
 * <li>"operation=promotionCreate": create a promotion from the request values
 * <li>"operation=promotionSave": save changes to an existing promotion
 * <li>any other: display an existing promotion
 * </ol>
 *
 */
public class PromotionDisplayController extends SimpleController
{

    private static final Logger log 
	    = LogManager.getLogger(PromotionDisplayController.class);
    
   /**
    * Handles the new, create, save and display cases.  If (possibly) an
    * operation, or (possibly) a promotion is set, those are attached to the
    * request.
    */
   public void execute()
         throws ControllerException, IOException , ICCException
   {
      String operation = request.getParameter("operation");
      // The operation is only echoed to the page when it is non-empty.
      if (operation != null && !operation.equals("")) 
         request.setAttribute("operation", operation);

      // if it is not "new promo" or "create", then we're grabbing an existing
      // promotion (either editing or viewing), so get and attach it.
      if (operation != null && operation.equals("promotionNew")){
         PromotionBean promoBean = (PromotionBean)
               OMWrapper.getObject(PromotionBean.class);
         // A new promotion defaults to the server locale and is not saved here.
         promoBean.setLocaleName(LocaleNameHelper.getServerLocaleName());
         attachPromoToRequest(promoBean);
      }
      else if (operation != null && operation.equals("promotionCreate")) {
         //promo save logic
         PromotionBean promoBean = (PromotionBean)
               OMWrapper.getObject(PromotionBean.class);

         promoBean = fillBeanWithRequestValues(promoBean);

         // after fill, create the new promotion
         IPromotionFactory promoFactory = (IPromotionFactory)
               OMWrapper.getObject(IPromotionFactory.class);
         Long userKey = CommerceUtils.getCurrentUserKey();
         // The promotion must exist before SKUs and the logo can be attached to it, and save comes
         // last so all three are stored together.
         IPromotion iPromo = promoFactory.createPromotion(promoBean,
               StorefrontContext.getStorefrontContext().getCurrentStorefrontKey(),
               userKey);

         // now fill in the sku attributes and the files
         iPromo.updateSkuList(getSkuList());
         iPromo = performUpload(iPromo);

         // finally, do the save
         iPromo.save();
         // The bean is read back from the promotion after save instead of reusing the filled-in
         // bean.
         promoBean = iPromo.getDataBean();
         attachPromoToRequest(promoBean);
      }
      // we're dealing with an existing object.
      else if (operation != null && operation.equals("promotionSave"))
      {
         String promoKey = request.getParameter("PromotionKey");
         // Without PromotionKey nothing is saved and no promoBean reaches the page. A non-numeric
         // key throws NumberFormatException.
         if (promoKey != null)
         {
            Long lPromoKey = new Long(promoKey);
            IPromotionFactory promoFactory = (IPromotionFactory)
                  OMWrapper.getObject(IPromotionFactory.class);

            IPromotion iPromo = promoFactory.getPromotion(lPromoKey);

            PromotionBean promoBean = iPromo.getDataBean();
            promoBean = fillBeanWithRequestValues(promoBean);

            iPromo.updateSkuList(getSkuList());
            iPromo = performUpload(iPromo);

            iPromo.save();
            promoBean = iPromo.getDataBean();
            attachPromoToRequest(promoBean);
         }         
      }
      else
      {
         // This would happen on "get" of an existing promotion
         String promoKey = request.getParameter("PromotionKey");
         if (promoKey != null)
         {
            Long lPromoKey = new Long(promoKey);
            IPromotionFactory promoFactory = (IPromotionFactory)
                  OMWrapper.getObject(IPromotionFactory.class);

            IPromotion iPromo = promoFactory.getPromotion(lPromoKey);
            PromotionBean promoBean = iPromo.getDataBean();
            attachPromoToRequest(promoBean);
         }  
      }
      callJSP();
   }

   /**
    * Set the PromotionBean that is used in the JSP
    * (attaching it to the "request" as "promoBean").
    * @param bean PromotionBean to be used in the JSP.
    */ 
   public void attachPromoToRequest(PromotionBean bean) throws ICCException
   {
      // Both the display wrapper and the constraints are attached on every path that shows a
      // promotion.
      PromotionDisplayBean promoDisplayBean = 
         (PromotionDisplayBean) OMWrapper.getObject(PromotionDisplayBean.class,
         bean);
      request.setAttribute("promoBean", promoDisplayBean);

      PromotionDisplayConstraintsBean promoConstraints = 
         (PromotionDisplayConstraintsBean)
         OMWrapper.getObject(PromotionDisplayConstraintsBean.class);
      request.setAttribute("PromotionConstraints", promoConstraints);
   }

   /**
    * Scan through request, seeing what params we got from the request.  Any
    * that are not null are used to "fill" in the bean.
    * @param bean PromotionBean that needs data from a request
    * param.
    * @return PromotionBean a filled-in PromotionBean
    */
   public PromotionBean fillBeanWithRequestValues(PromotionBean bean)
         throws ICCException
   {
      // A missing parameter leaves that field unchanged, so a save only overwrites what the form
      // sent. EnabledFlag and AddToCartQty are the exceptions and are always set.
      String name = request.getParameter("PromotionName");
      if (name != null)
         bean.setPromotionName(name);

      String desc = request.getParameter("Description");
      if (desc != null)
         bean.setDescription(desc);

      String url = request.getParameter("URL");
      if (url != null)
         bean.setURL(url);

      String startMonth = 
         request.getParameter("StartDateFieldMonth");
      String startDay =
         request.getParameter("StartDateFieldDate");
      String startYear = 
         request.getParameter("StartDateFieldYear");

      Timestamp newStartTime = null;
      // All three parts are required; a partial date leaves the stored date unchanged.
      // GregorianCalendar months start at 0, so the month parameter must already be 0-based.
      // Out-of-range values roll over: month 3 with day 31 becomes May 1.
      if (startDay != null && !startDay.equals("") && startMonth != null 
             && !startMonth.equals("") && startYear != null && !startYear.equals(""))
      {
         int imonth = Integer.parseInt(startMonth);
         int idate = Integer.parseInt(startDay);
         int iyear = Integer.parseInt(startYear);
         newStartTime = new Timestamp(new GregorianCalendar(
               iyear, imonth, idate, 0, 0, 0).getTime().getTime());
         bean.setStartDateActive(newStartTime);
      }      

      String endMonth = 
         request.getParameter("EndDateFieldMonth");
      String endDay =
         request.getParameter("EndDateFieldDate");
      String endYear = 
         request.getParameter("EndDateFieldYear");

      Timestamp newEndTime = null;
      if (endDay != null && !endDay.equals("") && endMonth != null 
            && !endMonth.equals("") && endYear != null && !endYear.equals(""))
      {
         int emonth = Integer.parseInt(endMonth);
         int edate = Integer.parseInt(endDay);
         int eyear = Integer.parseInt(endYear);
         // The end time is 23:59:59, so the whole end day is included.
         newEndTime = new Timestamp(new GregorianCalendar(
               eyear, emonth, edate, 23, 59, 59).getTime().getTime());
         bean.setEndDateActive(newEndTime);
      }

      String priority = request.getParameter("Priority");
      if (priority != null)
      {
         // When Priority is present it must parse as a long; unlike AddToCartQty, an empty value
         // is not skipped.
         Long lpriority = new Long(priority);
         bean.setPriority(lpriority);
      }

      String enabled = request.getParameter("EnabledFlag");
      // Only the exact value "on" enables the promotion; the flag is stored as the string "true"
      // or "false".
      if (enabled == null || !enabled.equals("on"))
      {
         // no param at all means that it's not checked, thus disabled
         enabled = "false";
      }
      else
      {
         enabled = "true";
      }
      bean.setEnabledFlag(enabled);

      String szLocale = request.getParameter("Locale");
      if(szLocale != null)
      	bean.setLocaleName(szLocale);

      String addSku = request.getParameter("AddToCartSKU");
      if (addSku != null){
         bean.setAddToCartSku(addSku);
      }

      String szAddQty = request.getParameter("AddToCartQty");
      if (szAddQty != null && !szAddQty.equals("")){
         Long addQty = new Long(szAddQty);
         bean.setAddToCartQty(addQty);
      }else{
         // When the field is null we must set a null 
         // otherwise it might be trying to use an old value from the bean
         bean.setAddToCartQty(null);
      }

      return bean;
   }

   /**
    * Saves the uploaded logo image to the promotion if a file name was given.
    * @param iPromo the promotion to attach the logo to
    * @return IPromotion the same promotion
    */
   protected IPromotion performUpload(IPromotion iPromo)
       throws ICCException
   {
      String file = request.getParameter("logoFileName");
      String uploadID = request.getParameter("UploadedFileID");
      // The logo is only saved when a file name was given, together with the upload ID from the
      // same request.
      if(file!=null && !file.equals("")){
         iPromo.saveUploadImage(file, uploadID);
      }
      return iPromo;
   }

   /**
    * Get the HashSet based on a String request parameter.
    */
   protected HashSet getSkuList() throws ICCException
   {
      String sku = request.getParameter("ReturnSkuList");
      HashSet<String> skuListHashSet = new HashSet<String>();
      if (sku != null)
         sku = sku.trim();
      else
         sku = "";
         
      // A lone "*" becomes the single MATCHALL marker. Otherwise the value is split on commas,
      // entries are trimmed and duplicates collapse. For example, " A, B ,A" gives {A, B}, a
      // missing parameter gives an empty set, and consecutive commas produce no entry.
      if (sku.equals("*")){
         skuListHashSet.add("MATCHALL");
      }else{
         StringTokenizer tokenizer = new StringTokenizer(sku, ",");
         int numberOfTokens = tokenizer.countTokens();
         for (int tempToken = 0; tempToken < numberOfTokens; tempToken++)
         {
            String skuEntry = tokenizer.nextToken().trim();
            skuListHashSet.add(skuEntry);
         }
      }
      return skuListHashSet;
   }
}
