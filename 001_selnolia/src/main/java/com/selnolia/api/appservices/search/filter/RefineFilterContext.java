package com.selnolia.api.appservices.search.filter;

/**
 * What a refine filter set is asked for: the filters a page wants counted against a search result.
 */
public interface RefineFilterContext
{
}
