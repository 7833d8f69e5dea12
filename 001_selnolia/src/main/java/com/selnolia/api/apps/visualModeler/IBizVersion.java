package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IAccConfigVersion;

/**
 * A version of a model: the items of the model belong to one version.
 */
public interface IBizVersion extends IPresVersion {

  void setVersionBean(IAccConfigVersion bean);

  void setModelID(Long modelId) throws ICCException;

  void setVersionNo(Long versionNo) throws ICCException;

  int create() throws ICCException;

  int remove() throws ICCException;
}
