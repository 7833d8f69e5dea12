/*
 * Declares a persistent, pageable list of beans with adding, sort editing, iteration, a
 * more-results check and copying from another list, optionally with a dirty flag.
 */
package com.selnolia.api.dataservices;

public interface IDsList extends IPersistent, IPageNavigate {
    public void freeCache();

    public void addBean(IBean DataBean);

    public void addSort(String sortBy, boolean desc);

    public void insertSort(String sortBy, boolean desc);

    public void clearSort();

    public IDataBeanIterator getIterator();

    public boolean moreResults();

    public void copyFromList(IDsList sourceList) throws DataServicesException;

    public void copyFromList(IDsList sourceList, boolean setDirty) throws
      DataServicesException;
}
