package com.selnolia.api.apps.appUtils;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;

import java.util.Map;

/**
 * Fills in the fields a bean needs before it is stored, for DBListsMerger.
 */
public interface IDataBeanDefaultSetter {

  /**
   * Defaults of a new bean.
   */
  public void setDefaults(IData bean, Map contextMap) throws DataServicesException;

  /**
   * Copies what the incoming bean brings into the stored bean it matches, and defaults the rest.
   */
  public void setDefaults(IData from, IData to, Map contextMap) throws DataServicesException;
}
