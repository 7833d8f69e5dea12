package com.selnolia.api.appservices.availability;

/**
 * Availability of each line at the stores near an address.
 */
public interface ILineLevelStoreAvailability {
}
