package com.selnolia.api.appservices.availability;

/**
 * Availability of a list's lines at the stores near an address.
 */
public interface IStoreAvailability {
}
