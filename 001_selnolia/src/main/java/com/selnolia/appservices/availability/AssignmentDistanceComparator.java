/*
 * Sorts availability assignments by ascending distance; Double.compare places NaN after every
 * number.
 */
package com.selnolia.appservices.availability;

import com.selnolia.api.appservices.availability.AvailabilityAssignment;

import java.util.Comparator;

/**
 * Orders store assignments by distance, nearest first.
 */
public class AssignmentDistanceComparator implements Comparator {

  public int compare(Object o1, Object o2) {
    return Double.compare(((AvailabilityAssignment) o1).getDistance(),
        ((AvailabilityAssignment) o2).getDistance());
  }
}
