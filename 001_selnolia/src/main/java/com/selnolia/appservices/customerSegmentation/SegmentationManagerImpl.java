/*
 * Keeps an in-memory view of customer segments and decides which ones are effective, then uses the
 * ineffective keys to filter segment-membership queries. The constructor loads every segment into
 * cachedSegments and then walks child keys depth-first, sorting each segment into
 * effectiveSegments or ineffectiveSegments. When membership is queried later, the ineffective key
 * list becomes a NOT_EQUALS clause. Calculation and publish requests become XML messages that a
 * PostToBuilderThread sends: calculation runs on a new thread, while publish runs inline. A static
 * map of listeners per event type, shared by all instances, lets raiseEvent fan out events; this
 * manager handles segment and segment-line events by stamping a change date in the global cache
 * and calling reset(). Most public methods are synchronized on the instance, so they run one at a
 * time against each other.
 */
package com.selnolia.appservices.customerSegmentation;

import com.selnolia.api.appservices.customerSegmentation.ISegment;
import com.selnolia.api.appservices.customerSegmentation.IllegalStatusException;
import com.selnolia.api.appservices.customerSegmentation.SegmentationEventListener;
import com.selnolia.api.appservices.customerSegmentation.SegmentationEventListenerLoader;
import com.selnolia.api.appservices.customerSegmentation.SegmentationException;
import com.selnolia.api.appservices.customerSegmentation.SegmentationManager;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.globalcache.GlobalCache;
import com.selnolia.api.globalcache.GlobalCacheManager;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.segmentation.ISegmentBuilder;
import com.selnolia.bean.simple.AssignedSegmentUserListBean;
import com.selnolia.bean.simple.IDataAssignedSegmentUser;
import com.selnolia.bean.simple.IDataAssignedSegmentUserList;
import com.selnolia.bean.simple.IDataSegment;
import com.selnolia.dcm.core.BeanTableDefault;
import com.selnolia.dcm.core.BizObjTable;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.dcm.messaging.MessagingHelper;
import com.selnolia.dcm.messaging.XMLRequestGenerator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Acts both as the manager and as a SegmentationEventListener, so register() can subscribe the
 * manager itself to segment events.
 */
public class SegmentationManagerImpl extends SegmentationManager implements SegmentationEventListener
{
   /**
    * Request names passed to beansToXMLRequest; runSegmentCalculation chooses between the build
    * and upload names by segment type.
    */
   public static final String MSG_CALCULATE_SEGMENT = "BuildSegmentRequest";
   public static final String MSG_UPLOAD_SEGMENT = "UploadSegmentRequest";
   public static final String MSG_PUBLISH_SEGMENT = "PublishSegmentRequest";
   /**
    * Global cache key under which notify stores the time of the latest segment change and
    * getLastUpdateTime reads it back.
    */
   public static final String GLOBAL_CACHE_SEGMENT_CHANGED_DATE = "GlobalCacheSegmentChangedDate";
   
   /**
    * Milliseconds that postMessage sleeps after starting an asynchronous builder thread, before it
    * reads the thread's status.
    */
   private static final int MESSAGE_WAIT_PERIOD = 3000; // 3 second
   
   // effective segments keyed by segment key
   protected Map effectiveSegments = new HashMap();
   
   // all segments loaded from the database
   protected Map cachedSegments = new HashMap();
   
   // all ineffective segments
   protected List ineffectiveSegments = new ArrayList();
   
   // the time the manager got initialized
   protected Date initTime = null; 
   
   // event listeners
   protected static Map eventListeners = new HashMap();
   
   private static final Logger log = LogManager.getLogger(SegmentationManagerImpl.class);
   
   /**
    * Order matters: calculateEffectiveSegments iterates cachedSegments, so loadSegments must fill
    * it first; initTime is set only if both steps succeed. Within this class, effectiveness is
    * computed only here, against the clock at construction time.
    */
   public SegmentationManagerImpl() throws SegmentationException
   {
      loadSegments();
      calculateEffectiveSegments();
      initTime = new Date();
   }
   
   public synchronized Long runAllSegmentCalculation(String userName, String password) throws SegmentationException
   {
	   // Always throws, whatever the arguments.
	   throw new java.lang.UnsupportedOperationException("Not supported yet in: " + getClass().getName());
   }
     
   /**
    * Loads the segment by key and picks the upload request when the segment type is upload, else
    * the build request; postMessage runs asynchronously, so the returned status is whatever the
    * builder thread reports after the wait.
    */
   public synchronized Long runSegmentCalculation(Long segmentKey, String userName, String password) throws SegmentationException
   {
      // get the proper message type - upload or calculate
      String messageType = MSG_CALCULATE_SEGMENT;
      IDataSegment messageBean = null;
      
      try
      {
         ISegment seg = (ISegment)OMWrapper.getObject(ISegment.class);
         seg.loadSegment(segmentKey);
         messageBean = seg.getSegmentData();
         // Putting the constant first means a null segment type falls through to the build request
         // instead of throwing.
         if (ISegment.SEGMENT_TYPE_UPLOAD.equals(messageBean.getSegmentType()))
         {
            messageType = MSG_UPLOAD_SEGMENT;
         }
      }
      catch (Exception e)
          { throw new SegmentationException(e); }
      
      // messageBean is always loaded here, because any failure above has already thrown.
      return postMessage(messageType, messageBean, userName, password, false);
   }

	// check whether a segment can be published
	public synchronized boolean canPublishNow(Long segmentKey) throws SegmentationException
	{
		boolean toReturn = false;
		ISegmentBuilder segmentBuilder;
		
		try 
		{
			// Eligibility is decided entirely by the ISegmentBuilder; lookup or call failures are
			// wrapped in SegmentationException.
			segmentBuilder = (ISegmentBuilder)OMWrapper.getObject(ISegmentBuilder.class);
			toReturn = segmentBuilder.canPublishSegment(segmentKey);
			return toReturn;
		}
		catch (Exception e)
		{
	      throw new SegmentationException(e);
	   	}
	}
	
	// publish the calculation result of a segment
   public synchronized Long publishSegmentCalculationResult(Long segmentKey, String userName, String password) throws SegmentationException
   {
      String messageType = MSG_PUBLISH_SEGMENT;
      IData messageBean = null;
      
      try
      {
         ISegment seg = (ISegment)OMWrapper.getObject(ISegment.class);
         seg.loadSegment(segmentKey);
         messageBean = seg.getSegmentData();
      }
      catch (Exception e)
          { throw new SegmentationException(e); }
      
      // Passing true makes postMessage run the builder inline, so the caller gets the final
      // status, and this instance's lock is held for the whole publish.
      return postMessage(messageType, messageBean, userName, password, true);
   }
   
   
   // calculating segments for one user
   public synchronized List runPerUserSegmentCalculation(Long userID) throws SegmentationException
   {
      List toReturn = null;
     
      try
      {
         ISegmentBuilder segmentBuilder = (ISegmentBuilder)OMWrapper.getObject(ISegmentBuilder.class);
         // Segments are built for the storefront that is current on the calling thread's
         // StorefrontContext.
         toReturn = segmentBuilder.buildSegmentsForUser(userID, StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());
         return toReturn;
      }
      catch (Exception e)
          { throw new SegmentationException(e); }
   }
   
   /**
    * Unlike canPublishNow this method is not synchronized; it touches no field and only asks a
    * fresh builder.
    */
   public boolean canCalculateNow(Long segmentKey) throws com.selnolia.api.appservices.customerSegmentation.SegmentationException
   {
      boolean toReturn = false;
      ISegmentBuilder segmentBuilder;
      
      try
      {
         segmentBuilder = (ISegmentBuilder)OMWrapper.getObject(ISegmentBuilder.class);
         toReturn = segmentBuilder.canBuildSegment(segmentKey);
         return toReturn;
      }
      catch(Exception e)
      {
        throw new SegmentationException(e);
      }
   }
   
   
   public synchronized boolean isSegmentEffective(Long segmentKey) throws SegmentationException
   {
      // Only keys placed in effectiveSegments by the construction-time calculation count; an
      // unknown key, or any key after resetManager, gives false.
      if (effectiveSegments.get(segmentKey) != null)
      {
         return true;
      }
      return false;
   }
   
   // Utility functions
   // user segment membership
   public synchronized List loadEffectiveUserSegmentKeys(Long userKey) throws SegmentationException
   {
      // Returns the user's assigned segment keys, minus ineffective ones, followed by the all-user
      // key.
      List toReturn = null;
      try
      {
         // load AssignedSegmentUsers
         IDataAssignedSegmentUserList list = (IDataAssignedSegmentUserList)OMWrapper.getObject(AssignedSegmentUserListBean.class);
         IDsQuery dq = QueryHelper.newWhereClause("UserKey", DsQueryOperators.EQUALS, userKey);
         // The NOT_EQUALS clause is added only when there are ineffective keys, so an empty list
         // never reaches the query.
         if (ineffectiveSegments.size() > 0)
         {
            IDsQuery dq1 = QueryHelper.newWhereClause("SegmentKey", DsQueryOperators.NOT_EQUALS, ineffectiveSegments);
            dq = QueryHelper.joinWhereClauses(dq, DsQueryOperators.AND, dq1);
         }
        
         DataContext dc = new DataContext();
         // Same -1 limits as loadSegments uses for its full load of segments.
         dc.setMaxResults(-1);
         dc.setMaxPaginatedResults(-1);
         dc.setDBResultLimit(-1);
         list.restore(dc, dq);

         toReturn = new ArrayList();
         Iterator it = list.getIterator();
         log.info("User <key=" + userKey + "> is associated with:");
         // A null iterator is tolerated; the result then holds only the all-user key.
         while (it != null && it.hasNext())
         {
            IDataAssignedSegmentUser user = (IDataAssignedSegmentUser)it.next();
            toReturn.add(user.getSegmentKey());
            log.info("    Segment: " + user.getSegmentKey());
         }

         // every user belongs to the all-user segment
         toReturn.add(ISegment.ALL_USER_SEGMENT_KEY);
         // The all-user key is appended unconditionally, so the returned list is never empty.
         log.info("    Segment: " + ISegment.ALL_USER_SEGMENT_KEY);
         return toReturn;
      }
      catch (Exception e)
          { throw new SegmentationException(e); }
   }

   /**
    * Same filtering as loadEffectiveUserSegmentKeys, but returns the restored list bean itself,
    * paged by pageSize through setNumPerPage.
    */
   public synchronized IDataAssignedSegmentUserList loadEffectiveSegmentUsers(Long userKey, int pageSize) throws SegmentationException
   {
      try
      {
         // load AssignedSegmentUsers
         IDataAssignedSegmentUserList list = (IDataAssignedSegmentUserList)OMWrapper.getObject(AssignedSegmentUserListBean.class);
         IDsQuery dq = QueryHelper.newWhereClause("UserKey", DsQueryOperators.EQUALS, userKey);
         if (ineffectiveSegments.size() > 0)
         {
            IDsQuery dq1 = QueryHelper.newWhereClause("SegmentKey", DsQueryOperators.NOT_EQUALS, ineffectiveSegments);
            dq = QueryHelper.joinWhereClauses(dq, DsQueryOperators.AND, dq1);
         }
        
         DataContext dc = new DataContext();
         dc.setMaxResults(-1);
         dc.setMaxPaginatedResults(-1);
         dc.setDBResultLimit(-1);
         dc.setNumPerPage(pageSize);

         list.restore(dc, dq);
         return list;
      }
      catch (Exception e)
          { throw new SegmentationException(e); }
   }

   /**
    * Returns assignments belonging to any of the given segment keys, excluding ineffective
    * segments, paged by pageSize.
    */
   public synchronized IDataAssignedSegmentUserList loadEffectiveSegmentUsers(List segmentKeys, int pageSize) throws SegmentationException
   {
      try
      {
         // The clause is built before the emptiness check; a null segmentKeys list throws at
         // size() and is wrapped as SegmentationException.
         IDsQuery dq = QueryHelper.newWhereClause("SegmentKey", DsQueryOperators.EQUALS, segmentKeys); 
         IDataAssignedSegmentUserList list = (IDataAssignedSegmentUserList)OMWrapper.getObject(AssignedSegmentUserListBean.class);
         // With an empty key list the bean is returned without restore, so the caller gets a list
         // that never queried the database.
         if (segmentKeys.size() != 0)
         {
            if (ineffectiveSegments.size() > 0)
            {
               // For keys 5 and 7 with 7 ineffective, the query becomes SegmentKey EQUALS the
               // given list AND SegmentKey NOT_EQUALS the ineffective list.
               IDsQuery dq1 = QueryHelper.newWhereClause("SegmentKey", DsQueryOperators.NOT_EQUALS, ineffectiveSegments);
               dq = QueryHelper.joinWhereClauses(dq, DsQueryOperators.AND, dq1);
            }

            DataContext dc = new DataContext();
            dc.setMaxResults(-1);
            dc.setMaxPaginatedResults(-1);
            dc.setDBResultLimit(-1);
            dc.setNumPerPage(pageSize);

            list.restore(dc, dq);
         }
         return list;
      }
      catch (Exception e)
          { throw new SegmentationException(e); }
   }
   
   /**
    * Resets the build status of a segment whose build is in process
    *
    * @param segmentKey the segment key whose build status need to be reset
    */
   public synchronized void resetBuildStatus(Long segmentKey) throws com.selnolia.api.appservices.customerSegmentation.IllegalStatusException, SegmentationException
   {
      try
      {
         ISegment segment = (ISegment) OMWrapper.getObject(Segment.class);     
         segment.loadSegment(segmentKey);
         IDataSegment bean = segment.getSegmentData();
         // Only a build in process may be reset; any other status raises IllegalStatusException.
         if (!ISegment.BUILD_STATUS_IN_PROCESS.equals(bean.getBuildStatus())){
            throw new IllegalStatusException("The build status is sucess:"+segmentKey);
         }
         // The status is changed on the loaded bean and only persisted by updateSegment, so the
         // two steps must stay in this order.
         bean.setBuildStatus(ISegment.BUILD_STATUS_RESET);
         segment.updateSegment();
      }
      catch (IllegalStatusException e){
         // Catch order keeps the exception type: IllegalStatusException stays itself,
         // SegmentationException is rewrapped, and anything else becomes SegmentationException
         // carrying the key.
         throw new IllegalStatusException("Can't resut build status:"+segmentKey,e);
      }
      catch (SegmentationException e){
         throw new SegmentationException("Can't resut build status:"+segmentKey,e);
      }
      catch (Exception e){
         throw new SegmentationException("Exception for "+segmentKey,e);
      }
   }
   
   /**
    * register a listener to listen to the events
    *
    * @param eventType the eventtype
    * @param ID - the id for the listener
    * @param listener - the listener who wants to listen the effect of the event
    */
   public synchronized void registerEventListner(Integer eventType, String ID, SegmentationEventListener listener)
   {
      // The inner map for each event type is created lazily; keying it by ID means registering the
      // same ID again for a type replaces the earlier listener.
      Map listeners = (Map)eventListeners.get(eventType);
      if (listeners == null)
      {
         listeners = new HashMap();
         eventListeners.put(eventType, listeners);
      }
      listeners.put(ID, listener);
   }
   
   /**
    * raise Event
    *
    * @param eventType the eventType
    * 
    */
   public synchronized int raiseEvent(Integer eventType, Object context)
   {
      // Returns how many listeners were notified without error: with three listeners where one
      // throws, the result is 2; with no listeners for the type it is 0.
      Map listeners = (Map)eventListeners.get(eventType);
      int i = 0;
      if (listeners != null)
      {
         Iterator keys = listeners.keySet().iterator();
         while (keys.hasNext())
         {
            SegmentationEventListener listener = (SegmentationEventListener)listeners.get(keys.next());
            try
            {
               // Null entries are skipped and not counted.
               if (listener == null) continue;
               listener.notify(eventType, context);
               i++;
            }
            catch (Exception e)
            {
               // A failing listener is only logged, so the remaining listeners are still notified.
               log.error("Failed to raise event: " + listener.getClass().getName(), e);
            }
         
         }
      }
      return i;
   }

	protected Date getInitTime()
	{
		// Set once, at the end of the constructor.
		return initTime;	
	}

	protected Date getLastUpdateTime()
	{
		GlobalCache cache = GlobalCacheManager.getGlobalCache();
		// Reads the value that notify stores on each handled segment event, cast to Date.
		return (Date) cache.get(GLOBAL_CACHE_SEGMENT_CHANGED_DATE);
	}
   
   // load all segments from the database
   protected void loadSegments() throws SegmentationException
   {
      try
      {
         // load context
         DataContext dc = new DataContext();
         dc.setMaxResults(-1);
         dc.setMaxPaginatedResults(-1);
         dc.setDBResultLimit(-1);
         
         ISegment seg;
         seg = (ISegment)OMWrapper.getObject(ISegment.class);
         // Passes null as the first argument, with a DataContext whose limits are all -1.
         List segments = seg.restoreListOfSegments(null, dc);
         for (int i = 0; segments != null && i < segments.size(); i++)
         {
            seg = (ISegment)segments.get(i);
            cachedSegments.put(seg.getSegmentData().getSegmentKey(), seg); 
         }
      }
      catch (Exception e)
          { throw new SegmentationException(e); }
   }
   
   // calculate all effective segments 
   protected void calculateEffectiveSegments() throws SegmentationException
   {
      // process control
      Set processed = new HashSet();
      
      // process all segments
      Iterator it = cachedSegments.values().iterator();
      while (it != null && it.hasNext())
      {
         ISegment segment = (ISegment)it.next();
         Long segKey = segment.getSegmentData().getSegmentKey();
         // Skips segments already decided as a child during an earlier recursive walk.
         if (processed.contains(segKey))
         {
            log.debug("Top loop: Segment<" + segKey + "> has been processed.");
            continue;
         }
         log.debug("Top loop: process segment<" + segKey + ">...");
         calculateEffectiveSegment(segment, processed);
      }
   }
   
   /**
    * A segment is effective only if every child is effective, its status is active or obsolete,
    * and now falls between its start and end dates; start and end dates must be non-null. Returns
    * the decision and records it in the maps and in processed.
    */
   protected boolean calculateEffectiveSegment(ISegment segment, Set processed) 
      throws SegmentationException
   {
      // retrieve child segment keys
      List keys = segment.getChildSegmentKeys();
      
      Long segKey = segment.getSegmentData().getSegmentKey();
      log.debug("Calculate effectiveness for segment<" + segKey + ">...");
      
      // default is effective
      boolean toReturn = true;
      
      Long key;
      ISegment seg;
      for (int i = 0; i < keys.size(); i++)
      {
         key = (Long)keys.get(i);
         seg = (ISegment)cachedSegments.get(key);
         // A child that is not cached or is already decided is judged only by ineffectiveSegments,
         // so a key missing from the cache counts as effective.
         if (seg == null || processed.contains(key))
         {
            if (ineffectiveSegments.contains(key))
            {
               toReturn = false;
               log.debug("    child segment<" + key + "> is ineffective - pre-calculated");
               // The first ineffective child decides the result, so later children are not visited
               // here; the top loop evaluates them afterwards.
               break;
            }
            else
            {
               log.debug("    child segment<" + key + "> is effective - pre-calculated");
               continue;
            }
         }
         // Recursing first means a child is decided and recorded before its parent.
         if (!calculateEffectiveSegment(seg, processed))
         {
            toReturn = false;
            log.debug("    child segment<" + key + "> is ineffective");
            break;
         }
         log.debug("    child segment<" + key + "> is effective - calculated");
      }
      
      if (toReturn)
      {
         // check if the segment is active
         if (!ISegment.STATUS_ACTIVE.equals(segment.getSegmentData().getSegmentStatus()) 
            && !ISegment.STATUS_OBSOLETE.equals(segment.getSegmentData().getSegmentStatus()))
         {
            toReturn = false;
         }         
         else
         {
            // check start and end date
            Date sd = segment.getSegmentData().getStartDate();
            Date ed = segment.getSegmentData().getEndDate();
            Calendar c = Calendar.getInstance();
            Date today = c.getTime();
            // Start tomorrow or end yesterday makes it ineffective; start yesterday and end
            // tomorrow keeps it effective.
            if (sd.after(today) || ed.before(today))
            {
               toReturn = false;
            }
         }
      }
      
      if (toReturn)
      {
         effectiveSegments.put(segment.getSegmentData().getSegmentKey(), segment);
         log.debug("Segment<" + segKey + ">: effective");
      }
      else
      if (!ineffectiveSegments.contains(segKey))
      {
         ineffectiveSegments.add(segment.getSegmentData().getSegmentKey());
         log.debug("Segment<" + segKey + ">: ineffective");
      }
      // Added whatever the outcome, so neither loop evaluates this segment again.
      processed.add(segment.getSegmentData().getSegmentKey());
      
      return toReturn;
   } 
   
   // reset segmentation manager
   protected synchronized void resetManager()
   {
      // clear effective segments
      effectiveSegments.clear();
   }
   
   /**
    * send the message to the Builder Thread to process the message
    *
    * @param messageType the message type 
    * @param messageBean the bean containing the message body
    * @param synchronous - true, wait until it finished, false, returns right away
    * @return the status of the Builder thread
    * @exception SegmentationException wraps the original exception
    */
   protected Long postMessage(String messageType, IData messageBean, String userName, String password, boolean synchronous) throws SegmentationException
   {
      // default is successful
      Long toReturn = PROCESS_SUCCEED;
      
      Document doc = null;
      
      log.debug("SegmentationManagerImpl.postMessage: " + messageType);
      
      try
      {
         String msgCategory = MessagingHelper.getNativeMessageCategory(); 
         XMLRequestGenerator xmlGen = new XMLRequestGenerator(msgCategory);
         xmlGen.setRemoteUserName(userName);
         xmlGen.setRemotePassword(password);
         BizObjTable bizObjTable = new BeanTableDefault();
         bizObjTable.putBean(messageBean);
         doc = xmlGen.beansToXMLRequest(messageType, null, bizObjTable);
      }
      catch (Exception e)
          { throw new SegmentationException("Cannot construct the message for SegmentCalculation to Segmentation Engine", e); }
      
      PostToBuilderThread thread = new PostToBuilderThread(this, doc, StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());
      
      if (synchronous)
      {
         // Calling run() executes the builder on the caller's thread; no new thread is started.
         thread.run();
      }
      else
      {
         try
         {
            // After starting the thread it sleeps a fixed 3 seconds and then reads the status
            // whether or not the thread has finished.
            thread.start();
            
            // wait for a constant amount
            Thread.currentThread().sleep(MESSAGE_WAIT_PERIOD);
         }
         catch (Exception e)
             { throw new SegmentationException("Cannot spawn/check thread correctly", e); }
      }
      
      // Overwrites the default success value with the status the thread reports.
      toReturn = thread.getStatus();     
      
      log.debug("Posted message: " + doc.toString());
      return toReturn;
   }
   
   /**
    * load all loadable event listeners
   */
   protected void loadEventListeners() throws SegmentationException
   {
      // register own events
      register();
      
      try
      {
         // event listeners
         SegmentationEventListenerLoader loader = (SegmentationEventListenerLoader)OMWrapper.getObject(SegmentationEventListenerLoader.class);
         // The loader is fetched through OMWrapper.getObject, like the other collaborators in this
         // class.
         loader.load();
      }
      catch (Exception e)
      {
         log.error("Cannot register event handler for class: " + this.getClass().getName(), e);
      }
   }
   
   /**
    * Uses the class name as ID for all three events, so calling register again replaces the
    * entries rather than adding duplicates.
    */
   public void register()
      throws SegmentationException
   {
      try
      {
         registerEventListner(SegmentationEventListener.SEGMENT_INSERTED, this.getClass().getName(), this);
         registerEventListner(SegmentationEventListener.SEGMENT_UPDATED, this.getClass().getName(), this);
         registerEventListner(SegmentationEventListener.SEGMENT_REMOVED, this.getClass().getName(), this);
      }
      catch (Exception e)
      {
         log.error("Cannot register event handler for class: " + this.getClass().getName(), e);
      }
   }
   
    /**
     * Handles six event types the same way: it stamps the current time in the global cache and
     * calls reset(). Other event types are ignored, and the return value is always null.
     */
    public Object notify(Integer eventType, Object context)
      throws SegmentationException
   {
      // update global cache
      
      GlobalCache cache = GlobalCacheManager.getGlobalCache();
	
      // The segment events and the segment-line events are checked by two independent if-chains,
      // so each matching type runs only one branch.
      if (SegmentationEventListener.SEGMENT_INSERTED.equals(eventType))
      {
			cache.store(GLOBAL_CACHE_SEGMENT_CHANGED_DATE, new Date());
			reset();
      } 
      else 
      if (SegmentationEventListener.SEGMENT_UPDATED.equals(eventType))
      {
			cache.store(GLOBAL_CACHE_SEGMENT_CHANGED_DATE, new Date());
			reset();
      } 
      else
      if (SegmentationEventListener.SEGMENT_REMOVED.equals(eventType))
      {
			cache.store(GLOBAL_CACHE_SEGMENT_CHANGED_DATE, new Date());
			reset();
      }
      
      // Segment-line events get the same handling even though register() subscribes only the three
      // segment events.
      if (SegmentationEventListener.SEGMENT_LINE_INSERTED.equals(eventType))
      {
			cache.store(GLOBAL_CACHE_SEGMENT_CHANGED_DATE, new Date());
			reset();
      } 
      else 
      if (SegmentationEventListener.SEGMENT_LINE_UPDATED.equals(eventType))
      {
			cache.store(GLOBAL_CACHE_SEGMENT_CHANGED_DATE, new Date());
			reset();
      } 
      else
      if (SegmentationEventListener.SEGMENT_LINE_REMOVED.equals(eventType))
      {
			cache.store(GLOBAL_CACHE_SEGMENT_CHANGED_DATE, new Date());
			reset();
      }

      return null;
   }
   

}
