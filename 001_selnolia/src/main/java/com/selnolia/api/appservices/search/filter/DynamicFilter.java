package com.selnolia.api.appservices.search.filter;

import java.io.IOException;
import java.util.BitSet;

import org.apache.lucene.index.IndexReader;

/**
 * A refine filter: the documents that have one value (or one level of a path of values) in a
 * field, with the keys of the filters one level below it.
 */
public interface DynamicFilter
{
    String getID();

    /** The matching documents, by document number. */
    BitSet bits(IndexReader indexReader) throws IOException;

    void addChildKey(String childKey);
}
