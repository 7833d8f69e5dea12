package com.selnolia.api.dataservices;

import java.io.PrintStream;

/**
 * Interface provides methods to perform a update operation using a IDsQuery Object.
 */

public interface IDsUpdate {

    /**
     * Operation codes 1 to 3. ERASE is its own code here, not a combination of UPDATE and DELETE
     * as in the metadata flags.
     */
    public static final int UPDATE = 1;
    public static final int DELETE = 2;
    public static final int ERASE = 3;

    public void addFieldUpdate(String fieldName, int dataType, Object fieldValue);

    public void persist() throws DataServicesException;

    public void debugPrint(String indent, PrintStream out);

    public void debugPrintSql(String dbConnection, PrintStream out) throws
      DataServicesException;
}
