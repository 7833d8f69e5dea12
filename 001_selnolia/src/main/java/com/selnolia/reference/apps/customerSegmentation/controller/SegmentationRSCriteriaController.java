/*
 * Drives a segment's criteria page, where each line links another segment and is put in an
 * inclusive or exclusive group by its operator. execute loads the segment and its lines, splits
 * them while tracking each group's highest execution order, and derives the next order for each
 * group. It then runs at most one OP action (add a line, delete a line, or save both groups'
 * operators), unless the segment is not writable or criteria changes are not allowed. After an
 * action it records the segment's last-update info, then wraps both lists in display beans, puts
 * them on the request with the next orders and flags, and calls the JSP. The fields carry
 * per-request state between these steps, so splitSegmentLines must fill them before the add,
 * delete and save handlers run.
 */
package com.selnolia.reference.apps.customerSegmentation.controller;

import com.selnolia.api.appservices.customerSegmentation.IOperator;
import com.selnolia.api.appservices.customerSegmentation.ISegment;
import com.selnolia.api.appservices.customerSegmentation.ISegmentLine;
import com.selnolia.api.appservices.customerSegmentation.ISegmentLineFactory;
import com.selnolia.api.appservices.customerSegmentation.IllegalStructureException;
import com.selnolia.api.appservices.customerSegmentation.SegmentationException;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataSegmentLine;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.customerSegmentation.bean.SegmentationRSCriteriaListDisplayBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SegmentationRSCriteriaController extends ForwardController
{
	/**
	 * Highest execution order among inclusive lines; starting at 0 makes the first inclusive
	 * line's order 1.
	 */
	protected Long inclusiveMaxOrder = new Long(0); 
	/**
	 * With no exclusive lines the next exclusive order is 1001; a loaded exclusive line raises
	 * this only if its order is above 1000.
	 */
	protected Long exclusiveMaxOrder = new Long(1000);	// set a big number to exclusion operator
	/**
	 * Hold ISegmentLine objects; filled by splitSegmentLines and then changed in place by the add,
	 * delete and save handlers.
	 */
	protected List inclusiveSegmentLines = new ArrayList();
	protected List exclusiveSegmentLines = new ArrayList();
	/**
	 * Next order offered to the page: set to the group maximum plus one after splitting, and
	 * raised by one after each add to that group.
	 */
	protected Long inclusiveExecutionOrder = null;
	protected Long exclusiveExecutionOrder = null;

	
    private static final Logger log = LogManager.getLogger(SegmentationRSCriteriaController.class);
	/**
	 * Perform the execution of opening the criteria page.
	 * 
	 * @see com.selnolia.dcm.caf.controller.ForwardController#execute()
	 * @throws ControllerException
	 * @throws ICCException
	 * @throws IOException
	 */
	@Override
	public void execute() throws ControllerException, ICCException, IOException
	{
		String skey = request.getParameter("SegmentKey");
		ISegment segment = (ISegment) OMWrapper.getObject(ISegment.class);
		boolean isWritable = true;
		
		// A missing or non-numeric SegmentKey throws NumberFormatException here.
		Long segmentKey = new Long(skey);
		
		boolean canChangeCriteria = true;
        
		try
		{
		    segment.loadSegment(segmentKey);
		    request.setAttribute("Segment", segment);
		    isWritable = segment.getSegmentData().isWritable();
            canChangeCriteria = segment.isCriteriaChangeAllowed();
            
            List segLineList = segment.loadSegmentLines();
            // With no lines both lists stay empty and the maximum orders keep their starting
            // values.
            if (segLineList.size() > 0)
            {
            	splitSegmentLines(segLineList);
            }
		}
		catch (SelnoliaException e)
		{
		    log.error("Error while loading segment lines",e);
			throw new ICCException(e);
		}
		
		// Example: inclusive orders 1, 2 and 5 give 6; with no exclusive lines the exclusive order
		// is 1000 + 1 = 1001.
		inclusiveExecutionOrder = inclusiveMaxOrder + 1;
		exclusiveExecutionOrder = exclusiveMaxOrder + 1;
		
		// Check the action of this criteria page
		String action = request.getParameter("OP");
		// A read-only segment or locked criteria clears the action, so the page only displays the
		// current lines.
		if (!isWritable || !canChangeCriteria)
		{
			action = null;
		}
		if (action != null && action.equals("addSegmentLine"))
		{
		    processAddSegmentLine(segmentKey);
		    try
            {
                // A failure to record last-update info is only logged; the added line stays
                // stored.
                segment.updateSegmentLastUpdateInfo();
            }
            catch (SelnoliaException e)
            {
                log.error("Can't update segment last update info:", e);
            }
		}
		
		if (action != null && action.equals("deleteSegmentLine"))
		{
		    processDeleteSegmentLine();
		    try
            {
                segment.updateSegmentLastUpdateInfo();
            }
            catch (SelnoliaException e)
            {
                log.error("Can't update segment last update info:", e);
            }
		}
		
		if (action != null && action.equals("save"))
		{
			// Both parameters must be numeric; each group's operator is written onto every line of
			// that group and stored.
			Long optInclusive = new Long(request.getParameter("InclusionOpt"));
			Long optExclusive = new Long(request.getParameter("ExclusionOpt"));
			try
			{
				// These submitted values replace the originals that splitSegmentLines put on the
				// request from the loaded lines.
				request.setAttribute("orgInclusionOpt", optInclusive);
				request.setAttribute("orgExclusionOpt", optExclusive);
				inclusiveSegmentLines = updateOperator(inclusiveSegmentLines, optInclusive);
				exclusiveSegmentLines = updateOperator(exclusiveSegmentLines, optExclusive);
			}
			catch (SelnoliaException e)
			{
			    log.error("Can't update operator:", e);
				throw new ICCException(e);
			}
			try
            {
                segment.updateSegmentLastUpdateInfo();
            }
            catch (SelnoliaException e)
            {
                log.error("Can't update segment last update info:", e);
            }
		}
		
		// Put the criteria list to request

		SegmentationRSCriteriaListDisplayBean criteriaInclusiveList = 
			(SegmentationRSCriteriaListDisplayBean) OMWrapper.getObject(SegmentationRSCriteriaListDisplayBean.class, inclusiveSegmentLines);
		
		SegmentationRSCriteriaListDisplayBean criteriaExclusiveList = 
			(SegmentationRSCriteriaListDisplayBean) OMWrapper.getObject(SegmentationRSCriteriaListDisplayBean.class, exclusiveSegmentLines);
		
		// The lists already reflect any add, delete or save done above, so the page shows the
		// result without reloading.
		request.setAttribute("CriteriaInclusiveList", criteriaInclusiveList);
		request.setAttribute("CriteriaExclusiveList", criteriaExclusiveList);
		request.setAttribute("InclusiveExecutionOrder", inclusiveExecutionOrder);
		request.setAttribute("ExclusiveExecutionOrder", exclusiveExecutionOrder);
		request.setAttribute("isWritable", new Boolean(isWritable));
		request.setAttribute("canChangeCriteria", new Boolean(canChangeCriteria));
		// Call the JSP page
		
		callJSP();
	}

	/**
	 * Delete the segment line given in the request and remove it from its list.
	 * 
	 * @throws ICCException
	 */
	protected void processDeleteSegmentLine() throws ICCException
	{
		// A request without SegmentLineKey deletes nothing.
		String keyStr = request.getParameter("SegmentLineKey");
		Long opt = null;
		if (keyStr != null)
		{
			Long segmentLineKey = new Long(keyStr);
			// Only a line among the loaded segment's lines may be deleted; any other key is logged
			// and ignored.
			if (!containsSegmentLine(inclusiveSegmentLines, segmentLineKey)
					&& !containsSegmentLine(exclusiveSegmentLines, segmentLineKey))
			{
				log.error("Segment line " + segmentLineKey + " does not belong to the loaded segment");
				return;
			}
			try
			{
				ISegmentLineFactory factory = (ISegmentLineFactory) OMWrapper.getObject(ISegmentLineFactory.class);
				ISegmentLine deleteSegmentLine = factory.loadSegmentLine(segmentLineKey);
				// The operator is read before deleting so the line can then be removed from the
				// matching in-memory list.
				opt = deleteSegmentLine.getSegmentLineData().getOperator();
				deleteSegmentLine.deleteSegmentLine();
			}
			catch (SelnoliaException e)
			{
			    log.error("Can't delete segment line:", e);
				throw new ICCException(e);
			}
			 
			// remove this segment line from the list
			if (IOperator.INCLUSIVE_INTERSET.equals(opt) || IOperator.INCLUSIVE_UNION.equals(opt))
				inclusiveSegmentLines = removeFromList(inclusiveSegmentLines, segmentLineKey);
			else if (IOperator.EXCLUSIVE_INTERSET.equals(opt) || IOperator.EXCLUSIVE_UNION.equals(opt))
				exclusiveSegmentLines = removeFromList(exclusiveSegmentLines, segmentLineKey);
		}
	}

	/**
	 * Add a segment node
	 * 
	 * @throws ICCException
	 */
	protected void processAddSegmentLine(Long segmentKey) throws ICCException
	{
	    ISegmentLine addSegmentLine = null;
	    try
		{
		    // Each of these parameters must be numeric, or NumberFormatException is thrown.
		    Long operator = new Long(request.getParameter("Operator"));
		    Long addedSegmentKey = new Long(request.getParameter("AddedSegmentKey"));
		    Long segmentLineType = new Long(request.getParameter("SegmentLineType"));
		    
		    // check possible loop
		    if (ISegmentLine.SEGMENT_LINE_TYPE_SEGMENT.equals(segmentLineType))
		    {
		    	boolean hasLoop = checkLoop (segmentKey, addedSegmentKey);
		    	if (hasLoop)
		    	{
		    		request.setAttribute("deadLoop", new Boolean(true));
		    		return;
		    	}
		    }

		    Long executionOrder = new Long(request.getParameter("ExecutionOrder"));
			ISegmentLineFactory factory = (ISegmentLineFactory) OMWrapper.getObject(ISegmentLineFactory.class);
			// The new line is created, and later typed, as a segment-type line.
			addSegmentLine = factory.newSegmentLine(ISegmentLine.SEGMENT_LINE_TYPE_SEGMENT);
            IDataSegmentLine addSegmentLinebean = addSegmentLine.getSegmentLineData();
            addSegmentLinebean.setSegmentKey(segmentKey);
            addSegmentLinebean.setTargetSegmentKey(addedSegmentKey);
            addSegmentLinebean.setOperator(new Long(operator.longValue()));
            addSegmentLinebean.setSegmentLineType(ISegmentLine.SEGMENT_LINE_TYPE_SEGMENT);
            addSegmentLinebean.setActiveFlag("Y");
            addSegmentLinebean.setOwnedBy(User.getCurrentUser().getUserKey() );
            addSegmentLinebean.setCreatedBy( User.getCurrentUser().getUserKey() );
            addSegmentLinebean.setUpdatedBy( User.getCurrentUser().getUserKey() );
            // An inclusive or exclusive operator stores the line with the page's execution order,
            // appends it to that group's list and bumps the group's next order.
            if (IOperator.INCLUSIVE_INTERSET.equals(operator) || IOperator.INCLUSIVE_UNION.equals(operator))
			{
            	addSegmentLinebean.setExecutionOrder(executionOrder);
				addSegmentLine.insertSegmentLine();
				inclusiveSegmentLines.add(addSegmentLine);
				inclusiveExecutionOrder = inclusiveExecutionOrder + 1;
			}
			else if (IOperator.EXCLUSIVE_INTERSET.equals(operator) || IOperator.EXCLUSIVE_UNION.equals(operator))
			{
				addSegmentLinebean.setExecutionOrder(executionOrder);
				addSegmentLine.insertSegmentLine();
				exclusiveSegmentLines.add(addSegmentLine);
				exclusiveExecutionOrder = exclusiveExecutionOrder + 1;
			}
			else
			{
				// A line with any other operator is stored without an execution order and joins
				// neither list, so this page does not show it.
				addSegmentLine.insertSegmentLine();
			}
		}
		catch (IllegalStructureException e)
		{
		    // A structure the insert rejects is reported to the page the same way as a detected
		    // loop.
		    request.setAttribute("deadLoop", new Boolean(true));
		}
		
		catch (SelnoliaException e)
		{
		    log.error("Can't add segment line:", e);
		    throw new ICCException(e);
		}
	}
	
	/**
	 * Help method to split segment line list into two list
	 * 
	 * @param segLineList
	 */
	protected void splitSegmentLines(List segLineList)
	{
		ISegmentLine segLine = null;
		Long opt = null;
		Long order = null;
		
		for (int i=0; i<segLineList.size(); i++)
		{
			segLine = (ISegmentLine) segLineList.get(i);
			// A line whose operator is neither inclusive nor exclusive is skipped and appears in
			// neither list.
			opt = segLine.getSegmentLineData().getOperator();
			
			if (IOperator.INCLUSIVE_INTERSET.equals(opt) || 
					IOperator.INCLUSIVE_UNION.equals(opt))
			{
					order = segLine.getSegmentLineData().getExecutionOrder();
					// With several lines, the last one seen sets the group's original operator for
					// the page.
					request.setAttribute("orgInclusionOpt", opt);

					if (inclusiveMaxOrder < order)
					{
						inclusiveMaxOrder = order;
					}
					inclusiveSegmentLines.add(segLine);
				}
			else if (IOperator.EXCLUSIVE_INTERSET.equals(opt) || 
						IOperator.EXCLUSIVE_UNION.equals(opt))
				{
					order = segLine.getSegmentLineData().getExecutionOrder();
					request.setAttribute("orgExclusionOpt", opt);

					if (exclusiveMaxOrder < order)
					{
						exclusiveMaxOrder = order;
					}
					exclusiveSegmentLines.add(segLine);
				}
		}
	}
	
	/**
	 * Help method to check possible segment Loop.
	 * 
	 * @param segmentKey
	 * @param addSegmentKey
	 * @return
	 * @throws ICCException
	 */
	protected boolean checkLoop(Long segmentKey, Long addSegmentKey) throws ICCException
	{
	    boolean willHasLoop = false;
		try
		{
		    ISegment seg = (ISegment) OMWrapper.getObject(ISegment.class);
		    // Each returned path is a list of segment keys; all paths are flattened into one list,
		    // and the added segment being in it means the new link would close a loop.
		    List segmentPaths = seg.getInclusionPaths(new Long(segmentKey.longValue()));
			if (segmentPaths.size() > 0 )
			{
				List segmentPathKeyList = new ArrayList();
				for (int i=0; i<segmentPaths.size(); i++)
				{
					List segmentPath = (List)segmentPaths.get(i);
					// add the path segment keys to a list
					segmentPathKeyList.addAll(segmentPath);
				}
				// If the list contains the add segment key
				if (segmentPathKeyList.contains(addSegmentKey))
				{
					request.setAttribute("DeadLoop", new Boolean(true));
					willHasLoop = true;
				}
			}
		}
		catch (SelnoliaException e)
		{
		    log.error("Error while check segment Loop:",e);
		    throw new ICCException(e);
		}
		
		return willHasLoop;
	}
	
	/**
	 * Check whether the specified segment line is in the list
	 * @param segmentLineList
	 * @param segmentLineKey
	 */
	private boolean containsSegmentLine(List segmentLineList, Long segmentLineKey)
	{
		// Matches by segment line key with a linear scan; an empty list gives false.
		for (int i=0; i<segmentLineList.size(); i++)
		{
			ISegmentLine segLine = (ISegmentLine) segmentLineList.get(i);
			if (segmentLineKey.equals(segLine.getSegmentLineData().getSegmentLineKey()))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Remove the specified segment line from the list
	 * @param segmentLineList
	 * @param segmentLineKey
	 * 
	 */
	private List removeFromList(List segmentLineList, Long segmentLineKey)
	{
		ISegmentLine segLine = null;
		// Only the first line with a matching key is removed; the list is changed in place and the
		// same reference returned.
		for (int i=0; i<segmentLineList.size(); i++)
		{
			segLine = (ISegmentLine) segmentLineList.get(i);
			if (segmentLineKey.equals(segLine.getSegmentLineData().getSegmentLineKey()))
			{
				segmentLineList.remove(i);
				break;
			}

		}
		return segmentLineList;
	}
	
	/**
	 * Update the given segment line list's operator with the given operator
	 * 
	 * @param segmentLineList
	 * @param operator
	 * @return
	 * @throws SegmentationException 
	 */
	private List updateOperator(List segmentLineList, Long operator) 
		throws SegmentationException
	{
		ISegmentLine segLine = null;
		IDataSegmentLine segData = null;
		try
		{
			// Lines are updated and stored one at a time; if one fails, the loop stops there,
			// lines already stored keep the new operator, and the error is rethrown as
			// SegmentationException.
			for (int i=0; i<segmentLineList.size(); i++)
			{
				segLine = (ISegmentLine) segmentLineList.get(i);
				segData = segLine.getSegmentLineData();
				segData.setOperator(operator);
				segLine.updateSegmentLine();
			}
		}
		catch (SelnoliaException e)
		{
		    log.error("Can't update segment operator: " + operator, e);
		    throw new SegmentationException(e);
		}
		
		return segmentLineList;
	}
}
