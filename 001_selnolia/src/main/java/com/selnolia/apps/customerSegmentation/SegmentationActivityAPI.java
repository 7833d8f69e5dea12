/*
 * Reads, writes and removes the links between customer segments and activities, kept as
 * SegmentActivities records holding a segment key, an activity key and an activity type. Lookups
 * restore a list bean through a SegmentKey where-clause, and writes fill new beans from the object
 * manager and persist them; copying is a lookup followed by setActivities. It also builds
 * data-service subqueries that select activity keys for a user's segments, and groups effective
 * activities under each SegmentActivityType lookup code. Registered as a listener, it drops a
 * removed segment's links and adjusts a segment's assignment count. Failures from lower layers are
 * rethrown as SegmentationException.
 */
package com.selnolia.apps.customerSegmentation;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.appUtils.util.LookupResult;
import com.selnolia.api.apps.customerSegmentation.ISegmentActivity;
import com.selnolia.api.apps.customerSegmentation.ISegmentActivityFactory;
import com.selnolia.api.apps.customerSegmentation.ISegmentationActivityAPI;
import com.selnolia.api.apps.customerSegmentation.SegmentUsageActivities;
import com.selnolia.api.appservices.customerSegmentation.ISegment;
import com.selnolia.api.appservices.customerSegmentation.IUserSegmentsContext;
import com.selnolia.api.appservices.customerSegmentation.IllegalStatusException;
import com.selnolia.api.appservices.customerSegmentation.NotUniqueException;
import com.selnolia.api.appservices.customerSegmentation.SegmentationEventListener;
import com.selnolia.api.appservices.customerSegmentation.SegmentationException;
import com.selnolia.api.appservices.customerSegmentation.SegmentationManager;
import com.selnolia.api.appservices.customerSegmentation.helper.UserSegmentHelper;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.IDataSegment;
import com.selnolia.bean.simple.IDataSegmentActivities;
import com.selnolia.bean.simple.IDataSegmentActivitiesList;
import com.selnolia.bean.simple.SegmentActivitiesBean;
import com.selnolia.bean.simple.SegmentActivitiesListBean;
import com.selnolia.reference.apps.customerSegmentation.bean.SegmentationActivityListPresentationBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SegmentationActivityAPI extends ISegmentationActivityAPI implements SegmentationEventListener

{
   private static final long serialVersionUID = 1L;
   private static final Logger log = LogManager.getLogger(SegmentationActivityAPI.class);

   /**
    * Returns every SegmentActivities record whose SegmentKey equals segmentKey, restored into a
    * fresh list bean.
    */
   public IDataSegmentActivitiesList getAttachedActivities(Long segmentKey)throws SegmentationException{

		IDataSegmentActivitiesList segmentActivitiesList = null;

		try{
			segmentActivitiesList = (SegmentActivitiesListBean)OMWrapper.getObject(SegmentActivitiesListBean.class);
			IDsQuery dq = QueryHelper.newWhereClause("SegmentKey",DsQueryOperators.EQUALS,segmentKey);
			segmentActivitiesList.restore(null,dq);
		}
		catch(ICCException e){
			throw new SegmentationException(e);
		}

		return segmentActivitiesList;
   }

   /**
    * Loads the segment's links, marks them erased and persists the list, so the deletion is
    * written only by the final persist call.
    */
   public void removeAllAttachedActivities(Long segmentKey)throws SegmentationException{
		try{
			SegmentActivitiesListBean segmentActivitiesList = (SegmentActivitiesListBean)OMWrapper.getObject(SegmentActivitiesListBean.class);
			IDsQuery dq = QueryHelper.newWhereClause("SegmentKey", DsQueryOperators.EQUALS, segmentKey);
			segmentActivitiesList.restore(null, dq);
			segmentActivitiesList.erase();
			
			segmentActivitiesList.persist(null);
		}
		catch(ICCException e){
			throw new SegmentationException(e);
		}
   }
   
   
   /**
    * Same lookup as removeAllAttachedActivities, but the restored list is cleared with
    * eraseWoRestore before the persist.
    */
   public void eraseAllAttachedActivities(Long segmentKey)throws SegmentationException{
		try{
			SegmentActivitiesListBean segmentActivitiesList = (SegmentActivitiesListBean)OMWrapper.getObject(SegmentActivitiesListBean.class);
			IDsQuery dq = QueryHelper.newWhereClause("SegmentKey", DsQueryOperators.EQUALS, segmentKey);
			segmentActivitiesList.restore(null, dq);
			segmentActivitiesList.eraseWoRestore();
			segmentActivitiesList.persist(null);
		}
		catch(ICCException e){
			throw new SegmentationException(e);
		}
   }


   @Override
   public void copyActivitiesToOtherSegment(Long sourceSegmentKey,Long destinationSegmentKey ) throws SegmentationException
   {
      // Nothing here removes the destination's existing links first; the source records are read
      // and handed to setActivities, which builds new records for the destination key.
      IDataSegmentActivitiesList activityList = getAttachedActivities(sourceSegmentKey);
      setActivities(destinationSegmentKey,activityList);
   }
   
	/**
	 * Creates and persists a single link record with the given activity key, type and segment key.
	 */
	public void setActivity(Long segmentKey, Long activityKey,
			Long activityType) throws SegmentationException {

		try{
			IDataSegmentActivities segmentActivity = (SegmentActivitiesBean)OMWrapper.getObject(SegmentActivitiesBean.class);

	        segmentActivity.setSegmentActivityKey(activityKey);
	        segmentActivity.setSegmentActivityType(activityType);
	        segmentActivity.setSegmentKey(segmentKey);
			segmentActivity.persist(null);
		}
		catch(ICCException e){
			throw new SegmentationException(e);
		}

	}

	/**
	 * Copies the activity key and type of each source entry into a new record bound to segmentKey,
	 * so the source records themselves are not changed.
	 */
	public void setActivities(
			Long segmentKey,
			IDataSegmentActivitiesList fromSegmentActivitiesList) throws SegmentationException {

		try{
			IDataSegmentActivitiesList segmentActivitiesList = (IDataSegmentActivitiesList)OMWrapper.getObject(SegmentActivitiesListBean.class);

			Iterator iter = fromSegmentActivitiesList.getIterator();
			while (iter.hasNext())
			{
				IDataSegmentActivities tempActivity = (IDataSegmentActivities)iter.next();

				IDataSegmentActivities segmentActivity = (SegmentActivitiesBean)OMWrapper.getObject(SegmentActivitiesBean.class);

				segmentActivity.setSegmentActivityKey(tempActivity.getSegmentActivityKey());
				segmentActivity.setSegmentActivityType( tempActivity.getSegmentActivityType());
				segmentActivity.setSegmentKey(segmentKey);
				segmentActivitiesList.addSegmentActivities(segmentActivity);
			}

			// All new records are written by this one persist call; an empty source list still
			// reaches it with an empty list.
			segmentActivitiesList.persist(null);
		}
		catch(ICCException e){
			throw new SegmentationException(e);
		}
	}

	/*
		Builds a subquery selecting the activity keys attached to the user's
		segments, optionally filtered by the given activity types.
	*/
	public IDsQuery getAssignedActivitiesQuery(IUserSegmentsContext entContext,String externalField, List<Long> activityTypes) throws SegmentationException
	{
		// get segmentKeys from the segmentsList
		IDsQuery segmentQuery = null;
		// A null from the helper is passed on as is; only an empty list is turned into null below,
		// so the SegmentKey clause gets null rather than an empty list.
		List assingnedSegments= UserSegmentHelper.getUserSegmentsKeys(entContext);
		if((assingnedSegments != null) && (assingnedSegments.size() == 0)){
			assingnedSegments = null;
		}
		IDsQuery q1 = QueryHelper.newWhereClause("SegmentKey", DsQueryOperators.EQUALS, assingnedSegments);

		// the segmentQuery is constructed below where the subQuery is either filtered by activityType or not
		IDsQuery q3 = getActivityTypesSubquery(q1,activityTypes);
		// Ties externalField to the SegmentActivityKey column of SegmentActivities rows matching
		// q3, which holds the segment clause plus the type filter.
		segmentQuery = QueryHelper.newSubQuery(externalField,"SegmentActivities","SegmentActivityKey", q3);
		return segmentQuery;
	}

	private final IDsQuery getActivityTypesSubquery(IDsQuery prvQuery,List<Long>activityTypes){
		if((activityTypes == null)||(activityTypes.size() == 0)){
			// With no types, the clause is narrowed by SegmentActivityType EQUALS the literal
			// "NULL" rather than left without a type condition.
			prvQuery = QueryHelper.addWhereClause(prvQuery,DsQueryOperators.AND,"SegmentActivityType",DsQueryOperators.EQUALS,"NULL");
			return prvQuery;
		}
		// The first type seeds the clause and the loop starts at index 1; for types [1, 4, 7] this
		// yields (type = 1 OR type = 4 OR type = 7), then ANDed onto prvQuery at the end.
		IDsQuery activityTypeQuery = QueryHelper.newWhereClause("SegmentActivityType", DsQueryOperators.EQUALS, activityTypes.get(0));
		for(int i=1; i< activityTypes.size(); i++){
			activityTypeQuery = QueryHelper.addWhereClause(activityTypeQuery,DsQueryOperators.OR,"SegmentActivityType",DsQueryOperators.EQUALS,activityTypes.get(i));
		}
		prvQuery = QueryHelper.joinWhereClauses(prvQuery,DsQueryOperators.AND,activityTypeQuery);
		return prvQuery;
	}

	/**
	 * Scans the records and stops at the first whose segment key equals
	 * ATTACHED_TO_ALL_SEGMENT_KEY; an empty list gives false.
	 */
	public boolean isAttachedToAll(IDataSegmentActivitiesList segmentActivitiesList)
	{
		boolean isAttachedToAllSegments = false;
		Iterator iter = segmentActivitiesList.getIterator();
		while (iter.hasNext())
		{
			IDataSegmentActivities segmentActivity = (IDataSegmentActivities)iter.next();
			if (segmentActivity.getSegmentKey().equals(ISegmentActivity.ATTACHED_TO_ALL_SEGMENT_KEY))
			{
				isAttachedToAllSegments = true;
				break;
			}
		}
		return isAttachedToAllSegments;
	}
	/**
	 * Wraps the single key in a one-element list and delegates to the list overload.
	 */
	public SegmentationActivityListPresentationBean getEffectiveAssignedActivities(Long segmentKey) throws SegmentationException
	{
		ArrayList<Long> segmentKeys = new ArrayList<Long>();
		segmentKeys.add(segmentKey);
		return getEffectiveAssignedActivities(segmentKeys);

	}

	public SegmentationActivityListPresentationBean getEffectiveAssignedActivities(ArrayList segmentKeys) throws SegmentationException
	{

		LookupResult lookup[] = null;

		try
        {
			// One lookup result per SegmentActivityType code; if the lookup returns null, the
			// presentation bean is returned with no entries.
			lookup = AppsLookupHelper.getArrayOfLookupResults("SegmentActivityType");
			SegmentationActivityListPresentationBean presBean = (SegmentationActivityListPresentationBean)OMWrapper.getObject(SegmentationActivityListPresentationBean.class);
			if (lookup != null)
			{
				for (int i =0; i < lookup.length;i++)
				{
					int code = lookup[i].getCode();
					IDataList segmentActivities = getEffectiveAssignedActivities(code, segmentKeys);
					// The int code is boxed to Long for the key, so callers must look entries up
					// with Long codes.
					presBean.put(new Long(code),segmentActivities);
				}
			}
			return presBean;
        }
        catch(ObjMgrException e)
        {
             throw new SegmentationException(e);
        }
        catch(ICCException ice)
        {

            throw new SegmentationException(ice);
        }

	}
	/**
	 * Asks the activity factory for the SegmentUsageActivities that handles this type code and
	 * lets it build the data list for the given segment keys.
	 */
	private IDataList getEffectiveAssignedActivities(int code, ArrayList<Long> segmentKeys) throws SegmentationException
	{
		IDataList segmentActivities = null;
		try
		{
			SegmentActivitiesListBean  object = (SegmentActivitiesListBean)OMWrapper.getObject(SegmentActivitiesListBean.class);
			ISegmentActivityFactory segActivityFac = (ISegmentActivityFactory)OMWrapper.getObject(ISegmentActivityFactory.class);
			SegmentUsageActivities activity = segActivityFac.getSegmentUsageActivity(code);
			segmentActivities = activity.getDataList(segmentKeys);
			
			return segmentActivities;
            
		}
		catch(ObjMgrException e)
        {
             throw new SegmentationException(e);
        }
	}
	
	
	/**
	 * Tells whether the list contains the key meaning "attached to all segments".
	 * @param segmentActivitiesList
	 * @return
	 */
 	public boolean isAttachedToAll(List<Long> segmentActivitiesList)
	{
		boolean isAttachedToAllSegments = false;
		Iterator<Long> iter = segmentActivitiesList.iterator();
		while (iter.hasNext())
		{
			Long segmentActivity = iter.next();
			// The check calls equals on each element, so every element must be non-null.
			if (segmentActivity.equals(ISegmentActivity.ATTACHED_TO_ALL_SEGMENT_KEY))
			{
				isAttachedToAllSegments = true;
				break;
			}
		}
		return isAttachedToAllSegments;
	}



   /**
    * Acts only on SEGMENT_REMOVED, where context must be an ISegment; every event type gets the
    * same context object back.
    */
   @Override
   public Object notify(Integer eventType,Object context)throws SegmentationException{
     try{
        if(SegmentationEventListener.SEGMENT_REMOVED.equals(eventType)){
            ISegment segment=(ISegment)context;
            removeAllAttachedActivities(segment.getSegmentData().getSegmentKey());
        }
     }catch(SegmentationException e){
	     String error = e.toString();
	     // A failure whose text holds CMGT_E_ZERO_RECORD_PERSISTED means there were no links to
	     // delete, so it is logged and ignored; any other failure is rethrown.
	     if(error == null || !error.contains("CMGT_E_ZERO_RECORD_PERSISTED")) {
	    	 throw new SegmentationException(e);
	     }
         log.debug("SegmentationActivityAPI.notify for event SEGMENT_REMOVED is invoked but no data to remove");
     }
      return context;
   }

   public void register()throws SegmentationException{
    try{
       // Registers a new instance, not this one, under this class's name; any failure is logged
       // and rethrown as SegmentationException.
       SegmentationManager.getInstance().registerEventListner(SegmentationEventListener.SEGMENT_REMOVED,SegmentationActivityAPI.class.getName(),new SegmentationActivityAPI());
    }catch(Exception e){
	   log.error("Cannot register event handler for class: "+SegmentationActivityAPI.class.getName(),e);
      throw new SegmentationException(e);
    }
   }
   /**
    * Adds count to the segment's assignment count, not going below zero.
    */
   public void changeAssignmentCount(Long segmentKey, Long count) throws SegmentationException {
	   
       try {
          ISegment segment = (ISegment)OMWrapper.getObject(ISegment.class);
          segment.loadSegment(segmentKey);
          IDataSegment segmentData = segment.getSegmentData();
          Long assignmentCount = segmentData.getAssignmentCount();
          // The segment is loaded even when count is null, but it is updated only when a count is
          // given.
          if(count == null) {
        	  // nothing to do
          } else {
	          // Example: stored 5 and count -8 gives -3, which is clamped to 0 below; a stored
	          // null with count 3 gives 3.
	          if(assignmentCount != null) {
	        	  assignmentCount = assignmentCount + count;
	          } else {
	        	  segmentData.setAssignmentCount(count);
	        	  assignmentCount = count;
	          }
	          if(assignmentCount < 0) {
	        	  assignmentCount = (long) 0;
	          }
	          // Written even when unchanged, then saved with updateSegment, which can fail on
	          // status or uniqueness checks.
	          segmentData.setAssignmentCount(assignmentCount);
	          segment.updateSegment();
          }
          
       } catch(ObjMgrException e) {
          throw new SegmentationException(e);
       } catch(DataServicesException e) {
         throw new SegmentationException("Error while updating the assigment count of segment", e);
       } catch(IllegalStatusException e) {
         throw new SegmentationException(e);
       } catch(NotUniqueException e) {
		  throw new SegmentationException(e);
       }
   }
   
   /**
    * Overwrites the count as given, with no clamping at zero, and saves the segment.
    */
   public void setAssignmentCount(Long segmentKey, Long count) throws SegmentationException {
	   try {
		      ISegment segment = (ISegment)OMWrapper.getObject(ISegment.class);
		      segment.loadSegment(segmentKey);
		      IDataSegment segmentData = segment.getSegmentData();
	          segmentData.setAssignmentCount(count);
	          segment.updateSegment();
	       } catch(ObjMgrException e) {
	          throw new SegmentationException(e);
	       } catch(DataServicesException e) {
	         throw new SegmentationException("Error while updating the assigment count of segment", e);
	       } catch(IllegalStatusException e) {
	         throw new SegmentationException(e);
	       } catch(NotUniqueException e) {
	          throw new SegmentationException(e);
	       }
   }
}
