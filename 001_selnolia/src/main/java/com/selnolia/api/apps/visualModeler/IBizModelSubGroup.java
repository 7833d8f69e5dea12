package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A model in the model group tree together with the root item of one of its versions.
 */
public interface IBizModelSubGroup {

  Long getModelKey();

  Long getItemKey();

  IBizModelSubGroup clone(Long parentId, String destName, boolean bUseDestName, Hashtable conflicts)
      throws ICCException;

  void findConflicts(IBizModelGroupsAndModels destMGM, ArrayList properties, ArrayList lists, ArrayList rules,
      Hashtable conflicts) throws ICCException;
}
