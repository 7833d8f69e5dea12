package com.selnolia.api.appservices.customerSegmentation;

/**
 * The user whose segments are asked for.
 */
public interface IUserSegmentsContext {

  public Long getUserKey();
}
