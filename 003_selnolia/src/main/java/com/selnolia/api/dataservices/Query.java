package com.selnolia.api.dataservices;

import com.selnolia.dataservices.BusinessObject;
import com.selnolia.dataservices.DataListBean;
import com.selnolia.dataservices.DsElementIterator;
import com.selnolia.dataservices.QueryLeafNode;
import com.selnolia.dataservices.QueryLeftLeafNode;
import com.selnolia.dataservices.QuerySubTree;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class helps create a query. The Query supports a fairly limited number of
 * operations, based on the underlying toolkit's capability.
 *
 */
public class Query {
    /**
     * Constructor for creating the Query object. Pass in a vector of query fields to
     * create the query.
     *
     * @param fields the QueryField objects, which hold the query's WHERE clauses values.
     */
    public Query(Vector fields) {
        this(fields, "");
    }

    /**
     * Constructor for a query sorted in ascending order.
     *
     * @param fields the QueryField objects, which hold the query's WHERE clauses values.
     * @param sortBy the column to sort the query results on
     */
    public Query(Vector fields, String sortBy) {
        this(fields, sortBy, true);
    }

    /**
     * Full-blown constructor for the Query object.
     *
     * @param fields the QueryField objects, which hold the query's WHERE clauses values.
     * @param sortBy the column to sort the query results on
     * @param ascending true to sort in ascending order, false to sort in descending order
     */
    public Query(Vector fields, String sortBy, boolean ascending) {
        // The caller's Vector is kept by reference, not copied, so later changes to it show up in
        // this query.
        m_fields = fields;
        m_sortDefinitions = new Vector();
        m_sortDefinitions.addElement(new SortDefinition(sortBy, ascending));
    }

    /**
     * An empty sortList leaves no definitions, and getSortBy and isAscending then throw
     * ArrayIndexOutOfBoundsException. A null array throws NullPointerException here.
     */
    public Query(Vector fields, SortDefinition[] sortList) {
        m_fields = fields;
        m_sortDefinitions = new Vector();

        for (int idx = 0; idx < sortList.length; ++idx) {
            m_sortDefinitions.addElement(sortList[idx]);
        }

    }

    /**
     * Get a reference to the list of QueryField objects, which hold the query's WHERE clauses values.
     *
     * @return Vector of QueryField objects
     */
    public Vector getQueryFields() {
        return m_fields;
    }

    public int getOperator() {
        return m_operator;
    }

    /**
     * Get the column name in the query, by which the query results should be ordered.
     *
     * @return the column name to order the query's results by, or null if order is not important
     */
    public String getSortBy() {
        // Only the first definition is reported; any added later by addSort are not seen here.
        SortDefinition def = (SortDefinition) m_sortDefinitions.elementAt(0);

        return def.getSortBy();
    }

    /**
     * Appended after existing definitions, so it acts as a secondary sort in prepareBeanOrderBy.
     */
    public void addSort(String sortBy, boolean ascending) {
        m_sortDefinitions.addElement(new SortDefinition(sortBy, ascending));
    }

    /**
     * Get the query's sorting order, ascending or descending.
     *
     * @return true if sorting order is ascending, false for descending
     */
    public boolean isAscending() {
        SortDefinition def = (SortDefinition) m_sortDefinitions.elementAt(0);

        return def.getAscending();
    }

    /**
     * Creates one QuerySubTree per QueryField, appended in field order to m_subTrees, which is
     * cleared first.
     */
    private void expandFields() {
        m_subTrees.removeAllElements();
        Enumeration fields = m_fields.elements();

        while (fields.hasMoreElements()) {
            QueryField qf = (QueryField) fields.nextElement();
            QuerySubTree st = new QuerySubTree(qf);
            m_subTrees.addElement(st);
        }
    }

    public IDsQuery prepareDsQuery(IData bean) throws DataServicesException {
        return prepareDsQuery(bean, 0);
    }

    /**
     * andOr becomes the operator joining the top-level field expressions; the one-argument form
     * passes 0.
     */
    public IDsQuery prepareDsQuery(IData bean, int andOr) throws
      DataServicesException {
        IDsQuery query = null;
        m_operator = andOr;
        expandFields();
        query = prepareDsQueryExpression();

        // Only DataListBean beans get the sort order; other beans and null get none.
        if ((bean != null) && (bean instanceof DataListBean)) {
            prepareBeanOrderBy((IDataList) bean);
        }

        return query;
    }

    /**
     * Builds a left-nested join and consumes m_subTrees down to one entry. For subtrees A, B, C: C
     * is removed and A and B join first, giving (A op B) op C. With no subtrees the result is
     * null.
     */
    private IDsQuery prepareDsQueryExpression() throws
      DataServicesException {
        IDsQuery query = null;
        IDsQuery leftQuery = null;
        int length = m_subTrees.size();

        if (length <= 0) {
            return null;
        } else if (length == 1) {
            query = prepareDsQueryExpression((QuerySubTree) m_subTrees.firstElement());
        } else {
            query = prepareDsQueryExpression((QuerySubTree) m_subTrees.lastElement());
            m_subTrees.removeElementAt(length - 1);
            leftQuery = prepareDsQueryExpression();
            query = com.selnolia.api.dataservices.QueryHelper.joinWhereClauses(leftQuery,
              m_operator, query);
        }

        return query;
    }



    /**
     * Turns one subtree into a query. Either side may itself be a subtree, which is handled
     * recursively.
     */
    private IDsQuery prepareDsQueryExpression(QuerySubTree st) throws
      DataServicesException {
        String elemName = null;
        Object elemValue = null;
        IDsQuery query = null;

        int oper = st.getOperator();

        QueryLeafNode leftSubTree = st.getLeftSelnoliaNode();



        if (leftSubTree instanceof QuerySubTree) {
            query = prepareDsQueryExpression((QuerySubTree) leftSubTree);
        } else {
            QueryLeftLeafNode leftLeafNode = (QueryLeftLeafNode) leftSubTree;
            elemName = leftLeafNode.getKey();
        }

        QueryLeafNode rightSubTree = st.getRightSelnoliaNode();



        // A nested right side is joined to whatever the left side produced, using this node's
        // operator.
        if (rightSubTree instanceof QuerySubTree) {

            query = com.selnolia.api.dataservices.QueryHelper.joinWhereClauses(query,
              oper, prepareDsQueryExpression((QuerySubTree) rightSubTree));
        } else {
            // A leaf right side carries the comparison value in its name, which is paired with the
            // left key.
            elemValue = rightSubTree.getName();

            query = com.selnolia.api.dataservices.QueryHelper.newWhereClause(elemName,
              oper, elemValue);
        }

        return query;
    }

    private void prepareBeanOrderBy(IDataList bean) throws
      DataServicesException {
        DsElementIterator queryObjIterator = null;

        // Cleared first so that repeated calls do not stack duplicate sort columns on the bean.
        bean.clearSort();

        String sortBy = getSortBy();

        // A null first sort column skips all sorting, even if later definitions name columns.
        if (sortBy == null) {
            return;
        }

        Enumeration sort = m_sortDefinitions.elements();

        while (sort.hasMoreElements()) {
            SortDefinition def = (SortDefinition) sort.nextElement();
            bean.addSort(def.getSortBy(), def.getAscending());
        };
    }

    protected Vector m_fields = null;
    protected Vector m_sortDefinitions = null;
    private BusinessObject m_queryObj = null;

    private Vector m_subTrees = new Vector();

    private int m_operator = 0;
}
