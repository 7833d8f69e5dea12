/*
 * Runs its query once, at construction, and keeps the set of matching document numbers in a map
 * supplied by the caller, under its ID. Later calls to bits read that map and do not search again.
 * A list of child keys lets callers arrange these filters into a tree.
 */
package com.selnolia.appservices.search.filter;

import com.selnolia.api.appservices.search.SearchTerm;
import com.selnolia.api.appservices.search.exception.SearchException;
import com.selnolia.api.appservices.search.filter.DynamicFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.HitCollector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

public class CachedDynamicFilter implements DynamicFilter {

    private static final Logger log = LogManager.getLogger(CachedDynamicFilter.class);
    
    protected final String ID;
    protected final String type;
    protected final String value;
    protected final List childKeys;
    protected final Map cache;

    /**
     * Parses the term's value with the term's field as the default field and the standard
     * analyzer, then collects every hit. IOException and ParseException are rethrown as
     * SearchException.
     */
    public CachedDynamicFilter(String ID, SearchTerm term, IndexReader indexReader, Map cache) throws SearchException {
        try {
            this.ID = ID;
            this.cache = cache;

            type = term.getFieldName();
            value = term.getValue();

            log.debug("key: " + this.ID + " - term: " + term.getValue());

            QueryParser parser = new QueryParser(type, new StandardAnalyzer());
            Query query = parser.parse(value);
            
            // Sized to maxDoc so every document number the searcher can report fits.
            final BitSet bits = new BitSet(indexReader.maxDoc());
            IndexSearcher searcher = new IndexSearcher(indexReader);
            // mark every matching document
            searcher.search(query, new HitCollector() {
                public void collect(int i, float f) {
                    bits.set(i);
                }
            });
            
            // Replaces any bitset already cached under the same ID.
            this.cache.put(getID(), bits);

            childKeys = new ArrayList();
        } catch (IOException e) {
            throw new SearchException(e);
        } catch (ParseException e) {
            throw new SearchException(e);
        }
    }

    public String getID() {
        return ID;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    /**
     * Ignores the reader argument and returns the cached bitset, or null once that entry has been
     * removed from the cache.
     */
    public BitSet bits(IndexReader indexReader) throws IOException {
        return (BitSet)cache.get(getID());
    }

    public List getChildKeys() {
        return childKeys;
    }

    public void addChildKey(String childKey) {
        childKeys.add(childKey);
    }

}
