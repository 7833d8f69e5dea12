package com.selnolia.reference.apps.visualModeler;

import com.selnolia.apps.visualModeler.util.CycleDetected;
import com.selnolia.apps.visualModeler.util.CycleNode;
import com.selnolia.dcm.cron.SystemCron;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * CRON class to periodically compile all models.
 */
public class CustomCompileAllCron extends SystemCron {
    private static final Logger log = LogManager.getLogger(CustomCompileAllCron.class);
    
    public CustomCompileAllCron() {
        super();
    }
    
    /**
     * Method called by the SystemCron on the scheduled interval. A user does not call this method.<BR>
     * @return always true, so the cron runs again at its next schedule; a failure is reported as
     * the execution outcome.<br>
     */
    public boolean service() {
        
        try {
            TranslateAllBean taBean = new TranslateAllBean();
            taBean.run();
           
            ArrayList result = new ArrayList();
            CycleDetected ccb = null;
            ArrayList nodes = null;
            log.debug("Results of compiling the models are:");
            if (result != null) {
                int size = result.size();
                for (int k = 0; k < size; ++k) {
                    Object obj = result.get(k);
                    // The exact class name is compared, so only plain ArrayList entries are read
                    // as lists of CycleDetected. Every other entry is logged through toString.
                    if (obj != null && obj.getClass().getName().equals("java.util.ArrayList")) {
                        ArrayList al = (ArrayList) obj;
                        for (int i = 0; i < al.size(); ++i) {
                            ccb = (CycleDetected) al.get(i);
                            nodes = ccb.getNodes();
                            if (nodes != null) {
                                for (int j = 0; j < nodes.size(); ++j) {
                                    CycleNode node = (CycleNode) nodes.get(j);
                                    log.error("Cyclic condition found at path -- "+ node.getMGPath()+" item -- "+ node.getItemPath()+" ref1 -- "+ node.getSubassemblyName());
                                }
                            }
                        }
                    } 
                    else {
                        String status = obj.toString();
                        log.debug(status);
                    }
                }
            }
        
        }
        catch (Exception e) {
            // Any exception is printed and the run is recorded as failed, so the scheduler sees
            // the failure.
            e.printStackTrace();
            setExecutionOutcome("CRON_EXEC_STATUS_FAILED");
            return true;
        }
        // The outcome is reported as success only when compiling completed without an exception.
        setExecutionOutcome("CRON_EXEC_STATUS_SUCCESS");
        return true;
        
    }
    
}
