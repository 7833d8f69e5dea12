package com.selnolia.dcm.hosting;

import com.selnolia.api.context.IDomainPartnerManager;

import java.util.ArrayList;

/**
 * The hosted storefronts and the current storefront and facade of the request thread
 * (implemented by HostedPartnerMap; StorefrontContext gives the initialized instance).
 */
public interface IStorefrontContext extends IDomainPartnerManager {

  /**
   * This context, loaded (again, when forceReinitialization) from the preferences and database.
   */
  public IStorefrontContext getStorefrontContext(boolean forceReinitialization);

  public IStorefront getCurrentStorefront();

  public IStorefront getDefaultStorefront();

  public IStorefrontFacade getCurrentFacade();

  public String getCurrentFacadeId();

  public IStorefrontFacade getFacade(String facadeId);

  /**
   * Makes the storefront of the facade and the facade current for this thread.
   */
  public void setCurrentStorefrontAndFacade(String facadeId);

  public IStorefront[] getStorefronts(Long partnerKey);

  public IStorefront getFirstStorefront(Long partnerKey);

  public boolean getHasStorefronts(Long partnerKey);

  public Long getCurrentStorefrontKey();

  public Long getCurrentStorefrontPartnerKey();

  /**
   * The topmost storefront above the current one, or the current one.
   */
  public IStorefront getCurrentTenant();

  public ArrayList getAncestorStorefronts(Long storefrontKey);

  public ArrayList getDescendantStorefronts(Long storefrontKey);

  /**
   * Reads the storefront of the partner again after the partner changed.
   */
  public void registerPartnerUpdates(Long partnerKey);
}
