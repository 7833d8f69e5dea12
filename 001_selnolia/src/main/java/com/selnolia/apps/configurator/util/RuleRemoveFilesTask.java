/*
 * Deletes each File in a held list when the timer fires; the separate Java file is used only in
 * log messages. The list is kept by reference, so its contents at run time decide what is deleted.
 */
package com.selnolia.apps.configurator.util;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RuleRemoveFilesTask extends TimerTask {


	private static final Logger log = LogManager.getLogger(RuleRemoveFilesTask.class);

	private File javaFile;
	private List files;
	public	RuleRemoveFilesTask(File javaFile, List files) {
		this.javaFile = javaFile;
		this.files = files;
	}

	 @Override
	 public void run() {
		 rmFiles(files);
   }

   private void rmFiles(List files){
	   log.info("> rmFiles() javaFile="+this.javaFile);
	   File file = null;
	   for(Iterator iter = files.iterator(); iter.hasNext(); ) {
		   // Every element must be a File; any other type fails this cast and stops the remaining
		   // deletions.
		   file = (File)iter.next();
		   log.debug("  D file="+file);
		   file.delete();
	   }
	   log.info("< rmFiles() size="+files.size());
   }

}
