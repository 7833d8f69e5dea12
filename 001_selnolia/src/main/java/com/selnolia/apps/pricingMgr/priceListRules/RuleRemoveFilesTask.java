/*
 * As a TimerTask, deletes each File in a list handed over at construction, logging the given Java
 * file before the deletions and the list size after them.
 */
package com.selnolia.apps.pricingMgr.priceListRules;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RuleRemoveFilesTask extends TimerTask {

    private final static Logger log = LogManager.getLogger(RuleRemoveFilesTask.class);
    /**
     * Appears only in the log line; it is deleted only if it is also in the list.
     */
    private File javaFile;
    /**
     * Raw list whose elements are cast to File, so an element of any other type throws
     * ClassCastException and ends the run.
     */
    private List files;

    public RuleRemoveFilesTask(File javaFile, List files) {
        this.javaFile=javaFile;
        this.files=files;
    }

    /**
     * Delete all generated files of the compilation.
     *
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run () {
        // delete all generated files
        rmFiles(files);
    }

    /**
     * Delete all generated files.
     */
    private void rmFiles(List files) {
        log.info("> rmFiles() javaFile=" + javaFile);
        File file = null;
        for (Iterator iter=files.iterator(); iter.hasNext();) {
            file = (File)iter.next();
            if(log.isDebugEnabled()) log.debug("  D file=" + file);
            // The boolean result of delete is ignored, so a file that can't be deleted is passed
            // over silently and the loop goes on.
            file.delete();
        }
        log.info("< rmFiles() size=" + files.size());
    }
}
