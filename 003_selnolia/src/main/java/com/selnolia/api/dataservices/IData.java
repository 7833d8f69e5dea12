/*
 * Declares the contract shared by data beans: overloads for restoring and persisting, delete,
 * erase and update calls including the WoRestore variants, bean copying, key generation, pruning,
 * metadata lookup, XML output and debug printing. Through ITransactionSupport each implementation
 * also reports its transaction bean and whether it is in a transaction. The setters, state
 * queries, getters and debug printers declare no checked exception, while the remaining operations
 * declare DataServicesException.
 */
package com.selnolia.api.dataservices;

import com.selnolia.api.xml.XMLWriter;

import java.io.PrintStream;

/**
 * Common methods of the data beans: restoring, persisting, deleting and copying them.
 */
public interface IData extends ITransactionSupport {
    public void restore(DataContext context, IDsQuery query) throws DataServicesException;

    public void persist(DataContext context) throws DataServicesException;

    public void setPartnerId(String partnerId);

    public void setDataContext(DataContext context);

    public void delete() throws DataServicesException;

    public void setQueryHint(String hint);

    public void erase() throws DataServicesException;

    public void deleteWoRestore() throws DataServicesException;

    public void eraseWoRestore() throws DataServicesException;

    public void updateWoRestore() throws DataServicesException;

    public boolean isPersistable();

    public boolean isRestorable();

    public boolean isDirty();

    public void generateKeys() throws DataServicesException;

    public void copyBean(IData SrcDataBean) throws DataServicesException;

    public void prune() throws DataServicesException;

    public void restore(int depth) throws DataServicesException;

    public void restore(int depth, boolean persist) throws DataServicesException;

    public void persist() throws DataServicesException;

    public void persist(boolean isUpdate) throws DataServicesException;

    /**
     * Declares no checked exception, so an implementation cannot let a checked SQL or I/O
     * exception escape and must handle it before returning.
     */
    public void debugPrintSql(DataContext context, IDsQuery query, String dbConnection,
                              PrintStream out);

    public void debugPrintPersistSql(DataContext context, PrintStream out, int depth);

    public void debugPrint(DataContext context, String prefix, PrintStream out);

    public IMetadata getMetadata(String fieldName);

    public boolean moreResults();

    public void add(IData bean) throws DataServicesException;

    public void printXML(XMLWriter writer) throws DataServicesException;

    public void restore() throws DataServicesException;

    public void copyBean(IData SrcData, boolean override) throws DataServicesException;

    /**
     * The widest copyBean overload, taking both a resetDirty flag and an override flag besides the
     * source bean.
     */
    public void copyBean(IData SrcData, boolean resetDirty, boolean override) throws DataServicesException;

    public String getBizobjName();
}
