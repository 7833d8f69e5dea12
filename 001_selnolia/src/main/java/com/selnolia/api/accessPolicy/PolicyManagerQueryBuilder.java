package com.selnolia.api.accessPolicy;

import com.selnolia.api.dataservices.IDsQuery;

/**
 * Builds the query condition of one permit of an access policy.
 */
public abstract class PolicyManagerQueryBuilder {

  /**
   * The builder of a permit that holds for no resource: it gives no condition.
   */
  public static final PolicyManagerQueryBuilder QUERY_BUILDER_NEVER = new PolicyManagerQueryBuilder() {
    public IDsQuery buildQuery() {
      return null;
    }

    public String toString() {
      return "NEVER";
    }
  };

  /**
   * The condition; null when no resource qualifies.
   */
  public abstract IDsQuery buildQuery();
}
