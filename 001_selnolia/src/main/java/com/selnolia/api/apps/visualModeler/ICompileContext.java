/*
 * Collects lists of items, property values, item rules and root items, the properties in scope,
 * and a map of model groups and models. Lookups by id return the parent node, a domain item and a
 * subassembly model, and getRuleDefinition returns the IBizRule for an IBizItemRule.
 */
package com.selnolia.api.apps.visualModeler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Data shared while a model is written out for the configurator.
 */
public interface ICompileContext {

  void setPropertiesInScope(ArrayList props);

  void setItemList(ArrayList itemList);

  ArrayList getItemList();

  void setPropValList(ArrayList propValList);

  ArrayList getPropValList();

  void setItemRuleList(ArrayList itemRuleList);

  ArrayList getItemRuleList();

  /**
   * setRootItemList and setPropertiesInScope have no getters declared here, and no method of this
   * interface declares ICCException.
   */
  void setRootItemList(ArrayList rootitemList);

  IBizRule getRuleDefinition(IBizItemRule itemRule);

  IBizModel getSubassemblyModel(Long subId);

  void setModelGroupsAndModelsMap(HashMap mgm);

  IBizModelGroupsAndModels getParent(Long parentId);

  IBizItem getDomainItem(Long itemId);
}
