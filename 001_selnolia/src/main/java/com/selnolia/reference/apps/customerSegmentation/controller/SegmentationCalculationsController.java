/*
 * Serves a segment's calculation page: it loads the segment named by SegmentKey, runs the action
 * chosen by the OP parameter, then reloads the segment and forwards to the JSP through callJSP.
 * The actions are: save the update schedule, reset the build status, publish, calculate, or upload
 * a user file and then calculate. Each action reports its outcome only through local flags, which
 * are copied into request attributes at the end. The same class also listens for segment events:
 * register subscribes it to SEGMENT_REMOVED, and notify then frees the upload file lock and
 * deletes the segment's previous upload file.
 */
package com.selnolia.reference.apps.customerSegmentation.controller;

import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.appservices.customerSegmentation.ISegment;
import com.selnolia.api.appservices.customerSegmentation.SegmentationEventListener;
import com.selnolia.api.appservices.customerSegmentation.SegmentationException;
import com.selnolia.api.appservices.customerSegmentation.SegmentationManager;
import com.selnolia.api.appservices.search.helper.FilePathConstructor;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataSegment;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.core.FileUploadCache;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.appservices.customerSegmentation.UserListUpload;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Saves, calculates, publishes, resets and uploads a segment and shows its
 * calculation page.
 */


public class SegmentationCalculationsController extends ForwardController implements SegmentationEventListener{

    /**
     * Records failures from reset, publish, calculate and listener registration, which are logged
     * rather than rethrown.
     */
    private static final Logger log = LogManager.getLogger(SegmentationCalculationsController.class);

    /**
     * The entry method to this class, it calls from browser.
     * @throws ControllerException    ControllerException
     * @throws ICCException    ICCException
     * @throws IOException    IOException
     */
    @Override
    public void execute() throws ControllerException, ICCException, IOException {
        // SegmentKey must parse as a Long; new Long on a null or non-numeric value throws
        // NumberFormatException. The login/passwd pair is used only by upload, the Process pair by
        // calculation and the Publish pair by publish.
        String segmentKey = request.getParameter("SegmentKey");
        String userName   = request.getParameter("login");
        String password   = request.getParameter("passwd");
        String processLogin   = request.getParameter("ProcessLogin");
        String processPassword   = request.getParameter("ProcessPasswd");
        String publishLogin   = request.getParameter("PublishLogin");
        String publishPassword   = request.getParameter("PublishPasswd");
        String OP = request.getParameter("OP");
        ISegment segment = (ISegment) OMWrapper.getObject(ISegment.class);
        SegmentationManager segmentMgr = null;
        // All result flags start false, and each OP branch sets only its own; every flag is
        // written to the request at the end.
        boolean canPublish = false;
        boolean canCalculate = false;
        boolean resetStatusFail = false;
        boolean publishFail = false;
        boolean publishSucceed = false;
        boolean calculateFail = false;
        boolean calculateSucceed = false;
        boolean invalidLoginPasswd = false;

        try {
            segmentMgr = SegmentationManager.getInstance();
            // A load failure is wrapped in ICCException, so no OP branch runs for a segment that
            // cannot be loaded.
            segment.loadSegment(new Long(segmentKey));
        } catch (SelnoliaException e) {
            throw new ICCException(e);
        }
        // Read before the action runs, so it reflects the segment state as it was loaded before
        // OP.
        boolean canChangeProcessInfo = segment.isChangeProcessInfoAllowed();
        // A null or unrecognised OP performs no action and just renders the page; the comparisons
        // are case-sensitive.
        if (OP != null && OP.equals("save")){
            saveSegment(segment);
        } else if (OP != null && OP.equals("resetStatus")){
            // Upload-type segments have their upload files cleaned up before the status is reset.
            if(segment.getSegmentData().getSegmentType().equals(ISegment.SEGMENT_TYPE_UPLOAD)){
                UserListUpload. uploadSegmentCleanUp(segment.getSegmentData().getName(), segment.getSegmentData().getStorefrontKey(), FilePathConstructor.getHomePath());
            }
            try {
                // A reset failure is logged and flagged instead of thrown, so the page still
                // renders with resetStatusFail set.
                segmentMgr.resetBuildStatus(new Long(segmentKey));
            } catch (Exception e) {
                log.error("Can't reset build status:"+segmentKey, e);
                resetStatusFail = true;
            }
        } else if (OP != null && OP.equals("publish")){
            Long status = null;
            try {
                // The status is sorted three ways: INVALID_USER_NAME_PASSWORD sets both
                // publishFail and invalidLoginPasswd, PROCESS_FAILED or SEND_MSG_FAILED set only
                // publishFail, and any other value counts as success.
                status = segmentMgr.publishSegmentCalculationResult(new Long(segmentKey),publishLogin,publishPassword);
                if (status.equals(segmentMgr.INVALID_USER_NAME_PASSWORD)) {
                	publishFail = true;
                	invalidLoginPasswd = true;
                } else if (status.equals(segmentMgr.PROCESS_FAILED) || status.equals(segmentMgr.SEND_MSG_FAILED)){
                    publishFail = true;
                    invalidLoginPasswd = false;
                } else {
                    publishSucceed = true;
                }
                
            } catch (SelnoliaException e) {
                log.error("Can't publish segment:"+segmentKey, e);
                publishFail = true;
            }
            // If the publish threw, status is still null and the attribute is set to null.
            request.setAttribute("isPublished",status);
        } else if (OP != null && OP.equals("calculation")){
            Long status = null;
            try {
	                // The returned status is classified the same way as in publish, but it sets
	                // the calculate flags instead.
	                status = segmentMgr.runSegmentCalculation(new Long(segmentKey),processLogin,processPassword);
                if (status.equals(segmentMgr.INVALID_USER_NAME_PASSWORD)) {
                	calculateFail = true;
                	invalidLoginPasswd = true;
                } else if (status.equals(segmentMgr.PROCESS_FAILED) || status.equals(segmentMgr.SEND_MSG_FAILED)){
                    calculateFail = true;
                    invalidLoginPasswd = false;
                } else {
                	calculateSucceed = true;
                }
                
            } catch (SelnoliaException e) {
                log.error("Can't calculate segment:"+segmentKey, e);
                calculateFail = true;
            }
            request.setAttribute("isCalculated",status);
        } else if (OP != null && OP.equals("upload")) {
            // While a build is in process the upload is skipped entirely, so none of the result
            // flags change.
            if(!segment.getSegmentData().getBuildStatus().equals(ISegment.BUILD_STATUS_IN_PROCESS)) {
            	// The uploaded file is fetched from FileUploadCache using the UploadedFileID
            	// parameter.
            	InputStream is = FileUploadCache.getInputStream(request.getParameter("UploadedFileID"));
                UserListUpload.uploadFileOfUsers(segment, is);
                
                Long status = null;
                try {
                    // Upload uses the login/passwd parameters, not the Process pair that the
                    // calculation action uses.
                    status = segmentMgr.runSegmentCalculation(new Long(segmentKey),userName,password);
                    if (status.equals(segmentMgr.INVALID_USER_NAME_PASSWORD)) {
                    	calculateFail = true;
                    	invalidLoginPasswd = true;
                        //if password is wrong, set it to reset status so the upload button can be shown
                        segment.getSegmentData().setBuildStatus(ISegment.BUILD_STATUS_RESET);
                        // The status is persisted here so that the reload after the OP branches
                        // sees the reset state.
                        segment.updateSegment();
                    } else if (status.equals(segmentMgr.PROCESS_FAILED) || status.equals(segmentMgr.SEND_MSG_FAILED)){
                        calculateFail = true;
                        invalidLoginPasswd = false;
                        //if PROCESS_FAILED or SEND_MSG_FAILED, set build status to fail. 
                        segment.getSegmentData().setBuildStatus(ISegment.BUILD_STATUS_FAIL);
                        segment.updateSegment();
                    } else {
                        calculateSucceed = true;
                    }
                    
                } catch (SelnoliaException e) {
                    log.error("Can't calculate segment:"+segmentKey, e);
                    calculateFail = true;
                }

            }
        } 
        try {
            // Reloaded so that the page shows any status the action changed, for example a build
            // status that was reset or set to fail.
            segment.loadSegment(segmentKey);
            // Each action needs both the segment's own permission and the manager's check for the
            // current moment. If a SegmentationException is thrown, any flag not yet assigned
            // stays false.
            canCalculate = segment.isCalculateAllowed() && segmentMgr.canCalculateNow(new Long(segmentKey));
        	canPublish = segment.isPublishAllowed() && segmentMgr.canPublishNow(new Long(segmentKey));
        } catch (SegmentationException e) {
            // do not show anything if segment exception is thrown.
            log.error("Error while calling segmentationManager.canCalculateNow or SegmentationManager.canPublishNow", e);
        }

        if(segment.getSegmentData().getSegmentType().equals(ISegment.SEGMENT_TYPE_UPLOAD)){
			// Summary attributes come from the current storefront in StorefrontContext, not from
			// the segment's stored storefront key.
			setAttrUploadResult(segment.getSegmentData(), StorefrontContext.getStorefrontContext().getCurrentStorefront().getStorefrontKey(),request);
		}	
		// isUploadType and showUploadPanel carry the same value; the second is set through
		// autoboxing.
		request.setAttribute("isUploadType", new Boolean(segment.getSegmentData().getSegmentType().equals(ISegment.SEGMENT_TYPE_UPLOAD)));
        request.setAttribute("showUploadPanel", segment.getSegmentData().getSegmentType().equals(ISegment.SEGMENT_TYPE_UPLOAD));  
        request.setAttribute("isUploadAllowed", segment.isUploadAllowed());  
        request.setAttribute("resetStatusFail", new Boolean(resetStatusFail));  
        request.setAttribute("publishFail", new Boolean(publishFail));  
        request.setAttribute("publishSucceed", new Boolean(publishSucceed));  
        request.setAttribute("calculateFail", new Boolean(calculateFail));  
        request.setAttribute("calculateSucceed", new Boolean(calculateSucceed));  
        request.setAttribute("canPublish", new Boolean(canPublish));    
        request.setAttribute("Segment", segment);    
        request.setAttribute("canChangeProcessInfo", new Boolean(canChangeProcessInfo));
        request.setAttribute("canCalculate", new Boolean(canCalculate));
        // This is true only when the last calculate or publish returned
        // INVALID_USER_NAME_PASSWORD.
        request.setAttribute("invalidLoginPasswd", invalidLoginPasswd);
        callJSP();
    }

    /**
     * save the input to DB
     * @param segment the segment to update
     */

    protected void saveSegment(ISegment segment) throws ICCException{
        // UpdateFrequency and UpdateFrequencyType must both be present and numeric; trim strips
        // surrounding spaces before parsing.
        IDataSegment bean  = segment.getSegmentData();
        String tmp = request.getParameter("UpdateFrequency");
        bean.setUpdateFrequency(new Long(tmp.trim()));
        tmp = request.getParameter("UpdateFrequencyType");
        bean.setUpdateFrequencyType(new Long(tmp.trim()));

        String updateDateDay = request.getParameter("UpdateStartDateDate");
        String updateDateMonth = request.getParameter("UpdateStartDateMonth");
        String updateDateYear = request.getParameter("UpdateStartDateYear");
        Timestamp newTime = null;
        // The start date changes only when day, month and year are all non-empty; otherwise the
        // stored start date is kept.
        if (!(updateDateDay == null || updateDateDay.equals(""))
        	 && !(updateDateMonth == null || updateDateMonth.equals(""))
        	 && !(updateDateYear == null || updateDateYear.equals(""))) {
            // The month goes straight to GregorianCalendar, which counts months from zero, so 0
            // means January and 11 means December. The lenient calendar rolls an out-of-range
            // value such as 12 into January of the next year, and the time is midnight in the
            // default time zone.
            int imonth = Integer.parseInt(updateDateMonth);
            int idate = Integer.parseInt(updateDateDay);
            int iyear = Integer.parseInt(updateDateYear);
            newTime = new Timestamp(new GregorianCalendar(iyear, imonth, idate, 0, 0, 0).getTime().getTime());
            bean.setUpdateStartDate(newTime);
        }
        // Stamps the current user as the updater and the current time as the update date before
        // persisting.
        segment.getSegmentData().setUpdatedBy(User.getCurrentUser().getUserKey());

        Date today = new Date();
        bean.setUpdateDate(new Timestamp(today.getTime()));

        try {
            // A persistence failure is wrapped in ICCException and stops the request.
            segment.updateSegment();
        } catch (SelnoliaException e) {
            throw new ICCException(e);
        }

        // The saved segment is exposed so the page shows the updated values.
        request.setAttribute("Segment",segment);
    }

    /**
     * If segment is deleted, remove file lock and clean temporary files.
     */
	@Override
	public Object notify(Integer eventType, Object context)
			throws SegmentationException {
		// Only SEGMENT_REMOVED is handled; other event types are ignored, and null is returned in
		// every case.
		if(SegmentationEventListener.SEGMENT_REMOVED.equals(eventType)) {
			ISegment segment = (ISegment)context;
            // The name is sanitized the same way as in setAttrUploadResult, so the lock and file
            // names match those used for the upload.
            String segmentName = UserListUpload.replaceSpecialCharacter(segment.getSegmentData().getName());
            UserListUpload.releaseFileLock(segmentName, segment.getSegmentData().getStorefrontKey());
            UserListUpload.deletePreviuosUploadFile(FilePathConstructor.getHomePath(), segmentName, segment.getSegmentData().getStorefrontKey());
		}
		return null;
	}

	/**
	 * Sets the request attributes that show the result of the last upload.
	 */
	public void setAttrUploadResult(IDataSegment segment, Long storeFrontID, SelnoliaRequest request){
		//Get the attribute values 
		String segmentName = UserListUpload.replaceSpecialCharacter(segment.getName());
		// Each summary count may come back as an empty string; the length check runs first so
		// parseInt never sees an empty value. For example, skipped "" and failed "3" still show
		// the failed-list button.
		String numUploadSkipped = UserListUpload.getSegmentSummaryElementValue(segmentName, "NumUploadSkipped", storeFrontID);
		String numUploadFailed = UserListUpload.getSegmentSummaryElementValue(segmentName, "NumUploadFailed",storeFrontID);
		
		//Check if need to show the button of see failed result
		if(
				(numUploadSkipped.length() > 0  && Integer.parseInt(numUploadSkipped) > 0)             
				|| (numUploadFailed.length() > 0  && Integer.parseInt(numUploadFailed) > 0)
				){
			request.setAttribute("showFailedUploadListPath", new Boolean(true));
			request.setAttribute("failedUploadListPath", UserListUpload.getUploadFailedListFilePath(segmentName, storeFrontID));
		}
		
		//Set attributes for UI elements
		String numberOfUsers = "";
		// A null user count is shown as an empty string.
		if(segment.getNumberOfUser()!=null){
			numberOfUsers = segment.getNumberOfUser().toString();
		}
		request.setAttribute("numTotalUpload", numberOfUsers);   
		request.setAttribute("numUploadSkipped", numUploadSkipped);  
		request.setAttribute("numUploadFailed", numUploadFailed);       
		Timestamp lastCalculatedDate = segment.getLastCalcDate();
		String lastCalculatedDateStr = null;
		// Without a last calculation date, lastUploadTime is set to null.
		if(lastCalculatedDate != null){
			lastCalculatedDateStr = FormattingUtils.formatDateTime(lastCalculatedDate);	
		}
		// The last upload time shown is the segment's last calculation date.
		request.setAttribute("lastUploadTime", lastCalculatedDateStr);          
	}
	
    /**
     * Register with segmentation engine for the events
     */
	public void register() throws SegmentationException{
		try {
	        // Registers this instance under its class name for SEGMENT_REMOVED. Any exception is
	        // logged and swallowed, despite the throws clause.
	        SegmentationManager.getInstance().registerEventListner(
	                SegmentationEventListener.SEGMENT_REMOVED,
	                this.getClass().getName(), this);
		} catch(Exception e) {
			log.error("Cannot register event handler for class: " + this.getClass().getName(), e);
		}
	}

}
