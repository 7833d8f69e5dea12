/*
 * Converts bills of material between XML and ILineItemContainer. Stores them under a Long
 * configuration key inside a transaction the caller supplies, restores them by that key, and
 * builds comparisons between two containers.
 */
package com.selnolia.api.appservices.configuredItem;

import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.ObjMgrException;

/**
 * Reads, writes and stores configured items (bills of material).
 */
public interface IConfiguredItem {

    ILineItemContainer parse(String xml) throws ICCException;

    String toXML(ILineItemContainer container, String encoding) throws ICCException;

    String toXMLElement(ILineItemContainer container) throws ICCException;

    /**
     * Returns the new key that persist, remove and restore take later.
     */
    Long persistNew(ITransaction transaction, ILineItemContainer container, String type) throws ConfiguredItemException;

    void persist(ITransaction transaction, Long configurationKey, ILineItemContainer container, String type) throws ConfiguredItemException;

    void remove(ITransaction transaction, Long configKey) throws ConfiguredItemException;

    /**
     * Unlike the three writes, this takes no transaction.
     */
    ILineItemContainer restore(Long configKey) throws ConfiguredItemException;

    IBomComparator buildComparison(ILineItemContainer source, ILineItemContainer target) throws ObjMgrException;
}
