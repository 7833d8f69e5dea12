/*
 * Seeds a storefront's system properties by copying each property of the default storefront (key
 * -1) into new rows for it, together with each property's locale texts and UI hints. No copying
 * happens if any property row already exists for the storefront. Source properties are read sorted
 * by key, and a map from source key to new key rewrites each copy's parent link. All new rows are
 * saved by a single persist of the list at the end. Property reads go through the preferences
 * callout and reach SysPropertiesStore only when the callout is that class.
 */
package com.selnolia.apps.systemAdmin.bizAPI;

import com.selnolia.api.apps.systemAdmin.ISysPropertyMgr;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.SPIPreferencesCallout;
import com.selnolia.bean.simple.IAccSysProperty;
import com.selnolia.bean.simple.SysPropertyBean;
import com.selnolia.bean.simple.SysPropertyListBean;
import com.selnolia.bean.simple.SysPropertyLocaleBean;
import com.selnolia.bean.simple.SysPropertyUIHintBean;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SysPropertyMgr implements ISysPropertyMgr {

  @Override
  public void createDefaultProperties(Long sfKey) throws ICCException {
    LOGGER.info("Creating default set of properties for storefront " + sfKey);

    // Create the default properties for the given storefront.
    // Check for pre-existing properties.
    SysPropertyBean sfPropBean = (SysPropertyBean) OMWrapper.getObject(SysPropertyBean.class);
    IDsQuery query = QueryHelper.newWhereClause("StorefrontKey", DsQueryOperators.EQUALS, sfKey);
    
    try {
      // A successful restore means the storefront already has properties, so nothing is copied.
      // Only NoDataFoundException lets creation continue; any other exception propagates out of
      // the method.
      sfPropBean.restore(new DataContext(), query);
      LOGGER.info("Properties already exist for storefront " + sfKey);
      return;
    } catch(NoDataFoundException nde) {
      // do nothing. no properties for this storefront, go ahead and build them
    }

    // Load default properties into a list
    SysPropertyListBean defaultPropList =
      (SysPropertyListBean) OMWrapper.getObject(SysPropertyListBean.class);

    // Load the default storefront's properties explicitly, sorted by key
    defaultPropList.addSort("SysPropertyKey", true);
    query = QueryHelper.newWhereClause("StorefrontKey", DsQueryOperators.EQUALS, new Long(-1));
    DataContext context = new DataContext();
    context.setMaxResults(-1);
    defaultPropList.restore(context, query);

    // Now copy the list to the storefront
    HashMap tempMap = new HashMap();
    SysPropertyListBean sfPropList =
      (SysPropertyListBean) OMWrapper.getObject(SysPropertyListBean.class);
    for(Iterator iterator = defaultPropList.getIterator(); iterator.hasNext();) {
      IAccSysProperty srcPropBean = (IAccSysProperty) iterator.next();

      // New property
      SysPropertyBean destPropBean = (SysPropertyBean) OMWrapper.getObject(SysPropertyBean.class);
      // Keys must exist before the map update further down reads getSysPropertyKey on this bean.
      destPropBean.generateKeys(); // Assigns a new key to the property.

      // Copy the data
      destPropBean.setName(srcPropBean.getName());
      destPropBean.setIsNode(srcPropBean.getIsNode());
      destPropBean.setParentKey(srcPropBean.getParentKey());
      Long srcParentKey = srcPropBean.getParentKey();
      // tempMap maps old keys to new ones. For example, if source parent 5 was copied earlier as
      // new key 205, this child gets parent 205. A parent that has not been copied yet, or is
      // outside the list, leaves the source parent key set just above. Because the list is sorted
      // by key, a remap happens only when the parent's key is lower than the child's.
      Long destParentKey = (Long) tempMap.get(srcParentKey);
      if(destParentKey != null) {
        destPropBean.setParentKey(destParentKey);
      }
      destPropBean.setValue(srcPropBean.getValue());
      destPropBean.setDefaultValue(srcPropBean.getDefaultValue());
      destPropBean.setValueType(srcPropBean.getValueType());
      // Only the storefront key and the property key differ from the source; the value and default
      // value are copied as they are.
      destPropBean.setStorefrontKey(sfKey);
      destPropBean.setCreatedBy(srcPropBean.getCreatedBy());
      destPropBean.setUpdatedBy(srcPropBean.getUpdatedBy());

      sfPropList.addSysProperty(destPropBean);
      tempMap.put(srcPropBean.getSysPropertyKey(), destPropBean.getSysPropertyKey());

      // Copy the locale stuff
      for(Iterator localeIterator = srcPropBean.getSysPropertyLocaleIterator(); localeIterator.hasNext();) {
        SysPropertyLocaleBean srcLocaleBean = (SysPropertyLocaleBean) localeIterator.next();
        SysPropertyLocaleBean destLocaleBean =
          (SysPropertyLocaleBean) OMWrapper.getObject(SysPropertyLocaleBean.class);
        destLocaleBean.setLocale(srcLocaleBean.getLocale());
        destLocaleBean.setTextType(srcLocaleBean.getTextType());
        destLocaleBean.setTextValue(srcLocaleBean.getTextValue());
        destPropBean.addSysPropertyLocale(destLocaleBean);
      }

      // Copy the UIHints
      for(Iterator hintIterator = srcPropBean.getSysPropertyUIHintIterator(); hintIterator.hasNext();) {
        SysPropertyUIHintBean srcHintBean = (SysPropertyUIHintBean) hintIterator.next();
        SysPropertyUIHintBean destHintBean =
          (SysPropertyUIHintBean) OMWrapper.getObject(SysPropertyUIHintBean.class);
        destHintBean.setHintType(srcHintBean.getHintType());
        destHintBean.setHintValue(srcHintBean.getHintValue());
        destPropBean.addSysPropertyUIHint(destHintBean);
      }
    }

    // Persist the newly created storefront's properties
    sfPropList.persist(new DataContext());
    
    LOGGER.info("Completed creation of default set of properties for storefront " + sfKey);
  }

  @Override
  public String getProperty(String key, Long sfKey) throws ICCException {
    String rv = null;
    SPIPreferencesCallout callout = (SPIPreferencesCallout) OMWrapper
    .getObject(SPIPreferencesCallout.class);

    // Any other callout implementation yields null. Through the store, the lookup also tries the
    // BusinessRule-prefixed name and falls back to the default storefront.
    if (callout instanceof SysPropertiesStore) {
      SysPropertiesStore store = (SysPropertiesStore) callout;
      rv = store.getStorefrontProperty(key, sfKey);
    }
    
    return rv;
  }

  private static final Logger LOGGER = LogManager.getLogger(SysPropertyMgr.class);
}
