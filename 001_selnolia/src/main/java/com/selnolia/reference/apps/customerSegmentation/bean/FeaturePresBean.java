package com.selnolia.reference.apps.customerSegmentation.bean;

import com.selnolia.api.appservices.productService.IBizFeature;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.objmgr.OMWrapper;

/**
 * A feature a behaviour criterion lists, for display.
 */
public class FeaturePresBean {

  private final Long featureKey;

  private String name = null;

  /**
   * @throws SelnoliaException when the feature cannot be read
   */
  public FeaturePresBean(Long featureKey) throws SelnoliaException {
    this.featureKey = featureKey;
    IBizFeature feature = (IBizFeature) OMWrapper.getObject(IBizFeature.class);
    feature.setFeatureKey(featureKey);
    if (feature.restoreAndReturnBoolean()) {
      name = feature.getName();
    }
  }

  public Long getFeatureKey() {
    return featureKey;
  }

  /** The name; null for an unknown feature. */
  public String getName() {
    return name;
  }
}
