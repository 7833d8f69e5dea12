/*
 * Handles the customer segmentation pages, where the request's message type picks one of three
 * flows: editing a segment's header, editing the single BHC criteria line of a segment, or
 * creating and editing a BHS segment that is linked to the current segment as a segment-type line.
 * execute loads the segment named by SegmentKey, runs the chosen flow, and publishes flags and
 * data as request attributes before forwarding to the JSP. Header fields are saved through
 * saveSegmentHeaderInfo and criteria through processSaveBHC. Each save is followed by
 * processLoadBHC and processHeaderInfo so the page shows what was stored. The instance fields
 * carry segments, keys and the BHC map between these helpers, while two static maps cache group
 * and BHC display names for every instance.
 */
package com.selnolia.reference.apps.customerSegmentation.controller;

import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.appUtils.util.LookupResult;
import com.selnolia.api.appservices.customerSegmentation.IOperator;
import com.selnolia.api.appservices.customerSegmentation.ISegment;
import com.selnolia.api.appservices.customerSegmentation.ISegmentLine;
import com.selnolia.api.appservices.customerSegmentation.ISegmentLineFactory;
import com.selnolia.api.appservices.customerSegmentation.IllegalStatusException;
import com.selnolia.api.appservices.customerSegmentation.NotUniqueException;
import com.selnolia.api.appservices.customerSegmentation.helper.SegmentationOPHelper;
import com.selnolia.api.appservices.customerSegmentation.registry.IBHC;
import com.selnolia.api.appservices.customerSegmentation.registry.ICategory;
import com.selnolia.api.appservices.customerSegmentation.registry.IInput;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.IDataSegment;
import com.selnolia.bean.simple.IDataSegmentLine;
import com.selnolia.bean.simple.IDataSegmentLineBHC;
import com.selnolia.bean.simple.IDataSegmentLineBHCListValue;
import com.selnolia.bean.simple.SegmentLineBHCBean;
import com.selnolia.bean.simple.SegmentLineBHCListValueBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.apps.customerSegmentation.bean.FeaturePresBean;
import com.selnolia.reference.apps.customerSegmentation.bean.ProductCategoryPresBean;
import com.selnolia.reference.apps.customerSegmentation.bean.SegmentationBHCInputPresBean;
import com.selnolia.reference.apps.customerSegmentation.bean.SegmentationBHCPresBean;
import com.selnolia.reference.apps.customerSegmentation.bean.SegmentationRegistryEntryPresBean;
import com.selnolia.reference.appservices.customerSegmentation.BHCHelper;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller class for processing requests and coordinating the forwarding of
 * requests for customer segmentation. Delivered default implementation implements HTML/JSPs
 *
 */
public class SegmentationController extends ForwardController {

    /**
     * Action types passed to processSaveBHC: Create inserts a new BHC line and its criteria, and
     * Update rewrites the criteria of an existing line.
     */
    public static final String ACTION_TYPE_CREATE = "Create";
    public static final String ACTION_TYPE_UPDATE = "Update";

    /**
     * Segment named by the SegmentKey parameter. execute creates it, and processHeaderInfo reloads
     * it with whatever key it is given, so after a BHS header refresh it holds the BHS segment.
     */
    protected ISegment segment = null;
    /**
     * Key of the current segment. It stays null for a new segment until the header save gives it
     * one.
     */
    protected Long segmentKey = null;
    protected ISegmentLine segmentLine = null;
    /**
     * BHS segment being shown or saved in the CustomerSegmentationBHS flow, with its key and its
     * single BHC line below.
     */
    protected ISegment bhsSegment = null;
    protected Long bhsSegmentKey = null;
    protected ISegmentLine bhsSegmentLine = null;
    /**
     * Message type of the request. It picks the flow in execute and decides, in
     * saveSegmentHeaderInfo, whether the BHS segment is the one being saved.
     */
    protected String messageType = null;
    /**
     * Key of the current user, read once when the controller object is built. It is written as
     * owner, creator and updater of every segment, line, criterion and list value this class
     * saves.
     */
    protected Long userKey = User.getCurrentUser().getUserKey();
    /**
     * Shared by all instances: the first map goes from group ID to display name, the second from
     * "groupID.bhcID" to BHC display name. Both stay null until getGroupsAndBHCsMap fills them,
     * and volatile makes the finished maps visible to other threads.
     */
    protected static volatile Map groupIdNameMap = null;
    protected static volatile Map bhcIdNameMap = null;
    /**
     * Map from group ID to a list of BHC presentation beans, published as the BHCs attribute.
     * processNewBHC rebuilds it with every group, and processLoadBHC rebuilds it with only the
     * stored BHC's group.
     */
    protected Map bhcMap = null;

    private static final Logger log = LogManager.getLogger(SegmentationController.class);

    /**
     * A blank, missing or literal "null" SegmentKey means a new segment; otherwise the segment is
     * loaded and its header edit permission read. Only the branch whose message type matches runs,
     * and the flags it sets become request attributes at the end. Every SelnoliaException from the
     * segment service is rethrown wrapped in ICCException.
     */
    @Override
    public void execute() throws ControllerException, ICCException, IOException {
        boolean newSegment = true;
        messageType = request.getMessageType();
        boolean isWritable = true;
        boolean canChangeCriteria = true;
        boolean canChangeHeaderInfo = true;

        // The segment object is created even for a new segment, so the header save can fill and
        // insert it.
        segment = (ISegment) OMWrapper.getObject(ISegment.class);
        String sKey = request.getParameter("SegmentKey");

        if (sKey != null && !sKey.trim().equals("") && !"null".equals(sKey)) {
            try {
                segmentKey = new Long(sKey);
                segment.loadSegment(segmentKey);
                canChangeHeaderInfo = segment.isHeaderInfoChangeAllowed();
                newSegment = false;
            } catch (SelnoliaException e) {
                throw new ICCException(e);
            }
        } else {
            newSegment = true;
        }
        boolean BHCChangable = true;
        String actionType = "";
        LookupResult[] allowedStatus = null;
        Long segmentMemberCount = null;
        String action = request.getParameter("OP");

        // Header flow: on save the header is stored first. A key on the saved data switches the
        // page to edit mode, which then shows the allowed statuses and the member count.
        if ("CustomerSegmentationHeader".equals(messageType)) {
            if (action != null && action.equalsIgnoreCase("save")) {
                saveSegmentHeaderInfo(segment, newSegment);
                segmentKey = segment.getSegmentData().getSegmentKey();
                if (segmentKey != null) {
                    newSegment = false;
                }
            }
            if (!newSegment) {
                processHeaderInfo(segmentKey);
                canChangeHeaderInfo = segment.isHeaderInfoChangeAllowed();
            }
        }

        // Criteria flow: the first segment line is taken as the segment's BHC line. With a line
        // the page is in Update mode and the BHC choice is locked; without one the full BHC
        // catalogue is offered for Create.
        if ("CustomerSegmentationBHCCriteria".equals(messageType)) {
            try {
                List segLineList = segment.loadSegmentLines();
                canChangeCriteria = segment.isCriteriaChangeAllowed();
                ISegmentLine segmentLine = null;
                if (segLineList.size() > 0) {
                    segmentLine = (ISegmentLine) segLineList.get(0);
                    // The criteria of a read-only segment, or of one whose criteria may not
                    // change, are not saved.
                    if (!canChangeCriteria || !segment.getSegmentData().isWritable()) {
                        action = null;
                    }
                    // When saving, the stored criteria are not shown yet. They are loaded after
                    // the save below, so the page reflects the new values.
                    if (!"Save".equalsIgnoreCase(action)) {
                        processLoadBHC(segmentLine);
                    }
                    actionType = ACTION_TYPE_UPDATE;
                    BHCChangable = false;
                } else {
                    processNewBHC();
                    actionType = ACTION_TYPE_CREATE;
                    BHCChangable = true;
                    canChangeCriteria = true;
                }
                // After a save the lines are reloaded, because Create inserted a line that the
                // earlier list does not hold. The first line is then shown with the BHC choice
                // locked.
                if (action != null && action.equalsIgnoreCase("save")) {
                    processSaveBHC(actionType, segmentLine, segmentKey);
                    segLineList = segment.loadSegmentLines();
                    segmentLine = (ISegmentLine)segLineList.get(0);
                    processLoadBHC(segmentLine);
                    BHCChangable = false;
                }
            } catch (SelnoliaException e) {
                throw new ICCException(e);
            }
        }

        // BHS flow: the current segment's key is kept as RSSegmentKey. The BHS segment key comes
        // from the BHSSegmentKey parameter when one is sent and is not "null".
        if ("CustomerSegmentationBHS".equals(messageType)) {
            request.setAttribute("RSSegmentKey", segmentKey);
            String sLineKey = request.getParameter("SegmentLineKey");
            String bhsSegmentKeyStr = request.getParameter("BHSSegmentKey");
            if (bhsSegmentKeyStr != null && !bhsSegmentKeyStr.equals("") && !"null".equals(bhsSegmentKeyStr))
                bhsSegmentKey = new Long(bhsSegmentKeyStr);

            // Without a SegmentLineKey parameter, the request attribute of that name is used.
            // processSaveBHC sets that attribute, as a string, after a save.
            if (sLineKey == null || sLineKey.trim().length() == 0) {
                sLineKey = (String) request.getAttribute("SegmentLineKey");
            }

            // No line key means a new BHS segment, so the full BHC catalogue is offered for
            // Create.
            if (sLineKey == null || sLineKey.trim().length() == 0) {
                newSegment = true;
                processNewBHC();
                actionType = ACTION_TYPE_CREATE;
                BHCChangable = true;

            } else {

                try {

                    Long segmentLineKey = new Long(sLineKey);
                    // find BHS segment key
                    List segLineList = segment.loadSegmentLines();
                    for (int i = 0; bhsSegmentKey == null && i < segLineList.size(); i++) {
                        ISegmentLine sLine = (ISegmentLine)segLineList.get(i);
                        if (segmentLineKey.equals(sLine.getSegmentLineData().getSegmentLineKey())) {
                            bhsSegmentKey = sLine.getSegmentLineData().getTargetSegmentKey();
                            break;
                        }
                    }
                    // Publishes the BHS segment's allowed statuses and member count. This call
                    // also reloads the segment field with the BHS key.
                    processHeaderInfo(bhsSegmentKey);
                    bhsSegment = (ISegment) OMWrapper.getObject(ISegment.class);
                    bhsSegment.loadSegment(bhsSegmentKey);
                    request.setAttribute("BHSSegment", bhsSegment);
                    List bhsLineList = bhsSegment.loadSegmentLines();
                    // A BHS segment keeps its criteria on its first line.
                    bhsSegmentLine = (ISegmentLine)bhsLineList.get(0);
                    processLoadBHC(bhsSegmentLine);
                    actionType = ACTION_TYPE_UPDATE;
                    BHCChangable = false;
                    newSegment = false;


                } catch (SelnoliaException e) {
                    throw new ICCException(e);
                }
            }

            // Save for a BHS segment: a new one is inserted, while an existing one is loaded and
            // updated. The permission flags are then taken from the BHS segment rather than the
            // current one.
            if (action != null && action.equalsIgnoreCase("save")) {
                try {
                    bhsSegment = (ISegment) OMWrapper.getObject(ISegment.class);
                    if (!newSegment)
                        bhsSegment.loadSegment(bhsSegmentKey);
                    saveSegmentHeaderInfo(bhsSegment, newSegment);
                    canChangeHeaderInfo = bhsSegment.isHeaderInfoChangeAllowed();
                    canChangeCriteria = bhsSegment.isCriteriaChangeAllowed();

                    Boolean uniqueName = (Boolean)request.getAttribute("UniqueName");

                    // UniqueName is false only when the header save met a duplicate name. The
                    // criteria are then left unsaved, and the flag is passed on to the page.
                    if (uniqueName != null && !uniqueName) {
                        request.setAttribute("UniqueName", new Boolean(false));
                    } else {
                        bhsSegmentKey = bhsSegment.getSegmentData().getSegmentKey();
                        request.setAttribute("BHSSegmentKey", bhsSegmentKey);
                        // On Create the line object made here is replaced inside processSaveBHC by
                        // its own newly inserted line. On Update the stored first line is passed,
                        // so its criteria are rewritten.
                        if (ACTION_TYPE_CREATE.equals(actionType)) {
                            ISegmentLineFactory factory = (ISegmentLineFactory) OMWrapper.getObject(ISegmentLineFactory.class);
                            bhsSegmentLine = factory.newSegmentLine(ISegmentLine.SEGMENT_LINE_TYPE_BHC);
                        } else {
                            List bhsLineList = bhsSegment.loadSegmentLines();
                            bhsSegmentLine = (ISegmentLine)bhsLineList.get(0);
                        }

                        processSaveBHC(actionType, bhsSegmentLine, bhsSegmentKey);

                        BHCChangable = false;

                        // Only a newly created BHS segment is linked into the current segment,
                        // through a new segment-type line built from the Operator and
                        // ExecutionOrder parameters.
                        if (newSegment) {
                            addToRSCriteria(bhsSegmentKey);
                            newSegment = false;
                        }

                        processHeaderInfo(bhsSegmentKey);

                        // Lines are reloaded so that the page shows the newly stored criteria.
                        List bhsLineList = bhsSegment.loadSegmentLines();
                        bhsSegmentLine = (ISegmentLine)bhsLineList.get(0);
                        processLoadBHC(bhsSegmentLine);
                        request.setAttribute("BHSSegment", bhsSegment);
                    }
                } catch (SelnoliaException e) {
                    throw new ICCException(e);
                }
            }
        }



        // These attributes are set for every message type. isWritable stays true when the segment
        // has no data bean.
        request.setAttribute("Segment", segment);
        if (segment.getSegmentData() != null)
            isWritable = segment.getSegmentData().isWritable();
        request.setAttribute("isWritable", new Boolean(isWritable));
        request.setAttribute("BHCChangable", new Boolean(BHCChangable));
        request.setAttribute("newSegment", new Boolean(newSegment));
        request.setAttribute("MessageType", messageType);
        request.setAttribute("SegmentKey", segmentKey);
        request.setAttribute("canChangeCriteria", new Boolean(canChangeCriteria));
        request.setAttribute("canChangeHeaderInfo", new Boolean(canChangeHeaderInfo));
        this.callJSP();
    }

    /**
     * Loads the given key into the segment field. It then publishes that segment's member count
     * and the statuses it may move to, with the current status included as well.
     */
    protected void processHeaderInfo(Long segmentKey) throws ICCException {
        try {
            segment.loadSegment(segmentKey);
            Long currentStatus = segment.getSegmentData().getSegmentStatus();
            Long segmentMemberCount = segment.getSegmentMemberCount();
            LookupResult[] allowedStatus = allowedStatus(segment.getAllowedToStatus(), currentStatus);

            request.setAttribute("allowedToStatus", allowedStatus);
            request.setAttribute("SegmentMemberCount", segmentMemberCount);
        } catch (SelnoliaException e) {
            throw new ICCException(e);
        }
    }

    /**
     * Links a target segment into the segment named by the SegmentKey parameter as an active
     * segment-type line. SegmentKey, Operator and ExecutionOrder must be numeric request
     * parameters; a missing or non-numeric one throws NumberFormatException before anything is
     * inserted.
     */
    protected void addToRSCriteria(Long targetSegmentKey)throws ICCException {

        Long segmentKey = new Long(request.getParameter("SegmentKey"));
        Long operator = new Long(request.getParameter("Operator"));
        Long executionOrder = new Long(request.getParameter("ExecutionOrder"));
        try {
            ISegmentLineFactory factory = (ISegmentLineFactory) OMWrapper.getObject(ISegmentLineFactory.class);
            ISegmentLine addSegmentLine = factory.newSegmentLine(ISegmentLine.SEGMENT_LINE_TYPE_SEGMENT);

            IDataSegmentLine addSegmentLinebean = addSegmentLine.getSegmentLineData();

            addSegmentLinebean.setSegmentKey(segmentKey);
            addSegmentLinebean.setTargetSegmentKey(new Long(targetSegmentKey.longValue()));
            addSegmentLinebean.setOperator(new Long(operator.longValue()));
            addSegmentLinebean.setSegmentLineType(ISegmentLine.SEGMENT_LINE_TYPE_SEGMENT);
            addSegmentLinebean.setExecutionOrder(executionOrder);
            addSegmentLinebean.setActiveFlag("Y");

            addSegmentLinebean.setOwnedBy(userKey);
            addSegmentLinebean.setCreatedBy(userKey);
            addSegmentLinebean.setUpdatedBy(userKey);

            addSegmentLine.insertSegmentLine();
        } catch (SelnoliaException e) {
            throw new ICCException(e);
        }
    }

    /**
     * Filters the segment status lookup down to the current status plus the codes in code, keeping
     * the lookup's order rather than the order of code. For example, with lookup codes 1, 2 and 3,
     * current status 2 and code {3}, the result is the lookups for 2 then 3. A null code yields
     * only the current status, and a status missing from the lookup is left out.
     */
    protected LookupResult[] allowedStatus(Long[] code, Long status) throws ICCException {
        LookupResult[] segmentStatuses = null;
        LookupResult[] allowedStatuses = null;

        try {
            segmentStatuses = AppsLookupHelper.getArrayOfSegmentStatusLookupResults();
        } catch (ICCException e) {
            throw e;
        }

        int segmentStatus = 0;
        int allowStatus = 0;
        Vector lookupVector = null;

        // The vector is only given an initial size; this does not limit how many entries are
        // added.
        if (code != null)
            lookupVector = new Vector(code.length);
        else
            lookupVector = new Vector(1);

        boolean added = false;
        for (int j = 0; j < segmentStatuses.length; j++) {
            segmentStatus = segmentStatuses[j].getCode();
            // current status will always be allowd
            if (segmentStatus == status.intValue() && !added) {
                lookupVector.add(segmentStatuses[j]);
                if (segmentStatus == status.intValue())
                    added = true;
            }
            // Codes in code that match no lookup entry are simply dropped.
            for (int i = 0; code != null && i < code.length; i++) {
                if (segmentStatus == code[i].intValue()) {
                    lookupVector.add(segmentStatuses[j]);
                }
            }
        }

        allowedStatuses = new LookupResult[lookupVector.size()];
        allowedStatuses = (LookupResult[]) lookupVector.toArray(allowedStatuses);

        return allowedStatuses;
    }

    /**
     * Copies the header form fields into the data bean, then inserts or updates the segment. Blank
     * text fields and incomplete dates leave the bean's existing values, so an update only changes
     * what was filled in. A duplicate name sets the UniqueName attribute to false and returns
     * normally; other failures are wrapped in ICCException.
     */
    protected void saveSegmentHeaderInfo(ISegment segment, boolean isNew) throws ICCException {

        IDataSegment bean = null;

        // In the BHS flow the bean comes from the bhsSegment field, which for a new segment is
        // first replaced by a fresh object. The bean is later set on the passed segment before the
        // insert.
        if ("CustomerSegmentationBHS".equals(messageType)) {
            if (isNew)
                bhsSegment = (ISegment) OMWrapper.getObject(ISegment.class);
            bean = bhsSegment.getSegmentData();
        } else {
            bean = segment.getSegmentData();
        }

        Long segmentKey = null;

        String segmentName = request.getParameter("SegmentName");
        if (segmentName != null && segmentName.trim().length() > 0) {
            segmentName = segmentName.trim();
            // A trimmed name over 50 characters is shortened rather than rejected, and a
            // description over 256 characters below is handled the same way.
            if (segmentName.length() > 50)
                segmentName = segmentName.substring(0, 49);
            bean.setName(segmentName.trim());
        }

        String description = request.getParameter("SegmentDescription");

        if (description != null && description.trim().length() > 0) {
            description = description.trim();
            if (description.length() > 256)
                description = description.substring(0, 255);
            bean.setDescription(description);
        }

        // BHS segments always get the BHS type. Other segments take SegmentType from the form only
        // when it is sent.
        if ("CustomerSegmentationBHS".equals(messageType)) {
            bean.setSegmentType(ISegment.SEGMENT_TYPE_BHS);
        } else {
            String type = request.getParameter("SegmentType");
            if (type != null)
                bean.setSegmentType(new Long(type));
        }

        String startDateDay = request.getParameter("SegmentStartDate");
        String startDateMonth = request.getParameter("SegmentStartMonth");
        String startDateYear = request.getParameter("SegmentStartYear");
        Timestamp newTime = null;

        // The start date is set only when day, month and year are all non-empty. GregorianCalendar
        // takes a zero-based month, so a month parameter of 0 is January, and the start falls at
        // midnight in the server's default time zone. A non-numeric part throws
        // NumberFormatException.
        if (startDateDay != null && !startDateDay.equals("") && startDateMonth != null && !startDateMonth.equals("") && startDateYear != null
                && !startDateYear.equals("")) {
            int imonth = Integer.parseInt(startDateMonth);
            int idate = Integer.parseInt(startDateDay);
            int iyear = Integer.parseInt(startDateYear);
            newTime = new Timestamp(new java.util.GregorianCalendar(iyear, imonth, idate, 0, 0, 0).getTime().getTime());
            bean.setStartDate(newTime);
        }

        String endDateDay = request.getParameter("SegmentEndDate");
        String endDateMonth = request.getParameter("SegmentEndMonth");
        String endDateYear = request.getParameter("SegmentEndYear");
        newTime = null;

        if (endDateDay != null && !endDateDay.equals("") && endDateMonth != null && !endDateMonth.equals("") && endDateYear != null
                && !endDateYear.equals("")) {
            int imonth = Integer.parseInt(endDateMonth);
            int idate = Integer.parseInt(endDateDay);
            int iyear = Integer.parseInt(endDateYear);
            // The end date is placed at 23:59:59 so that the whole end day lies inside the range.
            newTime = new Timestamp(new java.util.GregorianCalendar(iyear, imonth, idate, 23, 59, 59).getTime().getTime());
            bean.setEndDate(newTime);
        }

        String status = request.getParameter("SegmentStatus");
        // A new segment always starts in creation status, whatever the form sends. An existing one
        // takes SegmentStatus only if it is present.
        if (isNew) {
            bean.setSegmentStatus(ISegment.STATUS_IN_CREATION);
        } else {
            if (status != null)
                bean.setSegmentStatus(new Long(status));
        }

        // A storefront key, once set, is kept, so an existing segment is not moved to the current
        // storefront. Owner, creator and updater are rewritten with the current user on every
        // save.
        if (bean.getStorefrontKey() == null)
            bean.setStorefrontKey(StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());
        bean.setOwnedBy(userKey);
        bean.setCreatedBy(userKey);
        bean.setUpdatedBy(userKey);
        bean.setActiveFlag("Y");

        // New segments get these defaults: update every one week starting now, build status reset,
        // and an assignment count of zero.
        if (isNew) {
            bean.setUpdateFrequency(new Long(1));
            bean.setUpdateFrequencyType(ISegment.UPDATE_FREQUENCY_TYPE_WEEK);
            Date today = new Date();
            bean.setUpdateStartDate(new Timestamp(today.getTime()));
            bean.setBuildStatus(ISegment.BUILD_STATUS_RESET);
            bean.setAssignmentCount(new Long(0));

            segment.setSegmentData(bean);
            try {
                segment.insertSegment();
            } catch (NotUniqueException e) {
                request.setAttribute("UniqueName", new Boolean(false));
                return;
            } catch (SelnoliaException e) {
                throw new ICCException(e);
            }
            // After an insert the new key is kept as bhsSegmentKey and as the BHSSegmentKey
            // attribute, in the header flow as well as the BHS flow.
            bhsSegmentKey = segment.getSegmentData().getSegmentKey();
            request.setAttribute("BHSSegmentKey", bhsSegmentKey);
        } else {
            try {
                segment.updateSegment();
            } catch (NotUniqueException e) {
                request.setAttribute("UniqueName", new Boolean(false));
                return;
            } catch (IllegalStatusException e) {
                throw new ICCException(e);
            } catch (SelnoliaException e) {
                throw new ICCException(e);
            }
        }

    }

    /**
     * Prepares the BHC chooser for a new criteria line. Every BHC group becomes a presentation
     * bean, and bhcMap maps each group ID to beans for all of that group's BHCs. The timeframe
     * choice defaults to DateToYear.
     */
    protected void processNewBHC() throws ICCException {
        List<ICategory> g = BHCHelper.getBHCGroups();
        List<SegmentationRegistryEntryPresBean> groupList = new ArrayList<SegmentationRegistryEntryPresBean>();
        bhcMap = new HashMap();

        for (int i = 0; i < g.size(); i++) {
            ICategory cat = g.get(i);
            SegmentationRegistryEntryPresBean gb = new SegmentationRegistryEntryPresBean(cat);
            groupList.add(gb);
            List<IBHC> bhcs = cat.getChildren();
            List<SegmentationBHCPresBean> bhcbs = new ArrayList<SegmentationBHCPresBean>();
            for (int j = 0; j < bhcs.size(); j++) {
                IBHC bhc = bhcs.get(j);
                SegmentationBHCPresBean bhcb = new SegmentationBHCPresBean(bhc);
                bhcbs.add(bhcb);
            }
            bhcMap.put(cat.getID(), bhcbs);
        }
        request.setAttribute("BHCGroups", groupList);
        request.setAttribute("BHCs", bhcMap);
        request.setAttribute("timeFrameType", "DateToYear");
    }

    /**
     * Shows a stored BHC line. The first criterion's BHCID is a full path that is split into group
     * and BHC IDs, and each stored criterion fills the BHC input with the same input ID with its
     * operator and typed value. Only that one BHC, under its group, is put in bhcMap, and a line
     * without criteria publishes nothing.
     */
    protected void processLoadBHC(ISegmentLine segmentLine) throws SelnoliaException {

        List<SegmentationBHCPresBean> bhcbs = new ArrayList<SegmentationBHCPresBean>();
        bhcMap = new HashMap<String, SegmentationBHCPresBean>();

        try {
            segmentLine.loadSegmentLineCriteriaData();
        } catch (SelnoliaException e) {
            throw new ICCException(e);
        }

        List criteria = segmentLine.getSegmentLineCriteriaData();
        if (criteria != null && criteria.size() > 0) {
            IDataSegmentLineBHC b = (IDataSegmentLineBHC) criteria.get(0);
            String fullPath = b.getBHCID();
            String updateGroupID = BHCHelper.getBHCGroupID(fullPath);
            String updateBHCID = BHCHelper.getBHCID(fullPath);
            String groupName = null;
            String bhcName = null;
            // The id-to-name maps are static and built once, on first use. Any failure while
            // building them is passed to the caller.
            if (groupIdNameMap == null || bhcIdNameMap == null) {
                try {
                    getGroupsAndBHCsMap();
                } catch (SelnoliaException e) {
                    throw new ICCException(e);
                }
            }
            // Names are looked up with the same "group.bhc" key that getGroupsAndBHCsMap builds.
            // An unknown ID gives a null name.
            groupName = (String) groupIdNameMap.get(updateGroupID);
            bhcName = (String) bhcIdNameMap.get(updateGroupID + "." + updateBHCID);
            IBHC bhc = BHCHelper.getBHC(b.getBHCID());
            SegmentationBHCPresBean bhcb = new SegmentationBHCPresBean(bhc);
            List<SegmentationBHCInputPresBean> inputs = bhcb.getBHCInputs();
            for (int i = 0; i < criteria.size(); i++) {
                SegmentationBHCInputPresBean bhcInputPresBean = null;
                IDataSegmentLineBHC segmentLineBHCData = (IDataSegmentLineBHC) criteria.get(i);
                Long inputID = segmentLineBHCData.getInputID();
                for (int j = 0; j < inputs.size(); j++) {
                    SegmentationBHCInputPresBean inputPresBean = inputs.get(j);
                    IInput iInput = (IInput) inputPresBean.getRegistryEntry();
                    if (inputID.equals(iInput.getInputID())) {
                        bhcInputPresBean = inputPresBean;
                        break;
                    }
                }
                // Which value slot is read depends on the stored data type. Types not listed here
                // leave the input's value unset unless the display type below fills it.
                bhcInputPresBean.setOperator(segmentLineBHCData.getOperator());
                Long inputDataType = segmentLineBHCData.getDataType();
                if (inputDataType.equals(ISegmentLine.SEGMENT_LINE_DATA_TYPE_STRING)) {
                    bhcInputPresBean.setValue(segmentLineBHCData.getStringValue());
                } else if (inputDataType.equals(ISegmentLine.SEGMENT_LINE_DATA_TYPE_DOUBLE)) {
                    bhcInputPresBean.setValue(segmentLineBHCData.getDoubleValue());
                } else if (inputDataType.equals(ISegmentLine.SEGMENT_LINE_DATA_TYPE_LONG)) {
                    bhcInputPresBean.setValue(segmentLineBHCData.getLongValue());
                } else if (inputDataType.equals(ISegmentLine.SEGMENT_LINE_DATA_TYPE_BOOLEAN)) {
                    bhcInputPresBean.setValue(segmentLineBHCData.getBooleanValue());
                } else if (inputDataType.equals(ISegmentLine.SEGMENT_LINE_DATA_TYPE_TIMEFRAME)) {
                    Timestamp startDate = segmentLineBHCData.getDateValue();
                    Timestamp endDate = segmentLineBHCData.getEndDateValue();
                    Long dates = segmentLineBHCData.getLongValue();
                    String timeFrameType = "";
                    String dateLastType = "";
                    // Decoding mirrors processSaveBHC. Both dates set with a zero or missing count
                    // means DateRange, and the last-year and year-to-date constants select those
                    // types; any other count is a number of days. A count divisible by 7 is shown
                    // in weeks, so 21 shows as 3 Week, 10 shows as 10 Day, and 7 entered as days
                    // reloads as 1 Week.
                    if (startDate != null && endDate != null && (dates == null || dates.longValue() == 0)) {
                        timeFrameType = "DateRange";
                        request.setAttribute("bhcStartDate", FormattingUtils.formatDate(startDate));
                        request.setAttribute("bhcEndDate", FormattingUtils.formatDate(endDate));
                        dates = null;
                    } else if (ISegmentLine.BHC_TIMEFRAME_LAST_YEAR.equals(dates)) {
                        timeFrameType = "DateLastYear";
                        dates = null;
                    } else if (ISegmentLine.BHC_TIMEFRAME_YEAR_TO_DATE.equals(dates)) {
                        timeFrameType = "DateToYear";
                        dates = null;
                    } else {
                        timeFrameType = "DateLast";
                        if (dates.longValue() % 7 == 0) {
                            dateLastType = "Week";
                            dates = new Long(dates.longValue() / 7);
                        } else {
                            dateLastType = "Day";
                        }
                    }
                    request.setAttribute("timeFrameType", timeFrameType);
                    request.setAttribute("DayLast", dates);
                    request.setAttribute("dateLastType", dateLastType);
                } else if (inputDataType.equals(ISegmentLine.SEGMENT_LINE_DATA_TYPE_DATE)) {
                    bhcInputPresBean.setValue(segmentLineBHCData.getDateValue());
                } else if (inputDataType.equals(ISegmentLine.SEGMENT_LINE_DATA_TYPE_LOOKUP)) {
                    bhcInputPresBean.setValue(segmentLineBHCData.getLongValue());
                }
                // The display type can replace the typed value. A category picker shows the
                // category's name and keeps its key as the id value, a product picker uses the
                // stored string for both, and a feature picker shows one FeaturePresBean per
                // stored list value of this input.
                IInput iInput = (IInput) bhcInputPresBean.getRegistryEntry();
                if (iInput.getDisplay() != null) {
                    String displayType = iInput.getDisplay().getType();
                    if (displayType.equals("singleSelectProductCategoryPicker")) {
                        try {
                            Long categoryKey = segmentLineBHCData.getLongValue();
                            ProductCategoryPresBean categoryPreBean = new ProductCategoryPresBean(categoryKey);
                            bhcInputPresBean.setValue(categoryPreBean.getName());
                            bhcInputPresBean.setIdValue(categoryKey);
                        } catch (SelnoliaException e) {
                            throw new ICCException(e);
                        }
                    } else if (displayType.equals("singleSelectProductPicker")) {
                        List productPreBeanList = new ArrayList();
                        String product = segmentLineBHCData.getStringValue();
                        bhcInputPresBean.setValue(product);
                        bhcInputPresBean.setIdValue(product);
                    } else if (displayType.equals("multiSelectFeaturePicker")) {
                        try {
                            segmentLine.loadSegmentLineCriteriaListValueData();
                            List criteriaListValueData = segmentLine.getSegmentLineCriteriaListValueData(inputID);
                            List featurePreBeanList = new ArrayList();
                            for (int k = 0; criteriaListValueData != null && k < criteriaListValueData.size(); k++) {
                                IDataSegmentLineBHCListValue segmentLineBHCListValue = (IDataSegmentLineBHCListValue) criteriaListValueData.get(k);
                                // List values are stored as strings and parsed back into feature
                                // keys; a non-numeric one throws NumberFormatException.
                                FeaturePresBean featurePreBean = new FeaturePresBean(new Long(segmentLineBHCListValue.getListValue()));
                                featurePreBeanList.add(featurePreBean);
                            }
                            bhcInputPresBean.setValue(featurePreBeanList);
                        } catch (SelnoliaException e) {
                            throw new ICCException(e);
                        }
                    }
                }
            }
            bhcbs.add(bhcb);
            bhcMap.put(updateGroupID, bhcbs);
            request.setAttribute("BHCs", bhcMap);
            request.setAttribute("GroupName", groupName);
            request.setAttribute("BHCName", bhcName);
            request.setAttribute("currBHCID", updateBHCID);
            request.setAttribute("currGroupID", updateGroupID);
        }
    }

    /**
     * Builds both name maps from the BHC registry. They are filled as locals and assigned only
     * when complete, and the method is synchronized, so no thread sees a half-built map and
     * concurrent first callers build them one at a time. processLoadBHC only calls this while a
     * map is null, so registry changes after the first build are not picked up.
     */
    protected static synchronized void getGroupsAndBHCsMap() throws ICCException {
        Map groupMap = new HashMap();
        Map bhcMapAll = new HashMap();
        List<ICategory> g = BHCHelper.getBHCGroups();
        String groupID = "";
        String groupName = "";
        String bhcID = "";
        String bhcName = "";
        String key = "";

        for (int i = 0; i < g.size(); i++) {
            ICategory cat = g.get(i);
            groupID = cat.getID();
            groupName = BHCHelper.getName(cat);
            groupMap.put(groupID, groupName);
            List<IBHC> bhcs = cat.getChildren();
            for (int j = 0; j < bhcs.size(); j++) {
                IBHC bhc = bhcs.get(j);
                bhcID = bhc.getID();
                bhcName = BHCHelper.getName(bhc);
                key = groupID + "." + bhcID;
                bhcMapAll.put(key, bhcName);
            }
        }
        // The BHC map is assigned first. processLoadBHC checks both maps, so a read between the
        // two assignments simply triggers another build.
        bhcIdNameMap = bhcMapAll;
        groupIdNameMap = groupMap;
    }

    /**
     * Writes the form's values for every input of the chosen BHC as criteria of a line, then marks
     * the segment updated and runs processSegmentLine. On Create a new BHC line is inserted first
     * and each criterion is inserted. On Update the stored criteria are loaded and each one is
     * updated in place.
     */
    protected void processSaveBHC(String actionType, ISegmentLine segmentLine, Long segmentKey) throws ICCException {
        // On Update the group and BHC ids come from the first stored criterion of the line, not
        // from the request. Only Create reads GroupID and BHCID from the form.
        String BHCGroupID = null;
        String BHCID = null;
        if (ACTION_TYPE_UPDATE.equals(actionType)) {
            try {
                segmentLine.loadSegmentLineCriteriaData();
            } catch (SelnoliaException e) {
                throw new ICCException(e);
            }
            String linePath = ((IDataSegmentLineBHC) segmentLine.getSegmentLineCriteriaData().get(0)).getBHCID();
            BHCGroupID = BHCHelper.getBHCGroupID(linePath);
            BHCID = BHCHelper.getBHCID(linePath);
        }

        if (ACTION_TYPE_CREATE.equals(actionType)) {
            BHCGroupID = request.getParameter("GroupID");
            BHCID = request.getParameter("BHCID");
        }
        // The group and BHC IDs resolve the registry BHC whose inputs drive the loop below, so on
        // Create the form must name a registered BHC.
        IBHC bhc = BHCHelper.getBHC(BHCGroupID, BHCID);
        try {
            if (ACTION_TYPE_CREATE.equals(actionType)) {
                ISegmentLineFactory factory = (ISegmentLineFactory) OMWrapper.getObject(ISegmentLineFactory.class);
                // The new line is an active BHC line joined by inclusive union at execution order
                // 0, and it carries the BHC's backend process as its SQL. It replaces any line
                // that was passed in.
                segmentLine = factory.newSegmentLine(ISegmentLine.SEGMENT_LINE_TYPE_BHC);

                IDataSegmentLine addSegmentLinebean = segmentLine.getSegmentLineData();

                addSegmentLinebean.setSegmentKey(segmentKey);
                addSegmentLinebean.setOperator(IOperator.INCLUSIVE_UNION);
                addSegmentLinebean.setSegmentLineType(ISegmentLine.SEGMENT_LINE_TYPE_BHC);
                addSegmentLinebean.setActiveFlag("Y");

                addSegmentLinebean.setOwnedBy(userKey);
                addSegmentLinebean.setCreatedBy(userKey);
                addSegmentLinebean.setUpdatedBy(userKey);
                addSegmentLinebean.setExecutionOrder(new Long(0));
                addSegmentLinebean.setSegmentSQL(bhc.getBackendProcess());
                segmentLine.insertSegmentLine();
            }
        } catch (SelnoliaException e) {
            throw new ICCException(e);
        }

        // On Create the key comes from the line just inserted. Every criterion and list value
        // written below is tied to this key.
        Long segmentLineKey = segmentLine.getSegmentLineData().getSegmentLineKey();

        SegmentationBHCPresBean bhcb = new SegmentationBHCPresBean(bhc);

        List inputs = bhcb.getBHCInputs();

        SegmentationBHCInputPresBean bhcInputPBean = null;
        IDataSegmentLineBHC segmentLineBHC = null;
        List criteria = null;

        // Update needs the stored criteria and list values loaded, because criteria are reused by
        // position below.
        if (ACTION_TYPE_UPDATE.equals(actionType)) {
            try {
                segmentLine.loadSegmentLineCriteriaData();
                segmentLine.loadSegmentLineCriteriaListValueData();
            } catch (SelnoliaException e) {
                throw new ICCException(e);
            }
        }
        criteria = segmentLine.getSegmentLineCriteriaData();

        for (int i = 0; i < inputs.size(); i++) {
            try {
                segmentLineBHC = (IDataSegmentLineBHC) OMWrapper.getObject(SegmentLineBHCBean.class);
            } catch (ObjMgrException e) {
                throw new ICCException(e);
            }
            bhcInputPBean = (SegmentationBHCInputPresBean) inputs.get(i);

            // On Update the i-th stored criterion is reused, and the input it belongs to is found
            // by input ID, so the stored order need not match the registry's input order. There
            // must be at least as many stored criteria as there are inputs.
            if (ACTION_TYPE_UPDATE.equals(actionType)) {
                segmentLineBHC = (IDataSegmentLineBHC) criteria.get(i);
                for (int j = 0; j < inputs.size(); j++) {
                    SegmentationBHCInputPresBean inputPresBean = (SegmentationBHCInputPresBean) inputs.get(j);
                    IInput iInput = (IInput) inputPresBean.getRegistryEntry();
                    if (segmentLineBHC.getInputID().equals(iInput.getInputID())) {
                        bhcInputPBean = inputPresBean;
                        break;
                    }
                }
            }

            IInput iInput = (IInput) bhcInputPBean.getRegistryEntry();

            String fullPath = bhc.getFullPath();
            Long dataInputID = iInput.getInputID();
            Long inputDataType = iInput.getDataType();
            String lookupType = iInput.getLookupType();

            String displayType = "";

            if (iInput.getDisplay() != null)
                displayType = iInput.getDisplay().getType();

            // Each input with a non-empty lookup type writes it as the line's target data, so the
            // last such input in registry order wins.
            if (lookupType != null && !lookupType.equals("")) {
                try {
                    IDataSegmentLine segmentLineData = segmentLine.getSegmentLineData();
                    segmentLineData.setTargetData(lookupType);
                    // call update without restore to set targetData
                    segmentLineData.updateWoRestore();
                } catch (SelnoliaException e) {
                    throw new ICCException(e);
                }
            }

            String inputID = bhcInputPBean.getID();

            String inputValue = "";
            String[] inputValues = null;

            // Form fields are named from the input's ID and data type. Pickers send their key in
            // "X_T_idvalue" for input X with type code T, list inputs send several "X_T_value"
            // values, and all other inputs send one "X_T_value".
            if (("singleSelectProductCategoryPicker").equals(displayType) || ("singleSelectProductPicker").equals(displayType)) {
                inputValue = request.getParameter(inputID + "_" + inputDataType + "_idvalue");
            } else if (ISegmentLine.SEGMENT_LINE_DATA_TYPE_LIST.equals(inputDataType)) {
                inputValues = request.getParameterValues(inputID + "_" + inputDataType + "_value");
            } else {
                inputValue = request.getParameter(inputID + "_" + inputDataType + "_value");
            }

            Long inputOperator = null;

            // A timeframe's operator is not on the form; the first operator applicable to
            // timeframes is used. Every other input needs a numeric "X_T_operator" parameter, or
            // NumberFormatException is thrown.
            if (ISegmentLine.SEGMENT_LINE_DATA_TYPE_TIMEFRAME.equals(inputDataType)) {
                Long[] operators = SegmentationOPHelper.getApplicableOperators(ISegmentLine.SEGMENT_LINE_DATA_TYPE_TIMEFRAME);
                inputOperator = operators[0];
            } else {
                String temp = null;
                temp = request.getParameter(inputID + "_" + inputDataType + "_operator");
                inputOperator = new Long(temp);
            }
            String startDate = "";
            String endDate = "";

            try {
                segmentLineBHC.setSegmentKey(segmentKey);
                segmentLineBHC.setSegmentLineKey(segmentLineKey);
                segmentLineBHC.setBHCID(fullPath);
                segmentLineBHC.setInputID(dataInputID);
                segmentLineBHC.setDataType(inputDataType);
                segmentLineBHC.setOperator(inputOperator);
                segmentLineBHC.setActiveFlag("Y");
                segmentLineBHC.setOwnedBy(userKey);
                segmentLineBHC.setCreatedBy(userKey);
                segmentLineBHC.setUpdatedBy(userKey);
                // On Update the stored dates are cleared first, so switching a timeframe away from
                // DateRange leaves no old dates behind.
                if (ACTION_TYPE_UPDATE.equals(actionType)) {
                    segmentLineBHC.setDateValue(null);
                    segmentLineBHC.setEndDateValue(null);
                }

                if (inputDataType.equals(ISegmentLine.SEGMENT_LINE_DATA_TYPE_STRING)) {
                    segmentLineBHC.setStringValue(inputValue);
                } else if (inputDataType.equals(ISegmentLine.SEGMENT_LINE_DATA_TYPE_DOUBLE)) {
                    // Blank double, long and boolean inputs are stored as 0, 0 and false. Boolean
                    // parsing gives true only for the text "true", in any case.
                    if (inputValue != null && inputValue.trim().length() != 0)
                        segmentLineBHC.setDoubleValue(new Double(inputValue));
                    else
                        segmentLineBHC.setDoubleValue(new Double(0));
                } else if (inputDataType.equals(ISegmentLine.SEGMENT_LINE_DATA_TYPE_LONG)) {
                    if (inputValue != null && inputValue.trim().length() != 0)
                        segmentLineBHC.setLongValue(new Long(inputValue));
                    else
                        segmentLineBHC.setLongValue(new Long(0));
                } else if (inputDataType.equals(ISegmentLine.SEGMENT_LINE_DATA_TYPE_BOOLEAN)) {
                    if (inputValue != null && inputValue.trim().length() != 0)
                        segmentLineBHC.setBooleanValue(new Boolean(inputValue));
                    else
                        segmentLineBHC.setBooleanValue(new Boolean(false));
                } else if (inputDataType.equals(ISegmentLine.SEGMENT_LINE_DATA_TYPE_TIMEFRAME)) {

                    // Only the input with ID "timeFrame" is decoded here, from fields prefixed
                    // with the BHC ID. The chosen dateType decides what is stored, and an
                    // unrecognised dateType stores no timeframe value.
                    if ("timeFrame".equals(inputID)) {
                        String dateType = request.getParameter(BHCID + "_dateType");

                        if ("DateRange".equals(dateType)) {
                            // DateRange stores a count of 0, which processLoadBHC reads back as a
                            // range. Its dates use the same zero-based month and the same
                            // start-of-day and end-of-day times as the segment header.
                            segmentLineBHC.setLongValue(new Long(0));
                            try {
                                String startDateDay = request.getParameter(BHCID + "_StartDate");
                                String startDateMonth = request.getParameter(BHCID + "_StartMonth");
                                String startDateYear = request.getParameter(BHCID + "_StartYear");
                                Timestamp newTime = null;

                                if (startDateDay != null && !startDateDay.equals("") && startDateMonth != null && !startDateMonth.equals("")
                                        && startDateYear != null && !startDateYear.equals("")) {

                                    int imonth = Integer.parseInt(startDateMonth);
                                    int idate = Integer.parseInt(startDateDay);
                                    int iyear = Integer.parseInt(startDateYear);
                                    newTime = new Timestamp(new java.util.GregorianCalendar(iyear, imonth, idate, 0, 0, 0).getTime().getTime());
                                    segmentLineBHC.setDateValue(newTime);                                    
                                }

                                String endDateDay = request.getParameter(BHCID + "_EndDate");
                                String endDateMonth = request.getParameter(BHCID + "_EndMonth");
                                String endDateYear = request.getParameter(BHCID + "_EndYear");

                                newTime = null;

                                if (endDateDay != null && !endDateDay.equals("") && endDateMonth != null && !endDateMonth.equals("")
                                        && endDateYear != null && !endDateYear.equals("")) {
                                    int imonth = Integer.parseInt(endDateMonth);
                                    int idate = Integer.parseInt(endDateDay);
                                    int iyear = Integer.parseInt(endDateYear);

                                    newTime = new Timestamp(new java.util.GregorianCalendar(iyear, imonth, idate, 23, 59, 59).getTime().getTime());
                                    segmentLineBHC.setEndDateValue(newTime);
                                }

                            } catch (Exception e) {
                                throw new ICCException(e);
                            }
                        } else if ("DateLast".equals(dateType)) {
                            // A count of weeks is kept as days: 3 weeks is stored as 21, which
                            // processLoadBHC shows again as 3 Week. A missing or non-numeric count
                            // throws NumberFormatException.
                            Long dateLast = new Long(request.getParameter(BHCID + "_DateLast_" + ISegmentLine.SEGMENT_LINE_DATA_TYPE_LONG + "_value"));
                            String dateLastType = request.getParameter(BHCID + "_DateLastType");
                            if ("Week".equals(dateLastType))
                                dateLast = new Long(dateLast.longValue() * 7);
                            segmentLineBHC.setLongValue(dateLast);
                            segmentLineBHC.setDateValue(null);
                            segmentLineBHC.setEndDateValue(null);
                        } else if ("DateLastYear".equals(dateType)) {
                            // Last year and year to date are stored as constant counts with no
                            // dates, and processLoadBHC recognises them by value.
                            segmentLineBHC.setLongValue(ISegmentLine.BHC_TIMEFRAME_LAST_YEAR);
                            segmentLineBHC.setDateValue(null);
                            segmentLineBHC.setEndDateValue(null);
                        } else if ("DateToYear".equals(dateType)) {
                            segmentLineBHC.setLongValue(ISegmentLine.BHC_TIMEFRAME_YEAR_TO_DATE);
                            segmentLineBHC.setDateValue(null);
                            segmentLineBHC.setEndDateValue(null);
                        }
                    }
                } else if (inputDataType.equals(ISegmentLine.SEGMENT_LINE_DATA_TYPE_DATE)) {
                    try {
                        // Date inputs are parsed by FormattingUtils, the same helper that formats
                        // dates on load. A parse failure is wrapped in ICCException.
                        Date effDate = FormattingUtils.parseDate(inputValue);
                        Calendar c = Calendar.getInstance();
                        c.setTime(effDate);
                        segmentLineBHC.setDateValue(new Timestamp(c.getTimeInMillis()));
                    } catch (Exception e) {
                        throw new ICCException(e);
                    }
                } else if (inputDataType.equals(ISegmentLine.SEGMENT_LINE_DATA_TYPE_CATEGORY_HIERARCHY)) {
                    // Category hierarchy and lookup inputs must be numeric; a blank one throws
                    // NumberFormatException.
                    segmentLineBHC.setLongValue(new Long(inputValue));
                } else if (inputDataType.equals(ISegmentLine.SEGMENT_LINE_DATA_TYPE_LOOKUP)) {
                    segmentLineBHC.setLongValue(new Long(inputValue));
                }
                if (ACTION_TYPE_CREATE.equals(actionType)) {
                    segmentLine.insertSegmentLineCriteria(segmentLineBHC);
                } else {
                    segmentLine.updateSegmentLineCriteria(segmentLineBHC);
                }

                // On Update an input's list values are replaced as a whole: all stored values for
                // that input are deleted, then the submitted ones are inserted. When no values are
                // submitted, the stored list is left untouched.
                if (inputValues != null && inputDataType.equals(ISegmentLine.SEGMENT_LINE_DATA_TYPE_LIST)) {
                    List values = new ArrayList();
                    IDataSegmentLineBHCListValue segmentBHCListValueBean;
                    for (int j = 0; j < inputValues.length; j++) {
                        segmentBHCListValueBean = (IDataSegmentLineBHCListValue) OMWrapper.getObject(SegmentLineBHCListValueBean.class);
                        segmentBHCListValueBean.setSegmentLineKey(segmentLineKey);
                        segmentBHCListValueBean.setBHCID(fullPath);
                        segmentBHCListValueBean.setInputID(dataInputID);
                        segmentBHCListValueBean.setListValue(inputValues[j]);
                        segmentBHCListValueBean.setActiveFlag("Y");
                        segmentBHCListValueBean.setOwnedBy(userKey);
                        segmentBHCListValueBean.setCreatedBy(userKey);
                        segmentBHCListValueBean.setUpdatedBy(userKey);
                        values.add(segmentBHCListValueBean);
                    }

                    if (ACTION_TYPE_CREATE.equals(actionType)) {
                        segmentLine.insertSegmentLineCriteriaListValues(dataInputID, values);
                    } else {
                        segmentLine.deleteSegmentLineCriteriaListValues(dataInputID);
                        segmentLine.insertSegmentLineCriteriaListValues(dataInputID, values);
                    }
                }
            } catch (SelnoliaException e) {
                throw new ICCException(e);
            }
        }

        // Once all criteria are written, the segment's last-update data is touched and the line is
        // processed. SegmentLineKey and BHSSegmentKey are then published for execute;
        // BHSSegmentKey holds the key of whichever segment was saved, even in the criteria flow.
        try {
            ISegment updateSegment = (ISegment) OMWrapper.getObject(ISegment.class);
            updateSegment.loadSegment(segmentKey);
            updateSegment.updateSegmentLastUpdateInfo();
            segmentLine.processSegmentLine();
            request.setAttribute("SegmentLineKey", segmentLine.getSegmentLineData().getSegmentLineKey().toString());
            request.setAttribute("BHSSegmentKey", segmentKey);
        } catch (SelnoliaException e) {
            throw new ICCException(e);
        }
    }

    /**
     * Builds a Timestamp from calendar fields in the default time zone, using the same zero-based
     * month as the inline date parsing.
     */
    private Timestamp getTimeStampDate(int dateYear, int dateMonth, int dateDay, int hours, int minutes, int seconds) {
        Timestamp timeStampDate = new Timestamp(new java.util.GregorianCalendar(dateYear, dateMonth, dateDay, hours,
                minutes, seconds).getTime().getTime());
        return timeStampDate;
    }
}
