/*
 * Assembles a query from a first where clause with an integer operator, subqueries, value-list
 * comparisons, and joins of two queries or a list under an integer conjunction; a query can also
 * be freed, reset or printed for a connection.
 */
package com.selnolia.api.dataservices;

import java.io.PrintStream;
import java.util.List;

public interface IDsQuery {
    public void setFirstWhereClause(String leftOperand, int operator, Object rightOperand);

    public void setSubQuery(String leftOperand, String leftOp, String rightOperand, IDsQuery
      subQuery, boolean isUserSql, int operator,
                            String conjunctionString);

    public void addListComparison(String leftOperand, int dataType, List newValueList);

    public void joinQueries(IDsQuery leftQuery, int conjunction, IDsQuery rightQuery);

    public void joinQueryList(int conjunction, List valueList);

    public void freeQuery(IDsQuery query);

    public void reset();

    public void debugPrint(String dbConnection, PrintStream out);
}
