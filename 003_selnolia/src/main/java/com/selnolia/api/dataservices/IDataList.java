package com.selnolia.api.dataservices;

/**
 * A list of data beans with a paging API inherited from IPageNavigate and
 * methods to define the sort order.
 */
public interface IDataList extends IData, IPageNavigate {
    public void freeCache();

    /**
     * Query.prepareBeanOrderBy calls clearSort, then addSort once per sort definition, in order.
     */
    public void addSort(String sortBy, boolean desc);

    public void insertSort(String sortBy, boolean desc);

    public void clearSort();
}
