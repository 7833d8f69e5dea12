package com.selnolia.apps.mktMgr.bizAPI;

import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.customerSegmentation.ISegmentActivity;
import com.selnolia.api.apps.customerSegmentation.ISegmentUsageConstants;
import com.selnolia.api.apps.mktMgr.IPromotion;
import com.selnolia.api.apps.mktMgr.IPromotionFactory;
import com.selnolia.api.appservices.customerSegmentation.SegmentationException;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.PromotionBean;
import com.selnolia.bean.simple.PromotionSkuBean;
import com.selnolia.dcm.core.FileUploadCache;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Business wrapper around a single PromotionBean; every operation reads or writes that bean.
 */
public class Promotion implements IPromotion {
  private static final Logger log = LogManager.getLogger(Promotion.class);
  private static final String promo_code = "promo code obsolete";
  private static final String promo_control = "promo control name obsolete";
  ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.mktMgr.MktMgrResourceBundle");

  // Reference to the databean for the promotion
  PromotionBean promoBean = null;

  // ---------------------------------------------------------------------------
  // Constructors //
  // ---------------------------------------------------------------------------

  /**
   * Constructor used to load an existing promotion
   * 
   * @param promoKey - the primary key for the promotion to load
   * 
   * @throws ICCException
   */
  public Promotion(Long promoKey) throws ICCException {
    promoBean = (PromotionBean) OMWrapper.getObject(PromotionBean.class);
    promoBean.setPromotionKey(promoKey);
    // Loads the promotion for promoKey into the bean created above.
    promoBean.restore(null, null);
  }

  /**
   * Constructor used by the factory to create new promotions
   * 
   * @param promoBean - the promotion bean for the new promotion
   * @param partnerKey - the primary key for the seller partner
   * @param userKey - the primary key for the owner of the promotion
   * 
   * @throws ICCException
   */
  public Promotion(PromotionBean promoBean, Long partnerKey, Long userKey) throws ICCException {
    createNewPromotionBean(promoBean, partnerKey, userKey);
  }

  /**
   * Creates a new Promotion from the given PromotionBean. Ensures that correct information is stored
   * in the audit columns and gets the primary key by issuing an insert to the DB.
   * 
   * @param dataBean - bean containing all the information for new promotion
   * @param partnerKey - the primary key for the seller partner
   * @param ownedBy - the primary key for the owner; defaults to the current user
   * 
   * @throws ICCException
   */
  protected void createNewPromotionBean(PromotionBean dataBean, Long partnerKey, Long ownedBy)
      throws ICCException {
    // The caller's bean is adopted by reference, so the setters below also change the object the
    // caller holds.
    promoBean = dataBean;
    Long userKey = CommerceUtils.getCurrentUserKey();
    // The owner defaults to the current user, but created and updated audit columns are always the
    // current user.
    if (ownedBy == null) {
      ownedBy = userKey;
    }
    promoBean.setOwnedBy(ownedBy);
    promoBean.setUpdatedBy(userKey);
    promoBean.setCreatedBy(userKey);
    promoBean.setControlUpdatedBy(userKey);
    promoBean.setControlCreatedBy(userKey);
    promoBean.setStorefrontKey(partnerKey);
    // The promo code and control name are always set to these fixed strings, whatever the caller
    // put in the bean.
    promoBean.setPromoCode(promo_code);
    promoBean.setControlName(promo_control);

    DataContext context = new DataContext();
    // Persisting with a fresh context inserts the row, which gives the bean its primary key.
    promoBean.persist(context);
  }

  // ---------------------------------------------------------------------------
  // Class APIs //
  // ---------------------------------------------------------------------------

  @Override
  public PromotionBean getDataBean() throws ICCException {
    return promoBean;
  }

  @Override
  public void save() throws ICCException {
    promoBean.persist();
  }

  /**
   * Duplicates the current promotion and returns the new promotion.
   *
   * @return The duplicated promotion with a new primary key
   * 
   * @throws ICCException
   */
  public IPromotion duplicatePromotion() throws ICCException {
    // The promotion key is not copied, so inserting the copy assigns a new key. Owner and control
    // audit columns become the current user. The image name is not carried over.
    PromotionBean newPromoBean = (PromotionBean) OMWrapper.getObject(PromotionBean.class);

    newPromoBean.setAddToCartQty(promoBean.getAddToCartQty());
    newPromoBean.setAddToCartSku(promoBean.getAddToCartSku());
    newPromoBean.setControlCreatedBy(CommerceUtils.getCurrentUserKey());
    newPromoBean.setControlName(promoBean.getControlName());
    newPromoBean.setControlUpdatedBy(CommerceUtils.getCurrentUserKey());
    newPromoBean.setDescription(promoBean.getDescription());
    newPromoBean.setEnabledFlag(promoBean.getEnabledFlag());
    newPromoBean.setEndDateActive(promoBean.getEndDateActive());
    newPromoBean.setStartDateActive(promoBean.getStartDateActive());
    newPromoBean.setLocaleName(promoBean.getLocaleName());
    newPromoBean.setOwnedBy(CommerceUtils.getCurrentUserKey());
    newPromoBean.setPriority(promoBean.getPriority());

    String newName = promoBean.getPromotionName();
    newPromoBean.setPromotionName(newName);
    newPromoBean.setStorefrontKey(promoBean.getStorefrontKey());
    newPromoBean.setURL(promoBean.getURL());
    newPromoBean.setPromoCode(promo_code);

    // Only the SKU values are copied; each new SKU bean gets the current user in its audit columns
    // and is attached to the copy through its iterator.
    ListIterator iter = promoBean.getPromotionSkuIterator();
    ListIterator newSkuIter = newPromoBean.getPromotionSkuIterator();

    while (iter.hasNext()) {
      PromotionSkuBean promoSku = (PromotionSkuBean) iter.next();
      PromotionSkuBean newSkuBean = (PromotionSkuBean) OMWrapper.getObject(PromotionSkuBean.class);

      newSkuBean.setSKU(promoSku.getSKU());
      newSkuBean.setUpdatedBy(CommerceUtils.getCurrentUserKey());
      newSkuBean.setCreatedBy(CommerceUtils.getCurrentUserKey());
      newSkuIter.add(newSkuBean);
    }
    IPromotionFactory factory = (IPromotionFactory) OMWrapper.getObject(IPromotionFactory.class);

    // The copy must be created first, because the segment activity for it is looked up by its new
    // promotion key.
    IPromotion newPromo =
        factory.createPromotion(newPromoBean, CommerceUtils.getCurrentUsersPartnerKey(),
            CommerceUtils.getCurrentUserKey());
    ISegmentActivity originalActivity =
        (ISegmentActivity) OMWrapper.getObject(ISegmentActivity.class, promoBean.getPromotionKey(),
            ISegmentUsageConstants.ACTIVITY_TYPE_PROMOTIONS);

    ISegmentActivity newActivity =
        (ISegmentActivity) OMWrapper.getObject(ISegmentActivity.class, newPromo.getDataBean()
            .getPromotionKey(), ISegmentUsageConstants.ACTIVITY_TYPE_PROMOTIONS);
    try {
      // Gives the copy the same segments as the original. The cast requires the attached keys to
      // come back as an ArrayList. Any segmentation failure surfaces as a plain ICCException.
      newActivity.addSegments((ArrayList) originalActivity.getAllAttachedSegmentKeys());
    } catch (SegmentationException e) {
      throw new ICCException();
    }
    return newPromo;
  }

  public void delete() throws ICCException {
    promoBean.delete();
  }

  @Override
  public void updateSkuList(HashSet set) {
    Iterator addIter;
    String sku = null;
    ListIterator skuIter = promoBean.getPromotionSkuIterator();
    // loop through the promotion sku beans: skus still in the set are removed from the set,
    // beans whose sku is not in the set are erased

    while (skuIter.hasNext()) {
      try {
        PromotionSkuBean skuBean = (PromotionSkuBean) skuIter.next();
        sku = skuBean.getSKU();
        // Set.remove returns false when the SKU is absent, which marks the bean for erasure. It
        // also consumes duplicate beans' SKUs, so a second bean with the same SKU is erased.
        if (!set.remove(sku)) {
          skuBean.erase();
        }
      } catch (ICCException ie) {
        log.warn("Promotion.updateSkuList failed for " + sku + " with exception " + ie);
      }
    }
    // add any from the set, removed duplicates
    addIter = set.iterator();

    while (addIter.hasNext()) {
      sku = (String) addIter.next();
      try {
        PromotionSkuBean newSkuBean = (PromotionSkuBean) OMWrapper.getObject(PromotionSkuBean.class);

        newSkuBean.setSKU(sku);
        newSkuBean.setUpdatedBy(CommerceUtils.getCurrentUserKey());
        newSkuBean.setCreatedBy(CommerceUtils.getCurrentUserKey());
        // The first loop has exhausted the iterator, so new beans are inserted after the last
        // existing one.
        skuIter.add(newSkuBean);
      } catch (ICCException ie) {
        log.warn("Promotion.updateSkuList failed for " + sku + " with exception " + ie);
      }
    }
  }

  @Override
  public void saveUploadImage(String fileName, String uploadFileID)
      throws ICCException {
    try {
      // Upload promo image file
      if (fileName == null) {
        // A null name falls back to a fixed default file name.
        fileName = "image.gif";
      } else {
        // keep only the last path segment of the file name
        StringTokenizer tokenizer = new StringTokenizer(fileName, "/\\");
        // Keeps only the last token split on either slash. Example: "C:\dir\my logo.gif" gives "my
        // logo.gif". A name made only of separators has no tokens and stays unchanged.
        int numberOfTokens = tokenizer.countTokens();
        for (int tempToken = 0; tempToken < numberOfTokens; tempToken++)
          fileName = tokenizer.nextToken().trim();

      }
      // Spaces become underscores: "my logo.gif" becomes "my_logo.gif".
      fileName = PromotionUtilities.replaceString(fileName, " ", "_");
      String promoImagePath =
          PromotionUtilities.getImagePath(promoBean.getPromotionKey().toString(), true);
      String logoFilePath = promoImagePath + fileName;

      InputStream fNewLogoFile = FileUploadCache.getInputStream(uploadFileID);
      try {
        BufferedOutputStream fExistingLogoFile = new BufferedOutputStream(new FileOutputStream(logoFilePath));
        try {
          int ch;
          int result = 0;
          // Copies byte by byte and overwrites any existing file with the same name.
          while ((ch = fNewLogoFile.read()) != -1)
            fExistingLogoFile.write(ch);
        } finally {
          fExistingLogoFile.close();
        }
      } finally {
        fNewLogoFile.close();
      }
      // The image name is only set on the bean after the copy completes; it is stored only when
      // the bean is persisted later.
      promoBean.setImageName(fileName);
    } catch (Exception e) {
      log.warn("Promotion.saveUploadImage failed for with exception " + e);
      // Every failure, including I/O errors, is reported to the caller as a localized
      // ICCException.
      throw new ICCException(bundle.getString("PromotionImageUploadFailed"), e);
    }
  }
}
