package com.selnolia.api.dispatchAuthorization;

/**
 * A role as defined, independent of any domain.
 */
public interface FormalRole extends Role {
}
