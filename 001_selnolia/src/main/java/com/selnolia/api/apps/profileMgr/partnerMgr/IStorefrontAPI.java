package com.selnolia.api.apps.profileMgr.partnerMgr;

import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.dataservices.IDsQuery;

import java.util.Set;

/**
 * Queries over the storefronts of the partner manager.
 */
public interface IStorefrontAPI {

  /** Query types of getQueryForStorefront. */
  public static final int SEARCH_STOREFRONTS = 10;
  public static final int SEARCH_CUSTOMERS = 20;
  public static final int SEARCH_CUSTOMERS_AND_STOREFRONTS = 30;

  /**
   * A condition on StorefrontKey that limits partners or users to the storefront: 10 the
   * storefront's own data, 20 that of the storefronts it hosts, 30 both.
   */
  public IDsQuery getQueryForStorefront(Long storefrontKey, int queryType) throws ProfileMgrException;

  /**
   * The keys of the storefronts the current storefront hosts directly.
   *
   * @param refresh true to read the storefronts again first
   */
  public Set getImmediateChildStorefontKeys(boolean refresh) throws ProfileMgrException;
}
