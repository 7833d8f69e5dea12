package com.selnolia.api.appservices.productService;

/**
 * A product-service bean that list beans sort: the sort method and direction are set on each
 * element before the list is sorted through compareTo.
 */
public interface IComparableBean extends Comparable
{
    public static final Integer SORT_BY_NAME = new Integer(0);
    public static final Integer SORT_BY_PRICE = new Integer(1);
    public static final Integer SORT_BY_SEQUENCE_ID = new Integer(2);

    void setSortMethod(Integer sortMethod);

    Integer getSortMethod();

    void setAscending(Boolean ascending);

    Boolean getAscending();
}
