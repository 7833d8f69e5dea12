package com.selnolia.api.dataservices;

import com.selnolia.dataservices.DsQuery;

import java.util.List;

/**
 * Static builders for IDsQuery trees. Each builder puts its result in a newly allocated DsQuery
 * node, and the queries passed in become operands of that node.
 */
public class QueryHelper
{
/**
 * The private constructor means the class is used only through its static methods.
 */
private QueryHelper()
    {
    }


    /**
     * Builds a single comparison of the form elementName op value. The overload is chosen by the
     * static type of the argument, so a List held in an Object variable comes here rather than to
     * the List overload.
     */
    public static IDsQuery newWhereClause( String elementName,
                                           int    op,
                                           Object value )
    {

        IDsQuery newQuery = new DsQuery();

        newQuery.setFirstWhereClause( elementName, op, value );

        return( newQuery );

    }

    /**
     * Builds a list comparison through addListComparison. Callers must declare the argument as a
     * List to reach this overload.
     */
    public static IDsQuery newWhereClause( String elementName,
                                           int    op,
                                           List   values )
    {

        IDsQuery newQuery = new DsQuery();

        newQuery.addListComparison( elementName, op, values );

        return( newQuery );

    }


  //---------------------------------------------------------------------------
  /**
   * Does nothing.
   */
  //---------------------------------------------------------------------------
    public static void  freeQuery( IDsQuery query )
    {
    }

  //---------------------------------------------------------------------------
  /**
   * new subquery that uses "IN" operator
   */
  //---------------------------------------------------------------------------
    public static IDsQuery  newSubQuery( String       elementName,
                                         String       subqueryDataObjName,
                                         IDsQuery    subquery )
    {

      // Passes no return element, showInactive false and no hint. The result is the same code-12
      // subquery that the six-argument form builds.
      return( newSubQuery( elementName, subqueryDataObjName,
                           null, subquery, false, null ) );

    }

  //---------------------------------------------------------------------------
  /**
   * new subquery with a return element that uses "IN" operator
   */
  //---------------------------------------------------------------------------
    public static IDsQuery  newSubQuery( String     elementName,
                                         String     subqueryDataObjName,
                                         String     returnElement,
                                         IDsQuery   subquery )
    {


      // Same as the three-argument form except that returnElement is kept.
      return( newSubQuery( elementName, subqueryDataObjName,
                           returnElement, subquery, false, null ) );

    }

  //---------------------------------------------------------------------------
  /**
   * New subquery.  Performs the functionality of:
   * <pre>
   *  select [headerElem_name]
   *    from [dataObj]
   *   where [mainQuery: ...]
   *     and [returnElement && showinactive: ...]
   *     and [headerElem_name] in (
   *           select [returnElem]
   *             from [dataObj]
   *            where [subQuery: ...]
   *         )
   * </pre>
   *
   * @param   elementName name of element in main header element
   * <p>        that will be linked with inner query.
   * @param   subqueryDataObjName type of object (bean) in subquery
   * @param   returnElement the element name in the subquery that relates
   * <p>  to the headerElem
   * @param   subquery the subquery
   * @param   showInactive whether inactive records are included
   * @param   queryHint query hints, for DB specific query performance tuning
   *
   */
  //---------------------------------------------------------------------------
    public static IDsQuery  newSubQuery( String       elementName,
                                         String       subqueryDataObjName,
                                         String       returnElement,
                                         IDsQuery    subquery,
                                         boolean      showInactive,
                                         String       queryHint )
    {
      // 12 is the kind code that every IN-form builder in this class passes. The seven-argument
      // overload with useExists false passes the same code, so both paths build identical nodes.
      IDsQuery newQuery = new DsQuery();

      newQuery.setSubQuery( elementName, subqueryDataObjName,
                            returnElement, subquery, showInactive,
                            12,
                            queryHint );

      return( newQuery );

    }

    //---------------------------------------------------------------------------
    /**
     * New subquery.  Performs the functionality of:
     * <pre>
     *  select [headerElem_name]
     *    from [headerElem_table]
     *   where [mainQuery: ...]
     *     and [returnElement && showinactive: ...]
     *     and [headerElem_name] in (
     *           select [returnElem]
     *             from [dataObj]
     *            where [subQuery: ...]
     *         )
     * </pre>
	 * The parameter 'useExists' selects whether an "IN" or an "EXISTS"
	 * version of the query is built.
	  *
     * @param   elementName name of element in header element
     * <p>        that will be linked with inner query.
     * @param   subqueryDataObjName type of object (bean) in subquery
     * @param   returnElement the element name in the subquery that relates
     * <p> to the headerElem
     * @param   subquery the subquery
     * @param   showInactive whether inactive records are included
     * @param   queryHint query hints, for DB specific query performance tuning
     * @param   useExists Whether the subquery should be performed with the ANY operator
     * <p> or the Exists Operator
     */
      //---------------------------------------------------------------------------
        public static IDsQuery  newSubQuery( String       elementName,
                                             String       subqueryDataObjName,
                                             String       returnElement,
                                             IDsQuery    subquery,
                                             boolean      showInactive,
                                             String       queryHint,
                                             boolean 		useExists)
        {
          IDsQuery newQuery = new DsQuery();
          // useExists changes only the kind code, 16 instead of 12. Every other argument passes
          // through unchanged.
          if ( useExists )
          	newQuery.setSubQuery( elementName, subqueryDataObjName,
                            returnElement, subquery, showInactive,
                            16,
                            queryHint );
          else
          	newQuery.setSubQuery( elementName, subqueryDataObjName,
                            returnElement, subquery, showInactive,
                            12,
                            queryHint );
          return( newQuery );
        }

    public static IDsQuery  newSubQuery( String       elementName,
                                         String       subqueryDataObjName,
                                         String       returnElement,
                                         IDsQuery    subquery,
                                         boolean      showInactive )
    {
      // Passes a null hint, so this ends in the six-argument form with code 12.
      return( newSubQuery( elementName, subqueryDataObjName,
                           returnElement, subquery, showInactive, null ) );
    }


  //---------------------------------------------------------------------------
  /**
   * Identical to method newSubQuery ( above ), but items in set returned
   * are removed from query result. Performs functionality of
   * <pre>
   *  select [headerElem_name]
   *    from [dataObj]
   *   where [prevQuery: ...]
   *     and [this.X]
   *     and [headerElem_name] not in (
   *
   *        select [returnElem_id]
   *          from [dataObj]
   *         where [subQuery: ...]
   *           and [returnElement && showinactive: ...]
   *     )
   * </pre>
   *
   * Generates a Where Clause that will exclude results where comparison
   * "Not In" query is true.
   */
  //---------------------------------------------------------------------------
    public static IDsQuery  newNotInSubQuery( String      elementName,
                                              String      subqueryDataObjName,
                                              String      returnElement,
                                              IDsQuery   query,
                                              boolean     showInactive )
    {
      // 13 is the NOT IN kind code. The six-argument overload also passes 13 when useExists is
      // false. Neither NOT IN builder accepts a query hint.
      IDsQuery newQuery = new DsQuery();
      newQuery.setSubQuery( elementName, subqueryDataObjName,
                            returnElement, query, showInactive,
                            13, null );
      return( newQuery );

    }

  //---------------------------------------------------------------------------
  /**
   * 	  This method is a version of the newNotInSubQuery() method found above.
   *    It allows the applying user to specify which type of subquery to use,
   *    an EXISTS or an ANY subquery.  Again the subquery is performed using the
   *    NOT EXISTS operator, or the NOT IN operator.
   *
   *  @param   elementName name of element in header element
   *  <p>        that will be linked with inner query.
   *  @param   subqueryDataObjName type of object (bean) in subquery
   *  @param   returnElement the element name in the subquery that relates
   *  <p> to the headerElem
   *  @param   query the subquery
   *  @param   showInactive whether inactive records are included
   *  @param   useExists Whether the subquery should be performed with the NOT EXISTS operator
   *  <p> or the Not IN operator.
   */
  //---------------------------------------------------------------------------
    public static IDsQuery  newNotInSubQuery( String       elementName,
                                              String       subqueryDataObjName,
                                              String       returnElement,
                                              IDsQuery    query,
                                              boolean      showInactive,
                                              boolean 		useExists)
    {
      IDsQuery newQuery = new DsQuery();
      // 17 replaces 13 only when useExists is true.
      if (useExists)
		newQuery.setSubQuery( elementName, subqueryDataObjName,
                            returnElement, query, showInactive,
                            17, null );
		else
		newQuery.setSubQuery( elementName, subqueryDataObjName,
                            returnElement, query, showInactive,
                            13, null );

      return( newQuery );

    }


  //---------------------------------------------------------------------------
  /**
   * Take two queries, and join them together as
   *  "prevQuery" <i>op</i> "nextNode"
   * Method will create a new IDsQuery whose result will contain
   * the join of previous and next queries.
   * <p> join with QueryOperatorTypes.AND or QueryOperatorTypes.OR
   *
   * If either query is null, the other one is returned.
   *
   * @param   prevQuery  first query
   * @param   op         operator (QueryOperatorTypes.AND, QueryOperatorTypes.OR)
   * @param   nextQuery  next node to attach
   *
   * @return       new query
   */
  //---------------------------------------------------------------------------
    public static IDsQuery  joinWhereClauses( IDsQuery prevQuery,
                                              int    op,
                                              IDsQuery nextQuery )
    {
      IDsQuery newQuery;


      // A null operand makes the other argument the result as the same object, not wrapped in a
      // new node. If both are null, the result is null. Changing the returned query therefore
      // changes the one the caller passed in.
      if ( prevQuery == null )
        return( nextQuery );

      if ( nextQuery == null )
        return( prevQuery );

      // A join node is built only when both operands are present.
      newQuery = new DsQuery();
      newQuery.joinQueries( prevQuery, op, nextQuery );

      return( newQuery );

    }

  //---------------------------------------------------------------------------
  /**
   * Takes a list of IDsQuery, and will join the lists on
   * the given logical operator
   */
  //---------------------------------------------------------------------------
    public static IDsQuery  joinWhereClauses( int     op,
                                              List    list )
    {
      // Unlike the two-query form, this has no null shortcut and always returns a new node. A null
      // or empty list is handled entirely by joinQueryList.
      IDsQuery newQuery = new DsQuery();

      newQuery.joinQueryList( op, list );

      return( newQuery );

    }

    public static IDsQuery  addWhereClause( IDsQuery        prevQuery,
                                            int          op,
                                            String         elementName,
                                            int          compOp,
                                            Object          value )
    {
 
      // With no prevQuery, op is unused. A List value goes to the List overload of
      // newWhereClause and any other value to the Object overload.
      if ( prevQuery == null )
        return ( value instanceof List ? newWhereClause( elementName, compOp, (List)value )
                                       : newWhereClause( elementName, compOp, value ) );

      IDsQuery nextQuery = new DsQuery();
      // A List value goes to addListComparison. Any other value, including null, goes to
      // setFirstWhereClause.
      if ( value instanceof List)
        nextQuery.addListComparison( elementName, compOp, (List)value);
      else
        nextQuery.setFirstWhereClause( elementName, compOp, value );
      IDsQuery newQuery = new DsQuery();
      newQuery.joinQueries( prevQuery, op, nextQuery );

      return( newQuery );

    }

  //---------------------------------------------------------------------------
  /**
   * Add a subquery to a node, used "IN" operator
   */
  //---------------------------------------------------------------------------
    public static IDsQuery  addSubquery( IDsQuery          prevQuery,
                                         int          op,
                                         String         elementName,
                                         String         dataObjectName,
                                         IDsQuery      subquery )
    {

      // With no prevQuery, op is unused and the result matches the three-argument newSubQuery.
      if ( prevQuery == null )
        return( newSubQuery( elementName, dataObjectName, subquery ) );

      IDsQuery nextQuery = new DsQuery();

      // These are the same arguments that newSubQuery would pass: no return element, showInactive
      // false, kind 12 and no hint.
      nextQuery.setSubQuery( elementName, dataObjectName, null, subquery,
                             false, 12, null );

      IDsQuery newQuery = new DsQuery();

      newQuery.joinQueries( prevQuery, op, nextQuery );

      return( newQuery );

    }

  //---------------------------------------------------------------------------
  /**
   * Add a subquery to a node, used "IN" operator
   */
  //---------------------------------------------------------------------------
    public static IDsQuery  addSubquery( IDsQuery          prevQuery,
                                         int          op,
                                         String         elementName,
                                         String         dataObjectName,
                                         String         returnElement,
                                         IDsQuery      subquery )
    {

      // With no prevQuery, op is unused and the result matches the four-argument newSubQuery.
      if ( prevQuery == null )
        return( newSubQuery( elementName, dataObjectName, returnElement,
                subquery ) );

      IDsQuery nextQuery = new DsQuery();

      // Matches the four-argument newSubQuery: showInactive false, kind 12 and no hint.
      nextQuery.setSubQuery( elementName, dataObjectName, returnElement, subquery,
                             false, 12, null );

      IDsQuery newQuery = new DsQuery();

      newQuery.joinQueries( prevQuery, op, nextQuery );

      return( newQuery );

    }

};
