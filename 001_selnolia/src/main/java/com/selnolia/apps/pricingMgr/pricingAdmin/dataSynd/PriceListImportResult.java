/*
 * Collects the counts and names of one import run, separately for price lists and for referenced
 * lists. Two counters record the lists read from the file. Failed, skipped and overwritten lists
 * are kept as lists of names whose sizes serve as their counts. Callers add entries as they go and
 * read the getters afterward; the list getters hand out the internal lists themselves.
 */
package com.selnolia.apps.pricingMgr.pricingAdmin.dataSynd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a price list XML import: how many price lists and referenced (condition) lists
 * were read, and the names of those that failed, were skipped (they existed and were not to be
 * overwritten) or were overwritten.
 */
public class PriceListImportResult implements Serializable {

  /**
   * Only setImportStarted changes this, so it stays false until a caller sets it.
   */
  private boolean importStarted = false;
  /**
   * The read counters are not derived from the name lists, so read, failed, skipped and
   * overwritten need not add up to one total.
   */
  private int priceListImported = 0;
  private int referencedListImported = 0;
  private ArrayList importFailedList = new ArrayList();
  private ArrayList importSkippedList = new ArrayList();
  private ArrayList importOverWrittenList = new ArrayList();
  private ArrayList importFailedReferencedList = new ArrayList();
  private ArrayList importSkippedReferencedList = new ArrayList();
  private ArrayList importOverWrittenReferencedList = new ArrayList();

  public PriceListImportResult() {
  }

  public boolean hasImportStarted() {
    return importStarted;
  }

  public void setImportStarted(boolean importStarted) {
    this.importStarted = importStarted;
  }

  /** Counts a price list read from the file. */
  public void addCountPriceListImported() {
    priceListImported++;
  }

  /**
   * Despite the count in the name, this stores the name; a repeated name is kept and counted
   * again.
   */
  public void addCountPriceListImportFailed(String name) {
    importFailedList.add(name);
  }

  public void addCountPriceListSkipped(String name) {
    importSkippedList.add(name);
  }

  public void addCountPriceListOverwritten(String name) {
    importOverWrittenList.add(name);
  }

  /** Counts a referenced list read from the file. */
  public void addCountReferencedListImported() {
    referencedListImported++;
  }

  public void addCountReferencedListImportFailed(String name) {
    importFailedReferencedList.add(name);
  }

  public void addCountReferencedListSkipped(String name) {
    importSkippedReferencedList.add(name);
  }

  public void addCountReferencedListOverwritten(String name) {
    importOverWrittenReferencedList.add(name);
  }

  public int getPriceListImported() {
    return priceListImported;
  }

  /**
   * For example, after two addCountPriceListImportFailed calls with the same name, this returns 2.
   */
  public int getPriceListImportFailed() {
    return importFailedList.size();
  }

  public int getPriceListSkipped() {
    return importSkippedList.size();
  }

  public int getPriceListOverwritten() {
    return importOverWrittenList.size();
  }

  public int getReferencedListImported() {
    return referencedListImported;
  }

  public int getReferencedListImportFailed() {
    return importFailedReferencedList.size();
  }

  public int getReferencedListSkipped() {
    return importSkippedReferencedList.size();
  }

  public int getReferencedListOverwritten() {
    return importOverWrittenReferencedList.size();
  }

  /**
   * This returns the internal list itself, so a change made by a caller alters the later counts.
   */
  public List getImportFailedList() {
    return importFailedList;
  }

  public List getImportSkippedList() {
    return importSkippedList;
  }

  public List getImportOverWrittenList() {
    return importOverWrittenList;
  }

  public List getImportFailedReferencedList() {
    return importFailedReferencedList;
  }

  public List getImportSkippedReferencedList() {
    return importSkippedReferencedList;
  }

  public List getImportOverWrittenReferencedList() {
    return importOverWrittenReferencedList;
  }
}
