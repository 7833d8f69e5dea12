/*
 * Controller for the campaign list page that builds a data-services query from the request, runs
 * it through the campaign manager and keeps the result in the session. Pre-processing reads the
 * search, sort and operation parameters into fields; processing handles deletes and then copies
 * those values back into request attributes. restoreAndCacheList picks a query through
 * initiateSearch and works out the sort order. It then stores the query and the sort field in the
 * session so the next request can reuse them, and saves the fetched list under the Campaign.List
 * key, where retrieveListFromCache finds it.
 */
package com.selnolia.reference.apps.mktMgr.campaigns.controller;

import com.selnolia.api.apps.mktMgr.campaigns.CampaignException;
import com.selnolia.api.apps.mktMgr.campaigns.ICampaignMgr;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.dataservices.SortDefinition;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccCampaignList;
import com.selnolia.bean.simple.IDataCampaignList;
import com.selnolia.reference.apps.common.controller.PaginatedListController;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class handles Search, Show All, Paginate, and Sort on the Campaign
 * Listing Page.
 */
public class CampaignListController extends PaginatedListController {

    /**
     * Echoes the current search and sort state to the page so the next request can send it back as
     * parameters.
     */
    protected void setSearchListAttributes() {
        request.setAttribute("sortIndex", sortByField);
        request.setAttribute("ascending", ascending);
        request.setAttribute("SEARCH_FIELD", searchField);
        request.setAttribute("SEARCH_FIELD_VALUE", searchFieldValue);
    }

    protected void getSearchListAttributes() {

        searchField = request.getParameter("SEARCH_FIELD");
        searchFieldValue = request.getParameter("SEARCH_FIELD_VALUE");
        sortByField = request.getParameter("sortIndex");
        String asc = request.getParameter("ascending");
        operation = request.getParameter("operation");

        // The search value is trimmed so surrounding spaces neither pass the empty checks nor
        // reach the query; ascending stays null when no parameter is sent.
        if (searchFieldValue != null) {
            searchFieldValue = searchFieldValue.trim();
        }
        if (asc != null) {
            ascending = new Boolean(asc);
        }

    }

    protected IDsQuery initiateSearch() throws ICCException {

        // A cached query is reused for a request with no operation and for SORTING, so paging and
        // re-sorting keep the last search. MINI_SEARCH, SHOW_ALL and ADV_SEARCH build a new query.
        // Any other value, or a missing cache, falls back to the show-all query, which is null.
        IDsQuery cachedQuery = getDsQueryFromCache("Campaign.ListQuery");

        if (cachedQuery != null && (operation == null || operation.equals("SORTING"))) {
            return cachedQuery;
        } else if (operation != null) {
            if (operation.equals("MINI_SEARCH")) {
                return prepareMiniSearchQuery();
            } else if (operation.equals("SHOW_ALL")) {
                return prepareShowAllQuery();
            } else if (operation.equals("ADV_SEARCH")) {
                return prepareAdvSearchQuery();
            }
        }

        return prepareShowAllQuery();
    }

    protected IDataList restoreAndCacheList() throws ICCException {

        IDsQuery dsQuery = initiateSearch();
        // The old list is dropped from the session before the query runs, so if the fetch below
        // fails, no list remains under this key.
        session.removeAttribute("Campaign.List");

        // With no sort field, the list sorts by ExecutionDate descending. On SORTING, sending the
        // column already stored as the sort field flips the direction, and any other column starts
        // ascending. For example, with Name stored, sending Name with ascending true gives false,
        // while sending another column gives true.
        if (sortByField == null || sortByField.trim().equals("")) {
            ascending = new Boolean(false);
            sortByField = "ExecutionDate"; // Default sorting column
        } else if (operation != null && operation.equals("SORTING")) {
            if (sortByField.equals(getSortField("Campaign.ListQuery"))) {
                ascending = swap(ascending);
            } else {
                ascending = new Boolean(true);
            }
        }

        // Ties are broken by ExecutionDate in the same direction. When ExecutionDate is already
        // the main key, ties are broken by status code descending and then by Name in the chosen
        // direction.
        Vector sort = new Vector();
        sort.add(new SortDefinition(sortByField, ascending.booleanValue()));
        if (!"ExecutionDate".equals(sortByField)) {
            sort.add(new SortDefinition("ExecutionDate", ascending.booleanValue()));
        }
        else {
            sort.add(new SortDefinition("CampaignStatusCode", false));
            sort.add(new SortDefinition("Name", ascending.booleanValue()));
        }

        DataContext dc = new DataContext();
        dc.setNumPerPage(getDefaultPageSize());

        // The previous cached query is freed only when it is a different object; a reused cached
        // query is the same object and is stored again below, so it must not be freed.
        IDsQuery previousQuery = getDsQueryFromCache("Campaign.ListQuery");
        if (previousQuery != null && previousQuery != dsQuery) {
            QueryHelper.freeQuery(previousQuery);
        }
        setDsQueryToCache("Campaign.ListQuery", dsQuery);
        // The sort field is stored so the next SORTING request can tell whether the same column
        // was sent again.
        setSortFieldToCache("Campaign.ListQuery",sortByField);
        request.setAttribute("operation", operation);

        ICampaignMgr iCampaignMgr;
				try {
					iCampaignMgr = (ICampaignMgr) OMWrapper.getObject(ICampaignMgr.class);
					// The page size comes from getDefaultPageSize; a CampaignException from the
					// manager is rethrown as an ICCException.
					IAccCampaignList campaignList = iCampaignMgr.getCampaignList(dc, dsQuery, sort);
					session.setAttribute(getListKey(), campaignList);
					return (IDataCampaignList) campaignList;
				} catch (CampaignException e) {
					throw new ICCException(e);
				}
    }

    protected String getSortField(String cacheString){
      // The session key is the cache string with Campaign.SortBy appended, for example
      // Campaign.ListQueryCampaign.SortBy, matching setSortFieldToCache.
      return (String) session.getAttribute(cacheString +"Campaign.SortBy");
    }

    protected Boolean swap(Boolean asc){
      // Inverts the direction; null yields false.
      if (asc != null){
        return new Boolean(!asc.booleanValue());
      }
      else {
        return new Boolean(false);
      }
    }

    protected String getListKey() {
        return "Campaign.List";
    }

    /**
     * Implement any page specific pre-processing
     */
    protected void doControllerSpecificPreProcessing() throws ICCException {
        getSearchListAttributes();
    }

    /**
     * Implement any page specific processing
     */
    protected void doControllerSpecificProcessing() throws ICCException {

        // DELETE reads CampaignKey from the request and passes the cached list to the manager; a
        // missing or non-numeric key makes the Long constructor throw NumberFormatException. The
        // search attributes are set afterwards for every operation.
        if (operation != null && operation.equals("DELETE")) {
            Long campaignKey = new Long(request.getParameter("CampaignKey"));
            ICampaignMgr campaignMgr = (ICampaignMgr)OMWrapper.getObject(ICampaignMgr.class);
            IDataList cl = retrieveListFromCache();
            try {
              campaignMgr.deleteCampaign((IAccCampaignList) cl, campaignKey);
            } catch (CampaignException e) {
              throw new ICCException(e);
            }
        }

        setSearchListAttributes();
    }


    protected IDataList retrieveListFromCache() {
        // Returns whatever restoreAndCacheList last stored, or null when nothing is stored under
        // the list key.
        IAccCampaignList list = (IAccCampaignList)session.getAttribute(getListKey());
        return (IDataCampaignList) list;
    }


	    private void setDsQueryToCache(String cacheString, IDsQuery query) {
	        // Queries are cached in the session under the given key, so each session keeps its own
	        // last search.
	        session.setAttribute(cacheString, query);
	    }


	    private void setSortFieldToCache(String cacheString, String searchField){
	      session.setAttribute(cacheString+"Campaign.SortBy", searchField);
	    }


	    private IDsQuery getDsQueryFromCache(String cacheString )  {
	        IDsQuery dq =  (IDsQuery) session.getAttribute(cacheString);
	        return dq;
	    }


    /**
     * This method handles the Mini Search.
     *
     * @return
     * IDsQuery
     */
    protected IDsQuery prepareMiniSearchQuery() {

        IDsQuery query = null;

        // At most one search field matches, so at most one branch builds the query; an unknown
        // field or an empty value returns null, the same query prepareShowAllQuery gives.
        if (searchField != null && searchFieldValue != null && !searchFieldValue.equals("")) {

            if ("NAME".equals(searchField) && searchFieldValue != null && !searchFieldValue.equals("")) {
                query = QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS_IGNORE_CASE, searchFieldValue);
            }

            if ("EXECUTION_PERIOD".equals(searchField) && searchFieldValue != null && !searchFieldValue.equals("")) {
                // The value is a period code, and parseInt throws NumberFormatException for
                // non-numeric input. Codes 0 to 3 keep the start at now and move the end forward
                // to 23:59:59.000 of the target day. Codes 4 to 6, and any other code, keep the
                // end at now and move the start back to midnight. For example, code 1 ends the
                // range 30 days from today at 23:59:59.
                int period = Integer.parseInt(searchFieldValue);
                Timestamp startDate = new Timestamp(System.currentTimeMillis());
                Timestamp endDate = new Timestamp(System.currentTimeMillis());
                GregorianCalendar gc = new GregorianCalendar();

                if (period == 0) {  			//next week
                    gc.add(Calendar.DAY_OF_MONTH, 7);
                    gc.set(Calendar.HOUR_OF_DAY, 23);
                    gc.set(Calendar.MINUTE, 59);
                    gc.set(Calendar.SECOND, 59);
                    gc.set(Calendar.MILLISECOND, 0);
                    endDate = new Timestamp(gc.getTime().getTime());

                } else if (period == 1) {    	// next month
                    gc.add(Calendar.DAY_OF_MONTH, 30);
                    gc.set(Calendar.HOUR_OF_DAY, 23);
                    gc.set(Calendar.MINUTE, 59);
                    gc.set(Calendar.SECOND, 59);
                    gc.set(Calendar.MILLISECOND, 0);
                    endDate = new Timestamp(gc.getTime().getTime());
                }
                else if (period == 2) {    	// next three months
                    gc.add(Calendar.DAY_OF_MONTH, 90);
                    gc.set(Calendar.HOUR_OF_DAY, 23);
                    gc.set(Calendar.MINUTE, 59);
                    gc.set(Calendar.SECOND, 59);
                    gc.set(Calendar.MILLISECOND, 0);
                    endDate = new Timestamp(gc.getTime().getTime());
                }
                else if (period == 3) {    	// next year
                    // Adding one YEAR keeps the month and day, so the window is a calendar year
                    // rather than a fixed number of days.
                    gc.add(Calendar.YEAR, 1);
                    gc.set(Calendar.HOUR_OF_DAY, 23);
                    gc.set(Calendar.MINUTE, 59);
                    gc.set(Calendar.SECOND, 59);
                    gc.set(Calendar.MILLISECOND, 0);
                    endDate = new Timestamp(gc.getTime().getTime());
                }
                else if (period == 4) {
                    gc.add(Calendar.DAY_OF_MONTH, -7);
                    gc.set(Calendar.HOUR_OF_DAY, 0);
                    gc.set(Calendar.MINUTE, 0);
                    gc.set(Calendar.SECOND, 0);
                    gc.set(Calendar.MILLISECOND, 0);
                    startDate = new Timestamp(gc.getTime().getTime());
                }
                else if (period == 5) {
                    gc.add(Calendar.DAY_OF_MONTH, -30);
                    gc.set(Calendar.HOUR_OF_DAY, 0);
                    gc.set(Calendar.MINUTE, 0);
                    gc.set(Calendar.SECOND, 0);
                    gc.set(Calendar.MILLISECOND, 0);
                    startDate = new Timestamp(gc.getTime().getTime());
                }
                else if (period == 6) {
                    gc.add(Calendar.DAY_OF_MONTH, -90);
                    gc.set(Calendar.HOUR_OF_DAY, 0);
                    gc.set(Calendar.MINUTE, 0);
                    gc.set(Calendar.SECOND, 0);
                    gc.set(Calendar.MILLISECOND, 0);
                    startDate = new Timestamp(gc.getTime().getTime());
                }
                else {    					//last year
                    gc.add(Calendar.YEAR, -1);
                    gc.set(Calendar.HOUR_OF_DAY, 0);
                    gc.set(Calendar.MINUTE, 0);
                    gc.set(Calendar.SECOND, 0);
                    gc.set(Calendar.MILLISECOND, 0);
                    startDate = new Timestamp(gc.getTime().getTime());
                }

                // Both bounds are inclusive: GE on the start and LE on the end.
                query = QueryHelper.newWhereClause("ExecutionDate", DsQueryOperators.GE, startDate);
                query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "ExecutionDate", DsQueryOperators.LE, endDate);
            }

            if ("MAILING_LIST".equals(searchField) && searchFieldValue != null && !searchFieldValue.equals("")) {
                query = QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS_IGNORE_CASE, searchFieldValue);
                // The mailing-list name clause is wrapped first in a MailingList subquery on
                // MailingListKey and then in a CampaignXMailingList subquery on CampaignKey.
                query = QueryHelper.newSubQuery("MailingListKey", "MailingList", query);
                query = QueryHelper.newSubQuery("CampaignKey","CampaignXMailingList",query);
            }
            if ("EMAIL_ADDRESS".equals(searchField) && searchFieldValue != null && !searchFieldValue.equals("")) {
            	query = QueryHelper.newWhereClause("EmailAddress", DsQueryOperators.EQUALS_IGNORE_CASE, searchFieldValue);
            	query = QueryHelper.newSubQuery("CampaignKey","CampaignRecipient","CampaignKey",query);
            }
           if ("STATUS".equals(searchField) && searchFieldValue != null && !searchFieldValue.equals("")) {
                // The status value must parse as a long, or the Long constructor throws
                // NumberFormatException.
                query = QueryHelper.newWhereClause("CampaignStatusCode", DsQueryOperators.EQUALS, new Long(searchFieldValue));
            }
        }
        return query;
    }

    /**
     * Returns no query, so the default list shows all campaigns.
     */
    protected IDsQuery prepareShowAllQuery() {
        IDsQuery query = null;
        return query;

    }

    /**
     * This method handles the Advanced Search.
     *
     * @return
     * IDsQuery
     */
    protected IDsQuery prepareAdvSearchQuery() {

        IDsQuery query = null;
        // This CampaignKey clause is always present and gives the later conditions a query to AND
        // onto, so each optional criterion can be added without checking whether it is the first.
        query = QueryHelper.newWhereClause("CampaignKey", DsQueryOperators.NOT_EQUALS, "NULL");

        String name = request.getParameter("NAME");
        if (name != null && !name.trim().equals("")) {
            query = QueryHelper.addWhereClause(query,DsQueryOperators.AND,"Name", DsQueryOperators.EQUALS_IGNORE_CASE, name.trim());
        }

        String mailingList = request.getParameter("MAILING_LIST");
        if (mailingList != null && !mailingList.trim().equals("")) {
            IDsQuery query1 = QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS_IGNORE_CASE, mailingList);
            query1 = QueryHelper.newSubQuery("MailingListKey", "MailingList", query1);
            query1 = QueryHelper.newSubQuery("CampaignKey","CampaignXMailingList",query1);
            query = QueryHelper.joinWhereClauses(query,DsQueryOperators.AND,query1);
        }

        String emailAddress = request.getParameter("EMAIL_ADDRESS");
        if (emailAddress != null && !emailAddress.trim().equals("")) {
            IDsQuery query2 = QueryHelper.newWhereClause("EmailAddress", DsQueryOperators.EQUALS_IGNORE_CASE, emailAddress);
            query2 = QueryHelper.newSubQuery("CampaignKey","CampaignRecipient","CampaignKey",query2);
            query = QueryHelper.joinWhereClauses(query,DsQueryOperators.AND,query2);
        }

        String mm = request.getParameter("CampaignStartDateMonth");
        String dd = request.getParameter("CampaignStartDateDate");
        String yy = request.getParameter("CampaignStartDateYear");
        if (mm != null && !mm.trim().equals("")) {
          // The date is used only when the month is non-blank. Day and year are then parsed
          // without checks, and the month goes straight to GregorianCalendar, which counts months
          // from 0, so 0 means January. The start is midnight of that day.
          int month = Integer.parseInt(mm);
          int day = Integer.parseInt(dd);
          int year = Integer.parseInt(yy);
          Timestamp startDate = new Timestamp(new GregorianCalendar(year,month,day,0,0,0).getTime().getTime());

          query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "ExecutionDate", DsQueryOperators.GE, startDate);
        }

        mm = request.getParameter("CampaignEndDateMonth");
        dd = request.getParameter("CampaignEndDateDate");
        yy = request.getParameter("CampaignEndDateYear");
        if (mm != null && !mm.trim().equals("")) {
          int month = Integer.parseInt(mm);
          int day = Integer.parseInt(dd);
          int year = Integer.parseInt(yy);
          // The end runs to 23:59:59 of the chosen day, with the same month numbering, so the LE
          // bound covers that whole day up to its last second.
          Timestamp endDate = new Timestamp(new GregorianCalendar(year,month,day,23,59,59).getTime().getTime());

          query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "ExecutionDate", DsQueryOperators.LE, endDate);
        }
        return query;
    }


    private static final Logger log = LogManager.getLogger(CampaignListController.class);

    // Search values
    protected String searchField = null;
    /**
     * Filled by getSearchListAttributes from request parameters on each request and read by the
     * query builders; restoreAndCacheList also changes sortByField and ascending.
     */
    protected String searchFieldValue =null;
    protected String sortByField = null;
    protected Boolean ascending = null;
    protected String operation = null;
}
