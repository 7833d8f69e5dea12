/*
 * Wraps an IDataList so a page can use it as the list itself while reading presentation objects
 * from it. Every IDataList method forwards straight to the wrapped list, so paging, sort and
 * restore state all live there. Only getIterator adds behaviour: it walks the wrapped list's
 * current page and passes each fetched row through wrapRow, which subclasses override.
 */
package com.selnolia.reference.apps.commerce.bean;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.IMetadata;
import com.selnolia.api.xml.XMLWriter;

import java.io.PrintStream;
import java.util.ListIterator;

/**
 * A list bean as a page shows it: it stands for the wrapped list in every way (paging, sorting,
 * restoring all go to the wrapped list) and gives its rows through getIterator, where subclasses
 * may wrap each row in a presentation bean.
 */
public abstract class DataListPresentation implements IDataList {

  /**
   * Holds all the state; this class keeps none of its own, so two presentations over the same list
   * see the same page and sort.
   */
  protected IDataList list;

  /**
   * Subclasses supply the list, and it must not be null because every forwarding method
   * dereferences it.
   */
  protected DataListPresentation(IDataList list) {
    this.list = list;
  }

  /** The wrapped list. */
  public IDataList getDataList() {
    return list;
  }

  /** The rows of the current page, each given by wrapRow. */
  public ListIterator getIterator() throws DataServicesException {
    // The wrapped list must be a DataListBean, since the iterator comes from that class; any other
    // IDataList makes this cast throw ClassCastException.
    final ListIterator rows = ((com.selnolia.dataservices.DataListBean) list).getIterator();
    return new ListIterator() {
      public boolean hasNext() {
        return rows.hasNext();
      }

      public Object next() {
        // Wrapping happens on every fetch, so moving back and forth over a row calls wrapRow again
        // each time.
        return wrapRow(rows.next());
      }

      public boolean hasPrevious() {
        return rows.hasPrevious();
      }

      public Object previous() {
        return wrapRow(rows.previous());
      }

      public int nextIndex() {
        // Indexes pass through unchanged, since wrapping neither adds nor drops rows.
        return rows.nextIndex();
      }

      public int previousIndex() {
        return rows.previousIndex();
      }

      public void remove() {
        rows.remove();
      }

      // set and add give the object to the wrapped iterator exactly as passed, with no unwrapping.
      public void set(Object o) {
        rows.set(o);
      }

      public void add(Object o) {
        rows.add(o);
      }
    };
  }

  /** The presentation of one row; the row itself by default. */
  protected Object wrapRow(Object row) {
    // Returns the row itself by default, so a subclass that does not override this yields the raw
    // rows.
    return row;
  }

  public void freeCache() {
    list.freeCache();
  }

  public void addSort(String sortBy, boolean desc) {
    // Sort settings are stored on the wrapped list, not here.
    list.addSort(sortBy, desc);
  }

  public void insertSort(String sortBy, boolean desc) {
    list.insertSort(sortBy, desc);
  }

  public void clearSort() {
    list.clearSort();
  }

  public boolean getPage(int page) throws DataServicesException {
    // Changes the wrapped list's current page, which is the page getIterator then walks.
    return list.getPage(page);
  }

  public boolean getNextPage() throws DataServicesException {
    return list.getNextPage();
  }

  public boolean getPrevPage() throws DataServicesException {
    return list.getPrevPage();
  }

  public int getCurrPageIndex() throws DataServicesException {
    return list.getCurrPageIndex();
  }

  public int getCurrPageCount() throws DataServicesException {
    return list.getCurrPageCount();
  }

  public boolean incompleteResults() {
    return list.incompleteResults();
  }

  public boolean morePages() throws DataServicesException {
    return list.morePages();
  }

  public boolean pageSetComplete() throws DataServicesException {
    return list.pageSetComplete();
  }

  public boolean restoreFromCache(int page) throws DataServicesException {
    return list.restoreFromCache(page);
  }

  public void restore(DataContext context, IDsQuery query) throws DataServicesException {
    // Restored rows go into the wrapped list; take a new iterator afterwards to read them.
    list.restore(context, query);
  }

  public void persist(DataContext context) throws DataServicesException {
    list.persist(context);
  }

  public void setPartnerId(String partnerId) {
    list.setPartnerId(partnerId);
  }

  public void setDataContext(DataContext context) {
    list.setDataContext(context);
  }

  public void delete() throws DataServicesException {
    // Deletion and the other persistence calls act on the wrapped list's data; this class adds
    // nothing to them.
    list.delete();
  }

  public void setQueryHint(String hint) {
    list.setQueryHint(hint);
  }

  public void erase() throws DataServicesException {
    list.erase();
  }

  public void deleteWoRestore() throws DataServicesException {
    list.deleteWoRestore();
  }

  public void eraseWoRestore() throws DataServicesException {
    list.eraseWoRestore();
  }

  public void updateWoRestore() throws DataServicesException {
    list.updateWoRestore();
  }

  public boolean isPersistable() {
    return list.isPersistable();
  }

  public boolean isRestorable() {
    return list.isRestorable();
  }

  public boolean isDirty() {
    return list.isDirty();
  }

  public void generateKeys() throws DataServicesException {
    list.generateKeys();
  }

  public void copyBean(IData srcDataBean) throws DataServicesException {
    list.copyBean(srcDataBean);
  }

  public void prune() throws DataServicesException {
    list.prune();
  }

  public void restore(int depth) throws DataServicesException {
    list.restore(depth);
  }

  public void restore(int depth, boolean persist) throws DataServicesException {
    list.restore(depth, persist);
  }

  public void persist() throws DataServicesException {
    list.persist();
  }

  public void persist(boolean isUpdate) throws DataServicesException {
    list.persist(isUpdate);
  }

  public void debugPrintSql(DataContext context, IDsQuery query, String dbConnection, PrintStream out) {
    list.debugPrintSql(context, query, dbConnection, out);
  }

  public void debugPrintPersistSql(DataContext context, PrintStream out, int depth) {
    list.debugPrintPersistSql(context, out, depth);
  }

  public void debugPrint(DataContext context, String prefix, PrintStream out) {
    list.debugPrint(context, prefix, out);
  }

  public IMetadata getMetadata(String fieldName) {
    return list.getMetadata(fieldName);
  }

  public boolean moreResults() {
    return list.moreResults();
  }

  public void add(IData bean) throws DataServicesException {
    // Adds the bean to the wrapped list as given; it only passes through wrapRow when read back by
    // the iterator.
    list.add(bean);
  }

  public void printXML(XMLWriter writer) throws DataServicesException {
    // The XML comes from the wrapped list's rows, not from wrapRow results.
    list.printXML(writer);
  }

  public void restore() throws DataServicesException {
    list.restore();
  }

  public void copyBean(IData srcData, boolean override) throws DataServicesException {
    list.copyBean(srcData, override);
  }

  public void copyBean(IData srcData, boolean resetDirty, boolean override) throws DataServicesException {
    list.copyBean(srcData, resetDirty, override);
  }

  public String getBizobjName() {
    return list.getBizobjName();
  }

  public IData getTransactionBean() {
    // Returns the wrapped list's transaction bean, not this presentation.
    return list.getTransactionBean();
  }

  public boolean inTransaction() {
    return list.inTransaction();
  }
}
