/*
 * Turns market-development-fund events into system tasks. An approval-request or claim submission
 * makes one task that points at the activity request and goes to its owner. A program activation
 * makes one task per user with the channel manager function, but only when the program says
 * channel managers must be notified. Task failures are logged and not rethrown, and handleEvent
 * reports true for every event it returns from.
 */
package com.selnolia.reference.apps.mktMgr.mdf;

import com.selnolia.api.apps.mktMgr.mdf.IProgram;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.apps.taskMgr.ITaskFactory;
import com.selnolia.api.appservices.stateMachine.IInputPerformedEvent;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.eventbus.EventConsumer;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdMDFActivityRequest;
import com.selnolia.bean.simple.IRdMDFProgram;
import com.selnolia.bean.simple.IRdUserXFunction;
import com.selnolia.bean.simple.IRdUserXFunctionList;

import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MDFTaskEventHandler implements EventConsumer {

    protected static final String owner_token = "@OWNER@";

    private static final Logger log = LogManager.getLogger(MDFTaskEventHandler.class);

    public final static String TASK_AR_SUBMITTED_NAME = "Approval Request Submitted";
    public final static String TASK_CLM_SUBMITTED_NAME = "Claim Submitted";
    public final static String TASK_PROGRAM_ACTIVATED_NAME = "Program Activated";

    public final static String CHANNEL_MGR_FUNCTION = "EnterpriseChannelExecutive";

    /**
     * @see com.selnolia.api.eventbus.EventConsumer#handleEvent(com.selnolia.api.eventbus.SelnoliaEvent)
     */
    public boolean handleEvent(SelnoliaEvent event) {
        // This value is never changed, so callers get true whether the event was handled, unknown,
        // or failed while its task was being created.
        boolean bReturnValue = true;
        // The two submission events differ only in the task name and object type passed to
        // createTask; program activation needs its own path because it can make many tasks.
        if(event instanceof MDFApprovalRequestSubmittedEvent) {
            createTask(event,TASK_AR_SUBMITTED_NAME,ITaskFactory.MDF_APPROVAL_REQ);
        } else if(event instanceof MDFClaimSubmittedEvent) {
            createTask(event,TASK_CLM_SUBMITTED_NAME,ITaskFactory.MDF_CLAIM);
        } else if(event instanceof MDFProgramActivatedEvent) {
            createProgramActivatedTasks(event);
        } else {
            log.info("MDFTaskEventHandler: unknown event received.");
        }
        return bReturnValue;
    }

    /**
     * The event must implement IInputPerformedEvent: the cast on the next line sits outside the
     * try, so a wrong type throws out of this method, while failures inside the try are only
     * logged.
     */
    public void createTask(SelnoliaEvent event,String taskName,Long objectType) {
        IInputPerformedEvent inputEvent = (IInputPerformedEvent)event;
        try {
            IRdMDFActivityRequest activityRequestBean = (IRdMDFActivityRequest)inputEvent.getObject();
            Long activityRequestKey = activityRequestBean.getActivityReqKey();
            Long partnerKey = activityRequestBean.getPartnerKey();
            Long ownedBy = activityRequestBean.getOwnedBy();
            // The task factory is looked up through the object manager on each call rather than
            // kept in a field.
            ITaskFactory iTaskFactory = (ITaskFactory)OMWrapper.getObject(ITaskFactory.class);
            // The task's subject is the activity request key, typed by objectType, under the
            // request's partner, and assigned to the request's owner (ownedBy).
            iTaskFactory.createSystemTask(taskName,"EnterpriseProgramManagement",activityRequestKey,objectType,partnerKey,ownedBy);
        }
        catch (Exception ex) {
            log.info("MDFTaskEventHandler - task creation failed with the following exception: ex.toString()");
            log.info(ex.getMessage());
        }
    }

    /**
     * The event must be an MDFEvent whose object is an IRdMDFProgram; the program bean is wrapped
     * as an IProgram to ask whether channel managers are to be notified.
     */
    public void createProgramActivatedTasks(SelnoliaEvent event) {

        MDFEvent mdfEvent = (MDFEvent)event;
        try {
            IRdMDFProgram programBean = (IRdMDFProgram)mdfEvent.getObject();
            IProgram program = (IProgram)OMWrapper.getObject(IProgram.class,programBean);

            // When no notification is required, no user query runs and no task is created.
            if(program.mustNotifyChannelMgrs()) {
                Long programKey = programBean.getProgramKey();
                Long partnerKey = programBean.getRootPartnerKey();
                ITaskFactory iTaskFactory = (ITaskFactory)OMWrapper.getObject(ITaskFactory.class);

                // every user with the channel manager function gets a task of its own
                IDsQuery query = QueryHelper.newWhereClause("Function", DsQueryOperators.EQUALS_IGNORE_CASE, CHANNEL_MGR_FUNCTION);
                IUserMgrAPI userMgr = (IUserMgrAPI)OMWrapper.getObject(IUserMgrAPI.class);
                // Each matching user-function row yields one task, so a user listed in two rows
                // would get two tasks.
                IRdUserXFunctionList channelMgrs = userMgr.getUserXFunctionList(null, query, null);

                ListIterator cmIter = channelMgrs.getIterator();
                while (cmIter.hasNext()) {
                    // The inner try lets one failed task be logged while the loop goes on to the
                    // remaining channel managers.
                    try {
                        IRdUserXFunction uxf = (IRdUserXFunction) cmIter.next();
                        Long userKey = uxf.getUserKey();
                        log.info("Creating task for user " + userKey);
                        // Every task here points at the same program key and root partner key;
                        // only the assigned user changes.
                        iTaskFactory.createSystemTask(TASK_PROGRAM_ACTIVATED_NAME, "EnterpriseProgramManagement", programKey, ITaskFactory.MDF_PROGRAM, partnerKey, userKey);
                    }
                    catch (Exception e) {
                        log.error("Failed to create a program activated task for user");
                        log.error(e.toString());
                    }
                }
            }
        }
        catch (Exception ex) {
            log.info("MDFTaskEventHandler - task creation failed with the following exception: ex.toString()");
            log.info(ex.getMessage());
        }
    }
}
