/*
 * Declares paging over results: jumping to a page, stepping forward or back, reading the current
 * page index and count, checking for more pages and restoring a page from cache. Only
 * incompleteResults declares no checked exception.
 */
package com.selnolia.api.dataservices;

public interface IPageNavigate {
    public boolean getPage(int page) throws DataServicesException;

    public boolean getNextPage() throws DataServicesException;

    public boolean getPrevPage() throws DataServicesException;

    public int getCurrPageIndex() throws DataServicesException;

    public int getCurrPageCount() throws DataServicesException;

    public boolean incompleteResults();

    public boolean morePages() throws DataServicesException;

    public boolean pageSetComplete() throws DataServicesException;

    public boolean restoreFromCache(int page) throws DataServicesException;
}
