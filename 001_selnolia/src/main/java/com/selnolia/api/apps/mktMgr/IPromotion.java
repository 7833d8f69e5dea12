package com.selnolia.api.apps.mktMgr;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.PromotionBean;

import java.util.HashSet;

/**
 * A promotion: its data, the SKUs it is shown for and its image.
 */
public interface IPromotion {

  public PromotionBean getDataBean() throws ICCException;

  public void save() throws ICCException;

  /**
   * Makes the promotion's SKUs those of the set ("MATCHALL" for every SKU).
   */
  public void updateSkuList(HashSet set);

  /**
   * Stores the uploaded image as the promotion's image.
   */
  public void saveUploadImage(String fileName, String uploadFileID) throws ICCException;
}
