/*
 * Builds a tree of cached Lucene filters from the indexed terms of one field and serves them by
 * key. The constructor walks every term of the field and splits each value on the delimiter into
 * path segments. It creates one CachedDynamicFilter per new segment, links it under its parent
 * segment and records first segments as tops. Each filter stores its bitset of matching documents
 * in the shared cache map, and flush clears that map together with the tree. Subclasses supply the
 * refinement logic over these filters.
 */
package com.selnolia.appservices.search.filter;

import com.selnolia.api.appservices.search.SearchResult;
import com.selnolia.api.appservices.search.SearchTerm;
import com.selnolia.api.appservices.search.exception.SearchException;
import com.selnolia.api.appservices.search.filter.DynamicFilter;
import com.selnolia.api.appservices.search.filter.RefineFilterContext;
import com.selnolia.api.appservices.search.filter.RefineFilterSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;

public abstract class BaseRefineFilterSet implements RefineFilterSet {

    private static final Logger log = LogManager.getLogger(BaseRefineFilterSet.class);
    
    protected final String fieldName;
    protected final String delimiter;
    /**
     * Shared with every CachedDynamicFilter built here; each filter stores its bitset under its
     * own key.
     */
    protected final Map cache;
    
    //the 1st level of refine filters
    protected final List tops;
    
    //refineKey to RefineFilter
    protected final Map filterMap;
    
    //depth of refine tree
    protected final int depth;
    
    protected final boolean skipNonFilter;

    /**
     * Builds the whole tree at construction, running one index search for each distinct segment.
     */
    public BaseRefineFilterSet(String fieldName, String delimiter, IndexReader indexReader, Map cache, int depth, boolean skipNonFilter) throws SearchException {
        this.fieldName = fieldName;
        this.delimiter = delimiter;
        this.cache = cache;
        
        tops = new ArrayList();
        filterMap = new HashMap();
        this.depth = depth;
        this.skipNonFilter = skipNonFilter;

        build(indexReader, getTops());
    }
    
    public abstract List getRefineFilters(List sourceFilters, SearchResult result, Integer refineLimit, Boolean onlyResolved) throws SearchException;
    
    /**
     * Returns filters in the order their top keys were first met during build.
     */
    public synchronized List getFirstLevelDynamicFilters() throws SearchException {
        List toReturn = new ArrayList();
        for (int i = 0; i < getTops().size(); i++) {
            DynamicFilter f = getDynamicFilterInternal((String)getTops().get(i));
            toReturn.add(f);
        }

        return toReturn;
    }

    public synchronized DynamicFilter getDynamicFilter(String key) throws SearchException {
        return getDynamicFilterInternal(key);
    }
    
    public String getID() {
        return getFieldName();      //this can be confusing
    }
    
    public String getType() {
        return getFieldName();
    }

    public String getKeyDelimiter(){
        return delimiter;
    }

    /**
     * Returns the filter count from before the clear. Clearing the shared cache also drops the
     * bitsets of any filter objects still held elsewhere, so their bits method then returns null.
     * The tree is not rebuilt here.
     */
    public synchronized int flush() throws SearchException {
        int count = getDynamicFilterCountInternal();
        tops.clear();
        filterMap.clear();
        getCache().clear();
        return count;
    }
    public synchronized int getDynamicFilterCount() throws SearchException {
        return getDynamicFilterCountInternal();
    }

    public String getFieldName() {
        return fieldName;
    }
    
    protected String getDelimiter() {
        return delimiter;
    }
    
    protected List getTops() {
        return tops;
    }
    
    protected Map getCache() {
        return cache;
    } 
    
    protected Map getFilterMap() {
        return filterMap;
    }
    
    protected int getDynamicFilterCountInternal() {
        return getFilterMap().size();
    }
    
    protected DynamicFilter getDynamicFilterInternal(String key) {
        return (DynamicFilter)getFilterMap().get(key);
    }
    
    protected void putDynamicFilterInternal(String key, DynamicFilter filter) {
        getFilterMap().put(key, filter);
    }
    
    /**
     * Starts at the first term of the field and stops at the first term of another field, relying
     * on the index keeping terms ordered by field, then text.
     */
    protected void build(IndexReader indexReader, List tops) throws SearchException {
        try {
            SearchTerm st = new SearchTerm();
            st.setFieldName(getFieldName());

            int ii = 0;
            TermEnum en = indexReader.terms(new Term(getFieldName(), ""));

            try {
            while (en.term() != null && getFieldName().equals(en.term().field())) {
                Term t = en.term();
                String value = t.text();
                log.debug(""+(ii++)+":\t\t"+t.text());
                if(getDelimiter() != null) {
                    String[] split = value.split(getDelimiter());
                    int count = split.length;
                    String term = "";
                    String parent = null;
                    for (int i=0;i<count;i++) {
                        String key = split[i];
                        term += key;
                        if (i != count -1) {
                            term += delimiter;
                        }

                        DynamicFilter xf = getDynamicFilterInternal(key);
                        if (xf == null) {
                            // The shared SearchTerm is changed for each segment; the filter's
                            // constructor copies the value at once, so reusing it does not affect
                            // earlier filters.
                            st.setValue(term + "*");
                            xf = new CachedDynamicFilter(key, st, indexReader, getCache());
                            putDynamicFilterInternal(key, xf);
                            // Only the first segment has no parent, so only it becomes a top. A
                            // child is attached to its parent's filter, which exists because the
                            // parent segment was handled in the previous pass of the loop.
                            if(parent == null) {
                                log.debug("top filter: " + key + ", cardinality: " +
                                          xf.bits(null).cardinality());

                                tops.add(key);
                            }else{
                                log.debug("build filter: " + xf.getID() +
                                          ", cardinality: " + xf.bits(null).cardinality());

                                getDynamicFilterInternal(parent).addChildKey(key);
                            }
                        } else {
                            log.debug("existed key: " + xf.getID());
                        }

                        // Set even when the filter already existed, so the next segment is linked
                        // under this one.
                        parent = key;
                    }
                } else {
                        // With no delimiter, each term value gets its own flat filter on the exact
                        // value, with no tops or children, and an existing key is replaced.
                        st.setValue(value);
                        DynamicFilter xf = new CachedDynamicFilter(value, st, indexReader, getCache());
                        putDynamicFilterInternal(value, xf);
                }
                en.next();
            }
            } finally {
                en.close();
            }
        } catch (Exception e) {
            // Any failure, including one while building a single filter, ends the build and leaves
            // the filters made so far in place.
            throw new SearchException(e);
        }
    }

    protected abstract RefineFilterContext[] getRefineFilterContexts(List sourceFilters) throws SearchException;

}
