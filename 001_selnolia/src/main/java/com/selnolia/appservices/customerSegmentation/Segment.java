package com.selnolia.appservices.customerSegmentation;

import com.selnolia.api.appservices.customerSegmentation.ISegment;
import com.selnolia.api.appservices.customerSegmentation.ISegmentLine;
import com.selnolia.api.appservices.customerSegmentation.ISegmentLineFactory;
import com.selnolia.api.appservices.customerSegmentation.IllegalStatusException;
import com.selnolia.api.appservices.customerSegmentation.NotUniqueException;
import com.selnolia.api.appservices.customerSegmentation.SegmentationEventListener;
import com.selnolia.api.appservices.customerSegmentation.SegmentationException;
import com.selnolia.api.appservices.customerSegmentation.SegmentationManager;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.AssignedSegmentUserListBean;
import com.selnolia.bean.simple.IDataAssignedSegmentUserList;
import com.selnolia.bean.simple.IDataSegment;
import com.selnolia.bean.simple.IDataSegmentBuild;
import com.selnolia.bean.simple.IDataSegmentBuildList;
import com.selnolia.bean.simple.IDataSegmentLine;
import com.selnolia.bean.simple.IDataSegmentLineList;
import com.selnolia.bean.simple.IDataSegmentList;
import com.selnolia.bean.simple.SegmentBean;
import com.selnolia.bean.simple.SegmentBuildBean;
import com.selnolia.bean.simple.SegmentBuildListBean;
import com.selnolia.bean.simple.SegmentLineListBean;
import com.selnolia.bean.simple.SegmentListBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.util.StorefrontConstants;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Segment class.
 * <P>An instance of this class represents a customer segment.</P>
 */
public class Segment implements ISegment {

	/**
	 * Creates an empty Segment object.
	 */
	public Segment() throws SegmentationException
    {
        try {
            segment = (IDataSegment)OMWrapper.getObject(SegmentBean.class);
        } catch (Exception ex) {
            throw (new SegmentationException(ex));
        }
    }

    /**
     * Creates a Segment object using the given IDataSegment and sets its information.
     * @param segment IDataSegment which information is to be copied in the new Segment object.
     */
    public Segment(IDataSegment segment)
    {
        // Keeps the given bean itself, so changes made through this Segment affect the caller's
        // object.
        this.segment = segment;
    }
    
    
    /**
     * Retrieves segment data by segment key.
     * @param segmentKey Key of Segment to be loaded.
     * @throws NoDataFoundException
     * @throws SegmentationException
     */
    public void loadSegment(Long segmentKey) throws NoDataFoundException, SegmentationException {
        try {
            // The key is set on the current bean, which is then filled from storage.
            // NoDataFoundException is rethrown unwrapped so callers can tell a missing segment
            // from other failures.
            segment.setSegmentKey(segmentKey);
            segment.restore(null, null);
        } catch (NoDataFoundException nex) {
            throw (nex);
        } catch (Exception ex) {
            throw (new SegmentationException(ex));
        }
    }
    
    /**
     * Retrieves segment data by segment name.
     * @param name Name of Segment to be loaded.
     * @throws NoDataFoundException
     * @throws SegmentationException
     */
    public void loadSegment(String name) throws NoDataFoundException, SegmentationException {
        try {
            // Same as loading by key, but the bean is looked up by its name.
            segment.setName(name);
            segment.restore(null,null);
        } catch (NoDataFoundException ndfe) {
            throw (ndfe);
        } catch (Exception ex) {
            throw (new SegmentationException(ex));
        }
    }
    
    /**
     * Sets segment data.
     * @param segment Segment data to be set.
     */
    public void setSegmentData(IDataSegment segment) {
        if (null == segment) {
            throw (new IllegalArgumentException("Argument cannot be null."));
        } else {
            this.segment = segment;
            // The cached lines belong to the previous bean, so they are dropped. getSegmentLines
            // returns null until loadSegmentLines runs again.
            this.segmentLines = null;
        }
    }
    
    /**
     * Retrieves segment data.
     */
    public IDataSegment getSegmentData() {
        return (segment);
    }
    
    /**
     * Inserts segment data to the database.
     */
    public void insertSegment() throws NotUniqueException, SegmentationException {
        IDataSegment seg = getSegmentData();
        // Only the type is required here. checkObject cannot be used because the key is not
        // assigned until persist.
        if ((seg == null) || (seg.getSegmentType() == null)) {
            throw new IllegalStateException("The Segment data has not been properly initialized yet.");
        }
        
        //check for unique name
        boolean unique = false;
        // Name check: a restore by name that finds a row means the name is taken. Only
        // NoDataFoundException marks the name as free, and any other failure aborts the insert.
        try {
            IDataSegment test = (IDataSegment)OMWrapper.getObject(SegmentBean.class);
            test.setName(seg.getName());
            test.restore(null, null);
        } catch (NoDataFoundException nex) {
            unique = true;
        } catch (Exception ex) {
            throw new SegmentationException(ex);
        }
        
        if(!unique) {
            throw new NotUniqueException("Segment name: " + seg.getName() + "is already in used.");
        }
        
        // The next calculation date is computed before persist so it is stored with the new row.
        // Status defaults to IN_CREATION only when unset, and the insert event is raised only
        // after persist succeeds.
        try {
            //Process Update Seq
            processUpdateFrequency();
            
            if (seg.getSegmentStatus() == null) {
                seg.setSegmentStatus(ISegment.STATUS_IN_CREATION);
            }
            seg.persist(null);
            SegmentationManager.getInstance().raiseEvent(SegmentationEventListener.SEGMENT_INSERTED, this);
        } catch (Exception e) {
            throw new SegmentationException(e);
        }
        
    }

    /**
     * Updates segment data to the database.
     */
    public void updateSegment() throws IllegalStatusException, NotUniqueException, SegmentationException {
        updateSegment(true);
    }

    protected void updateSegment(boolean storefrontSpecific) throws IllegalStatusException, NotUniqueException, SegmentationException {
        checkObject();
        try {
            processUpdateFrequency();
            
            IDataSegment seg = getSegmentData();
            seg.updateWoRestore();            
            DataContext dc = new DataContext();
            // With storefrontSpecific false, the access check is disabled and the storefront
            // filter is turned off, so the segment is written regardless of the current
            // storefront. The public updateSegment always keeps both.
            if (!storefrontSpecific) {
                dc.disableAccessCheck();
                dc.putProperty("StorefrontFilter", StorefrontConstants.STOREFRONT_FILTER_NONE);
            }
            seg.persist(dc);
            SegmentationManager.getInstance().raiseEvent(SegmentationEventListener.SEGMENT_UPDATED, this);
        } catch (Exception e) {
            throw new SegmentationException(e);
        }
    }

    
    /**
     * Deletes segment data.
     */
    public void deleteSegment() throws IllegalStatusException, SegmentationException {
        checkObject();
        try {
            IDataSegment seg = getSegmentData();
            
            //check for status
            if(!isDeleteAllowed())
            {
                throw new IllegalStatusException("Cannot delete a segment with status: " + seg.getSegmentStatus());
            }
            
            // Deletion is reached only for IN_CREATION or END_STATE. A segment that no longer
            // exists is ignored by the catch below, and no removal event is raised in that case.
            seg.eraseWoRestore();
            seg.persist(null);
            SegmentationManager.getInstance().raiseEvent(SegmentationEventListener.SEGMENT_REMOVED, this);
        } catch (NoDataFoundException ndfex) {
            //ignore if segment doesnt exist
        } catch (Exception e) {
            throw new SegmentationException(e);
        }

    }

    /**
     * Check if segment data is effective.
     * <P>
     *     Currently always returns false.
     * </P>    
     * @return true if segment is effective, false otherwise.
     */
    public boolean isEffective() throws SegmentationException {
        // Still throws IllegalStateException for a segment that is not initialized, though the
        // result is always false.
        checkObject();
        getSegmentData();
        return(false);
    }

    /**
     * Check if the status change from and to parameter is allowed.
     * @param fromStatus Current status.
     * @param toStatus To be to status.
     * @return true if status change is allowed, false otherwise.
     */
    public boolean isStatusChangeAllowed(Long fromStatus, Long toStatus) {
        Long[] allowed = (Long[]) allowedTransitions.get(fromStatus);
        for (int i=0; ((allowed != null) && (i < allowed.length)); i++) {
            if (allowed[i].equals(toStatus)) {
                return (true);
            }
        }
        return (false);
    }

    /**
     * Check if the status change from segment current status to toStatus parameter.
     * @param toStatus To status.
     * @return true if status change is allowed, false otherwise.
     */
    public boolean isStatusChangeAllowed(Long toStatus) {
        checkObject();
        IDataSegment seg = getSegmentData();
        return(isStatusChangeAllowed(seg.getSegmentStatus(), toStatus));
    }

    /**
     * Retrieves the array of statuses allowed from the given status.
     * @param status From status.
     * @return Array of Long containing the status keys allowed.
     */
    public Long[] getAllowedToStatus(Long status) {
        checkObject();
        return((Long[]) allowedTransitions.get(status));
    }

    /**
     * Retrieves the array of statuses allowed from the segment current status.
     * @return Array of Long containing the status keys allowed.
     */
    public Long[] getAllowedToStatus() {
        checkObject();
        IDataSegment seg = getSegmentData();
        return(getAllowedToStatus(seg.getSegmentStatus()));
    }

    /**
     * Check if segment is allowed to change its criteria.
     * <P>
     * Allowance to change the segment criteria depends on segment current status.
     * The following are the allowance criteria:
     * <ul>
     *     <li>Only if status is InCreation or Inactive</li>
     * </ul>
     * 
     * @return true if criteria is allowed to be changed, false otherwise.
     */
    public boolean isCriteriaChangeAllowed() {
        checkObject();
        Long status = getSegmentData().getSegmentStatus();
        if ((ISegment.STATUS_IN_CREATION.equals(status)) ||
            (ISegment.STATUS_INACTIVE.equals(status))) {
                return(true);
        }
        return(false);
    }

    /**
     * Check if segment data header information are allowed to change.
     * <P>
     *     Allowance to change segment header information depends on segment status.
     *     <ul>
     *         <li>Allowed if status is InCreation, Inactive or Active</li>
     *     </ul>
     * </P>
     * @return true if able to change segment header information, false otherwise.
     */
    public boolean isHeaderInfoChangeAllowed() {
        checkObject();
        Long status = getSegmentData().getSegmentStatus();
        if ((ISegment.STATUS_IN_CREATION.equals(status)) ||
            (ISegment.STATUS_INACTIVE.equals(status)) ||
            (ISegment.STATUS_ACTIVE.equals(status))) {
                return(true);
        }
        return(false);
    }

    /**
     * Check if segment is allowed to be removed.
     * <P>
     *     Allowance to remove segment depends on segment status.
     *     <ul>
     *         <li>Allowed if status is InCreation or EndState</li>
     *     </ul>
     * </P>
     * @return true if Segment can be removed, false otherwise.
     */
    public boolean isDeleteAllowed() {
        checkObject();
        Long status = getSegmentData().getSegmentStatus();
        if ((ISegment.STATUS_END_STATE.equals(status)) ||
            (ISegment.STATUS_IN_CREATION.equals(status))) {
                return(true);
        }
        return(false);
    }

    /**
     * Check if change in build status is allowed.
     * <p>
     *     Allowance of calculate segment not permitted when building segment.
     * </p>
     * @return true if allowed to build segment.
     */
    public boolean isCalculateAllowed() {
        checkObject();
        IDataSegment seg = getSegmentData();
        Long status = seg.getSegmentStatus();
        // Calculation is refused for ended segments and while a build is in process.
        if ((ISegment.STATUS_END_STATE.equals(status)) ||
            (ISegment.BUILD_STATUS_IN_PROCESS.equals(seg.getBuildStatus()))) {
            return (false);
        }        
        return(true);
    }

    /**
     * Check if change in published status is allowed.
     * <P>
     *     Allowance to publish segment depends on segment current status and if there is still a job processing for the segment.
     * </P>
     * @return true if Publish is allowed.
     */
    public boolean isPublishAllowed() {
        checkObject();
        IDataSegment seg = getSegmentData();
        Long status = seg.getSegmentStatus();
        // Publishing needs ACTIVE or OBSOLETE status, no build in process and at least one
        // assignment.
        if (!(ISegment.STATUS_ACTIVE.equals(status) || ISegment.STATUS_OBSOLETE.equals(status)) || 
            (ISegment.BUILD_STATUS_IN_PROCESS.equals(seg.getBuildStatus()))||
            (seg.getAssignmentCount() <= 0L)) {
            return (false);
        }
        return(true);
    }

    /**
     * Check if change in import status is allowed.
     * <P>
     *     Allowance to import records to segment depends on segment current status.
     * </P>
     * @return true if Import is allowed.
     */
    public boolean isImportAllowed() {
        checkObject();
        Long status = getSegmentData().getSegmentStatus();
        if ((ISegment.STATUS_IN_CREATION.equals(status)) ||
            (ISegment.STATUS_INACTIVE.equals(status))) {
                return(true);
        }
        return(false);
    }

    /**
     * Check if assignment is allowed for Segment.
     * <P>
     *     Allowance to assign Segment depends on segment current status.
     * </P>
     * @return true if Assign is allowed.
     */
    public boolean isAssignAllowed() {
        checkObject();
        Long status = getSegmentData().getSegmentStatus();
        if ((ISegment.STATUS_ACTIVE.equals(status)) ||
            (ISegment.STATUS_INACTIVE.equals(status))) {
                return(true);
        }
        return(false);
    }

    /**
     * Check if updating of update process information is allowed.
     * <P>
     *     Allowance update of update process information depends on segment current status.
     * </P>
     * @return true if Change Process information is allowed.
     */
    public boolean isChangeProcessInfoAllowed() {
        checkObject();
        Long status = getSegmentData().getSegmentStatus();
        if ((ISegment.STATUS_IN_CREATION.equals(status)) ||
            (ISegment.STATUS_ACTIVE.equals(status)) ||
            (ISegment.STATUS_INACTIVE.equals(status))) {
        return(true);
        }
        return(false);
    }


    /**
     * Check if uploading of list is allowed.
     * <P>
     *     Allowance for uploading is based on the segment current status.
     *     Also, uploading is not allowed if segment is still building.
     * </P>
     * @return true if uploading is allowed, false otherwise.
     */
    public boolean isUploadAllowed() {
        checkObject();
        Long status = getSegmentData().getSegmentStatus();
        IDataSegment seg = getSegmentData();
        if ((ISegment.STATUS_END_STATE.equals(status))||
            (ISegment.BUILD_STATUS_IN_PROCESS.equals(seg.getBuildStatus()))) {
            return (false);
        }
        return(true);
    }

    /**
     * Retrieves list of ISegment representing segments included in segment lines of this segment.
     * @return list containing ISegment instances.
     * @throws SegmentationException.
     */
    public List getChildSegments() throws SegmentationException {
        List toReturn = null;

        List segKeys = getChildSegmentKeys();
        // Returns null, not an empty list, when there are no child segment lines.
        if(segKeys.size() > 0)
        {
            IDsQuery dq = QueryHelper.newWhereClause("SegmentKey", DsQueryOperators.EQUALS, segKeys);

            DataContext dc = new DataContext();
            dc.setMaxResults(-1);

            toReturn = restoreListOfSegments(dq, dc);            
        }

        return(toReturn);
    }
    
    /**
     * Retrieves list of segment keys representing segments included in segment lines of this segment.
     * @return list containing segment keys.
     * @throws SegmentationException.
     */
    public List getChildSegmentKeys() throws SegmentationException {
        List lines = getSegmentLines();        
        // Uses the cached lines when present. A missing or empty cache triggers a load, so a
        // segment without lines queries on every call. Only segment-type lines contribute, one key
        // per line, with duplicates kept.
        if((lines == null) || (lines.size() == 0))
        {
            lines = loadSegmentLines();
        }
       
        List segKeys = new ArrayList();
        for(int i = 0; (lines != null) && (i < lines.size()); i++)
        {
            ISegmentLine line = (ISegmentLine) lines.get(i);
            if(ISegmentLine.SEGMENT_LINE_TYPE_SEGMENT.equals(line.getSegmentLineData().getSegmentLineType()))
            {
                Long childKey = line.getSegmentLineData().getTargetSegmentKey();
                segKeys.add(childKey);
            }
        }
        
        return(segKeys);
    }
    
    

    /**
     * Retrieves all Segment matching specified query. 
     * @param query Query used to filter segments.
     * @param context Data context used for the restore.
     * @return List of ISegment matching the query.
     * @throws SegmentationException.
     */
    public List restoreListOfSegments(IDsQuery query, DataContext context) throws SegmentationException
    {
        List toReturn = null;

        try {
            IDataSegmentList segList = (IDataSegmentList) OMWrapper.getObject(SegmentListBean.class);
            segList.restore(context, query);
            
            toReturn = new ArrayList();
            Iterator it = segList.getIterator();
            while((it != null) && (it.hasNext()))
            {
                IDataSegment seg = (IDataSegment) it.next();
                ISegment segment = (ISegment) OMWrapper.getObject(Segment.class, seg);
                toReturn.add(segment);
            }
        } catch(Exception e) {
            throw new SegmentationException(e);
        }
        
        return(toReturn);
    }


    /**
     * Loads all segment lines included in this segment.
    * @return List of ISegmentLine instances.
     */
    public List loadSegmentLines() throws SegmentationException {
        return(loadSegmentLines(true));
    }
        
    protected List loadSegmentLines(boolean storeFrontSpecific) throws SegmentationException {
        checkObject();
        getSegmentData();

        try {
            // The cache is replaced before querying, so if the restore fails it stays empty or
            // partly filled.
            segmentLines = new ArrayList();
            IDataSegmentLineList segLineList = (IDataSegmentLineList) OMWrapper.getObject(SegmentLineListBean.class);
            IDsQuery dq = QueryHelper.newWhereClause("SegmentKey", DsQueryOperators.EQUALS, getSegmentData().getSegmentKey());
            DataContext dc = new DataContext();
            dc.setDBResultLimit(-1);
            dc.setMaxResults(-1);
            if (!storeFrontSpecific) {
                dc.disableAccessCheck();
                dc.putProperty("StorefrontFilter", StorefrontConstants.STOREFRONT_FILTER_NONE);
            }
            segLineList.restore(dc, dq);
            
            Iterator it = segLineList.getIterator();
            while((it != null) && (it.hasNext()))
            {
                IDataSegmentLine segLineData = (IDataSegmentLine) it.next();
                ISegmentLine segLine = newSegmentLine(segLineData);
                segmentLines.add(segLine);
            }
        } catch (Exception e) {
            throw new SegmentationException(e);
        }
        return(segmentLines);
    }

    /**
    * Retrieves all segment lines included in this segment.
    * @return List containing ISegmentLine.
    * @throws SegmentationException
    */
    public List getSegmentLines() throws SegmentationException {
        return(segmentLines);
    }

    /**
     * Reprocess segment.
     * <p>
     *     When segment is reprocessed, ISegmentLine.reprocessSegmentLine() will be
     *    called for each segment lines found.
     * </p>
     * @return true if some criteria/segment line have changed.
     * @throws IllegalStatusException 
     * @throws SegmentationException
    */
    public boolean reprocessSegment() throws IllegalStatusException, SegmentationException
    {
        boolean toReturn = false;
        boolean updateFrequency = false;
        boolean updateSegment = false;
        
        checkObject();
        
        try {
            // Both date checks run before anything is written, and the segment is persisted once,
            // only if either check changed the bean. updateSegment(false) drops the access check
            // and storefront filter, as does loadSegmentLines(false) below.
            updateFrequency = processUpdateFrequency();
            updateSegment = updateSegmentStatus();
            if(updateFrequency || updateSegment)
            {
                updateSegment(false);
            }
            getSegmentData();
            List seglines = loadSegmentLines(false);
            // Every line is reprocessed even after one reports a change. The result is true if any
            // line did.
            for( int i = 0; i < seglines.size(); i++)
            {
                ISegmentLine segline = (ISegmentLine) seglines.get(i);
                if(segline.reprocessSegmentLine())
                {
                    toReturn = true;
                }
            }
        } catch(IllegalStatusException e) {
            // IllegalStatusException passes through unwrapped; every other failure becomes a
            // SegmentationException.
            throw e;
        } catch (Exception e) {
            throw new SegmentationException(e);
        }

        return (toReturn);
    }
    

    /**
     * Retrieves users included in this Segment from the database for the specified storefront.
    * @param maxCount Maximum number of Segment users to retrieve
     * @param storefrontKey Store front
    * @param pageSize number of entries per page of paginated list.
    * @return List of IDataSegmentBuild matching this segment,to be returned.
     * @throws SegmentationException
    */
    public IDataSegmentBuildList getSegmentMembers(int maxCount, Long storefrontKey, int pageSize) throws SegmentationException {
        checkObject();
        IDataSegmentBuildList toReturn = null;
        try {
            IDataSegmentBuildList segBuildList = (IDataSegmentBuildList)OMWrapper.getObject(SegmentBuildListBean.class);
            // Members are limited to this segment and the given storefront. maxCount caps both the
            // database read and the returned results.
            IDsQuery dq = QueryHelper.newWhereClause("SegmentKey", DsQueryOperators.EQUALS, getSegmentData().getSegmentKey());
            dq = QueryHelper.addWhereClause(dq, DsQueryOperators.AND, "StorefrontKey", DsQueryOperators.EQUALS, storefrontKey);
             
            DataContext dc = new DataContext();
            dc.setNumPerPage(pageSize);
            dc.setDBResultLimit(maxCount);
            dc.setMaxResults(maxCount);
            dc.setShowInactive();
            segBuildList.restore(dc, dq);
            
            toReturn = segBuildList;
        } catch (Exception e) {
            throw new SegmentationException(e);
        }
        return(toReturn);
    }

    /**
    * Retrieves latest published members of this Segment.
    * <p>
    *     This will retrieve the list of latest published users of the segment.
     * </p>
    * @param maxCount Maximum number of Segment users to retrieve
     * @param storefrontKey Store front
    * @param pageSize number of entries per page of paginated list.
    * @return List of IDataAssignedSegmentUser matching this segment,to be returned.
     * @throws SegmentationException
    */
    public IDataAssignedSegmentUserList getPublishedSegmentMembers(int maxCount, Long storefrontKey, int pageSize) throws SegmentationException {
        
        try
        {
            IDataAssignedSegmentUserList list = (IDataAssignedSegmentUserList) OMWrapper.getObject(AssignedSegmentUserListBean.class);
            IDsQuery dq = QueryHelper.newWhereClause("StorefrontKey", DsQueryOperators.EQUALS, storefrontKey);
            dq = QueryHelper.addWhereClause(dq, DsQueryOperators.AND, "SegmentKey", DsQueryOperators.EQUALS, getSegmentData().getSegmentKey());
            
            DataContext dc = new DataContext();
            dc.setMaxResults(maxCount);
            dc.setMaxPaginatedResults(maxCount);
            dc.setDBResultLimit(maxCount);
            dc.setNumPerPage(pageSize);
            
            list.restore(dc, dq);
            
            return list;
        }
        catch(Exception e)
        {
            throw new SegmentationException(e);
        }
    }


    /**
    * Gets member count of this Segment.
    * <p>
     *     Returns the count from segment.NumberOfPublishedUser for this segment.
    * </p>
    * @return Number of Segment users included in this Segment.
    */
    public Long getSegmentMemberCount() {
        checkObject();
        // Reports the published count, not NumberOfUser. It is null on a fresh copy made by
        // copyTo.
        return(getSegmentData().getNumberOfPublishedUser());
    }

    /**
    * Checks if a user is a member of this segment.
    * @param userID User key used to check segment membership.
    * @return true if user is member, false otherwise.
    * @throws SegmentationException
    */
    public boolean isSegmentMember(Long userID) throws SegmentationException {

        checkObject();
        try
        {
            IDataSegmentBuild segBuild = (IDataSegmentBuild) OMWrapper.getObject(SegmentBuildBean.class);
            segBuild.setUserKey(userID);
            segBuild.setSegmentKey(getSegmentData().getSegmentKey());
            segBuild.restore(null, null);            
            return(true);
        }catch (NoDataFoundException e) {
            return(false);
        } catch (Exception e) {
            throw new SegmentationException(e);
        }
    }

    
   /**
     * Creates a new ISegmentLine object of the type specified.
     * @param lineType Type id of the segment line object to be created.
     * @throws SegmentationException
     * @return ISegmentLine object
     */
    public ISegmentLine newSegmentLine(Long lineType) throws SegmentationException {
        ISegmentLineFactory factory = null;
        try{
            factory = (ISegmentLineFactory)OMWrapper.getObject(SegmentLineFactory.class);
            return factory.newSegmentLine(lineType);
        }catch(Exception e) {
            throw new SegmentationException(e);
        }
    }
    
    
    /**
     * Creates a new ISegmentLine object of the type specified in the IDataSegmentLine object data.
     * @param segmentLine SegmentLine data to be used to set created SegmentLine object's data.
     * @throws SegmentationException
     * @return ISegmentLine object
     */
    public ISegmentLine newSegmentLine(IDataSegmentLine segmentLine) throws SegmentationException {
        ISegmentLineFactory factory = null;
        try{
            factory = (ISegmentLineFactory)OMWrapper.getObject(SegmentLineFactory.class);
            return factory.newSegmentLine(segmentLine);
        }catch(Exception e) {
            throw new SegmentationException(e);
        }
    }

    
    /**
    * Creates a copy of this Segment and returns the new Segment instance.
    * @param segmentName Name to be used by new Segment instance.
    * @param userKey User key to be used when creating new Segment instance.
    * @return ISegment New Segment instance created.
    */
    public ISegment copyTo(String segmentName, Long userKey) throws NotUniqueException, SegmentationException {
        ISegment newSegment = null;
        
        checkObject();
        
        try {
            newSegment = (ISegment) OMWrapper.getObject(Segment.class);
            IDataSegment data = newSegment.getSegmentData();
            // All header fields are copied first; then name, status, calculation results, build
            // status and ownership are overwritten. The copy therefore starts inactive, with no
            // counted members, and belongs to userKey.
            copyDataObject(getSegmentData(), data);
            data.setName(segmentName);
            data.setSegmentStatus(STATUS_INACTIVE);
            
            data.setLastPublishedCalcDate(null);
            data.setLastCalcDate(null);
            data.setNumberOfUser(null);
            data.setNumberOfPublishedUser(null);
            data.setBuildStatus(BUILD_STATUS_RESET);
            
            data.setOwnedBy(userKey);
            data.setCreatedBy(userKey);
            data.setUpdatedBy(userKey);
            
            // The copy must be inserted before its lines, because each line copy needs the new
            // segment key. insertSegment checks the new name, and NotUniqueException is rethrown
            // as it is.
            newSegment.insertSegment();
            
            // This reloads and replaces this segment's own cached line list.
            List lines = loadSegmentLines();
            List properties = new ArrayList();
            for(int i = 0; (lines != null) && (i < lines.size()); i++)
            {
                ISegmentLine line = (ISegmentLine) lines.get(i);
                line.copyTo(newSegment.getSegmentData().getSegmentKey(), userKey);
            }
            
        } catch (NotUniqueException e) {
            throw e;
        } catch (Exception e) {
            throw new SegmentationException(e);
        }
        
        return(newSegment);
    }

    /**
     * Retrieves a list of Lists representing each possible paths leading to this Segment.
     * @param segmentKey Retrieve all paths leading to this segment
     * @return List of Lists containing hierarchy of segment keys of each possible paths leading to this segment.
     */
    public List getInclusionPaths(Long segmentKey) throws SegmentationException {
        List toReturn = new ArrayList();
        getPath(segmentKey, null, toReturn);
        return(toReturn);
    }

    /**
     * Computes the next calculation date from the update start date and update frequency.
     * @throws com.selnolia.api.appservices.customerSegmentation.SegmentationException
     * @return true if modified
     */
    protected boolean processUpdateFrequency() throws SegmentationException {
        // Recomputes the next calculation date from the update start date and frequency. It
        // changes nothing and returns false when no update start date is set. Otherwise it always
        // sets a date and returns true, so callers persist the segment.
        boolean toReturn = false;
        
        if((getSegmentData() != null) && (getSegmentData().getUpdateStartDate() != null))
        {
            try {
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int date = cal.get(Calendar.DATE);            
                // Clearing the fields and setting only year, month and day gives midnight of
                // today. A start date earlier today therefore counts as today, not as past, and
                // all the comparisons below are by calendar day.
                cal.clear();
                cal.set(year, month, date);
                Date today = cal.getTime();
                cal = Calendar.getInstance();
                Date now = new Date();

                Date nextUpdateDate = getSegmentData().getUpdateStartDate();            
                Calendar nextCal = Calendar.getInstance();
                nextCal.setTime(nextUpdateDate);
                year = nextCal.get(Calendar.YEAR);
                month = nextCal.get(Calendar.MONTH);
                date = nextCal.get(Calendar.DATE);
                nextCal.clear();
                nextCal.set(year, month, date);
                Date nextDate = nextCal.getTime();            
                // This calendar is rebuilt from the current time and then set to the start day, so
                // it keeps the current time of day. The date stored for a past start date carries
                // today's clock time, while nextDate stays at midnight for the comparisons.
                nextCal = Calendar.getInstance();
                nextCal.set(year, month, date);
                
                // The start date is today, so the next calculation is now.
                if(today.equals(nextDate))
                {
                    Timestamp t = new Timestamp(now.getTime());
                    getSegmentData().setUpdateNextCalcDate(t);
                    toReturn = true;
                }
                else if(today.after(nextDate))
                {
                    //get last date
                    while(today.after(nextDate))
                    {
                        int days = getSegmentData().getUpdateFrequency().intValue();
                        if(ISegment.UPDATE_FREQUENCY_TYPE_WEEK.equals(getSegmentData().getUpdateFrequencyType()))
                        {
                            days *= 7;
                        }

                        Calendar tmpCal = Calendar.getInstance();
                        tmpCal.setTime(nextDate);
                        tmpCal.add(Calendar.DATE, days);
                        nextDate = tmpCal.getTime();            
                        
                        nextCal.add(Calendar.DATE, days);
                        nextUpdateDate = nextCal.getTime();
                    }
                    
                    Timestamp t = new Timestamp(nextUpdateDate.getTime());
                    getSegmentData().setUpdateNextCalcDate(t);
                    toReturn = true;
                }
                else
                {
                    // The start date is still in the future, so the first calculation is the start
                    // date itself.
                    getSegmentData().setUpdateNextCalcDate(getSegmentData().getUpdateStartDate());
                    toReturn = true;
                }
            } catch(Exception e) {
                throw new SegmentationException(e);
            }
        }
        
        return(toReturn);
    }




    
    
    protected void getPath(Long segmentKey, List path, List allPaths) throws SegmentationException
    {

        // Walks upward through the hierarchy. Each segment-type line whose target is segmentKey
        // belongs to a parent, and the recursion continues with that parent's key. Keys are
        // prepended, so each finished path reads from the topmost ancestor down to the segment
        // first asked for.
        try {
            // A key already on the current path means the hierarchy loops, and stopping here
            // prevents endless recursion. The exception is wrapped again at each level on the way
            // out.
            if((path != null) && (path.contains(segmentKey))) 
            {
                throw new SegmentationException("Data error, looping condition for segment hierarchy for segment: " + segmentKey);
            }
            
            if(path != null)
            {
                path.add(0, segmentKey);
            } else {
                // A new path goes into allPaths before it is filled. Later prepends change the
                // same list in place, so allPaths ends up holding the finished path.
                path = new ArrayList();
                allPaths.add(path);
                path.add(0, segmentKey);                
            }
            
            ISegmentLineFactory factory = (ISegmentLineFactory) OMWrapper.getObject(SegmentLineFactory.class);
            ISegmentLine segLine = factory.newSegmentLine(new Long(ISegmentLine.SEGMENT_LINE_TYPE_SEGMENT));
            IDsQuery dq = QueryHelper.newWhereClause("TargetSegmentKey", DsQueryOperators.EQUALS, segmentKey);
            dq = QueryHelper.addWhereClause(dq, DsQueryOperators.AND, "SegmentLineType", DsQueryOperators.EQUALS, ISegmentLine.SEGMENT_LINE_TYPE_SEGMENT);
            DataContext dc = new DataContext();
            dc.setMaxResults(-1);
            List lines = segLine.restoreListOfSegmentLines(dq, dc);
            for(int i = 0; (lines != null) && (i < lines.size()); i++)
            {
                List keyPath = path;
                // The first parent extends the current path. Each further parent gets its own
                // copy, cut back to segmentKey, because the first branch has already prepended its
                // ancestors. Example: S has parents A and B, and A sits under R. The first branch
                // gives [R, A, S]; for B the copy is [S], which becomes [B, S].
                if(i > 0)
                {
                    keyPath = dupList(segmentKey, path);
                    allPaths.add(keyPath);
                }
                ISegmentLine line = (ISegmentLine) lines.get(i);
                getPath(line.getSegmentLineData().getSegmentKey(), keyPath, allPaths);
            }
        } catch(Exception e) {
            throw new SegmentationException(e);
        }
    }

    protected List dupList(Long currentKey, List source)
    {
        // Copies from the end of source back to and including currentKey, keeping the order.
        // Example: currentKey S with source [R, A, S] gives [S]; currentKey X with source [R, A,
        // X, S] gives [X, S]. If currentKey is absent the whole list is copied, and an empty
        // source gives an empty list.
        List toReturn = new ArrayList();
        for(int i = source.size() - 1; (source.size() > 0) && (i >= 0); i--)
        {
            Long key = (Long) source.get(i);
            toReturn.add(0, key);
            if(key.equals(currentKey))
            {
                break;
            }
        }

        return(toReturn);
    }

    protected void checkObject()
    {
        IDataSegment seg = getSegmentData();
        // Every status and data query relies on this check. A segment that has been neither loaded
        // nor inserted has no key and fails here.
        if ((seg == null) || (seg.getSegmentKey() == null) || (seg.getSegmentType() == null) || (seg.getSegmentStatus() == null)) {
            throw new IllegalStateException("The Segment data has not been properly initialized yet.");
        }
    }
    
    //to copy data IDataSegment to a new row
    protected void copyDataObject(IDataSegment src, IDataSegment dest) throws SegmentationException
    {
        try {
            dest.setSegmentStatus(src.getSegmentStatus());
            dest.setSegmentType(src.getSegmentType());
            dest.setStartDate(src.getStartDate());
            dest.setStorefrontKey(src.getStorefrontKey());
            dest.setUpdateFrequency(src.getUpdateFrequency());
            dest.setUpdateFrequencyType(src.getUpdateFrequencyType());
            dest.setUpdateStartDate(src.getUpdateStartDate());
            dest.setUpdateNextCalcDate(src.getUpdateNextCalcDate());

            dest.setAssignmentCount(src.getAssignmentCount());
            dest.setBuildStatus(src.getBuildStatus());
            dest.setDescription(src.getDescription());
            dest.setEndDate(src.getEndDate());
            dest.setLastCalcDate(src.getLastCalcDate());
            dest.setLastPublishedCalcDate(src.getLastPublishedCalcDate());
            dest.setName(src.getName());            
            dest.setNumberOfPublishedUser(src.getNumberOfPublishedUser());
            dest.setNumberOfUser(src.getNumberOfUser());
            dest.setActiveFlag(src.getActiveFlag());
        } catch(Exception e) {
            throw new SegmentationException(e);
        }
    }

    protected boolean updateSegmentStatus() throws SegmentationException{
        boolean returnValue = false;
        try{
            IDataSegment seg = getSegmentData();
            Long segStatus = seg.getSegmentStatus();
            log.debug("Segment Status: " + seg.getSegmentStatusString());
            // Segments still in creation or already ended are left as they are. Any other status
            // moves to END_STATE once the end date is before the current time. Returning true
            // tells reprocessSegment to persist.
            if (!(ISegment.STATUS_IN_CREATION.equals(segStatus) || ISegment.STATUS_END_STATE.equals(segStatus))) {
                Timestamp segmentEndDate = seg.getEndDate();
                log.debug("Segment Effective End Date: " + segmentEndDate);
                if(segmentEndDate.before(new Date())){
                    seg.setSegmentStatus(ISegment.STATUS_END_STATE);
                    log.debug("Effective end date past current date, changed to end state status");
                    returnValue = true;
                }
            }
        }catch(Exception e){
            throw new SegmentationException(e);
        }
        return returnValue;
    }
    
    

    protected IDataSegment segment = null;
    protected List segmentLines = null;
    protected static Map allowedTransitions = new HashMap();

    /**
     * Status transitions used by isStatusChangeAllowed and getAllowedToStatus. END_STATE has no
     * entry, so no change away from it is allowed. In this class it is only entered through
     * updateSegmentStatus once the end date has passed. A status without an entry gives false from
     * isStatusChangeAllowed and null from getAllowedToStatus, not an empty array.
     */
    static 
    {
        //IN CREATION Status
        Long[] allowedIncreation = { ISegment.STATUS_ACTIVE, ISegment.STATUS_INACTIVE};
        allowedTransitions.put(ISegment.STATUS_IN_CREATION, allowedIncreation);

        //Active Status
        Long[] allowedActive = { ISegment.STATUS_INACTIVE, ISegment.STATUS_OBSOLETE};
        allowedTransitions.put(ISegment.STATUS_ACTIVE, allowedActive);

        //Inactive Status
        Long[] allowedInactive = { ISegment.STATUS_ACTIVE};
        allowedTransitions.put(ISegment.STATUS_INACTIVE, allowedInactive);
        
        //Obsolete Status
        Long[] allowedObsolete = { ISegment.STATUS_INACTIVE};
        allowedTransitions.put(ISegment.STATUS_OBSOLETE, allowedObsolete);
    }

	private static final Logger log = LogManager.getLogger(Segment.class);
    
    /**
     * Set latest update information.
     */
    @Override
    public void updateSegmentLastUpdateInfo() throws SegmentationException{
        if (segment != null) {
            try {
                IDataSegment bean = getSegmentData();
                Date today = new Date();
                // Setting the update start date to now makes processUpdateFrequency, run by
                // updateSegment, take the same-day branch, so the next calculation date becomes
                // the current time. Nothing happens when no segment bean is set.
                bean.setUpdateStartDate(new Timestamp(today.getTime()));
                bean.setUpdatedBy(User.getCurrentUser().getUserKey());
                // Passing the same bean back also clears the cached segment lines.
                setSegmentData(bean);
                updateSegment();
            }catch(SelnoliaException ce) {
                throw new SegmentationException(ce);
            }
        }
    }
    
    
}
