/*
 * Shows the progress of a compile-all job named by the jobId request parameter. execute loads the
 * job bean by id and treats the job as found only when the bean reports the same id back. It then
 * copies the status code, model count and total, compilation status text and data, and comments
 * into request attributes for the JSP. With no jobId, a non-numeric one or no match, no job
 * attributes are set and the JSP still renders. dumpAllAttributes prints request and session
 * attributes to standard output for debugging.
 */
package com.selnolia.reference.apps.visualModeler;

import com.selnolia.api.exception.ICCException;
import com.selnolia.apps.visualModeler.bean.BizCompileAllJobBean;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CompileAllStatusController extends ForwardController
{
    private static final Logger log = LogManager.getLogger(CompileAllStatusController.class);

    public void execute() throws ControllerException, ICCException, IOException
    {

        log.debug("CompileAllController.execute(): begin >.");
        String op = request.getParameter("op");
        if (log.isDebugEnabled())
        {
       		log.debug("CompileAllController.execute(): op was " + op);
        }

        log.debug("CompileAllController.execute(): end <.");
        // jobIdVal stays null for a missing, empty or non-numeric jobId, and that skips the lookup
        // entirely.
        String jobIdParam = request.getParameter("jobId");
        Long jobIdVal = null;
	      boolean foundJob = false;
        if (jobIdParam != null && jobIdParam.length() > 0 )
        {
            try
            {
				jobIdVal = new Long(jobIdParam);
            }
            catch (NumberFormatException nfe)
            {
                log.warn("VisualModeler: jobId is not a number " + jobIdParam);
            }
        }

		if(jobIdVal != null){

			Long newJobID = null;
            //Bring up the status
            BizCompileAllJobBean jobBean = new BizCompileAllJobBean( jobIdVal );
			newJobID = jobBean.getJobId();
			// Comparing longValue() values lets equal ids held in distinct Long objects match; a
			// mismatch leaves foundJob false and no status attributes are set.
			if(jobBean != null && newJobID.longValue() == jobIdVal.longValue())
				foundJob = true;


            if(foundJob == true){
                Long jobStatusCode;
                Long modelCount;
                Long modelTotal;
                String modelCompilationStatus;
                String comments = null;
                ArrayList statusData = null;

                jobStatusCode = jobBean.getJobStatusCode();
                modelCount = jobBean.getModelCount();
                modelTotal = jobBean.getModelTotal();
                modelCompilationStatus = jobBean.getModelCompilationStatusString();
                comments = jobBean.getComments();
                statusData = jobBean.getModelCompilationStatusData();

                // These names, spelled exactly as here, are the keys under which the values reach
                // the JSP, so a rename must match what the page expects.
                request.setAttribute("jobStatus", jobStatusCode);
                request.setAttribute("modelCount", modelCount);
                request.setAttribute("modelTotal", modelTotal);
                request.setAttribute("modelCompliationProgress", modelCompilationStatus);
                request.setAttribute("modelCompliationProgressData", statusData);
                request.setAttribute("modelCompilationComments", comments);

            } // if (foundJob == true)

		} // 	if(jobIdVal != null)

		// Runs in every case, so the page must cope with the job attributes being absent.
		callJSP();

	} // public void execute() throws ControllerException, ICCException, IOException


  /**
   * Prints each request attribute, then each session attribute if a session already exists;
   * getSession(false) avoids creating a session just to dump it, and the output goes to standard
   * output rather than the logger.
   */
  public synchronized void dumpAllAttributes(SelnoliaRequest req) {

      Enumeration attrNames = req.getAttributeNames();
      System.out.println("CompileAllStatusController: req attributes: ");
      while (attrNames.hasMoreElements()) {
        String name = (String)attrNames.nextElement();
        Object value = req.getAttribute(name);
        System.out.println("name = " + name + "value = " + value);
      } // while (attrNames.hasMoreElements())
      System.out.println("CompileAllStatusController: session attributes: ");
      HttpSession session = req.getSession(false);
      if (session != null) {
        attrNames = session.getAttributeNames();
          while (attrNames.hasMoreElements()) {
            String name = (String)attrNames.nextElement();
            Object value = session.getAttribute(name);
            System.out.println("name = " + name + "value = " + value);
          } // while (attrNames.hasMoreElements())
      } // if (session != null)

  } // dumpAllAttributes


}
