package com.selnolia.apps.invoicing.bizAPI;

import com.selnolia.api.apps.commerce.query.ICommerceQuery;
import com.selnolia.api.apps.commerce.query.ICommerceQueryDateField;
import com.selnolia.api.apps.commerce.query.ICommerceQueryPartnerUserInfo;
import com.selnolia.api.apps.commerce.query.ICommerceQuerySortField;
import com.selnolia.api.apps.invoicing.IInvoice;
import com.selnolia.api.apps.invoicing.IInvoiceFactory;
import com.selnolia.api.apps.invoicing.InvoiceException;
import com.selnolia.api.apps.invoicing.ResultListParams;
import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.IAccInvoice;
import com.selnolia.bean.simple.IAccInvoiceChange;
import com.selnolia.bean.simple.IAccInvoiceCreate;
import com.selnolia.bean.simple.IAccInvoiceLineItemHistList;
import com.selnolia.bean.simple.IAccLightWeightInvoiceList;
import com.selnolia.bean.simple.IRdInvoiceList;
import com.selnolia.bean.simple.IRdOrderShipmentUpdate;
import com.selnolia.bean.simple.InvoiceBean;
import com.selnolia.bean.simple.InvoiceLineItemHistListBean;
import com.selnolia.bean.simple.InvoiceListBean;
import com.selnolia.bean.simple.LightWeightInvoiceBean;
import com.selnolia.bean.simple.LightWeightInvoiceListBean;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <code> InvoiceFactory <code>
 */
public class InvoiceFactory implements IInvoiceFactory {
  // Logger
  private static final Logger log = LogManager.getLogger(InvoiceFactory.class);

  // Invoice Resource Bundle
  private ResourceBundle invoiceBundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.invoicing.InvoiceResourceBundle");


  //=======================================================================
  //========================== Constructors ===============================
  //=======================================================================

  public InvoiceFactory() {
  }

  /**
   *  A method to return an object that implements IInvoiceFactory.
   *
   *  @return             an IInvoiceFactory object
   */
  public static IInvoiceFactory getInvoiceFactory() {
    // Returns null when the object manager fails, so callers must check the result.
    try {
      return (InvoiceFactory)OMWrapper.getObject(InvoiceFactory.class);
    }
    catch (ICCException icce) {
      log.debug("Object Manager unable to create an InvoiceFactory");
      return null;
    }
  }


  //=======================================================================
  //========================= Create Methods  ==============================
  //=======================================================================

  /**
    *  createInvoiceFromShipment generates an IAccInvoice object from a shipment update produced by IRdSubscriber.
    *
    *  @param sub an produced by IRdSubscriber
    *  @return an IAccInvoice object
    *  @exception InvoiceException if the Invoice cannot be generated
    */
  public IAccInvoice createInvoiceFromShipment(IRdOrderShipmentUpdate sub, IOrder iOrd) throws InvoiceException {

    try {
      // All three create methods report failure with the same CMGT_INVOICE_CREATE_XML_FAILED
      // message, whichever creation path was taken.
      Invoice invBizObj = (Invoice)OMWrapper.getObject(Invoice.class);
      return invBizObj.createInvoiceFromShipment(sub, iOrd);
    }
    catch (ICCException e) {
      throw new InvoiceException(invoiceBundle.getString("CMGT_INVOICE_CREATE_XML_FAILED"), e);
    }
  }

  /**
   * <code> createXMLInvoice </code> - Create an invoice from a bean
   * @param        inBean  - an <code>InvoiceCreate</code> bean object
   * @param        userKey - a <code>Long</code> of the user that created
   * the invoice.
   * @return       an <code>IAccInvoice</code> object
   */
  public IAccInvoice createXMLInvoice(IAccInvoiceCreate inBean, Long userKey) throws InvoiceException {

    try {
      Invoice temp = (Invoice)OMWrapper.getObject(Invoice.class);
      IAccInvoice invoice = temp.createXMLInvoice(inBean, userKey);

      return invoice;
    }
    catch (ICCException e) {
      throw new InvoiceException(invoiceBundle.getString("CMGT_INVOICE_CREATE_XML_FAILED"), e);
    }
  }

  /**
   * <code> createInvoiceFromUI </code> - Create an invoice from the interface
   * @param        inBean  - an <code>InvoiceCreate</code> bean object
   * @param        userKey - a <code>Long</code> of the user that created
   * the invoice.
   * @return       an <code>IAccInvoice</code> object
   */
  public IAccInvoice createInvoiceFromUI(IAccInvoiceCreate inBean, Long userKey) throws InvoiceException{

    try {
      Invoice invBizObj = (Invoice)OMWrapper.getObject(Invoice.class);
      IAccInvoice invoice = invBizObj.commonCreateInvoice(inBean, userKey);

      return invoice;
    }
    catch (ICCException e) {
      throw new InvoiceException(invoiceBundle.getString("CMGT_INVOICE_CREATE_XML_FAILED"), e);
    }

  }


  /**
   * <code> changeXMLInvoice </code> - Change an invoice from a bean
   * @param        inBean  - an <code>InvoiceChange</code> bean object
   * @param        userKey - a <code>Long</code> of the user that changed
   * the invoice.
   * @return       an <code>IAccInvoice</code> object
   */
  public IAccInvoice changeXMLInvoice(IAccInvoiceChange inBean, Long userKey) throws InvoiceException{

    // getInvoice(Long) always returns an Invoice, so this cast holds. Lookup failures propagate
    // from it as InvoiceException.
    Invoice temp  = (Invoice) getInvoice(inBean.getInvoiceKey());
    IAccInvoice invoice = temp.changeXMLInvoice(inBean, userKey);

    return invoice;
  }


  //=======================================================================
  //======================== Getter Methods =============================
  //=======================================================================

  /**
   * <code>getInvoice(IAccInvoice iab)</code> - return an <code>Invoice</code> object
   * @param      iab - a <code>InvoiceBean<code> object
   * @return     an <code>Invoice<code> object
   */
  public Invoice getInvoice (IAccInvoice iab) throws InvoiceException {
    try {
      // iab must be an InvoiceBean. Any other IAccInvoice implementation fails the cast with
      // ClassCastException, not InvoiceException.
      return (Invoice)OMWrapper.getObject(Invoice.class, (InvoiceBean)iab);
    }
    catch (ICCException e) {
      throw new InvoiceException(invoiceBundle.getString("CMGT_INVOICE_RESTORE_FAILED"), e);
    }
  }

  /**
   * <code>getInvoice</code> - a method to return the invoice,
   * given the invoice key
   * @param       iKey an <code>InvoiceKey<code> key object
   */
  public IInvoice getInvoice (Long iKey) throws InvoiceException {
    try {
       // Create the bean
       InvoiceBean ib = (InvoiceBean)OMWrapper.getObject(InvoiceBean.class);

       // The bean is restored by its key before it is wrapped, with a default DataContext.
       IDsQuery qry = QueryHelper.newWhereClause("InvoiceKey",
                      DsQueryOperators.EQUALS, iKey);
       ib.restore(new DataContext(), qry);
       return (Invoice)OMWrapper.getObject(Invoice.class, ib);
    }
     catch (ICCException e) {
       throw new InvoiceException(invoiceBundle.getString("CMGT_INVOICE_RESTORE_FAILED"), e);
     }
  }

  /**
   * <code>getInvoice</code> - a method to return the invoice,
   * given the invoice number
   * @param       invoiceNumber the invoice number
   */
  public IInvoice getInvoice (String invoiceNumber) throws InvoiceException {
    try {
      // Create a 'dummy' bean
      InvoiceBean ib = (InvoiceBean)OMWrapper.getObject(InvoiceBean.class);

      // Query based on the InvoiceNumber
      IDsQuery query = QueryHelper.newWhereClause("InvoiceNumber", DsQueryOperators.EQUALS, invoiceNumber);
      // The number lookup is also restricted to InvoiceTypeCode 10, so an invoice with the same
      // number but another type code is not found here.
      query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "InvoiceTypeCode", DsQueryOperators.EQUALS, new Long(10));
      // A null context is passed here, unlike the key lookup above, which passes a new
      // DataContext.
      ib.restore(null, query);

      return (Invoice)OMWrapper.getObject(Invoice.class, ib);
    } catch (ICCException e) {
      throw new InvoiceException(invoiceBundle.getString("CMGT_INVOICE_RESTORE_FAILED"), e);
    }
  }

  /**
    *  getInvoices retrieves a set of filtered invoices from the database
    *  as described by the incoming query.
    *
    *  @param query IDsQuery object describing the query filter
    *  @param rlp Contains sorting, max results, and num rows
    *  @return an IRdInvoiceList object
    *  @exception InvoiceException if th invoices cannot be retrieved
    */
  public IRdInvoiceList getInvoices(IDsQuery query, ResultListParams rlp) throws
      InvoiceException {

    try {
      InvoiceListBean list = (InvoiceListBean)OMWrapper.getObject(InvoiceListBean.class);

      if (rlp != null) {

        // -1 means no maximum was requested. Any other value, including 0, is set on the context
        // as given.
        if (rlp.maxResults != -1) {
          // If maxResults has been set then use it
          DataContext context = new DataContext();

          context.setMaxResults(rlp.maxResults);
          list.restore(context, query);
        }
        else {
          // Otherwise use DataServices' default
          list.restore(null, query);
        }
      }
      else {
        // If no maxResults is set use DataServices' default
        list.restore(null, query);
      }

      return list;
    }
    catch (ICCException e) {
      throw new InvoiceException(invoiceBundle.getString("CMGT_INVOICE_LIST_RESTORE_FAILED"), e);
    }
  }

  /**
   * <code> getInvoicesOwnedByUser </code> - a method to restore a list of
   * invoices owned by a particular user
   * @param        lOwnedByUserKey a <code>Long</code> of the order owner
   * @return       an <code>IAccLightWeightInvoiceList</code> object
   */
  public IAccLightWeightInvoiceList getInvoicesOwnedByUser(Long lOwnedByUserKey,
      ResultListParams rlp)
     throws InvoiceException {


    // A null key is rejected before any query is built.
    if (lOwnedByUserKey == null) {
      throw new InvoiceException(invoiceBundle.getString("CMGT_INVOICE_GET_ALL_INVOICES_BY_OWNER_FAILED"));
    }

    ArrayList queryElements = new ArrayList();

    // The caller's rlp is changed in place: a null sort field becomes DueDate and stays set after
    // return.
    if(rlp != null && ( rlp.sortByField==null) )
      // set Due Date as the default sort field
      rlp.sortByField = "DueDate";

    // Get the query object and add it to the list
    IDsQuery query  = null;
    query = QueryHelper.newWhereClause("OwnedBy",
            DsQueryOperators.EQUALS, lOwnedByUserKey);

    queryElements.add(query);

    // Now get the list of invoices
    IAccLightWeightInvoiceList list = getInvoiceList(query, rlp);


    // Free the query before you quit

    query.freeQuery(query);

    return list;
  }

  /**
   * <code> getInvoicesOwnedByPartner </code> - a method to restore a list of
   * invoices owned by a particular partner
   * @param        lOwnedByPartnerKey a <code>Long</code> of the order owner
   * @return       an <code>IAccLightWeightInvoiceList</code> object
   */
  public IAccLightWeightInvoiceList getInvoicesOwnedByPartner(Long lOwnedByPartnerKey,
      ResultListParams rlp)
     throws InvoiceException {


    if (lOwnedByPartnerKey == null) {
      throw new InvoiceException(invoiceBundle.getString("CMGT_INVOICE_GET_ALL_INVOICES_BY_PARTNER_FAILED"));
    }

    ArrayList queryElements = new ArrayList();

    if(rlp != null && ( rlp.sortByField==null) )
      // set Due Date as the default sort field
      rlp.sortByField = "DueDate";

    // Get the query object and add it to the list
    IDsQuery query  = null;
    query = QueryHelper.newWhereClause("PartnerKey",
            DsQueryOperators.EQUALS, lOwnedByPartnerKey);

    queryElements.add(query);

    // Now get the list of invoices
    IAccLightWeightInvoiceList list = getInvoiceList(query, rlp);


    // Free the query before you quit

    query.freeQuery(query);

    return list;
  }

  /**
    *  getInvoiceList retrieves a set of filtered invoices from the database
    *  as described by the incoming query.
    *
    *  @param query IDsQuery object describing the query filter
    *  @param rlp Contains sorting, max results, and num rows
    *  @return an IAccLightWeightInvoiceList object
    *  @exception InvoiceException if the invoices cannot be retrieved
    */
  public IAccLightWeightInvoiceList getInvoiceList(IDsQuery query, ResultListParams rlp)
    throws InvoiceException {
    // Defaults used when rlp is null: no sort, maximum -1 (replaced by 125 below) and page size
    // -1.
    String szSortField = null;
    boolean bSortOrder = false;
    int iMaxResults = -1;
    int iPaginationSize = -1;   

    if (rlp != null) {
      szSortField = rlp.sortByField;
      bSortOrder = rlp.bAscending;
      iMaxResults = rlp.maxResults;
      iPaginationSize = rlp.numRows;
    }

    try {

      // Create a list bean
      LightWeightInvoiceListBean list = (LightWeightInvoiceListBean)OMWrapper.getObject(LightWeightInvoiceListBean.class);

      // Calculate the sort order
      if (szSortField != null && szSortField.length() != 0) {
        // A null or empty sort field adds no sort.
        list.addSort(szSortField, bSortOrder);
      }

      DataContext context = new DataContext();
      
      // -1 caps the results at 125. Any other value, including 0, is used as given.
      if (iMaxResults == -1) {
        context.setMaxResults(125);        
      } else {
        context.setMaxResults(iMaxResults);        
      }
      // The database row limit comes from the widget preference, separately from the result
      // maximum. For example, with the default "25" and no rlp, DBResultLimit is 25 while
      // MaxResults is 125.
      context.setDBResultLimit( getNumRowsForWidgetQuery() );
      context.setNumPerPage(iPaginationSize);      
      
      LightWeightInvoiceBean foo = (LightWeightInvoiceBean) OMWrapper.getObject(LightWeightInvoiceBean.class);
      list.restore(context, query);
      return list;
    }
    catch (ICCException e) {
      throw new InvoiceException(invoiceBundle.getString("CMGT_INVOICE_LIST_RESTORE_FAILED"), e);
    }
  }

  /**
   * <code>getLists</code> - a method to fetch list, given an ICommerceQuery
   * @param commerceQuery an <code>ICommerceQuery object</code>
   * @param cacheID an <code> cacheID, generated by listPage </code>
   * @param maxResults an <code>int as usual</code>
   * @param paginationSize an <code>int as usual</code>
   * @returns an implementation of <code>IDataList</code>
   */
  public  IDataList getLists( ICommerceQuery commerceQuery,
                              String cacheID,
                              int maxResults,
                              int paginationSize )
                                    throws InvoiceException {
    // Each non-empty criterion adds one where clause, and all collected clauses are joined into a
    // single query below. The order of clauses follows the order of the maps' keys.
    try {

      // construct the IDsQuery from ICommerceQuery
      ArrayList queryElements = new ArrayList();
      IDsQuery query = null, dsQuery = null;

      // get the queries for dateFields
      ArrayList dateFields = commerceQuery.getDateFields();
      int noDateFields = dateFields.size();

      for( int i=0; i < noDateFields; i++ ) {
        ICommerceQueryDateField dateField = (ICommerceQueryDateField)dateFields.get(i);
        String dateFieldName = dateField.getDateFieldName();
        Timestamp startDate = dateField.getStartDate();
        Timestamp endDate = dateField.getEndDate();

        // A date field with a blank name is skipped even if it has dates. Each bound that is
        // present adds its own clause, so a field with only a start date adds one clause.
        if ( (dateFieldName != null) && (dateFieldName.trim().length() != 0) ) {

          // create startDate query
          if (startDate != null) {
            query = QueryHelper.newWhereClause( dateFieldName, DsQueryOperators.GE, startDate );
            queryElements.add(query);
          }

          // create endDate query
          if (endDate != null) {
            query = QueryHelper.newWhereClause( dateFieldName, DsQueryOperators.LE, endDate );
            queryElements.add(query);
          }
        }
      }

      // get additional SearchParameters HashMap and create queries
      HashMap additionalSrchParams = commerceQuery.getSearchParameters();
      // getSearchParameters must not return null. Unlike getDsQueries, its result is used without
      // a check.
      Set keys = additionalSrchParams.keySet();
      Iterator iter = keys.iterator();
      while( iter.hasNext() ) {
        String key = (String) iter.next();
        Object value = additionalSrchParams.get(key);

        // String values use a different comparison code from other values. A null value falls to
        // the non-string branch.
        if( (value != null) && (value instanceof String) ) {
          query = QueryHelper.newWhereClause(key, DsQueryOperators.EQUALS_IGNORE_CASE, value);
        }
        else {
          query = QueryHelper.newWhereClause(key, DsQueryOperators.EQUALS, value);
        }

        queryElements.add(query);
      }

      // get additional IDsQueries and add them to the list
      HashMap additionalQueries = commerceQuery.getDsQueries();
      if (additionalQueries != null) {
        keys = additionalQueries.keySet();
        iter = keys.iterator();
        while( iter.hasNext() ) {
          String key = (String) iter.next();
          IDsQuery dsQuery1 = (IDsQuery)additionalQueries.get(key);
          // Null entries in the query map are skipped. The map keys are only used to reach the
          // queries.
          if (dsQuery1 != null) {
            queryElements.add(dsQuery1);
          }
        }
      }

      // set the partner and user information
      ICommerceQueryPartnerUserInfo partnerUserInfo = commerceQuery.getPartnerUserInfo();
      // Trimming only decides whether a clause is added; the untrimmed value is what goes into the
      // clause.
      if (partnerUserInfo != null) {
        String partnerName = partnerUserInfo.getPartnerName();
        // construct partnerName query
        if ( (partnerName != null) && (partnerName.trim().length() != 0) ) {
          dsQuery = QueryHelper.newWhereClause("PartnerName", DsQueryOperators.EQUALS_IGNORE_CASE, partnerName);
          queryElements.add(dsQuery);
        }


        // construct partnerKeys query
        Long[] partnerKeys = partnerUserInfo.getPartnerKeys();
        // All partner keys go into one clause with a list value. For example, keys 5 and 9 make
        // one PartnerKey clause, not two.
        if ( (partnerKeys != null) && (partnerKeys.length != 0) ) {
          int noPartners = partnerKeys.length;
          ArrayList listOfPartnerKeys = new ArrayList(noPartners);
          for (int i=0; i <noPartners; i++) {
            listOfPartnerKeys.add(partnerKeys[i]);
          }
          dsQuery = QueryHelper.newWhereClause("PartnerKey", DsQueryOperators.EQUALS, listOfPartnerKeys);
          queryElements.add(dsQuery);
        }

        // construct userID query
        String userID = partnerUserInfo.getUserID();
        if ( (userID != null) && (userID.trim().length() != 0) ) {
          dsQuery = QueryHelper.newWhereClause("UserName", DsQueryOperators.EQUALS_IGNORE_CASE, userID);
          queryElements.add(dsQuery);
        }


        // construct the userKey query
        Long userKey = partnerUserInfo.getUserKey();
        if (userKey != null) {
          dsQuery = QueryHelper.newWhereClause("OwnedBy", DsQueryOperators.EQUALS, userKey);
          queryElements.add(dsQuery);
        }

        // construct the userFirstName query
        String userFirstName = partnerUserInfo.getUserFirstName();
        if ( (userFirstName != null) && (userFirstName.trim().length() != 0) ) {
          dsQuery = QueryHelper.newWhereClause("FirstName", DsQueryOperators.EQUALS_IGNORE_CASE, userFirstName);
          queryElements.add(dsQuery);
        }

        // construct the userLastName query
        String userLastName = partnerUserInfo.getUserLastName();
        if ( (userLastName != null) && (userLastName.trim().length() != 0) ) {
          dsQuery = QueryHelper.newWhereClause("LastName", DsQueryOperators.EQUALS_IGNORE_CASE, userLastName);
          queryElements.add(dsQuery);
        }
      }



      // now finally join all the query objects in the list and get the one final query
      query = null;

      // Several clauses are joined, a single one is used as is, and none leaves query null for
      // restore.
      if (queryElements.size() > 1) {
        query = QueryHelper.joinWhereClauses(DsQueryOperators.AND,queryElements);
      }
      else if (queryElements.size() == 1) {
        query = (IDsQuery)queryElements.get(0);
      }

      // now query is the final query to be applied

      // create listBean and set sort criteria
      IDataList list = commerceQuery.getListBean();
      // Sort fields are added in list order. A null list adds no sort.
      ArrayList sortFields = commerceQuery.getSortFields();

      // Now set the sorting criteria
      if (sortFields != null) {
        int noSortFields = sortFields.size();

        for (int i=0; i < noSortFields; i++ ) {
          ICommerceQuerySortField sortField = (ICommerceQuerySortField)sortFields.get(i);
          list.addSort(sortField.getSortField(), sortField.getSortOrder() );
        }
      }


      // DataContext setting - pagination and caching
      DataContext context = new DataContext();
      // Unlike getInvoiceList, maxResults and paginationSize are passed through with no 125
      // default and no database row limit.
      context.setCacheId(cacheID);

      context.setMaxResults(maxResults);

      context.setNumPerPage(paginationSize);

      list.restore(context, query);

      // free up the IDsQuery
      if (query != null) {
        // When exactly one clause was collected, this frees that clause itself, which may be an
        // IDsQuery taken from the caller's map.
        query.freeQuery(query);
      }
      return list;
    }
    catch (Exception e) {
      // Any exception, runtime ones included, is wrapped without a bundle message.
      throw new InvoiceException(e);
    }

  }


  /**
   * <code> getLineItemHistoryList </code> - a method to restore a list of
   * invoice line item history given an invoice line item
   * @param        query - IDsQuery containing search query string
   * @param        rlp  - Object containing pagination parameters
   * @return       an <code>IAccInvoiceLineItemHistList</code> object
   */
  public IAccInvoiceLineItemHistList getLineItemHistoryList(IDsQuery query, ResultListParams rlp)
     throws InvoiceException {

    String szSortField = null;
    boolean bSortOrder = false;
    int iMaxResults = -1;
    int iPaginationSize = -1;

    if (rlp != null) {
      szSortField = rlp.sortByField;
      bSortOrder = rlp.bAscending;
      iMaxResults = rlp.maxResults;
      iPaginationSize = rlp.numRows;
    }


    try {

      // Create a list bean
      InvoiceLineItemHistListBean list = (InvoiceLineItemHistListBean)OMWrapper.getObject(InvoiceLineItemHistListBean.class);


      // Now set the sorting criteria
      list.addSort(szSortField, bSortOrder);


      DataContext context = new DataContext();
      // Same 125 default as getInvoiceList, but no database row limit is set.
      if (iMaxResults == -1) {
        context.setMaxResults(125);
      } else {
        context.setMaxResults(iMaxResults);
      }

      context.setNumPerPage(iPaginationSize);
      list.restore(context, query);

      return list;
    }
    catch (ICCException e) {
      throw new InvoiceException(invoiceBundle.getString("CMGT_INVOICE_LINE_HISTORY_RESTORE_FAILED"), e);
    }
  }


  /**
    *  Returns the history for a specific invoice line item
    *
    *  @param lineKey Invoice line's key
    *  @return IAccInvoiceLineItemHistList
    *  @exception InvoiceException if the history cannot be retrieved
    */
  public IAccInvoiceLineItemHistList getLineItemHistoryList(Long lineKey) throws InvoiceException {

    // Sorted by UpdateDate with ascending false, at most 125 results and page size -1.
    String szSortBy = "UpdateDate";
    boolean bSortOrder = false;
    int iMaxResults = 125;
    int iPaginationSize = -1;

    IDsQuery query = QueryHelper.newWhereClause("InvoiceLineKey",
      DsQueryOperators.EQUALS, lineKey);
    ResultListParams rlp = new ResultListParams();
    rlp.sortByField = szSortBy;
    rlp.bAscending = bSortOrder;
    rlp.maxResults = iMaxResults;
    rlp.numRows = iPaginationSize;

    IAccInvoiceLineItemHistList list = getLineItemHistoryList(query, rlp);

    // The query is freed here because it was built here. The overload that takes a query leaves
    // freeing to its caller.
    query.freeQuery(query);

    return list;
 }

  //=======================================================================
  //======================= Miscellaneous Methods =========================
  //=======================================================================

  /**
    * <code> notifyByEmail </code> - The notifyByEmail method is used to
    * notify a user by email of an invoice.
    * @param cartKeys A <code>java.util.Vector</code>.
    * @param tfile A <code>String</code>.
    * @param subj A <code>String</code>.
    * @param from A <code>String</code>.
    * @param to A <code>String</code>.
    * @param cc A <code>String</code>.
    * @param memo A <code>String</code>.
    * @exception ICCException
    */
  public void notifyByEmail(Vector cartKeys, String tfile, String subj,
                            String from, String to, String cc ,
                            String memo) throws ICCException {
    try {
      InvoiceEmails.notifyByEmail(cartKeys,
                            tfile,  subj,
                            from,   to,
                            cc,     memo );
    }
    catch (ICCException e) {
    // Failures from InvoiceEmails are rethrown with the send-email-failed message.
    throw new InvoiceException(invoiceBundle.getString("CMGT_INVOICE_SEND_EMAIL_FAILED"), e);
    }

  }

  /**
   *  get the num rows to be returned for widget quieries
   *
   *  @return the number of rows
   */
  protected int getNumRowsForWidgetQuery() {

    // The preference is read as a string with default "25". A non-numeric value makes new Integer
    // throw NumberFormatException, which escapes getInvoiceList because only ICCException is
    // caught there.
    String numWidgetRows = LegacyPreferences.getString( "BusinessRule.C3_Orders.DBResultLimitWidgets", "25" );
    int numRows = new Integer(numWidgetRows).intValue();

    return numRows;
  }


}
