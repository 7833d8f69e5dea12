package com.selnolia.dcm.hosting;

import com.selnolia.api.exception.SelnoliaRuntimeException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;

/**
 * Gives access to the storefront context named in the object map (IStorefrontContext ->
 * HostedPartnerMap), initialized on first use.
 */
public class StorefrontContext {

  private static IStorefrontContext s_context = null;

  private StorefrontContext() {
  }

  public static synchronized IStorefrontContext getStorefrontContext() {
    if (s_context == null) {
      try {
        IStorefrontContext context = (IStorefrontContext) OMWrapper.getObject(IStorefrontContext.class);
        s_context = context.getStorefrontContext(false);
      } catch (ObjMgrException e) {
        throw new SelnoliaRuntimeException("Configuration Failure: IStorefrontContext missing from ObjectMap", e);
      }
    }
    return s_context;
  }
}
