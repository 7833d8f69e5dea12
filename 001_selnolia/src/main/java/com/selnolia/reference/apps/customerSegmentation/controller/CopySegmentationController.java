/*
 * Loads the segment named by the SegmentKey request parameter and puts it on the request, together
 * with a localized default copy name, for the JSP. When OP is "copy" it copies the segment under
 * the CopyAs name. A successful copy forwards to the new segment's header tab; otherwise the JSP
 * is rendered again. copySegment reports a duplicate name to execute through the UniqueName
 * request attribute. It also copies segmentation activities when CopyAttachments is "Yes".
 */
package com.selnolia.reference.apps.customerSegmentation.controller;

import com.selnolia.api.apps.customerSegmentation.ISegmentationActivityAPI;
import com.selnolia.api.appservices.customerSegmentation.ISegment;
import com.selnolia.api.appservices.customerSegmentation.NotUniqueException;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.SelnoliaDispatcher;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CopySegmentationController extends ForwardController {
	private static final Logger log = 
		LogManager.getLogger(CopySegmentationController.class);

	/**
	 * Entry point for the controller
	 */
	@Override
	public void execute() throws ControllerException, ICCException,
	IOException {
		
		ResourceBundle segmentBundle = SelnoliaI18N
                    .getBundle("com.selnolia.reference.apps.customerSegmentation.SegmentationResourceBundle");
		
		String segmentKey = request.getParameter("SegmentKey");
		
		ISegment segment = (ISegment) OMWrapper.getObject(ISegment.class);
		try {
			// SegmentKey must be a numeric string; only SelnoliaException from loading is caught
			// and rethrown as ICCException.
			segment.loadSegment(new Long(segmentKey));
		} catch (SelnoliaException e) {
			log.error("Error while loading segment data for segmentKey: "+segmentKey,e);
			throw new ICCException(e);
		}
		String segmentName = segment.getSegmentData().getName();
		// The defaultCopySegmentName pattern is filled with the current segment name as its single
		// argument.
		MessageFormat mf = new MessageFormat(
                        segmentBundle.getString("defaultCopySegmentName"));
            Object[] args = new Object[] { segmentName };
            String defaultSegmentName = mf.format(args);                    
		
		// Both attributes are set before any copy so the JSP has them whenever the page is shown
		// again.
		request.setAttribute("defaultSegmentName",defaultSegmentName);
		request.setAttribute("Segment",segment);
		
		
		String tmp = request.getParameter("OP");
		if(tmp != null && tmp.equals("copy")) {
			Long newSegmentKey = copySegment(segment);
			/*
			 * The following check is added to check whether the name 
			 * of the new segment is unique.
			 */ 
			Boolean uniqueName = 
				(Boolean) request.getAttribute("UniqueName");
			// UniqueName is set only by copySegment when the name clashes, so null means the name
			// was accepted.
			if ( uniqueName == null) {
				if (newSegmentKey != null) {
					// forward to the header page of the new segment
					SelnoliaDispatcher rd =
						request.getSelnoliaDispatcher("enterpriseMgr/matrix?cmd=CustomerSegmentationHeader&currentTab=Header&SegmentKey=" +
								newSegmentKey);
					// Returning right after the forward keeps callJSP from writing a second
					// response.
					rd.forward(request,response);
					return;
				}
			}						
		}
		
		// Reached when no copy was asked for, the name was not unique, or no new segment key was
		// produced.
		callJSP();
		
	}

	/**
	 * Returns the new segment key, or null when CopyAs is empty, the name is not unique, or copyTo
	 * returns null.
	 */
	protected Long copySegment(ISegment segment)
	throws ICCException {
		
		String segmentName = request.getParameter("CopyAs");
		Long oldSegmentKey = segment.getSegmentData().getSegmentKey();
		
		Long newSegmentKey = null;
		ISegment newSegment = null;
				
		if (segmentName != null && segmentName.length() > 0) {
			try {
				newSegment = segment.copyTo(segmentName,
							User.getCurrentUser().getUserKey());
				if (newSegment != null) {
					newSegmentKey = 
						newSegment.getSegmentData().getSegmentKey();
				}
			} catch (NotUniqueException e) {
				log.error("Name of Copied segment is not unique. ",e);
				// Not rethrown: the flag makes execute show the page again, and newSegmentKey
				// stays null, so activities are not copied.
				request.setAttribute("UniqueName", new Boolean(false));
			} catch (SelnoliaException e) {
				throw new ICCException(e);
			}
			
			String tmp = request.getParameter("CopyAttachments");
			
			// Activities are copied only when a new segment exists and CopyAttachments is exactly
			// "Yes".
			if (newSegmentKey != null && tmp != null && tmp.equals("Yes")) {
				try {
					// segmentation activites
					ISegmentationActivityAPI segmentActivity =
						(ISegmentationActivityAPI) 
						OMWrapper.getObject(ISegmentationActivityAPI.class);
					segmentActivity.copyActivitiesToOtherSegment(oldSegmentKey,
							newSegmentKey);					 
				} catch (SelnoliaException e) {
					log.error("Error while copying activities",e);
					throw new ICCException(e);					
				}
			}
		}
		
		return newSegmentKey;
		
	}
	
}
