/*
 * Represents a segment line that points at another segment and holds no criteria or list values of
 * its own. Its criteria checks always throw UnsupportedOperationException, processing and copying
 * do nothing, and reprocessing reports no change. It also listens for segment removal and then
 * erases every segment line of type SEGMENT whose TargetSegmentKey is the removed segment's key.
 * register adds a new instance to SegmentationManager as the SEGMENT_REMOVED listener, keyed by
 * this class's name.
 */
package com.selnolia.appservices.customerSegmentation;

import com.selnolia.api.appservices.customerSegmentation.ISegment;
import com.selnolia.api.appservices.customerSegmentation.ISegmentLine;
import com.selnolia.api.appservices.customerSegmentation.IllegalStatusException;
import com.selnolia.api.appservices.customerSegmentation.SegmentationEventListener;
import com.selnolia.api.appservices.customerSegmentation.SegmentationException;
import com.selnolia.api.appservices.customerSegmentation.SegmentationManager;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.IDsUpdate;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.dataservices.UpdateHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataSegmentLine;
import com.selnolia.bean.simple.SegmentLineBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SegmentLineSegment extends SegmentLine implements SegmentationEventListener {

    public SegmentLineSegment () throws SegmentationException {
	super ();
    }

    /**
     * constructs object to store {@link IDataSegmentLine} value.
     * 
     * @param segmentLine
     * @throws SegmentationException
     */
    public SegmentLineSegment (IDataSegmentLine segmentLine) throws SegmentationException {

	super (segmentLine);

    }

    @Override
	protected void checkSegmentLineCriteria(IData criteria) {

		throw new UnsupportedOperationException ("Not criteria supported for SegmentLine of type Segment");
	
	}
	
	@Override
	protected void checkSegmentLineCriteriaList(Long inputID) {
	
		throw new UnsupportedOperationException ("Not criteria and list values for criteria supported for SegmentLine of type Segment");
	}

    @Override
	public boolean reprocessSegmentLine() throws IllegalStatusException,
			SegmentationException {

		return false;
	
	}
	
	@Override
	public void processSegmentLine() throws SegmentationException {
		
	}

	@Override
	protected void copySegmentLineCriteria(ISegmentLine destination) throws SegmentationException {
	
	}
	
	@Override
	protected void copySegmentLineCriteriaListValues(ISegmentLine destination) throws SegmentationException {
	
	}
    
    /**
     * Acts only on SEGMENT_REMOVED, where context must be the removed ISegment; other event types
     * do nothing. Unless an exception is raised, the context is returned unchanged.
     */
    @Override
    public Object notify(Integer eventType, Object context)
		throws SegmentationException {
	
		try {
			
			if (SegmentationEventListener.SEGMENT_REMOVED.equals(eventType)) {
				
				ISegment segment = (ISegment) context;

				IDsQuery dq = QueryHelper.newWhereClause (							
						"SegmentLineType",								
						DsQueryOperators.EQUALS,
						ISegmentLine.SEGMENT_LINE_TYPE_SEGMENT);
				
				dq = QueryHelper.addWhereClause(
						dq,
						DsQueryOperators.AND,
						"TargetSegmentKey",
						DsQueryOperators.EQUALS,
						segment.getSegmentData().getSegmentKey());
	
				IDataSegmentLine data = (IDataSegmentLine)
				(OMWrapper.getObject (SegmentLineBean.class));
				
				IDsUpdate update = UpdateHelper.newErase (data, dq);
				update.persist();
			
			}

		} catch(Exception e) {
			
			// An exception whose text contains CMGT_E_ZERO_RECORD_PERSISTED is taken to mean no
			// line targeted the segment, so it is logged at debug level. Any other failure is
			// raised as a SegmentationException.
			String error = e.toString();
			if(error == null || !error.contains("CMGT_E_ZERO_RECORD_PERSISTED")) {
				throw new SegmentationException (e);
			} else {
				log.debug("SegmentLineSegment.notify for event SEGMENT_REMOVED is invoked but no data to remove");					
			}

		}

		return context;
	
	}

    private static final Logger log = LogManager.getLogger(SegmentLineSegment.class);

	/**
	 * If registration fails, the error is logged and rethrown as a SegmentationException.
	 */
	public void register() throws SegmentationException {
	
		try {
			
			SegmentationManager.getInstance().registerEventListner(
					SegmentationEventListener.SEGMENT_REMOVED,
					SegmentLineSegment.class.getName(), new SegmentLineSegment ());
			
		} catch (Exception e) {
			
			log.error ("Cannot register event handler for class: " + SegmentLineSegment.class.getName(), e);
			throw new SegmentationException (e);
		
		}

	}

}
