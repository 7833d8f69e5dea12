package com.selnolia.dataservices;

import com.selnolia.api.dataservices.IDsMetadata;

import java.util.Iterator;
import java.util.Vector;

public class DsMetadataList extends Vector {
    /**
     * Appends a field to this list.
     * 
     * @param field
     *            the field to add
     * @return true if field added, false otherwise
     */
    public synchronized boolean addField(DsMetaField field) {
        return super.add(field);
    }

    /**
     * Appends a root header to this metalist.
     * 
     * @param parentHdr
     *            The header to be added.
     * @return true if the header was added, false otherwise.
     */
    public synchronized boolean addRootHdr(DsMetaHdr parentHdr) {
        Iterator metaIter = null;
        DsMetadata meta = null;
        DsMetadataList inclList = null;

        // If the lookup returns null, iterator() throws and the header is not appended.
        inclList = DsUtil.getMetaListForBean(parentHdr.getName());
        metaIter = inclList.iterator();
        while (metaIter.hasNext()) {
            meta = (DsMetadata) metaIter.next();
        }

        return super.add(parentHdr);
    }

    /**
     * Appends an included header to this metalist.
     * 
     * @param parentHdr
     *            The header to be added.
     * @param overrides
     *            the overrides for the included header.
     * @return true if the header was added, false otherwise.
     */
    public synchronized boolean addIncludedHdr(DsMetaHdr parentHdr, String overrides) {
        Iterator metaIter = null;
        DsMetadata meta = null;
        DsMetadataList inclList = null;

        // As in addRootHdr, a null lookup result throws before the header is appended.
        inclList = DsUtil.getMetaListForBean(parentHdr.getName());
        metaIter = inclList.iterator();
        while (metaIter.hasNext()) {
            meta = (DsMetadata) metaIter.next();
        }

        return super.add(parentHdr);
    }

    /**
     * Appends the specified parents to the metalist.
     * 
     * @param parentList
     *            a list of metadata representing the parents of the current list.
     * @return true if parents were added, false otherwise.
     */
    public synchronized boolean addParents(DsMetadataList parentList) {
        Iterator metaIter = null;
        boolean status = true;

        // Elements are appended in parentList order. On a failed add the method stops and returns
        // false, and the elements already appended stay in the list.
        metaIter = parentList.iterator();
        while (metaIter.hasNext()) {
            status = super.add(metaIter.next());
            if (!status) {
                return false;
            }
        }

        return true;
    }

    /*****
     * search for and return a field in this list based on the field name=fname
     ********************************************************/
    public IDsMetadata get(String fname) {
        Iterator metaIter = null;
        IDsMetadata meta = null;

        // Linear scan: the first element whose equals(fname) is true wins, and null is returned
        // when none match. Every element must be an IDsMetadata or the cast throws
        // ClassCastException.
        metaIter = iterator();
        while (metaIter.hasNext()) {
            meta = (IDsMetadata) metaIter.next();
            if (meta.equals(fname))
                return meta;
        }

        return null;
    }
}
