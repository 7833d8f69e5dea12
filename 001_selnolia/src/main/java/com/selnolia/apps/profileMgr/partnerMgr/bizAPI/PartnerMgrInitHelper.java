/*
 * Runs during startup initialization: when the session-caching preference is off, it builds the
 * complete partner hierarchy cache up front through the partner manager API and then makes one
 * assignment lookup; when the preference is on, init does nothing.
 */
package com.selnolia.apps.profileMgr.partnerMgr.bizAPI;

import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerAssignments;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.initialization.InitManagerException;
import com.selnolia.api.initialization.Initable;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.api.resourceLocator.ResourceLocator;

import java.util.List;

public class PartnerMgrInitHelper implements Initable {

  private static final org.apache.logging.log4j.Logger log = org.apache.logging.log4j.LogManager.getLogger(PartnerMgrInitHelper.class);

  /**
   * Default Ctor
   */
  public PartnerMgrInitHelper() {}


  /**
   * Performs the data fetching for the initialization process of the
   * PartnerManager, namely when not using session caching forcing 
   * the hierarchy cache to be instantiated.
   */
  public void init(List initParams, List configFragments, ResourceLocator resourceLocator) 
    throws InitManagerException
  {
    boolean useSessionCaching
      = LegacyPreferences.getBoolean("C3_ProfileManager.useSessionCaching", false);
    // The preference defaults to false, so the eager rebuild happens unless session caching is
    // explicitly enabled.
    if(!useSessionCaching) {
      // force the rebuild of the partner hierarchy cache
      try {
        IPartnerMgrAPI iPartnerMgrAPI
          = (IPartnerMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
        // The full hierarchy is built before the assignment lookup below is made.
        iPartnerMgrAPI.getPartnerHierarchy().rebuildFullHierarchyCache();
        IPartnerAssignments iPartnerAssignments
          = (IPartnerAssignments)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerAssignments");
        // The returned value is not kept.
        iPartnerAssignments.getAccountsAssignedToNode(new Long(1));
      } catch(ICCException e) {
        // Any ICCException from this block is rethrown as InitManagerException, the only checked
        // exception init declares.
        throw new InitManagerException(e);
      }
    }
  }
}
