/*
 * Serves a paginated list of one segment's members, using the published-member list bean when
 * MemberType is "PublishedMember" and the calculated-member list bean otherwise.
 * restoreAndCacheList loads the segment and maps the page's search and sort fields to bean fields.
 * It then builds a query on the segment key, restores the chosen bean through a DataContext capped
 * by a preference, and stores both the list and its query in the session. retrieveListFromCache
 * later reads the list back from the session under the same key. Both paths call loadSegmentInfo
 * first, because it sets segmentMemberType and segmentKey from the request.
 */
package com.selnolia.reference.apps.customerSegmentation.controller;

import com.selnolia.api.appservices.customerSegmentation.ISegment;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.IDataSegmentationCalcMembersInfoList;
import com.selnolia.bean.simple.IDataSegmentationPublishMembersInfoList;
import com.selnolia.bean.simple.SegmentationCalcMembersInfoListBean;
import com.selnolia.bean.simple.SegmentationPublishMembersInfoListBean;
import com.selnolia.reference.apps.common.controller.PaginatedListController;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SegmentationMembersListController extends PaginatedListController
{
    protected ISegment segment = null;
    /**
     * Set by loadSegmentInfo from the MemberType parameter; "PublishedMember" selects the publish
     * list bean and any other value selects the calc list bean.
     */
    protected String segmentMemberType = null;
    /**
     * Assigned only when the request carries SegmentKey; otherwise it keeps its earlier value.
     */
    protected Long segmentKey = null;

    private static final Logger log = LogManager.getLogger(SegmentationMembersListController.class);

    // Return the list from cache
    protected IDataList retrieveListFromCache()
    {

        try
        {
            // Called here to set segmentMemberType, which chooses the cast below; an ICCException
            // from loading the segment is ignored, so the cached list is still returned.
            loadSegmentInfo();
        }
        catch (ICCException e)
        {
        }
        // Only this exact value reads the published-member list; any other member type reads the
        // calc list from the same session key.
        if (segmentMemberType.equals("PublishedMember"))
        {
            IDataSegmentationPublishMembersInfoList segmentMemberList = (IDataSegmentationPublishMembersInfoList) session
                    .getAttribute(getListKey());
            return segmentMemberList;

        }
        else
        {
            IDataSegmentationCalcMembersInfoList segmentMemberList = (IDataSegmentationCalcMembersInfoList) session
                    .getAttribute(getListKey());
            return segmentMemberList;
        }
    }

    // Return a unique key that is used to retrieve the list from cache
    protected String getListKey()
    {
        // Both list kinds share this one key, so restoring either kind replaces whichever list was
        // cached before.
        return "SegmentMembersList";
    }

    // Creates the list, restores it and then adds it to the
    // Session under the SegmentMembersList key.
    
    protected IDataList restoreAndCacheList() throws ICCException
    {
        // Load segment information
        loadSegmentInfo();
        // When Init is "true" the bean is created and cached but never sorted or restored, so it
        // stays empty.
        String init = request.getParameter("Init");
        String sortByField = request.getParameter("SortBy");
        String ascending = request.getParameter("Ascending");
        String searchField = request.getParameter("SEARCH_FIELD");
        String searchFieldValue = request.getParameter("SEARCH_FIELD_VALUE");
        request.setAttribute("SEARCH_FIELD", searchField);
        request.setAttribute("SEARCH_FIELD_VALUE", searchFieldValue);
        // Page field names are mapped to bean field names for both search and sort: Profile
        // becomes PartnerName and UserName becomes UserLogin.
        if (searchField != null && searchField.equals("Profile"))
        {
            searchField = "PartnerName";
        }
        if (sortByField != null && sortByField.equals("Profile"))
        {
            sortByField = "PartnerName";
        }
		if (searchField != null && searchField.equals("UserName"))
        {
            searchField = "UserLogin";
        }
        if (sortByField != null && sortByField.equals("UserName"))
        {
            sortByField = "UserLogin";
        }
        
        IDsQuery query = QueryHelper.newWhereClause("SegmentKey", DsQueryOperators.EQUALS, segmentKey);
        // A missing or blank sort field falls back to UserLogin ascending, overriding any
        // Ascending parameter.
        if (sortByField == null || sortByField.trim().equals(""))
        {
            ascending = "true";
            sortByField = "UserLogin";
        }
        String sort = request.getParameter("OP");
        // A Sort request without SegmentKey reuses the query saved by the previous restore; the
        // search field is dropped because that saved query already holds the search clause, which
        // would otherwise be added twice.
        if (sort != null && sort.equals("Sort") && request.getParameter("SegmentKey") == null
                && session.getAttribute("SegmentMemberListQuery") != null)
        {
            query = (IDsQuery) session.getAttribute("SegmentMemberListQuery");
            searchField = null;
        }
        boolean bAscending = false;
        // Any Ascending value other than "true" (case ignored), including null, sorts descending.
        if ("true".equalsIgnoreCase(ascending))
        {
            bAscending = true;
        }

        if (searchField != null)
        {
            query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, searchField, DsQueryOperators.EQUALS_IGNORE_CASE, searchFieldValue);
        }

        // The preference must hold an integer string or this throws NumberFormatException; the
        // value caps both total and paginated results.
        Integer maxCount = new Integer(LegacyPreferences.getString("Segmentation.maximumSegmentMembersInfoShowed"));
        request.setAttribute("maxCount", maxCount);
        int pageSize = getDefaultPageSize();
        DataContext dc = new DataContext();
        dc.disableAccessCheck();
        dc.setMaxResults(maxCount);
        dc.setMaxPaginatedResults(maxCount);
        dc.setNumPerPage(pageSize);

        if (segmentMemberType.equals("PublishedMember"))
        {
            IDataSegmentationPublishMembersInfoList segmentMemberList = null;
            segmentMemberList = (IDataSegmentationPublishMembersInfoList) OMWrapper
                    .getObject(SegmentationPublishMembersInfoListBean.class);

            if (!"true".equals(init))
            {
                segmentMemberList.addSort(sortByField, bAscending);
                segmentMemberList.restore(dc, query);

            }
            // The query is saved even when Init skipped the restore, so a later Sort request can
            // reuse it.
            session.setAttribute("SegmentMemberListQuery", query);
            request.setAttribute("Init", init);
            session.setAttribute(getListKey(), segmentMemberList);
            return segmentMemberList;

        }
        else
        {
            IDataSegmentationCalcMembersInfoList segmentMemberList = (IDataSegmentationCalcMembersInfoList) OMWrapper
                    .getObject(SegmentationCalcMembersInfoListBean.class);

            if (!"true".equals(init))
            {
                segmentMemberList.addSort(sortByField, bAscending);
                segmentMemberList.restore(dc, query);

            }
            session.setAttribute("SegmentMemberListQuery", query);
            request.setAttribute("Init", init);
            session.setAttribute(getListKey(), segmentMemberList);
            return segmentMemberList;

        }
    }

    /**
     * Load segment information from DB based on given segment key.
     * 
     * 
     * @throws ICCException
     */
    protected void loadSegmentInfo() throws ICCException
    {
        String sKey;
        // MemberType is read on every call and copied to the request for the page.
        segmentMemberType = request.getParameter("MemberType");
        request.setAttribute("MemberType", segmentMemberType);        
        sKey = request.getParameter("SegmentKey");
        // Without SegmentKey nothing is loaded; a non-numeric key throws NumberFormatException
        // rather than ICCException.
        if (sKey != null)

        {
            try
            {
                segmentKey = new Long(sKey);
                ISegment segment = (ISegment) OMWrapper.getObject(ISegment.class);
                segment.loadSegment(segmentKey);

                // Only the local segment is placed on the request for the page.
                request.setAttribute("Segment", segment);
            }
            catch (SelnoliaException e)
            {
                throw new ICCException(e);
            }
        }
    }

}
